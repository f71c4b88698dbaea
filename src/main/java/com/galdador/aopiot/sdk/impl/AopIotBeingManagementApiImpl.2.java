package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Implementation of AopIot BeingManagement API
 */

public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    private Context mContext;
    private InternalBeingManagementApi mInternalApi;

    private String mMitosisHost;
    private int mMitosisPort;

    /**
     * Login user to cloud
     * <p>
     * Log in a user in the cloud using username and password. All the necessary information
     * will be acquired form the cloud and placed in user's info cache.
     *
     * @param user The user parameter is a structure containing various information
     *             about the user. When a session is instantiated only
     *             user.username, user.password, user.appId should be set.
     */
    @Override
    public void aopIotCloudLoginUser(UserInfo user) {
        if (aopIotIsUserLoggedIn()) {
            BeingManagementError e = BeingManagementError.LOGGED_IN;
            throw logAndReturnBeingManagementException(e.getDescription(), e.getCode(), null, null);
        }

        if (empty(user.username)) {
            BeingManagementError e = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(e.getDescription() + ": no username",
                    e.getCode(), null, null);
        }

        if (empty(user.password)) {
            BeingManagementError e = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(e.getDescription() + ": no password",
                    e.getCode(), null, null);
        }

        if (empty(user.appId)) {
            BeingManagementError e = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(e.getDescription() + ": no appId",
                    e.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            BeingManagementError e = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(e.getDescription(), e.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + this.mMitosisHost + ":" + this.mMitosisPort + "/api/v1/sessions?includeMqttInfo=true");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", "byoc");
            conn.setRequestProperty("X-username", user.username);
            conn.setRequestProperty("X-password", user.password);
            conn.setRequestProperty("X-appId", user.appId);

            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();


            Log.i(TAG, "Sent login User POST request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet != 201) {
                if (httpRet == 403) {
                    BeingManagementError e = BeingManagementError.CLOUD_FORBIDDEN;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                } else if (httpRet >= 500) {
                    BeingManagementError e = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                } else {
                    BeingManagementError e = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                }
            } else {

                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                JSONObject mainObject = new JSONObject(response);

                InternalBeingManagementApi.InternalUserInfo iUser = new InternalBeingManagementApi.InternalUserInfo();

                iUser.userBeingId = mainObject.getString("beingId");
                iUser.sessionNum = mainObject.getLong("sessionNum");
                iUser.refreshToken = mainObject.getString("refreshToken");
                if (mainObject.has("refreshTokenExpiresInSec"))
                    iUser.refreshTokenExpiresInSec = mainObject.getString("refreshTokenExpiresInSec");
                if (mainObject.has("datacenter"))
                    iUser.dataCenter = mainObject.getString("datacenter");
                if (mainObject.has("accessTokenLink"))
                    iUser.accessTokenLink = mainObject.getString("accessTokenLink");
                if (mainObject.has("beingInfoLink"))
                    iUser.beingInfoLink = mainObject.getString("beingInfoLink");
                if (mainObject.has("homeDatacenterPrefix"))
                    iUser.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                if (mainObject.has("homeMqttPrefix"))
                    iUser.homeMqttPrefix = mainObject.getString("homeMqttPrefix");
                if (mainObject.has("mqttClientId"))
                    iUser.clientId = mainObject.getString("mqttClientId");

                if (mainObject.has("locale"))
                    iUser.locale = mainObject.getString("locale");

                if (mainObject.has("mqttConnection")) {
                    JSONObject mqttConnectionObject = mainObject.getJSONObject("mqttConnection");
                    String hostname = mqttConnectionObject.getString("hostname");
                    String port = mqttConnectionObject.getString("port");

                    iUser.mqttUrl = "ssl://" + hostname + ":" + port;
                    Log.i(TAG, "mqttUrl=" + iUser.mqttUrl + " clientId=" + iUser.clientId);
                }

                Log.i(TAG, "beingId=" + iUser.userBeingId + " sessionNum=" + iUser.sessionNum);

                // save credentials for future uses
                iUser.partnerId = "byoc";
                iUser.username = user.username;
                iUser.password = user.password;
                iUser.appId = user.appId;

                mInternalApi.internalPutCache(iUser);

                if (!mInternalApi.internalUpdateCredentials()) {
                    BeingManagementError e = BeingManagementError.CLOUD_FORBIDDEN;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": Can't get access token", e.getCode(), null, conn);
                } else {
                    Log.i(TAG, "Access token acquired");
                }

                // clear all device info
                mInternalApi.internalClearDevices();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void aopIotCloudLoginUser(UserInfo user, String providerName, String providerAccessToken) {
        if (aopIotIsUserLoggedIn()) {
            BeingManagementError e = BeingManagementError.LOGGED_IN;
            throw logAndReturnBeingManagementException(e.getDescription(), e.getCode(), null, null);
        }

        if (empty(user.appId)) {
            BeingManagementError e = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(e.getDescription() + ": no appId",
                    e.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            BeingManagementError e = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(e.getDescription(), e.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + this.mMitosisHost + ":" + this.mMitosisPort + "/api/v1/sessions?includeMqttInfo=true");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Set the request method and headers
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", "byoc");
            conn.setRequestProperty("X-appId", user.appId);

            // Enable output (POST) for the connection
            conn.setDoOutput(true);

            // Create a JSON object to represent the request body
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("providerName", providerName);

                JSONObject providerCredentialAttributes = new JSONObject();
                providerCredentialAttributes.put("accessToken", providerAccessToken);

                jsonObject.put("providerCredentialAttributes", providerCredentialAttributes);
                // get current locale and country
                Locale currentLocale = mContext.getResources().getConfiguration().locale;
                String country = currentLocale.getCountry();
                jsonObject.put("country", country);

                // get current timezone and locale(language : country)
                jsonObject.put("timezone", TimeZone.getDefault().getID());

                jsonObject.put("locale", currentLocale.getLanguage() + "-" + country);

                Log.d(TAG, "json request body built for provider " + providerName);
            } catch (JSONException e) {
                Log.e(TAG,e.getMessage(),e);
            }

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();


            Log.i(TAG, "Sent login User POST request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet != 201) {
                if (httpRet == 403) {
                    BeingManagementError e = BeingManagementError.CLOUD_FORBIDDEN;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            e.getCode(), null, conn);
                } else if (httpRet >= 500) {
                    BeingManagementError e = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            e.getCode(), null, conn);
                } else {
                    BeingManagementError e = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            e.getCode(), null, conn);
                }
            } else {

                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                JSONObject mainObject = new JSONObject(response);

                InternalBeingManagementApi.InternalUserInfo iUser = new InternalBeingManagementApi.InternalUserInfo();

                iUser.userBeingId = mainObject.getString("beingId");
                iUser.sessionNum = mainObject.getLong("sessionNum");
                iUser.refreshToken = mainObject.getString("refreshToken");

                iUser.country = mainObject.optString("country");

                iUser.timezone = mainObject.optString("timezone");

                iUser.locale = mainObject.optString("locale");

                if (mainObject.has("refreshTokenExpiresInSec"))
                    iUser.refreshTokenExpiresInSec = mainObject.getString("refreshTokenExpiresInSec");
                if (mainObject.has("datacenter"))
                    iUser.dataCenter = mainObject.getString("datacenter");
                if (mainObject.has("accessTokenLink"))
                    iUser.accessTokenLink = mainObject.getString("accessTokenLink");
                if (mainObject.has("beingInfoLink"))
                    iUser.beingInfoLink = mainObject.getString("beingInfoLink");
                if (mainObject.has("homeDatacenterPrefix"))
                    iUser.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                if (mainObject.has("homeMqttPrefix"))
                    iUser.homeMqttPrefix = mainObject.getString("homeMqttPrefix");
                if (mainObject.has("mqttClientId"))
                    iUser.clientId = mainObject.getString("mqttClientId");

                if (mainObject.has("mqttConnection")) {
                    JSONObject mqttConnectionObject = mainObject.getJSONObject("mqttConnection");
                    String hostname = mqttConnectionObject.getString("hostname");
                    String port = mqttConnectionObject.getString("port");

                    iUser.mqttUrl = "ssl://" + hostname + ":" + port;
                    Log.i(TAG, "mqttUrl=" + iUser.mqttUrl + " clientId=" + iUser.clientId);
                }

                Log.i(TAG, "beingId=" + iUser.userBeingId + " sessionNum=" + iUser.sessionNum);

                iUser.partnerId = "byoc";
                iUser.username = user.username;
                iUser.password = user.password;
                iUser.appId = user.appId;

                mInternalApi.internalPutCache(iUser);

                if (!mInternalApi.internalUpdateCredentials()) {
                    BeingManagementError e = BeingManagementError.CLOUD_FORBIDDEN;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": Can't get access token", e.getCode(), null, conn);
                } else {
                    Log.i(TAG, "Access token acquired");
                }
                mInternalApi.internalClearDevices();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Check whether a user is logged in
     * This is a synchronous function.
     *
     * @return true if a user is logged in or false otherwise
     */
    @Override
    public boolean aopIotIsUserLoggedIn() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        return iUser.sessionNum > 0;
    }

    /**
     * Get info about the user. The function asks the cloud for info and if successful fills a
     * user info object.
     *
     * @return The user info structure containing all necessary info about the user.
     * The string values may be null, numeric values may be zero.
     */
    @Override
    public AopIotBeingManagementApi.UserInfo aopIotCloudGetUserInfo() {
        UserInfo user;
        // get user info and put it to the cache first
        if (isGetUserInfo()) {
            user = aopIotCacheGetUserInfo();
        } else if (mInternalApi.internalUpdateCredentials()) {
            if (isGetUserInfo()) {
                user = aopIotCacheGetUserInfo();
            } else {
                // should've worked
                user = new UserInfo();
                throwForbiddenException();
            }
        } else {
            user = new UserInfo();
            throwForbiddenException();
        }
        return user;
    }

    private boolean isGetUserInfo() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.userBeingId)) {
            BeingManagementError e = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(e.getDescription() + ": no userBeingId",
                    e.getCode(), null, null);
        }

        if (empty(iUser.accessToken)) {
            BeingManagementError e = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(e.getDescription() + ": no accessToken",
                    e.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            BeingManagementError e = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(e.getDescription(), e.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();


            Log.i(TAG, "Sent User info GET request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet != 200) {
                if (httpRet == 403) {
                    return false;
                } else if (httpRet >= 500) {
                    BeingManagementError e = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                } else {
                    BeingManagementError e = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                }
            } else {

                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");
                JSONObject mainObject = new JSONObject(response);

                if (mainObject.has("beingName"))
                    iUser.username = mainObject.getString("beingName");
                if (mainObject.has("partnerId"))
                    iUser.partnerId = mainObject.getString("partnerId");
                if (mainObject.has("status"))
                    iUser.status = mainObject.getString("status");
                if (mainObject.has("createTime"))
                    iUser.createTime = mainObject.getLong("createTime");
                if (mainObject.has("versionTime"))
                    iUser.versionTime = mainObject.getLong("versionTime");
                if (mainObject.has("country"))
                    iUser.country = mainObject.getString("country");
                if (mainObject.has("timezone"))
                    iUser.timezone = mainObject.getString("timezone");
                if (mainObject.has("cluster"))
                    iUser.cluster = mainObject.getString("cluster");
                if (mainObject.has("displayName"))
                    iUser.displayName = mainObject.getString("displayName");
                if (mainObject.has("firstName"))
                    iUser.firstName = mainObject.getString("firstName");
                if (mainObject.has("lastName"))
                    iUser.lastName = mainObject.getString("lastName");
                if (mainObject.has("primaryEmail"))
                    iUser.primaryEmail = mainObject.getString("primaryEmail");
                if (mainObject.has("emailList")) {

                    //transfer json list to ArrayList
                    iUser.emailList = new ArrayList<>();
                    JSONObject emailListObject = mainObject.getJSONObject("emailList");

                    Iterator<String> iter = emailListObject.keys();
                    while (iter.hasNext()) {
                        EmailEntry tmpEntry = new EmailEntry();
                        tmpEntry.emailAddress = iter.next();
                        tmpEntry.label = emailListObject.getString(tmpEntry.emailAddress);
                        iUser.emailList.add(tmpEntry);
                    }
                }

                if (mainObject.has("primaryPhone"))
                    iUser.primaryPhone = mainObject.getString("primaryPhone");
                if (mainObject.has("phoneList")) {
                    //transfer json list to ArrayList
                    JSONObject phoneListObject = mainObject.getJSONObject("phoneList");
                    Iterator<String> iter = phoneListObject.keys();
                    if (iter.hasNext()) {
                        iUser.phoneList = new ArrayList<>();
                        while (iter.hasNext()) {
                            PhoneEntry tmpEntry = new PhoneEntry();
                            tmpEntry.phoneNumber = iter.next();
                            tmpEntry.label = phoneListObject.getString(tmpEntry.phoneNumber);
                            iUser.phoneList.add(tmpEntry);
                        }
                    }
                }

                if (mainObject.has("externalProviderIds")) {
                    //transfer json list to array map
                    JSONObject externalProviderIdsObject = mainObject.getJSONObject("externalProviderIds");
                    Iterator<String> iter = externalProviderIdsObject.keys();
                    iUser.externalProviderIds = new HashMap<>();
                    while (iter.hasNext()) {
                        String tmpkey = iter.next();
                        iUser.externalProviderIds.put(tmpkey, externalProviderIdsObject.getString(tmpkey));
                    }
                }
                if (mainObject.has("attributeList")) {
                    //transfer json list to array map
                    JSONObject attributeListObject = mainObject.getJSONObject("attributeList");
                    Iterator<String> iter = attributeListObject.keys();
                    iUser.attributeList = new HashMap<>();
                    while (iter.hasNext()) {
                        String tmpkey = iter.next();
                        iUser.attributeList.put(tmpkey, attributeListObject.getString(tmpkey));
                    }
                }
                if (mainObject.has("beingInfoLink"))
                    iUser.beingInfoLink = mainObject.getString("beingInfoLink");
                if (mainObject.has("homeDatacenterPrefix"))
                    iUser.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                if (mainObject.has("accessTokenLink"))
                    iUser.accessTokenLink = mainObject.getString("accessTokenLink");
                if (mainObject.has("mqttClientId"))
                    iUser.clientId = mainObject.getString("mqttClientId");
                Log.i(TAG, "username=" + iUser.username + " partnerId=" + iUser.partnerId + " country=" + iUser.country + " timezone=" + iUser.timezone + " displayName=" + iUser.displayName + " firstName=" + iUser.firstName + " lastName=" + iUser.lastName);

                mInternalApi.internalPutCache(iUser);
                return true;
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }

}
