/*
 * Wraps a remote time-series REST service. Each public method resolves the service host for a
 * being ID and fetches the user's access token. It then opens an HTTPS connection, sends the token
 * as a header and parses the JSON body into TsInfo, TsdData or TsdPoint objects. All state is
 * static and shared by every instance, so the constructor or aopIotTsModInit must run first to set
 * the context and the two management APIs that the host and token lookups use. The status of the
 * last request is kept in responseCode, and IO or JSON failures are logged and show up as null,
 * false or a partly filled result.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotTsApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AopIotTsApiImpl implements AopIotTsApi {
    /**
     * Static, so every instance and the static helpers share whichever context was set last;
     * setting it again affects all callers.
     */
    protected static Context context;
    protected static InternalBeingManagementApi beingManagement;
    protected static AopIotBeingManagementApi aopIotBeingManagementApi;

    protected static String TAG;
    public static final int OK = HttpURLConnection.HTTP_OK;
    // Placeholder response code meaning no successful request has been made yet
    public static final int IM_A_TEAPOT = 418;
    /**
     * Status code of the most recent request made through any instance. The data method resets it
     * to IM_A_TEAPOT on an IO or JSON error, and the delete method resets it before each attempt.
     */
    protected static int responseCode;

    /**
     * Sets the same shared state as aopIotTsModInit, and also sets TAG and resets responseCode,
     * which aopIotTsModInit leaves as they were.
     */
    public AopIotTsApiImpl(Context context) {
        AopIotTsApiImpl.context = context;
        TAG = getClass().getSimpleName();
        responseCode = IM_A_TEAPOT;
        beingManagement = new InternalBeingManagementApi(context);
        aopIotBeingManagementApi = new AopIotBeingManagementApiImpl(context);
    }

    /**
     * Static alternative to the constructor; it must run before any host or access token lookup,
     * since both read the management APIs set here.
     */
    public static void aopIotTsModInit(Context context) {
        AopIotTsApiImpl.context = context;

        beingManagement = new InternalBeingManagementApi(context);
        aopIotBeingManagementApi = new AopIotBeingManagementApiImpl(context);
    }

    /**
     * Requests all series of the being, expects a JSON array of objects and copies each known key
     * into a TsInfo; absent keys leave that field at its default. An empty response gives null,
     * and a JSON error returns the list as built so far.
     */
    @Override
    public ArrayList<TsInfo> aopIotTsGetTimeSeriesInfoList(final String mBeingId) {
        ArrayList<TsInfo> infoArrayList = null;
        String mTsdSURL = getTsdsUrl(mBeingId);
        String accessToken = getAccessToken();

        try {
            // A null name makes getTimeSeries request /api/v1/timeSeries/{beingId}, the list
            // endpoint.
            String response = getTimeSeries(mTsdSURL, mBeingId, accessToken, null);
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            JSONArray timeSeriesNamesJSONArray = new JSONArray(response);
            infoArrayList = new ArrayList<>(timeSeriesNamesJSONArray.length());
            Log.d(TAG, "timeSeries name list=" + timeSeriesNamesJSONArray);
            for (int x = 0; x < timeSeriesNamesJSONArray.length(); x++) {
                JSONObject tsJSONObject = timeSeriesNamesJSONArray.getJSONObject(x);
                TsInfo tsInfo = new TsInfo();
                if (tsJSONObject.has("being_id"))
                    tsInfo.beingId = tsJSONObject.getString("being_id");
                if (tsJSONObject.has("segment_size_sec"))
                    tsInfo.segmentSizeSec = tsJSONObject.getLong("segment_size_sec");
                if (tsJSONObject.has("ttl_sec"))
                    tsInfo.ttlSec = tsJSONObject.getLong("ttl_sec");
                if (tsJSONObject.has("time_series_name"))
                    tsInfo.timeSeriesName = tsJSONObject.getString("time_series_name");
                infoArrayList.add(tsInfo);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return infoArrayList;
    }


    /**
     * Same request with the name appended, e.g. being b1 and name temp give
     * /api/v1/timeSeries/b1/temp, and the body is one JSON object mapped like a list entry. A body
     * that is not an object gives null; a later JSON error returns the partly filled TsInfo.
     */
    @Override
    public TsInfo aopIotTsGetTimeSeriesInfo(final String mBeingId,
                                            final String timeSeriesName) {
        String mTsdSURL = getTsdsUrl(mBeingId);
        String accessToken = getAccessToken();
        TsInfo tsInfo = null;

        try {
            String response = getTimeSeries(mTsdSURL, mBeingId, accessToken, timeSeriesName);
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            JSONObject mainObject = new JSONObject(response);
            tsInfo = new TsInfo();
            if (mainObject.has("being_id"))
                tsInfo.beingId = mainObject.getString("being_id");
            if (mainObject.has("segment_size_sec"))
                tsInfo.segmentSizeSec = mainObject.getLong("segment_size_sec");
            if (mainObject.has("ttl_sec"))
                tsInfo.ttlSec = mainObject.getLong("ttl_sec");
            if (mainObject.has("time_series_name"))
                tsInfo.timeSeriesName = mainObject.getString("time_series_name");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return tsInfo;
    }

    /**
     * GETs /api/v1/timeSeriesData/{being}/{name} with optional query filters and fills a TsdData.
     * An empty being or name returns null, while a non-200 status returns an empty TsdData with
     * responseCode holding that status.
     */
    @Override
    public TsdData aopIotTsGetTimeSeriesData(
            final String mBeingId,
            final String timeSeriesName,
            final TsParams tsParams) {

        String mTsdSURL = getTsdsUrl(mBeingId);
        String accessToken = getAccessToken();
        TsdData tsdData = null;

        // These checks come after the host and token lookups above, so those lookups still run for
        // an empty being ID.
        if (TextUtils.isEmpty(mBeingId)) {
            return null;
        } else if (TextUtils.isEmpty(timeSeriesName)) {
            return null;
        }

        try {
            String uri = "/api/v1/timeSeriesData/" + mBeingId + "/" + timeSeriesName;
            tsdData = new TsdData();

            // A filter is added only when set: -1 or an empty direction means not set. For
            // startTime 100, limit 50 and direction asc the query is
            // position=100&limit=50&direction=asc.
            String filterString = "";
            if (null != tsParams) {
                if (tsParams.startTime > -1)
                    filterString += "position=" + tsParams.startTime;

                if (tsParams.limit > -1)
                    filterString += "&limit=" + tsParams.limit;

                if (!TextUtils.isEmpty(tsParams.direction))
                    filterString += "&direction=" + tsParams.direction;

                if (tsParams.endTime > -1)
                    filterString += "&end=" + tsParams.endTime;

                if (!TextUtils.isEmpty(filterString)) {
                    uri += "?" + filterString;
                }
            }

            // getLocalConnection returns null when the URL is malformed or the connection object
            // cannot be created.
            HttpURLConnection conn = getLocalConnection(mTsdSURL + uri);
            if (null == conn) {
                return null;
            }

            conn.setRequestMethod("GET");
            setStandardHeaders(conn, accessToken);

            // getResponseCode sends the request, so the method and headers must be set before this
            // point.
            responseCode = conn.getResponseCode();
            Log.i(TAG, "Response: " + responseCode + "-" + conn.getResponseMessage());
            String response = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = readBody(conn);
                JSONObject mainObject = new JSONObject(response);

                if (mainObject.has("count"))
                    tsdData.count = mainObject.getInt("count");

                // Server reports seconds; stored as milliseconds
                if (mainObject.has("position"))
                    tsdData.position = (long)(mainObject.getDouble("position") * 1000);

                if (mainObject.has("has_more"))
                    tsdData.has_more = mainObject.getBoolean("has_more");

                if (mainObject.has("data")) {
                    JSONArray TsdPointJSONArray = mainObject.getJSONArray("data");
                    Log.d(TAG, "Get time series data list=" + TsdPointJSONArray.toString());
                    ArrayList<TsdPoint> dataArrayList = new ArrayList<>(TsdPointJSONArray.length());
                    // The list is attached before it is filled, so a JSON error midway still
                    // leaves the points parsed so far in the returned object.
                    tsdData.dataList = dataArrayList;

                    for (int x = 0; x < TsdPointJSONArray.length(); x++) {
                        JSONObject dataJSONObject = TsdPointJSONArray.getJSONObject(x);
                        TsdPoint tsdPoint = new TsdPoint();

                        if (dataJSONObject.has("timestamp")) {
                            // Timestamps are also seconds and get the same scaling, e.g. 12.5
                            // becomes 12500 ms; the cast drops any fraction below a millisecond.
                            tsdPoint.timeStamp = (long)(dataJSONObject.getDouble("timestamp") * 1000);
                        }
                        if (dataJSONObject.has("value"))
                            tsdPoint.value =  dataJSONObject.get("value");

                        dataArrayList.add(tsdPoint);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // The TsdData created earlier is still returned, so callers should check responseCode
            // rather than only testing for null.
            responseCode = IM_A_TEAPOT;
            Log.e(TAG, e.getMessage(), e);
        }
        return tsdData;
    }


    /**
     * Sends DELETE /api/v1/timeSeries/{being}/{name} and returns true only for status 200. Any
     * other status, a missing argument, a failed connection or an IO error gives false.
     */
    @Override
    public boolean aopIotTsDeleteTimeSeries(
            String mBeingId,
            final String timeSeriesName) {
        String mTsdSURL = getTsdsUrl(mBeingId);
        String accessToken = getAccessToken();
        // Reset first so that a status left by an earlier successful call cannot make this attempt
        // return true.
        responseCode = IM_A_TEAPOT;

        if (TextUtils.isEmpty(mBeingId)) {
            return false;
        } else if (TextUtils.isEmpty(timeSeriesName)) {
            return false;
        }

        try {
            String uri = "/api/v1/timeSeries/" + mBeingId + "/" + timeSeriesName;
            HttpURLConnection conn = getLocalConnection(mTsdSURL + uri);
            if (null == conn) {
                return false;
            }

            conn.setRequestMethod("DELETE");
            setStandardHeaders(conn, accessToken);

            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return (responseCode == HttpURLConnection.HTTP_OK);
    }

    /**
     * Shared GET for the two info methods: with a name it asks for one series, without one for all
     * series of the being. The body is read only on status 200.
     */
    private static String getTimeSeries(
            final String mTsdSURL,
            final String beingId,
            final String accessToken,
            final String timeSeriesName) {
        String result = null;
        String response = null;

        if (TextUtils.isEmpty(beingId)) {
            Log.w(TAG, "Missing Being ID");
            return result;
        }

        try {
            String uri = "/api/v1/timeSeries/" + beingId;
            if (!TextUtils.isEmpty(timeSeriesName)) {
                uri += '/' + timeSeriesName;
            }
            HttpURLConnection conn = getLocalConnection(mTsdSURL + uri);
            if (null == conn) {
                return result;
            }
            conn.setRequestMethod("GET");
            setStandardHeaders(conn, accessToken);

            // Updates the shared responseCode, which the info methods then leave as their status.
            responseCode = conn.getResponseCode();
            Log.i(TAG, "Response Code : " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = readBody(conn);
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        result = String.valueOf(response);
        return result;
    }

    private static void setStandardHeaders(
            HttpURLConnection conn,
            String accessToken) {
        // The token goes in a custom X-accessToken header; without a token the request is still
        // sent and only a warning is logged.
        if (null != conn) {
            if (!TextUtils.isEmpty(accessToken)) {
                conn.setRequestProperty("X-accessToken", accessToken);
            } else {
                Log.w(TAG, "Missing accessToken.");
            }
        }
    }

    /**
     * Reads a 200 response's body, then closes its stream and the connection.
     */
    private static String readBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            // Decodes as UTF-8 regardless of any charset the server declares.
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    /**
     * Only creates the connection object; no network traffic happens until a call such as
     * getResponseCode.
     */
    private static HttpURLConnection getLocalConnection(String uri) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            // Uses the class name directly because TAG is set only by the constructor.
            Log.e(AopIotTsApiImpl.class.getSimpleName(), e.getMessage(), e);
        }

        return conn;
    }


    private static String getTsdsUrl() {
        ConfigApi.Settings settings = ConfigApi.get(context);

        return "https://" + settings.mitosisHost
                + ":" + settings.mitosisBasPort;
    }

    /**
     * The host comes from the being's connection info; the prefix is used as the whole host with
     * no port added, so the default HTTPS port applies.
     */
    private static String getTsdsUrl(final String beingId) {
        AopIotBeingManagementApi.ConnectionInfo connectionInfo = aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(beingId);
        return "https://" + connectionInfo.homeDatacenterPrefix;
    }

    /**
     * Looked up on every call, so a token stored after login is used by the next request.
     */
    private static String getAccessToken() {
        InternalBeingManagementApi.InternalUserInfo internalUserInfo = beingManagement.internalGetUserInfo();
        return internalUserInfo.accessToken;
    }

}
