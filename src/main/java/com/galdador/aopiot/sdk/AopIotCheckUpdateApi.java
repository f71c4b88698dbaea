/*
 * Asks the cloud's software-update metadata endpoint whether a newer build of an app exists, and
 * turns the JSON reply into an AopIotUpdateAvailabilityInfo. The static method checks its inputs
 * and builds a GET URL from the ConfigApi host and BAS port. It maps updateImportance onto the
 * public integer levels. A non-200 reply becomes a BeingManagementException, while I/O and JSON
 * failures are only logged.
 */
package com.galdador.aopiot.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl.BeingManagementError;
import com.galdador.aopiot.sdk.impl.ConfigApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AopIotCheckUpdateApi is for checking update from aopIot cloud.
 */
public class AopIotCheckUpdateApi {

    private final static String TAG = AopIotCheckUpdateApi.class.getSimpleName();

    /**
     * These are the strings the server may send in updateImportance. They are matched with equals,
     * so the comparison is case-sensitive.
     */
    private static final String AOP_IOT_APP_UPDATE_HTTP_RESPONSE_NONE = "NONE";
    private static final String AOP_IOT_APP_UPDATE_HTTP_RESPONSE_NORMAL = "NORMAL";
    private static final String AOP_IOT_APP_UPDATE_HTTP_RESPONSE_OPTIONAL = "OPTIONAL";
    private static final String AOP_IOT_APP_UPDATE_HTTP_RESPONSE_CRITICAL = "CRITICAL";

    public static final int AOP_IOT_APP_UPDATE_NONE = 1;
    public static final int AOP_IOT_APP_UPDATE_OPTIONAL = 2;
    public static final int AOP_IOT_APP_UPDATE_NORMAL = 3;
    public static final int AOP_IOT_APP_UPDATE_CRITICAL = 4;

    public static class AopIotUpdateAvailabilityInfo {
        public String appVersionName;
        public String contentUrl;
        /**
         * The value stays 0 only if parsing fails after the object is created. A completed parse
         * always sets a value from 1 to 4.
         */
        public int importance = 0;
    }

    public static AopIotUpdateAvailabilityInfo aopIotUpdateCheck(Context context, String appId, String appVersionName) {
        AopIotUpdateAvailabilityInfo ret = null;

        // TextUtils.isEmpty treats both null and "" as missing. Both checks throw before any
        // network work, outside the try.
        if (TextUtils.isEmpty(appId)) {
            throw new BeingManagementException(BeingManagementError.INVALID.getDescription() + ": no appId",
                    BeingManagementError.INVALID.getCode(), null, null, null);
        }

        if (TextUtils.isEmpty(appVersionName)) {
            throw new BeingManagementException(BeingManagementError.INVALID.getDescription() + ": no appVersionName",
                    BeingManagementError.INVALID.getCode(), null, null, null);
        }

        try {
            String mitosisHost;
            int mitosisBasPort;
            {
                ConfigApi.Settings settings = ConfigApi.get(context);
                mitosisHost = settings.mitosisHost;
                mitosisBasPort = settings.mitosisBasPort;
            }

            // URLEncoder applies form encoding, so appId "my app" with version "1.2.0" produces
            // ?appId=my+app&currentAppVersionName=1.2.0.
            URL url = new URL("https://" + mitosisHost + ":" + mitosisBasPort +
                    "/api/v1/softwareUpdateMetadata?appId=" + URLEncoder.encode(appId, "UTF-8")
                    + "&currentAppVersionName=" + URLEncoder.encode(appVersionName, "UTF-8"));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // getResponseCode sends the request, so a network failure shows up here as an
            // IOException and is handled by the outer catch.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Check app update from URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == HttpURLConnection.HTTP_OK) {
                ret = new AopIotUpdateAvailabilityInfo();

                String response;
                try (InputStream inputStream = conn.getInputStream()) {
                    response = IOUtils.toString(inputStream, "UTF-8");
                } finally {
                    conn.disconnect();
                }
                JSONObject mainObject = new JSONObject(response);
                // optString returns "" for an absent key, so a missing field becomes an empty
                // string rather than null.
                ret.appVersionName = mainObject.optString("appVersionName");
                ret.contentUrl = mainObject.optString("contentUrl");

                String importance = mainObject.optString("updateImportance");
                // Any other value, including "NONE", a missing key or a different letter case,
                // maps to AOP_IOT_APP_UPDATE_NONE, which is 1.
                if (AOP_IOT_APP_UPDATE_HTTP_RESPONSE_OPTIONAL.equals(importance)) {
                    ret.importance = AOP_IOT_APP_UPDATE_OPTIONAL;
                } else if (AOP_IOT_APP_UPDATE_HTTP_RESPONSE_NORMAL.equals(importance)) {
                    ret.importance = AOP_IOT_APP_UPDATE_NORMAL;
                } else if (AOP_IOT_APP_UPDATE_HTTP_RESPONSE_CRITICAL.equals(importance)) {
                    ret.importance = AOP_IOT_APP_UPDATE_CRITICAL;
                } else {
                    ret.importance = AOP_IOT_APP_UPDATE_NONE;
                }
            } else {
                // For example, a 404 whose body is {"subStatus":8} produces the CLOUD_NOT_FOUND
                // description followed by ": Not Found, subStatus: 8".
                StringBuilder errorMessage = new StringBuilder(BeingManagementError.CLOUD_NOT_FOUND.getDescription() + ": " + httpMsg);
                try (InputStream errorStream = conn.getErrorStream()) {
                    if (errorStream != null) {
                        String errorResponse = IOUtils.toString(errorStream, "UTF-8");
                        Log.e(TAG, "error response: " + errorResponse);
                        JSONObject responseJSON = new JSONObject(errorResponse);
                        errorMessage.append(", subStatus: ").append(responseJSON.optString("subStatus"));
                    }
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "IOException occurred on attempting to parse HttpURLConnection errorStream", e);
                }
                throw new BeingManagementException(errorMessage.toString(),
                        BeingManagementError.CLOUD_NOT_FOUND.getCode(), null, null, null);
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return ret;
    }
}
