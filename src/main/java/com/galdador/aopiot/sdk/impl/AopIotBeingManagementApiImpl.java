/*
 * Implements the being management API as blocking HTTPS requests that send and parse JSON with
 * org.json. User, session and device state live in the InternalBeingManagementApi held by
 * mInternalApi. Requests made without a session go to mMitosisHost:mMitosisPort from ConfigApi,
 * while most requests that carry X-accessToken go to the cached homeDatacenterPrefix. Login stores
 * the session and then needs internalUpdateCredentials to succeed, and later calls read
 * userBeingId and accessToken back from that cache. Many public methods call an is* helper that
 * returns false only on HTTP 403, then refresh credentials once and retry before throwing
 * CLOUD_FORBIDDEN.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the being management API against the Mitosis cloud.
 */
public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    /**
     * Sent as partnerId in the signup and create-user bodies and as X-partnerId in the two email
     * verification requests. The same literal also appears inline in other headers, in the
     * partnerId written to the cache at login and in the device relationship query, so a change
     * here does not reach those places.
     */
    private static final String DEFAULT_PARTNER_ID = "byoc";

    /**
     * The tag is the interface's simple name, so log lines from this class appear under
     * AopIotBeingManagementApi rather than under the implementation class name.
     */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    // HTTP response codes
    private final int OK = 200;
    /**
     * These constants are compared with == against getResponseCode(). Requests that create
     * something expect 201 (create user, login sessions, family groups, invitations, provisioning
     * tokens), most reads and updates expect 200, and deletions of sessions, invitations,
     * relationships and beings expect 204.
     */
    private final int CREATED = 201;
    private final int NO_CONTENT = 204;
    private final int BAD_REQUEST = 400;
    private final int FORBIDDEN = 403;
    private final int NOT_FOUND = 404;
    private final int CONFLICT = 409;
    private final int IM_A_TEAPOT = 418;
    /**
     * UNEXPECTED is used only as a lower bound: every status of 500 or above, for example 502 or
     * 503, is mapped to BeingManagementError.CLOUD, while unlisted lower statuses fall through to
     * HTTP.
     */
    private final int UNEXPECTED = 500;

    private Context mContext;
    /**
     * Host and port read once from ConfigApi in the constructor; they serve the requests that run
     * before a session exists (signup, create user, email verification, login, password reset, OTP
     * verification) and the family member removal.
     */
    private String mMitosisHost;
    private int mMitosisPort;
    /**
     * Holds the cached user, session, credential and device entries. Methods read them through
     * internalGetUserInfo, internalGetDeviceInfo and internalGetDeviceList, and write them back
     * through internalPutCache.
     */
    private InternalBeingManagementApi mInternalApi;

    public AopIotBeingManagementApiImpl(Context context) {
        // Validation runs in the order context, host, port, failing with INVALID,
        // CLOUD_UNKNOWN_HOST or CLOUD_UNKNOWN_PORT. The internal API is only created after all
        // three checks pass, and a throwing constructor hands no instance to the caller.
        if (context == null) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no context",
                    error.getCode(), null, null);
        }
        mContext = context;

        // The settings are read once here, so a later change to the configured host or port is not
        // seen by this instance; a new instance must be created to pick it up.
        ConfigApi.Settings settings = ConfigApi.get(mContext);
        if (empty(settings.mitosisHost)) {
            BeingManagementError error = BeingManagementError.CLOUD_UNKNOWN_HOST;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no hostname",
                    error.getCode(), null, null);
        }
        mMitosisHost = settings.mitosisHost;

        // Only negative ports are rejected, so 0 passes. For mitosisBasPort -1 the exception
        // message reads "Cloud - Unknown port: port=-1".
        if (settings.mitosisBasPort < 0) {
            BeingManagementError error = BeingManagementError.CLOUD_UNKNOWN_PORT;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": port=" + settings.mitosisBasPort,
                    error.getCode(), null, null);
        }
        mMitosisPort = settings.mitosisBasPort;

        mInternalApi = new InternalBeingManagementApi(mContext);
    }

    /**
     * Registers a new user through POST /api/v1/userSignups on the configured host; only 200
     * counts as success and nothing is cached. Username, password and country must be non-empty,
     * and they are checked before connectivity, so bad input is reported as INVALID even when
     * offline.
     */
    @Override
    public void aopIotCloudSignupUser(UserInfo user, String appLink) {
        if (empty(user.username)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no username",
                    error.getCode(), null, null);
        }
        if (empty(user.password)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no password",
                    error.getCode(), null, null);
        }
        if (empty(user.country)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no country",
                    error.getCode(), null, null);
        }

        // The network check comes after input validation and before any connection is opened; with
        // no active network the call fails with INTERNET and no request is attempted.
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        if (empty(user.primaryEmail) && user.username.contains("@")) {
            user.primaryEmail = user.username;
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/userSignups");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // setDoOutput(true) has to be set before getOutputStream() is called, which
            // HttpURLConnection otherwise refuses; it is what lets the JSON body be written.
            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            // The user fields are nested inside a userData object, with appLink at the top level,
            // giving {"userData":{...},"appLink":"..."}. Optional strings are added only when
            // non-empty.
            JSONObject userData = new JSONObject();
            userData.put("beingType", "user");
            userData.put("partnerId", DEFAULT_PARTNER_ID);
            userData.put("username", user.username);
            userData.put("password", user.password);
            // If primaryEmail is still null here, Android's JSONObject.put with a null value
            // removes the key, so the request simply omits primaryEmail instead of sending null.
            userData.put("primaryEmail", user.primaryEmail);
            userData.put("country", user.country);
            if (!empty(user.timezone)) {
                userData.put("timezone", user.timezone);
            }
            if (!empty(user.locale)) {
                userData.put("locale", user.locale);
            }
            if (user.emailList != null && !user.emailList.isEmpty()) {
                JSONObject emailJsonObject = new JSONObject();
                for (int i = 0; i < user.emailList.size(); i++) {
                    EmailEntry emailEntry = user.emailList.get(i);
                    emailJsonObject.put(emailEntry.emailAddress, emailEntry.label);
                }
                userData.put("emailList", emailJsonObject);
            }
            if (user.phoneList != null && !user.phoneList.isEmpty()) {
                // Phones use the same shape keyed by number, for example (+15550100, mobile)
                // becomes {"+15550100":"mobile"}; repeated numbers keep only the last label.
                JSONObject phoneJsonObject = new JSONObject();
                for (int i = 0; i < user.phoneList.size(); i++) {
                    PhoneEntry phoneEntry = user.phoneList.get(i);
                    phoneJsonObject.put(phoneEntry.phoneNumber, phoneEntry.label);
                }
                userData.put("phoneList", phoneJsonObject);
            }
            if (!empty(user.primaryPhone)) {
                userData.put("primaryPhone", user.primaryPhone);
            }
            if (!empty(user.firstName)) {
                userData.put("firstName", user.firstName);
            }
            if (!empty(user.lastName)) {
                userData.put("lastName", user.lastName);
            }
            if (!empty(user.displayName)) {
                userData.put("displayName", user.displayName);
            }
            if (user.attributeList != null && !user.attributeList.isEmpty()) {
                JSONObject attributeJsonObject = new JSONObject();
                // The attribute map is walked with a raw iterator and each key and value is cast
                // to String before being put into the nested attributeList object.
                for (Iterator iter = user.attributeList.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    String val = (String) user.attributeList.get(key);
                    attributeJsonObject.put(key, val);
                }
                userData.put("attributeList", attributeJsonObject);
            }
            jsonObject.put("userData", userData);
            // appLink is optional here; an empty or null value leaves the top-level key out of the
            // body.
            if (!empty(appLink)) {
                jsonObject.put("appLink", appLink);
            }
            // OutputStreamWriter without an explicit charset uses the platform default. Closing
            // the writer also closes the connection's output stream, and the response is awaited
            // in getResponseCode() below.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            // For error statuses the response body stays in the error stream;
            // logAndReturnBeingManagementException reads it when it is given conn.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 200 counts as success here, so a 201 or 204 falls to the HTTP branch. 400 maps
            // to INVALID, 500 and above to CLOUD (for example 503), and everything else, such as
            // 404, to HTTP.
            if (httpRet == OK) {
                Log.i(TAG, "Signup user success");
            } else if (httpRet == BAD_REQUEST) {
                // BeingManagementException is thrown from methods that declare no checked
                // exception, so it is unchecked and the IOException/JSONException catch below does
                // not match it; the INVALID, CLOUD or HTTP code reaches the caller unchanged.
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            // An IOException or JSONException is reported as FAIL with the original exception as
            // cause.
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Creates the user being with POST /api/v1/beings, passing the emailVerificationToken, and on
     * 201 caches a new InternalUserInfo built from the response. Unlike signup, a null user is
     * rejected with INVALID, and 409 maps to CLOUD_USER_EXISTS.
     */
    @Override
    public void aopIotCloudCreateUser(UserInfo user, String emailVerificationToken) {
        if (user == null) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no user info",
                    error.getCode(), null, null);
        }
        if (empty(user.username)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no username",
                    error.getCode(), null, null);
        }
        if (empty(user.password)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no password",
                    error.getCode(), null, null);
        }
        if (empty(user.country)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no country",
                    error.getCode(), null, null);
        }
        // The token is required and is checked last among the inputs, before the network check; an
        // empty string counts as missing.
        if (empty(emailVerificationToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no email verification token",
                    error.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/beings");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("beingType", "user");
            jsonObject.put("partnerId", DEFAULT_PARTNER_ID);
            jsonObject.put("username", user.username);
            jsonObject.put("password", user.password);
            jsonObject.put("country", user.country);
            jsonObject.put("emailVerificationToken", emailVerificationToken);
            // primaryEmail is filled from username, not from user.primaryEmail, so whatever the
            // username holds is sent as the primary email.
            jsonObject.put("primaryEmail", user.username);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 201 is success here, unlike signup's 200. Each optional field is copied only
            // when its key is present, and sessionNum is read with getLong. If the cloud returns a
            // sessionNum above 0, aopIotIsUserLoggedIn reports true after this call without a
            // separate login.
            if (httpRet == CREATED) {
                String response = getResponseAsString(conn);
                // Parse JSON
                JSONObject mainObject = new JSONObject(response);
                // Build iUser
                InternalBeingManagementApi.InternalUserInfo iUser = new InternalBeingManagementApi.InternalUserInfo();
                iUser.userBeingId = mainObject.getString("beingId");
                Log.i(TAG, "userBeingId = " + iUser.userBeingId);
                // partnerId, username and password come from this call, not from the response; the
                // password is kept in the cached user object.
                iUser.partnerId = DEFAULT_PARTNER_ID;
                iUser.username = user.username;
                iUser.password = user.password;
                if (mainObject.has("sessionNum")) {
                    iUser.sessionNum = mainObject.getLong("sessionNum");
                }
                if (mainObject.has("refreshToken")) {
                    iUser.refreshToken = mainObject.getString("refreshToken");
                }
                if (mainObject.has("refreshTokenExpiresInSec")) {
                    iUser.refreshTokenExpiresInSec = mainObject.getString("refreshTokenExpiresInSec");
                }
                if (mainObject.has("datacenter")) {
                    iUser.dataCenter = mainObject.getString("datacenter");
                }
                if (mainObject.has("beingInfoLink")) {
                    iUser.beingInfoLink = mainObject.getString("beingInfoLink");
                }
                if (mainObject.has("homeDatacenterPrefix")) {
                    iUser.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                }
                if (mainObject.has("accessTokenLink")) {
                    iUser.accessTokenLink = mainObject.getString("accessTokenLink");
                }
                if (mainObject.has("mqttClientId")) {
                    iUser.clientId = mainObject.getString("mqttClientId");
                }
                // The object handed to the cache is freshly built, so this code sets no appId,
                // accessToken or mqttUrl on it.
                mInternalApi.internalPutCache(iUser);
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet == CONFLICT) {
                // 409 gets its own error, CLOUD_USER_EXISTS, so callers can tell an existing
                // account apart from other client errors, which map to INVALID or HTTP.
                BeingManagementError error = BeingManagementError.CLOUD_USER_EXISTS;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            // An IOException or JSONException, including a response without beingId, is reported
            // as FAIL and nothing is cached.
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Asks the cloud to resend the verification mail for email, with the given appLink and an
     * optional locale. Only 200 succeeds and nothing is cached.
     */
    @Override
    public void aopIotCloudEmailVerificationResend(String email, String appLink, String locale) {
        if (empty(email)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no email",
                    error.getCode(), null, null);
        }
        // appLink is mandatory here, whereas signup treats it as optional.
        if (empty(appLink)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no appLink",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/emailVerificationResends");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // This request names the partner in the X-partnerId header instead of putting
            // partnerId in the body.
            conn.setRequestProperty("X-partnerId", DEFAULT_PARTNER_ID);

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("emailAddress", email);
            jsonObject.put("appLink", appLink);
            // locale is added only when non-empty, so null and "" behave the same.
            if (!empty(locale)) {
                jsonObject.put("locale", locale);
            }
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                Log.i(TAG, "Resend verification email success");
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Posts to the same emailVerificationResends endpoint as aopIotCloudEmailVerificationResend;
     * the body adds newEmailAddress and password next to the old address. oldEmail, newEmail,
     * password and appLink must be non-empty, while locale is optional.
     */
    @Override
    public void aopIotCloudEmailVerificationChange(String oldEmail, String newEmail, String password, String appLink, String locale) {
        if (empty(oldEmail)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no oldEmail",
                    error.getCode(), null, null);
        }
        if (empty(newEmail)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no newEmail",
                    error.getCode(), null, null);
        }
        if (empty(password)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no password",
                    error.getCode(), null, null);
        }
        if (empty(appLink)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no appLink",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(
                    error.getDescription(),
                    error.getCode(), null, null);
        }

        try {
            URL url;
            url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/emailVerificationResends");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", DEFAULT_PARTNER_ID);

            conn.setDoOutput(true);

            // Write POST message body
            JSONObject jsonObject = new JSONObject();
            // emailAddress carries the old address, matching the key the resend request uses, and
            // newEmailAddress carries the replacement.
            jsonObject.put("emailAddress", oldEmail);
            jsonObject.put("newEmailAddress", newEmail);
            jsonObject.put("password", password);
            jsonObject.put("appLink", appLink);
            if (!empty(locale)) {
                jsonObject.put("locale", locale);
            }
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent create User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // The status mapping is the same as for resend: 200 succeeds, 400 gives INVALID, 500
            // and above CLOUD, and anything else HTTP; the cache is not touched.
            if (httpRet == OK) {
                Log.i(TAG, "Change email success");
            } else if (httpRet == BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }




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
        // The logged-in check runs before input validation, so a cached session makes this fail
        // with LOGGED_IN whatever the arguments are.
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

        // appId is required because it travels in the X-appId header and is stored with the
        // session for later use.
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
            // The session is created with a POST to /api/v1/sessions with includeMqttInfo=true on
            // the configured host. The credentials travel only in the X-username, X-password and
            // X-appId headers.
            URL url = new URL("https://" + this.mMitosisHost + ":" + this.mMitosisPort + "/api/v1/sessions?includeMqttInfo=true");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", "byoc");
            conn.setRequestProperty("X-username", user.username);
            conn.setRequestProperty("X-password", user.password);
            conn.setRequestProperty("X-appId", user.appId);

            // An output stream is opened and closed with nothing written, so the POST goes out
            // with an empty body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();


            Log.i(TAG, "Sent login User POST request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 201 creates a session. 403 maps to CLOUD_FORBIDDEN, 500 and above to CLOUD, and
            // every other status, including 200 or 400, to HTTP.
            if (httpRet != CREATED) {
                if (httpRet == FORBIDDEN) {
                    BeingManagementError e = BeingManagementError.CLOUD_FORBIDDEN;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                } else if (httpRet >= UNEXPECTED) {
                    BeingManagementError e = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                } else {
                    BeingManagementError e = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                }
            } else {

                String response = getResponseAsString(conn);
                JSONObject mainObject = new JSONObject(response);

                InternalBeingManagementApi.InternalUserInfo iUser = new InternalBeingManagementApi.InternalUserInfo();

                // beingId, sessionNum and refreshToken are read with getString/getLong and so are
                // mandatory: if one is absent, the JSONException becomes FAIL before anything is
                // cached. The remaining fields are optional.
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

                // locale is taken from the session response when present; this password login does
                // not read country or timezone from the response.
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

                // The session is cached before the credential update runs. If the update fails,
                // the CLOUD_FORBIDDEN thrown below does not undo this cache write.
                mInternalApi.internalPutCache(iUser);

                // Login only completes when internalUpdateCredentials succeeds. Only after that is
                // the device cache cleared, so a successful login starts with no cached device
                // entries.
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
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Logs in through an external provider. No username or password is checked or sent: only appId
     * goes in a header, while providerName and the provider's access token go in the body. Success
     * handling matches the password login, except that country, timezone and locale are read with
     * optString.
     */
    @Override
    public void aopIotCloudLoginUser(UserInfo user, String providerName, String providerAccessToken) {
        if (aopIotIsUserLoggedIn()) {
            BeingManagementError e = BeingManagementError.LOGGED_IN;
            throw logAndReturnBeingManagementException(e.getDescription(), e.getCode(), null, null);
        }

        // Only appId is validated. providerName and providerAccessToken are put into the body as
        // given, and a null value makes Android's JSONObject.put drop that key.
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
            // A JSONException while building the body is only logged; whatever was added before it
            // is still sent.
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

            // Status handling is the same as for the password login: only 201 proceeds, 403 gives
            // CLOUD_FORBIDDEN, 500 and above CLOUD, and everything else HTTP.
            if (httpRet != CREATED) {
                if (httpRet == FORBIDDEN) {
                    BeingManagementError e = BeingManagementError.CLOUD_FORBIDDEN;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            e.getCode(), null, conn);
                } else if (httpRet >= UNEXPECTED) {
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

                String response = getResponseAsString(conn);
                JSONObject mainObject = new JSONObject(response);

                InternalBeingManagementApi.InternalUserInfo iUser = new InternalBeingManagementApi.InternalUserInfo();

                iUser.userBeingId = mainObject.getString("beingId");
                iUser.sessionNum = mainObject.getLong("sessionNum");
                iUser.refreshToken = mainObject.getString("refreshToken");

                // optString returns "" when the key is absent, so country, timezone and locale
                // become empty strings rather than null and overwrite nothing with null.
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
                // username and password are copied from the argument without checks and may be
                // null on this login path; only appId was validated.
                iUser.username = user.username;
                iUser.password = user.password;
                iUser.appId = user.appId;

                mInternalApi.internalPutCache(iUser);

                // As in the password login, the session is already cached at this point, and a
                // failed credential update throws CLOUD_FORBIDDEN without clearing the devices.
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
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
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
        // Purely local: no request is made, and any cached sessionNum above 0 counts as logged in,
        // whatever the state of the tokens.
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
        // isGetUserInfo returns false only on HTTP 403; then credentials are refreshed once and
        // the fetch is repeated. On success the result is read back from the cache that
        // isGetUserInfo has just updated.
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
                // The new UserInfo is never returned, because throwForbiddenException always
                // throws; the assignment only satisfies Java's definite-assignment rule for user.
                throwForbiddenException();
            }
        } else {
            user = new UserInfo();
            throwForbiddenException();
        }
        return user;
    }

    /**
     * Fetches the user being with GET /api/v1/beings/{userBeingId} on the home datacenter and
     * merges each returned field into the cached InternalUserInfo. It returns true after caching,
     * false on 403, and throws for missing ids, no network, other statuses, or I/O and parse
     * failures.
     */
    private boolean isGetUserInfo() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        // userBeingId and accessToken come from the cache filled by login and credential updates.
        // This class never assigns accessToken itself; it only reads it.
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

            // 403 returns false so the caller can refresh credentials and retry. 500 and above
            // throw CLOUD, and any other non-200 status, such as 404, throws HTTP.
            if (httpRet != OK) {
                if (httpRet == FORBIDDEN) {
                    return false;
                } else if (httpRet >= UNEXPECTED) {
                    BeingManagementError e = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                } else {
                    BeingManagementError e = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(e.getDescription()
                            + ": HTTP resp - " + httpRet + ": " + httpMsg, e.getCode(), null, conn);
                }
            } else {

                String response = getResponseAsString(conn);
                JSONObject mainObject = new JSONObject(response);

                // beingName is stored as username, so a later aopIotCacheGetUserInfo reports the
                // cloud's being name in the username field.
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
                // An emailList in the response always replaces the cached list, even when the JSON
                // object is empty; entries come from the object's keys (addresses) and their
                // string labels.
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
                    // phoneList is replaced only when the object has at least one entry, so an
                    // empty phoneList object leaves the previously cached phones in place.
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

                // externalProviderIds and attributeList are rebuilt as new HashMaps from the JSON
                // object keys, replacing the cached maps whole; every value is read with
                // getString.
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

                // The merged object, still holding the session fields from login, is stored back
                // before returning true; fields absent from the response keep their cached values.
                mInternalApi.internalPutCache(iUser);
                return true;
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }


    /*
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     * Internal helper members
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     */


    private enum UserAccountFunction
    {
        /**
         * Selects the body isUpdateUserAccount sends: ACTIVATE puts its first argument under
         * confirmEmail and its second under confirmCode, and UPDATE_PASSWORD puts them under
         * password and oldPassword.
         */
        ACTIVATE,
        UPDATE_PASSWORD
    }

    /*
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     * Public interface from Android -> AOP IoT Cloudlet -> Cloud
     * ---------------------------------------------------------------------
     * ---------------------------------------------------------------------
     */

    @Override
    public void aopIotCloudUpdateUserInfo(UserInfo user) {
        // A false result means the cloud answered 403. Credentials are refreshed once and the
        // update is repeated, and a second 403 or a failed refresh ends in CLOUD_FORBIDDEN. Any
        // other failure is thrown by isUpdateUserInfo without a retry.
        if (!isUpdateUserInfo(user)) {
            // something went wrong, try to update Beings credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // retry
                if (!isUpdateUserInfo(user)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    @Override
    public void aopIotCloudUpdateUserInfoWithConfirmationCode(
            UserInfo user,
            String confirmationCode) {
        // Same retry scheme as aopIotCloudUpdateUserInfo, but the confirmation code is sent in
        // X-otPassword on both attempts.
        if (!isUpdateUserInfo(user, confirmationCode)) {
            // something went wrong, try to update Beings credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // retry
                if (!isUpdateUserInfo(user, confirmationCode)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    private boolean isUpdateUserInfo(UserInfo user) {
        // Delegates with a null confirmation code, so no X-otPassword header is set.
        return isUpdateUserInfo(user, null);
    }

    private boolean isUpdateUserInfo(UserInfo user, String confirmationCode) {
        // Needs a cached userBeingId and accessToken and an active network; the checks run in that
        // order and the first failure throws.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no userBeingId",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(iUser.accessToken)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no accessToken",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            // The user being is updated by POSTing to its own resource,
            // /api/v1/beings/{userBeingId}, on the home datacenter.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix +
                    "/api/v1/beings/" + iUser.userBeingId);
            // try to POST JSON object with 'accessToken' in HTTP header
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            // Both null and "" skip the X-otPassword header, so an empty code behaves like the
            // plain update.
            if (confirmationCode != null && !"".equals(confirmationCode)) {
                // use 'confirmationCode' in HTTP header
                conn.setRequestProperty("X-otPassword", confirmationCode);
            }
            conn.setDoOutput(true);
            // create JSON POST data
            JSONObject jsonObject = new JSONObject();
            // versionTime is sent only when positive; 0 or a negative value leaves the key out.
            if (user.versionTime > 0) {
                jsonObject.put("versionTime", user.versionTime);
            }
            // Lists are sent only when non-empty. An empty or null emailList or phoneList is
            // neither sent nor written to the cache, so the cached list stays as it is.
            if (user.emailList != null && !user.emailList.isEmpty()) {
                JSONObject emailJsonObject = new JSONObject();
                for (int i=0; i < user.emailList.size(); ++i) {
                    EmailEntry emailEntry = user.emailList.get(i);
                    emailJsonObject.put(emailEntry.emailAddress, emailEntry.label);
                }
                jsonObject.put("emailList", emailJsonObject);
            }
            if (!empty(user.primaryEmail)) {
                jsonObject.put("primaryEmail", user.primaryEmail);
            }
            if (user.phoneList != null && !user.phoneList.isEmpty()) {
                JSONObject phoneJsonObject = new JSONObject();
                for (int i=0; i < user.phoneList.size(); ++i) {
                    PhoneEntry phoneEntry = user.phoneList.get(i);
                    phoneJsonObject.put(phoneEntry.phoneNumber, phoneEntry.label);
                }
                jsonObject.put("phoneList", phoneJsonObject);
            }
            if (!empty(user.primaryPhone)) {
                jsonObject.put("primaryPhone", user.primaryPhone);
            }
            if (!empty(user.firstName)) {
                jsonObject.put("firstName", user.firstName);
            }
            if (!empty(user.lastName)) {
                jsonObject.put("lastName", user.lastName);
            }
            if (!empty(user.displayName)) {
                jsonObject.put("displayName", user.displayName);
            }
            if (!empty(user.timezone)) {
                jsonObject.put("timezone", user.timezone);
            }
            if (!empty(user.locale)) {
                jsonObject.put("locale", user.locale);
            }
            // Attribute keys come from the map's key set and each value is cast to String before
            // being put into the nested attributeList object.
            if (user.attributeList != null && !user.attributeList.isEmpty()) {
                JSONObject attributeJsonObject = new JSONObject();
                Iterator<String> iter = user.attributeList.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = (String) user.attributeList.get(key);
                    attributeJsonObject.put(key, val);
                }
                jsonObject.put("attributeList", attributeJsonObject);
            }
            // validatePhone is sent when non-empty but, unlike the other fields, is not copied
            // into the cache on success.
            if (!empty(user.validatePhone)) {
                jsonObject.put("validatePhone", user.validatePhone);
            }
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // On 200 the same non-empty fields are written into the InternalUserInfo taken from
            // the cache. Lists and maps are stored by reference and replace the cached ones whole,
            // so sending one email entry leaves exactly that entry cached.
            if (httpRet == OK) {
                Log.i(TAG, "Update User successful!");
                // update internal cached values as well!
                if (user.versionTime > 0) {
                    iUser.versionTime = user.versionTime;
                }
                if (user.emailList != null && !user.emailList.isEmpty()) {
                    iUser.emailList = user.emailList;
                }
                if (!empty(user.primaryEmail)) {
                    iUser.primaryEmail = user.primaryEmail;
                }
                if (user.phoneList != null && !user.phoneList.isEmpty()) {
                    iUser.phoneList = user.phoneList;
                }
                if (!empty(user.primaryPhone)) {
                    iUser.primaryPhone = user.primaryPhone;
                }
                if (!empty(user.firstName)) {
                    iUser.firstName = user.firstName;
                }
                if (!empty(user.lastName)) {
                    iUser.lastName = user.lastName;
                }
                if (!empty(user.displayName)) {
                    iUser.displayName = user.displayName;
                }
                if (!empty(user.timezone)) {
                    iUser.timezone = user.timezone;
                }
                if (!empty(user.locale)) {
                    iUser.locale = user.locale;
                }
                if (user.attributeList != null && !user.attributeList.isEmpty()) {
                    iUser.attributeList = user.attributeList;
                }
                // The cache is written only after a 200; for 400, 403 and the other statuses, the
                // cached user is left untouched.
                mInternalApi.internalPutCache(iUser);
                return true;
            } else if (httpRet == BAD_REQUEST) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == FORBIDDEN) {
                // forbidden: let the caller update credentials and retry
                return false;
            } else if (httpRet >= UNEXPECTED) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Changes the logged-in user's password through isUpdateUserAccount, retrying once after a
     * credential refresh on 403. Neither password is checked for emptiness here, and the cached
     * password is not replaced on success.
     */
    @Override
    public void aopIotCloudUpdateUserPassword(String password, String oldPassword) {
        if (!isUpdateUserAccount(password, oldPassword, UserAccountFunction.UPDATE_PASSWORD)) {
            // something went wrong, try to update Beings credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // retry
                if (!isUpdateUserAccount(password, oldPassword, UserAccountFunction.UPDATE_PASSWORD)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Sets a new password for beingId without a session, authorised by resetCode. It posts to the
     * configured host rather than the home datacenter and caches nothing; the inputs are checked
     * in the order beingId, resetCode, password.
     */
    @Override
    public void aopIotCloudResetUserPassword(
            String beingId,
            String password,
            String resetCode) {
        if (empty(beingId)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no userBeingId",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(resetCode)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no reset or confirmation token",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(password)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no new password",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            // determine URL
            URL url = new URL("https://" + mMitosisHost + ":" + mMitosisPort +
                    "/api/v1/beings/" + beingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // The header is chosen by length alone. A code of exactly six characters, such as
            // 123456, goes in X-otPassword, and any other length, for example a 40-character
            // token, goes in X-resetToken.
            if (resetCode.length() == 6 /* confirmationCode */) {
                conn.setRequestProperty("X-otPassword", resetCode);
            } else {
                // specify the 'resetToken' in X-resetToken HTTP header
                conn.setRequestProperty("X-resetToken", resetCode);
            }
            conn.setDoOutput(true);
            // create JSON POST data
            JSONObject jsonObject = new JSONObject();
            // Only the new password is sent in the body; the being is identified by the URL and
            // authorised by the header chosen above.
            jsonObject.put("password", password);
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // 200 is the only success. 403 maps straight to CLOUD_FORBIDDEN with no credential
            // refresh, since this request carries no access token.
            if (httpRet == OK) {
                Log.i(TAG, "Password reset successful!");
                return;
            } else if (httpRet == BAD_REQUEST) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == FORBIDDEN) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD_FORBIDDEN.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD_FORBIDDEN.getCode(),
                        null,
                        conn);
            } else if (httpRet >= UNEXPECTED) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Starts a password reset for an email address or phone number without a session; only 200
     * succeeds. verificationMethod selects how the reset reaches the user, and appLink is used
     * only for the email variant.
     */
    @Override
    public void aopIotCloudRequestUserPasswordReset(
            String userIdentifier,
            PasswordResetVerificationMethod verificationMethod,
            String appLink) throws BeingManagementException {
        // Empty identifier and null method are rejected with INVALID before the network check;
        // appLink may be empty.
        if (empty(userIdentifier)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": No email or phone number",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (verificationMethod == null) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": No verification method is specified",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            // determine URL
            URL url = new URL("https://" + mMitosisHost + ":" + mMitosisPort +
                    "/api/v1/beings/passwordResetToken");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", "byoc");
            boolean isEmailSupplied = userIdentifier.contains("@");
            // create JSON POST data
            JSONObject jsonObject = new JSONObject();
            if (isEmailSupplied) {
                jsonObject.put("email", userIdentifier);
            } else {
                jsonObject.put("phone", userIdentifier);
            }
            // PASSWORD_RESET_TOKEN_VERIFICATION maps to "email" and
            // PASSWORD_CONFIRMATION_CODE_VERIFICATION to "sms", independently of whether the
            // identifier is an address or a number. The default branch throws INVALID before the
            // output stream is opened, so no request is sent.
            switch (verificationMethod) {
                case PASSWORD_RESET_TOKEN_VERIFICATION:
                    jsonObject.put("verificationMethod", "email");
                    if (!empty(appLink)) {
                        jsonObject.put("appLink", appLink);
                    }
                    break;

                case PASSWORD_CONFIRMATION_CODE_VERIFICATION:
                    jsonObject.put("verificationMethod", "sms");
                    break;

                default:
                    throw logAndReturnBeingManagementException(
                            BeingManagementError.INVALID.getDescription() + ": Unsupported verification method",
                            BeingManagementError.INVALID.getCode(),
                            null,
                            null);
            }
            // Output is enabled only after the body is fully built, just before the stream is
            // opened.
            conn.setDoOutput(true);
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // Status mapping matches aopIotCloudResetUserPassword: 400 gives INVALID, 403
            // CLOUD_FORBIDDEN, 500 and above CLOUD, and the rest HTTP.
            if (httpRet == OK) {
                Log.i(TAG, "Password reset request successful!");
                return;
            } else if (httpRet == BAD_REQUEST) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == FORBIDDEN) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD_FORBIDDEN.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD_FORBIDDEN.getCode(),
                        null,
                        conn);
            } else if (httpRet >= UNEXPECTED) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Asks the cloud to issue a one-time password for the logged-in user via POST
     * /api/v1/otpTokens/{userBeingId} on the home datacenter. A 403 does not trigger a credential
     * refresh here, so retrying is left to the caller.
     */
    @Override
    public boolean aopIotCloudRequestOneTimePassword() {
        boolean requested = true;
        // Get Being credentials
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no userBeingId",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (empty(iUser.accessToken)) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INVALID.getDescription() + ": no accessToken",
                    BeingManagementError.INVALID.getCode(),
                    null,
                    null);
        } else if (!isConnectedToTheInternet()) {
            throw logAndReturnBeingManagementException(
                    BeingManagementError.INTERNET.getDescription(),
                    BeingManagementError.INTERNET.getCode(),
                    null,
                    null);
        }
        try {
            // determine URL
            URL url = new URL("https://" + iUser.homeDatacenterPrefix +
                    "/api/v1/otpTokens/" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // use 'accessToken'
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setDoOutput(true);
            // create empty POST data
            String jsonPostData = "";
            // send POST data
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            // An empty string is written, so the POST has a zero-length body even though
            // Content-Type says JSON.
            wr.write(jsonPostData);
            wr.flush();
            wr.close();
            // handle response
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet == OK) {
                Log.i(TAG, "Request one time password is successful!");
            } else if (httpRet == BAD_REQUEST) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.INVALID.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.INVALID.getCode(),
                        null,
                        conn);
            } else if (httpRet == FORBIDDEN) {
                // forbidden: report that the request did not go through
                requested = false;
            } else if (httpRet >= UNEXPECTED) {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.CLOUD.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.CLOUD.getCode(),
                        null,
                        conn);
            } else {
                throw logAndReturnBeingManagementException(
                        BeingManagementError.HTTP.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        BeingManagementError.HTTP.getCode(),
                        null,
                        conn);
            }
        } catch (IOException e) {
            // Only IOException can reach this catch, because no JSON is built or parsed in this
            // method; it is reported as FAIL.
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        // Only a 403 gives false.
        return requested;
    }






    /**
     * Checks a one-time password for an email or phone identifier without a session. On 200 it
     * returns a map holding the confirmationCode and beingId from the response. I/O and parse
     * failures return null instead of throwing, while bad statuses throw.
     */
    @Override
    public Map<String, String> aopIotCloudVerifyOneTimePassword(final String userIdentifier, final String oneTimePassword) {
        if (empty(userIdentifier)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": No email or phone number",
                    error.getCode(), null, null);
        }
        if (empty(oneTimePassword)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": No confirmation code",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            // Verification goes to the configured host, since the caller may not have a session or
            // home datacenter yet.
            URL url = new URL("https://" + mMitosisHost + ":" + mMitosisPort + "/api/v1/otpTokens/verification");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-partnerId", "byoc");
            // The one-time password travels in X-otPassword; the body names the identifier as
            // email or phone with the same @ test as the reset request.
            conn.setRequestProperty("X-otPassword", oneTimePassword);

            boolean isEmailSupplied = userIdentifier.contains("@");

            JSONObject jsonObject = new JSONObject();

            if (isEmailSupplied) {
                jsonObject.put("email", userIdentifier);
            } else {
                jsonObject.put("phone", userIdentifier);
            }

            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                Log.i(TAG, "Password reset request successful!");
                String response = getResponseAsString(conn);
                // The payload holds the confirmation code, so only its size is logged.
                Log.i(TAG, "Response payload length: " + response.length());
                JSONObject mainObject = new JSONObject(response);

                // A TreeMap keeps its keys sorted, so iteration yields beingId before
                // confirmationCode. If either key is missing from the response, getString throws
                // and the catch below returns null.
                final Map<String, String> map = new TreeMap<>();
                map.put("confirmationCode", mainObject.getString("confirmationCode"));
                map.put("beingId", mainObject.getString("beingId"));
                return map;
            } else if (httpRet == BAD_REQUEST){
                // 400 can mean invalid credentials.
                final BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet == FORBIDDEN){
                // 403 is permission denied.
                final BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet >= UNEXPECTED) {
                // These can be server or cloud error
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else {
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            // The exception is logged and swallowed, so callers must treat a null result as
            // failure.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Posts the chosen account change to /api/v1/beings/{userBeingId} on the home datacenter with
     * X-accessToken. It returns true on 200, false on 403 for the caller's retry, and throws
     * otherwise; the cache is not touched.
     */
    private boolean isUpdateUserAccount(final String password, final String oldPassword, final UserAccountFunction func) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + iUser.userBeingId);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();

            // The two string arguments are reused for both functions. For ACTIVATE, password holds
            // the value sent as confirmEmail and oldPassword the value sent as confirmCode.
            switch (func) {
                case ACTIVATE:
                    jsonObject.put("confirmEmail", password);
                    jsonObject.put("confirmCode", oldPassword);
                    break;
                case UPDATE_PASSWORD:
                    jsonObject.put("password", password);
                    jsonObject.put("oldPassword", oldPassword);
                    break;
                default:
                    final BeingManagementError error = BeingManagementError.FAIL;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": unreachable code", error.getCode(), null, null);
            }

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent update User POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 200 returns true; 400 throws INVALID rather than returning false, so a wrong
            // oldPassword answered with 400 does not cause a credential refresh.
            if (httpRet == OK) {
                Log.i(TAG, "Update User successful!");
                return true;
            } else if (httpRet == BAD_REQUEST){
                // 400 can mean invalid credentials.
                final BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet == FORBIDDEN){
                // 403 is permission denied.
                return false;

            } else if (httpRet >= UNEXPECTED) {
                // These can be server or cloud error
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else {
                // Nothing else can be handled
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Registers a push notification token on the current session, refreshing credentials and
     * retrying once when the first attempt returns 403.
     */
    @Override
    public void aopIotCloudUpdateNotificationToken(final String token) {
        if (!isUpdateNotificationToken(token)){
            if (mInternalApi.internalUpdateCredentials()){
                if (!isUpdateNotificationToken(token)){
                    throwForbiddenException();
                }
            }
            else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Requires a cached userBeingId, an accessToken, a sessionNum above 0 and a non-null token; an
     * empty token string passes and is sent.
     */
    private boolean isUpdateNotificationToken(final String token) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (iUser.sessionNum <= 0) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no sessionNum",
                    error.getCode(), null, null);
        }
        if (token == null) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": null token",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            // The session resource is addressed by being id and session number; userBeingId u_1
            // with sessionNum 7 gives .../api/v1/sessions/u_1/7.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/sessions/" + iUser.userBeingId + "/" + iUser.sessionNum);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("pushNotificationToken", token);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent update pushNotificationToken POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                Log.i(TAG, "Update pushNotificationToken successful!");
                // On 200 the token is also stored in the cached user's pushNotificationToken.
                iUser.pushNotificationToken = token;
                mInternalApi.internalPutCache(iUser);
                return true;
            } else if (httpRet == BAD_REQUEST){
                // 400 can mean invalid credentials.
                final BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else if (httpRet == FORBIDDEN){
                // 403 is permission denied.
                return false;

            } else if (httpRet >= UNEXPECTED) {
                // These can be server or cloud error
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);

            } else {
                // Nothing else can be handled
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            // Not treated as a permission failure, so no credential refresh is attempted.
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    /**
     * Ends the current session with the same retry-once-on-403 scheme; on success the cached user
     * and devices are reset by isLogoutUser.
     */
    @Override
    public void aopIotCloudLogoutUser() {
        if (!isLogoutUser()){
            if (mInternalApi.internalUpdateCredentials()){
                if (!isLogoutUser()){
                    throwForbiddenException();
                }
            }
            else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Deletes the current session with DELETE /api/v1/sessions/{userBeingId}/{sessionNum} on the
     * home datacenter. An empty userBeingId reports CLOUD_USER_NOT_LOGGED_IN, while a sessionNum
     * of 0 or below reports INVALID.
     */
    private boolean isLogoutUser() {
        boolean result = true;

        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.CLOUD_USER_NOT_LOGGED_IN;
            throw logAndReturnBeingManagementException(error.getDescription() + ": userBeingId is empty",
                    error.getCode(), null, null);
        }
        if(iUser.sessionNum <= 0) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": bad sessionNum",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/sessions/" + iUser.userBeingId + "/" + iUser.sessionNum);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // A DELETE with no body: setDoOutput is never called, and the request is sent by
            // getResponseCode().
            conn.setRequestMethod("DELETE");

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent DELETE data request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // On 204 the cached user is replaced by a freshly constructed InternalUserInfo and the
            // device cache is cleared, so later login checks read that fresh object's sessionNum.
            if (httpRet == NO_CONTENT) {
                Log.i(TAG, "Logout User successful!");
                InternalBeingManagementApi.InternalUserInfo emptyUser = new InternalBeingManagementApi.InternalUserInfo();
                mInternalApi.internalPutCache(emptyUser);
                mInternalApi.internalClearDevices();
            }
            else if (httpRet == FORBIDDEN){
                // 403 is permission denied.
                result = false;
            }
            else {
                // Nothing else can be handled
                final BeingManagementError error = BeingManagementError.CLOUD;
                // Every status other than 204 and 403, including 4xx codes such as 404, maps to
                // CLOUD here rather than to HTTP.
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }

        } catch (IOException e) {
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        // result is true after a 204 and false only after 403; every other outcome has already
        // thrown.
        return result;
    }

    /**
     * Creates a family group with the current user as organizer and returns the groupId from the
     * 201 body. A 403 is reported directly as CLOUD_FORBIDDEN, with no credential refresh.
     */
    @Override
    public CreateFamilyGroupResponse aopIotCloudCreateFamilyGroupForUser() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.userBeingId)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId",
                    error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            final BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            final BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/familyGroups");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setDoOutput(true);

            // The output stream is opened before the JSON is built; the body is written only at
            // wr.write, and the response is awaited in getResponseCode().
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("organizerBeingId", iUser.userBeingId);

            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent create family group POST request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // branch for status code
            if (httpRet == CREATED) {
                // The Location header is only logged; the returned id comes from the body's
                // groupId key, and a body without it fails with FAIL.
                String location = conn.getHeaderField("Location");
                Log.d(TAG, "Location: " + location);

                String response = getResponseAsString(conn);
                final CreateFamilyGroupResponse createFamilyGroupResponse = new CreateFamilyGroupResponse();
                JSONObject mainObject = new JSONObject(response);
                createFamilyGroupResponse.groupId = mainObject.getString("groupId");
                return createFamilyGroupResponse;
            }

            if (httpRet == FORBIDDEN){
                // 403 is permission denied.
                final BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
            else if (httpRet >= UNEXPECTED) {
                final BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
            else {
                final BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            final BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(error.getDescription() + ": " +e.getMessage(), error.getCode(), e, null);
        }
    }




    /**
     * {@inheritDoc}
     */
    @Override
    public FamilyGroup aopIotCloudGetFamilyGroup(String groupId) {
        // Fetches one family group and maps its members and devices. The result's groupId is the
        // argument, not a value read from the response, and memberCount and deviceCount are copied
        // as sent without being compared with the list lengths.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        // groupId is checked before the access token, and userBeingId is not needed for this read.
        if (empty(groupId)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no groupId", err.getCode(), null, null);
        }

        if (empty(iUser.accessToken)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no accessToken", err.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            err = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(err.getDescription(), err.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/familyGroups/" + groupId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent get family group request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                String response = getResponseAsString(conn);

                // Parse response and return results.

                FamilyGroup familyGroup = new FamilyGroup();
                JSONObject mainObject = new JSONObject(response);

                familyGroup.groupId = groupId;
                familyGroup.memberCount = mainObject.getInt("memberCount");

                // memberList is required. Each member needs beingId and a roles array, while
                // firstName and lastName fall back to null. Any missing required key aborts the
                // whole parse with FAIL.
                JSONArray memberListObject = mainObject.getJSONArray("memberList");
                familyGroup.memberList = new ArrayList<>(memberListObject.length());
                for (int x = 0; x < memberListObject.length(); x++) {
                    JSONObject memberObject = (JSONObject) memberListObject.get(x);

                    FamilyGroupMember member = new FamilyGroupMember();
                    member.beingId = memberObject.getString("beingId");
                    member.firstName = memberObject.optString("firstName", null);
                    member.lastName = memberObject.optString("lastName", null);

                    // Roles are copied as strings in response order; a member with an empty roles
                    // array gets an empty list.
                    JSONArray roles = memberObject.getJSONArray("roles");
                    member.roles = new ArrayList<>(roles.length());
                    for (int y = 0; y < roles.length(); y++) {
                        member.roles.add(roles.getString(y));
                    }

                    familyGroup.memberList.add(member);
                }

                familyGroup.deviceCount = mainObject.getInt("deviceCount");

                // deviceList is required too, and only each device's beingId is kept.
                JSONArray deviceListObject = mainObject.getJSONArray("deviceList");
                familyGroup.deviceList = new ArrayList<>(deviceListObject.length());
                for (int x = 0; x < deviceListObject.length(); x++) {
                    JSONObject deviceObject = (JSONObject) deviceListObject.get(x);

                    FamilyGroupDevice device = new FamilyGroupDevice();
                    device.beingId = deviceObject.getString("beingId");

                    familyGroup.deviceList.add(device);
                }

                return familyGroup;
            } else if (httpRet == FORBIDDEN) {
                // The error branches here pass null instead of conn, so these exceptions carry no
                // X-Request-ID and no status subcodes.
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, null);
            } else if (httpRet >= UNEXPECTED) {
                err = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, null);
            } else {
                err = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, null);
            }
        } catch (IOException | JSONException e1) {
            err = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(err.getDescription() + ": " + e1.getMessage(), err.getCode(), e1, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetFamilyGroupsResponse aopIotCloudGetFamilyGroupsOfUser() {
        // Lists the groups the current user belongs to via ?memberUserBeingId={userBeingId} on the
        // home datacenter, reporting 403 as CLOUD_FORBIDDEN with no refresh.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        if (empty(iUser.userBeingId)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no groupId", err.getCode(), null, null);
        }

        if (empty(iUser.accessToken)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no accessToken", err.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            err = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(err.getDescription(), err.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/familyGroups?memberUserBeingId=" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent get family groups by member user being id request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                String response = getResponseAsString(conn);

                // Parse response and return results.

                GetFamilyGroupsResponse getFamilyGroupsResponse = new GetFamilyGroupsResponse();
                JSONObject mainObject = new JSONObject(response);

                // groupCount is copied as sent, and groupList is rebuilt with one item per array
                // element; [{"groupId":"g_1"},{"groupId":"g_2"}] gives two items.
                getFamilyGroupsResponse.groupCount = mainObject.getInt("groupCount");

                JSONArray groupListObject = mainObject.getJSONArray("groupList");
                getFamilyGroupsResponse.groupList = new ArrayList<>(groupListObject.length());
                for (int x = 0; x < groupListObject.length(); x++) {
                    GetFamilyGroupsListItem listItem = new GetFamilyGroupsListItem();
                    listItem.groupId = ((JSONObject) groupListObject.get(x)).getString("groupId");

                    getFamilyGroupsResponse.groupList.add(listItem);
                }

                return getFamilyGroupsResponse;
            } else if (httpRet == FORBIDDEN) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                err = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else {
                err = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            }
        } catch (IOException | JSONException e1) {
            err = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(err.getDescription() + ": " + e1.getMessage(), err.getCode(), e1, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InviteUserToFamilyGroupResponse aopIotCloudInviteUserToFamilyGroup(String groupId,
                                                                              String targetEmail,
                                                                              String appLink) {
        // Sends an invitation from the current user to join groupId. targetEmail and appLink are
        // optional and omitted when empty, and on 201 the method returns the invitation UI URL.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        if (empty(iUser.userBeingId)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no groupId", err.getCode(), null, null);
        }

        if (empty(iUser.accessToken)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no accessToken", err.getCode(), null, null);
        }

        if (empty(groupId)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no groupId", err.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            err = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(err.getDescription(), err.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/groupInvitations");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            JSONObject jsonObject = new JSONObject();

            // Build up post data object.

            jsonObject.put("senderBeingId", iUser.userBeingId);
            // senderBeingId and groupId are always sent. targetEmail and appLink are added only
            // when non-empty, through the single-line ifs below.
            jsonObject.put("groupId", groupId);
            if (!empty(targetEmail)) jsonObject.put("targetEmail", targetEmail);
            if (!empty(appLink)) jsonObject.put("appLink", appLink);

            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent invite user to family group request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 201 is success. invitationUiUrl uses optString with a null fallback, so a body
            // without it yields a response object whose URL is null.
            if (httpRet == CREATED) {
                String response = getResponseAsString(conn);

                // Parse response and return results.

                InviteUserToFamilyGroupResponse inviteUserToFamilyGroupResponse = new InviteUserToFamilyGroupResponse();
                JSONObject mainObject = new JSONObject(response);

                inviteUserToFamilyGroupResponse.invitationUiUrl = mainObject.optString("invitationUiUrl", null);

                return inviteUserToFamilyGroupResponse;
            } else if (httpRet == FORBIDDEN) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                err = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else {
                err = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            }
        } catch (IOException | JSONException e1) {
            err = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(err.getDescription() + ": " + e1.getMessage(), err.getCode(), e1, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetPendingFamilyGroupInvitationsResponse aopIotCloudGetPendingFamilyGroupInvitations() {
        // Lists invitations sent from the current user, using ?from={userBeingId}. Every item must
        // carry invitationId, groupId, toEmail and createTime, or the whole call fails with FAIL.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        if (empty(iUser.userBeingId)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no groupId", err.getCode(), null, null);
        }

        if (empty(iUser.accessToken)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no accessToken", err.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            err = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(err.getDescription(), err.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/groupInvitations?from=" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent get pending invites request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == OK) {
                String response = getResponseAsString(conn);

                // Parse response and return results.

                GetPendingFamilyGroupInvitationsResponse getFamilyGroupInvitationsResponse = new GetPendingFamilyGroupInvitationsResponse();
                JSONObject mainObject = new JSONObject(response);

                // count is copied as sent; invitationList is required and is rebuilt item by item,
                // with createTime read as a long.
                getFamilyGroupInvitationsResponse.count = mainObject.getInt("count");

                JSONArray invitationListObject = mainObject.getJSONArray("invitationList");
                getFamilyGroupInvitationsResponse.invitationList = new ArrayList<>(invitationListObject.length());
                for (int x = 0; x < invitationListObject.length(); x++) {
                    GetPendingFamilyGroupInvitationsListItem listItem = new GetPendingFamilyGroupInvitationsListItem();
                    listItem.invitationId = ((JSONObject)invitationListObject.get(x)).getString("invitationId");
                    listItem.groupId = ((JSONObject)invitationListObject.get(x)).getString("groupId");
                    listItem.toEmail = ((JSONObject)invitationListObject.get(x)).getString("toEmail");
                    listItem.createTime = ((JSONObject)invitationListObject.get(x)).getLong("createTime");


                    getFamilyGroupInvitationsResponse.invitationList.add(listItem);
                }

                return getFamilyGroupInvitationsResponse;
            } else if (httpRet == FORBIDDEN) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                err = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else {
                err = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            }
        } catch (IOException | JSONException e1) {
            err = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(err.getDescription() + ": " + e1.getMessage(), err.getCode(), e1, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void aopIotCloudCancelPendingFamilyGroupInvitation(String invitationId) {
        // Deletes a pending invitation; only 204 is success. userBeingId is not needed, only the
        // access token and the invitation id.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        if (empty(iUser.accessToken)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no accessToken", err.getCode(), null, null);
        }

        if (empty(invitationId)) {
            err = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(err.getDescription() + ": no invitationId", err.getCode(), null, null);
        }

        if (!isConnectedToTheInternet()) {
            err = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(err.getDescription(), err.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/groupInvitations/" + invitationId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent cancel request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // A 204 carries no body, so nothing is read on success.
            if (httpRet == NO_CONTENT) {
                return;
            } else if (httpRet == FORBIDDEN) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= UNEXPECTED) {
                err = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else {
                err = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            }
        } catch (IOException e) {
            err = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(err.getDescription() + ": " + e.getMessage(), err.getCode(), e, null);
        }
    }



    /**
     * Accepts an invitation for the current user, sending the invitation code in
     * X-invitationSecret. The status mapping differs from the other group calls: 400 gives
     * CLOUD_BAD_REQUEST and 404 gives CLOUD_NOT_FOUND.
     */
    @Override
    public void aopIotCloudAcceptFamilyGroupInvitation(String invitationId, String invitationCode) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (empty(invitationId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no invitationId",
                    error.getCode(), null, null);
        }
        if (empty(invitationCode)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no invitationCode",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                    null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix
                    + "/api/v1/groupInvitations/" + invitationId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setRequestProperty("X-invitationSecret", invitationCode);

            JSONObject jsonObject = new JSONObject();
            // userBeingId is not validated in this method; if it is null, Android's JSONObject.put
            // drops the key and the body is {}.
            jsonObject.put("recipientBeingId", iUser.userBeingId);

            // Send post request
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent accept invite request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // This method compares against HttpURLConnection's named constants, which hold the
            // same values as the private fields used elsewhere (200, 400, 403, 404, 500).
            if (httpRet == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Successfully accepted invite: " + invitationId);
            } else {
                BeingManagementError error;
                if (httpRet == HttpURLConnection.HTTP_BAD_REQUEST) {
                    error = BeingManagementError.CLOUD_BAD_REQUEST;
                } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    error = BeingManagementError.CLOUD_FORBIDDEN;
                } else if (httpRet == HttpURLConnection.HTTP_NOT_FOUND) {
                    error = BeingManagementError.CLOUD_NOT_FOUND;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    error = BeingManagementError.CLOUD;
                } else {
                    error = BeingManagementError.HTTP;
                }
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                        error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e,
                    null);
        }
    }

    /**
     * Checks all fields (param fields) are not empty.<br/>
     * If empty:<br/>
     * 1. Build the error message based on the HashMap keys in the argument (ex. if key is "accessToken"
     * error message will be "{ error description} : no accessToken")<br/>
     * 2. Throw BeingManagementException<br/><br/>
     * <b>NOTE:</b> HashMap keys are just used to build the error description in the case that
     * field is empty, therefore it does NOT have any influence in the program logic.
     *
     * @param fields      HashMap of field keys and their corresponding values.
     */
    private void checkFieldsAreNotEmpty(Map<String, String> fields) {
        // The first empty value found throws. HashMap iteration order is unspecified, so when
        // several fields are empty, the name in the message can be any of them.
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (empty(entry.getValue())) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": no " + entry.getKey(), error.getCode(),
                        null, null);
            }
        }
    }

    /* NOTE: Used by APIs which sends object to the cloud in a JSONObject format. */
    private void writeOutputToConnection(HttpURLConnection conn, String output) throws IOException {
        // setDoOutput is set here so callers need not do it. try-with-resources closes the writer
        // and then the stream even if write throws, and the writer uses the platform default
        // charset.
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream();
             OutputStreamWriter wr = new OutputStreamWriter(os)) {
            wr.write(output);
        }
    }

    /**
     * This function should only be used when the response is not HTTP_OK.
     *
     * @param conn the HTTPUrlConnection.
     * @throws IOException if an I/O Error occurred
     */
    private void handleHttpErrorStatus(HttpURLConnection conn) throws IOException {
        // Always throws: 403 gives CLOUD_FORBIDDEN, 500 and above CLOUD, and everything else,
        // including 400, HTTP. The status is already known after the caller's getResponseCode(),
        // so reading it again sends no new request.
        int httpRet = conn.getResponseCode();
        String httpMsg = conn.getResponseMessage();
        if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
            BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                    error.getCode(), null, conn);
        } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            BeingManagementError error = BeingManagementError.CLOUD;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                    error.getCode(), null, conn);
        } else {
            BeingManagementError error = BeingManagementError.HTTP;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                    error.getCode(), null, conn);
        }
    }

    /**
     * Checks if the device is connected to the internet<br/>
     * If NOT:<br/>
     * Throw BeingManagementException
     *
     */
    private void checkIsConnectedToTheInternet() {
        // Shared form of the connectivity check for the helper-based methods; it throws INTERNET
        // instead of returning false.
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                    null, null);
        }
    }

    /**
     * Closes connections related to the HttpURLConnection.
     * Currently closes opened InputStreams (writeOutputToConnection closes the OutputStream: asking
     * for it after the response makes the connection send the request again)
     *
     * @param conn the HttpURLConnection
     */
    private void closeHttpURLConnectionStreams(HttpURLConnection conn) {
        // Each stream is closed in its own try block, so a failure on one does not skip the
        // others. getInputStream throws for error status codes. Those exceptions are only logged
        // at debug level.
        if (null != conn) {
            try {
                // Called in finally after both success and error; for a 2xx response the body, if
                // unread, is closed here.
                InputStream is = conn.getInputStream();
                if (null != is) {
                    is.close();
                }
            } catch (IOException ioe) {
                Log.d(TAG, ioe.getMessage(), ioe);
            }

            try {
                InputStream es = conn.getErrorStream();
                if (null != es) {
                    es.close();
                }
            } catch (IOException ioe) {
                Log.d(TAG, ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Removes the given beings from groupId via POST to the configured host (not the home
     * datacenter), with the body {"usersToRemove":[...]}. Only a null beingIds is rejected, so an
     * empty array is sent as []. Streams are closed in finally whether the call succeeds or
     * throws.
     */
    @Override
    public void aopIotCloudRemoveUserFromFamilyGroup(String groupId, String[] beingIds) throws BeingManagementException {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        HashMap<String, String> kv = new HashMap<>();
        kv.put("accessToken", iUser.accessToken);
        kv.put("groupId", groupId);
        // accessToken is checked before groupId only in intent: with a HashMap, either name may be
        // reported when both are empty.
        checkFieldsAreNotEmpty(kv);

        if (beingIds == null) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no beingIds or beingIds is empty", error.getCode(),
                    null, null);
        }

        checkIsConnectedToTheInternet();

        // conn starts as null so the finally block can run even when building the URL or opening
        // the connection fails; closeHttpURLConnectionStreams ignores null.
        HttpURLConnection conn = null;
        try {
            URL url =
                    new URL("https://" + mMitosisHost + ":" + mMitosisPort
                            + "/api/v1/familyGroups/" + groupId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            JSONObject jsonObject = new JSONObject();

            // JSONArray copies the String[] element by element; {"b_1","b_2"} becomes
            // ["b_1","b_2"].
            JSONArray usersToRemove = new JSONArray(beingIds);
            jsonObject.put("usersToRemove", usersToRemove);

            // Send post request
            writeOutputToConnection(conn, jsonObject.toString());

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent remove family member request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Only 200 succeeds. Any other status goes to handleHttpErrorStatus, which always
            // throws; an IOException from it lands in the catch below as FAIL.
            if (httpRet == HttpURLConnection.HTTP_OK) {
                return;
            } else {
                handleHttpErrorStatus(conn);
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e,
                    null);
        } finally {
            closeHttpURLConnectionStreams(conn);
        }
    }

    /**
     * Posts the ids under the key returned by option.getActionKeyName(). With a null or empty list
     * it only logs and returns, with no request and no exception. groupId goes into the URL as
     * given.
     */
    @Override
    public void aopIotCloudUpdateGroup(String groupId, UpdateGroupOptions option, List<String> beingIds) {
        if ((beingIds != null) && (beingIds.size() != 0)) {
            String actionKeyName = option.getActionKeyName();

            InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

            if (empty(iUser.accessToken)) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                        error.getCode(), null, null);
            }

            if (!isConnectedToTheInternet()) {
                BeingManagementError error = BeingManagementError.INTERNET;
                throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                        null, null);
            }

            try {
                URL url = new URL("https://" + iUser.homeDatacenterPrefix
                        + "/api/v1/familyGroups/" + groupId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-accessToken", iUser.accessToken);

                /* Prepare the JSON Object */
                JSONObject jsonObject = new JSONObject();
                JSONArray idArray = new JSONArray(beingIds);
                // If getActionKeyName() returns K and beingIds is [b_1, b_2], the body is
                // {"K":["b_1","b_2"]}.
                jsonObject.put(actionKeyName, idArray);

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();
                wr.close();

                int httpRet = conn.getResponseCode();
                String httpMsg = conn.getResponseMessage();

                Log.i(TAG, "Update group request URL : " + url);
                Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

                // Only 200 succeeds. 403 throws CLOUD_FORBIDDEN with no credential refresh, 500
                // and above CLOUD, and everything else HTTP.
                if (httpRet == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "Successfully updated group: " + groupId);
                } else {
                    if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                        BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
                        throw logAndReturnBeingManagementException(
                                error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                                error.getCode(), null, conn);
                    } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        BeingManagementError error = BeingManagementError.CLOUD;
                        throw logAndReturnBeingManagementException(
                                error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                                error.getCode(), null, conn);
                    } else {
                        BeingManagementError error = BeingManagementError.HTTP;
                        throw logAndReturnBeingManagementException(
                                error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                                error.getCode(), null, conn);
                    }
                }
            } catch (IOException | JSONException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                BeingManagementError error = BeingManagementError.FAIL;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": " + ex.getMessage(), error.getCode(), ex,
                        null);
            }
        } else {
            Log.e(TAG, "Should not attempt to update the group with no parameter, aborting.");
        }
    }

    /**
     * Returns true on 200 and false on 403, or when groupId is null, in which case it only logs.
     * No credential refresh is attempted, and other statuses and I/O errors throw.
     */
    @Override
    public boolean aopIotCloudDeleteGroup(String groupId) {
        boolean res = false;
        // Only null short-circuits; any non-null groupId, including "", continues to the checks
        // and the request.
        if (null == groupId) {
            Log.e(TAG, "Should not attempt to delete a group with no parameter, aborting.");
        } else {
            InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

            if (empty(iUser.accessToken)) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                        error.getCode(), null, null);
            }

            if (!isConnectedToTheInternet()) {
                BeingManagementError error = BeingManagementError.INTERNET;
                throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                        null, null);
            }

            try {
                URL url = new URL("https://" + iUser.homeDatacenterPrefix
                        + "/api/v1/familyGroups/" + groupId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-accessToken", iUser.accessToken);

                int httpRet = conn.getResponseCode();
                String httpMsg = conn.getResponseMessage();

                Log.i(TAG, "Delete group request to URL : " + url);
                Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

                if (httpRet == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "Group " + groupId + " deleted");
                    res = true;
                } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    res = false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                BeingManagementError error = BeingManagementError.FAIL;
                throw logAndReturnBeingManagementException(
                        error.getDescription() + ": " + e.getMessage(), error.getCode(), e,
                        null);
            }
        }
        return res;
    }

    /**
     * Requests a provisioning token for the device, retrying once with updated credentials
     * when the request is forbidden.
     *
     * @param device {@link DeviceInfo} - the device info of the device
     * @return provision token
     */
    @Override
    public String aopIotCloudGetDeviceProvisioningToken(DeviceInfo device) {
        // Fetches a provisioning token, retrying once after a credential refresh when the first
        // attempt returns 403. The token is read back from the device cache by serial number,
        // where isGetDeviceProvisioningToken stored it.
        String provisioningToken = "";
        // first time trying with current credentials
        if (isGetDeviceProvisioningToken(device)) {
            // obtain the provisioningToken from the cached device info
            DeviceInfo updatedDevice = aopIotCacheGetDeviceInfoBySerialNumber(device.serialNumber);
            // The lookup uses the serial number from the argument; if the cache has no entry with
            // a serial number, an empty DeviceInfo comes back and the token is null.
            provisioningToken = updatedDevice.provisioningToken;
        } else {
            // update the credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // second time trying with new credentials
                if (isGetDeviceProvisioningToken(device)) {
                    // obtain the provisioningToken from the cached device info
                    DeviceInfo updatedDevice = aopIotCacheGetDeviceInfoBySerialNumber(device.serialNumber);
                    provisioningToken = updatedDevice.provisioningToken;
                } else {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
        return provisioningToken;
    }

    /**
     * Asks the provisioning token and URL to the provisioning API and stores them in the cache.
     *
     * @param device {@link DeviceInfo} - the device info of the device
     * @return false if forbidden, true in other case
     */
    private boolean isGetDeviceProvisioningToken(DeviceInfo device) {
        // Requires an access token and non-empty partnerId, manufacturerCode, modelCode and
        // serialNumber on the device. Each is checked in that order before the network check.
        boolean sendResult;
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken",
                    error.getCode(), null, null);
        }
        if (empty(device.partnerId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no partnerId",
                    error.getCode(), null, null);
        }
        if (empty(device.manufacturerCode)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": no manufacturerCode", error.getCode(), null, null);
        }
        if (empty(device.modelCode)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no modelCode",
                    error.getCode(), null, null);
        }
        if (empty(device.serialNumber)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no serialNumber",
                    error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(),
                    null, null);
        }

        try {
            URL url =
                    new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/provisioningTokens");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);
            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("partnerId", device.partnerId);
            jsonObject.put("manufacturerCode", device.manufacturerCode);
            jsonObject.put("modelCode", device.modelCode);
            // The serial number goes out under the key serialNum, while the other three
            // identifiers keep their field names.
            jsonObject.put("serialNum", device.serialNumber);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();

            Log.i(TAG, "Sent get Device provisioning token POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // On 201 a fresh InternalDeviceInfo holding only the provisioning URL, the token and
            // the four identifiers is cached. It has no deviceBeingId set, and the caller reads it
            // back by serial number.
            if (httpRet == HttpURLConnection.HTTP_CREATED) {
                String response = getResponseAsString(conn);
                InternalBeingManagementApi.InternalDeviceInfo iDevice =
                        new InternalBeingManagementApi.InternalDeviceInfo();
                JSONObject mainObject = new JSONObject(response);
                iDevice.provisioningUrl = mainObject.getString("provisioningUrl");
                // provisioningUrl and provisioningToken are both required; if either is missing,
                // nothing is cached and the call fails with FAIL.
                iDevice.provisioningToken = mainObject.getString("provisioningToken");

                Log.i(TAG, "provisioningUrl=" + iDevice.provisioningUrl);

                iDevice.partnerId = device.partnerId;
                iDevice.manufacturerCode = device.manufacturerCode;
                iDevice.modelCode = device.modelCode;
                iDevice.serialNumber = device.serialNumber;
                mInternalApi.internalPutCache(iDevice);
                sendResult = true;
            } else {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    // 403 returns false for the caller's refresh and retry; 500 and above throw
                    // CLOUD, and other statuses HTTP.
                    sendResult = false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(
                            error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
                            error.getCode(), null, conn);
                }
            }
        } catch (IOException | JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        return sendResult;
    }

    @Override
    public ArrayList<String> aopIotCloudGetDeviceList() {
        // Refreshes the list of paired device being ids, retrying once after a credential refresh
        // on 403, and returns the cached list afterwards.
        ArrayList<String> deviceBeingIds = new ArrayList<>();

        // first time trying with current credentials
        if (isGetDeviceList()) {
            // obtain the deviceBeingIds from the cache
            deviceBeingIds = aopIotCacheGetDeviceList();
        } else {
            // update the credentials
            if (mInternalApi.internalUpdateCredentials()) {
                // second time trying with new credentials
                if (isGetDeviceList()) {
                    // obtain the deviceBeingIds from the cache
                    deviceBeingIds = aopIotCacheGetDeviceList();
                } else {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }

        return deviceBeingIds;
    }




    /**
     * Queries relationships of type byoc:DevicePairedBy whose end is the current user; each
     * relationship's start is a device being id. It replaces the cached device list and returns
     * true, or false on 403.
     */
    private boolean isGetDeviceList() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId", error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        // partnerId must be cached; login sets it to the same literal that appears in the query
        // below.
        if (empty(iUser.partnerId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no partnerId", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/relationships?relationshipType=byoc:DevicePairedBy&end=" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent User info GET request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet != HttpURLConnection.HTTP_OK) {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                }
            }

            ArrayList<String> deviceBeingIds = new ArrayList<String>();
            String response = getResponseAsString(conn);
            JSONObject mainObject = new JSONObject(response);
            JSONArray relationshipsJSONArray = mainObject.getJSONArray("relationships");
            // Each relationship must have a start key. [{"start":"d_1"},{"start":"d_2"}] gives
            // [d_1, d_2], and an empty array caches an empty list.
            for (int i = 0; i < relationshipsJSONArray.length(); i++) {
                JSONObject relationshipJSONObject = relationshipsJSONArray.getJSONObject(i);
                deviceBeingIds.add(relationshipJSONObject.getString("start"));
            }
            Log.i(TAG, "Number of paired devices=" + deviceBeingIds.size());

            // The whole cached device list is replaced with the parsed ids, so devices no longer
            // paired disappear from it.
            mInternalApi.internalPutCache(deviceBeingIds);
        } catch (IOException|JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        return true;
    }

    /**
     * Removes the pairing between a device and the current user; after a successful unpair, the
     * device id is also dropped from the cached device list.
     */
    @Override
    public void aopIotCloudUnpairDevice(String deviceBeingId) {

        // A false result means the request was forbidden; retry once with refreshed credentials
        if (!isUnpairDevice(deviceBeingId)) {
            if (mInternalApi.internalUpdateCredentials()) {
                if (!isUnpairDevice(deviceBeingId)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Deletes the device being itself, with the same retry-once-on-403 scheme; on success the
     * cached device list loses the id.
     */
    @Override
    public void aopIotCloudUnprovisionDevice(String deviceBeingId) {

        if (!isUnprovisionDevice(deviceBeingId)) {
            if (mInternalApi.internalUpdateCredentials()) {
                if (!isUnprovisionDevice(deviceBeingId)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Deletes the pairing relationship with DELETE on the home datacenter. It needs a cached
     * userBeingId, accessToken and partnerId; only 204 counts as success and 403 returns false.
     */
    private boolean isUnpairDevice(String deviceBeingId) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.userBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no userBeingId", error.getCode(), null, null);
        }
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (empty(iUser.partnerId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no partnerId", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            // The relationship path combines device, partner and user: device d_1, partnerId p1
            // and user u_1 give /api/v1/relationships/d_1/p1:DevicePairedBy/u_1.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/relationships/" + deviceBeingId + "/" + iUser.partnerId + ":DevicePairedBy/" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent unpair Device  DELETE request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet != HttpURLConnection.HTTP_NO_CONTENT) {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR){
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                }
            }
                // Reached only after a 204. ArrayList.remove(Object) drops the first equal entry,
                // an id absent from the cache leaves the list unchanged, and the list is stored
                // back either way.
                ArrayList<String> deviceBeingIds = mInternalApi.internalGetDeviceList();
                deviceBeingIds.remove(deviceBeingId);
                mInternalApi.internalPutCache(deviceBeingIds);
                Log.i(TAG, "Number of paired devices=" + deviceBeingIds.size());
        } catch (IOException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        return true;
    }

    /**
     * Only accessToken is checked; deviceBeingId goes into the URL as given. Success is 204 and
     * 403 returns false.
     */
    private boolean isUnprovisionDevice(String deviceBeingId) {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + deviceBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent unprovision Device  DELETE request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet != HttpURLConnection.HTTP_NO_CONTENT) {
                if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    BeingManagementError error = BeingManagementError.CLOUD;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                } else {
                    BeingManagementError error = BeingManagementError.HTTP;
                    throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
                }
            }

                // Same cache update as unpair: the first matching id is removed from the cached
                // device list and the list is stored back.
                ArrayList<String> deviceBeingIds = mInternalApi.internalGetDeviceList();
                deviceBeingIds.remove(deviceBeingId);
                mInternalApi.internalPutCache(deviceBeingIds);
                Log.i(TAG, "Number of paired devices=" + deviceBeingIds.size());

        } catch (IOException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
        return true;
    }

    /**
     * Refreshes one device from the cloud, retrying once after a credential refresh on 403, and
     * returns the cached copy that isGetDeviceInfo just stored.
     */
    @Override
    public DeviceInfo aopIotCloudGetDeviceInfo(String deviceBeingId) {
        DeviceInfo device;


        if (isGetDeviceInfo(deviceBeingId)){
            device = aopIotCacheGetDeviceInfo(deviceBeingId);
        } else {
            if (mInternalApi.internalUpdateCredentials()) {
                if (isGetDeviceInfo(deviceBeingId)){
                    device = aopIotCacheGetDeviceInfo(deviceBeingId);
                } else {
                    device =  new DeviceInfo();
                    throwForbiddenException();
                }
            } else {
                device = new DeviceInfo();
                throwForbiddenException();
            }
        }
        return device;
    }

    /**
     * Fetches a device being with GET /api/v1/beings/{deviceBeingId} on the user's home datacenter
     * and caches it. Returns true on 200 and false on 403; everything else throws.
     */
    private boolean isGetDeviceInfo(String deviceBeingId) {
        if (empty(deviceBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no deviceBeingId", error.getCode(), null, null);
        }

        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }

        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/" + deviceBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent Device info GET request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            if (httpRet == HttpURLConnection.HTTP_OK) {
                // A fresh InternalDeviceInfo is filled from the response. Fields the GET does not
                // read, such as provisioningToken, and fields absent from the response are not
                // carried over from any earlier cached entry by this code.
                InternalBeingManagementApi.InternalDeviceInfo iDevice = new InternalBeingManagementApi.InternalDeviceInfo();
                iDevice.deviceBeingId = deviceBeingId;

                String response = getResponseAsString(conn);
                JSONObject mainObject = new JSONObject(response);

                if (mainObject.has("beingName"))
                    iDevice.beingName = mainObject.getString("beingName");
                if (mainObject.has("partnerId"))
                    iDevice.partnerId = mainObject.getString("partnerId");
                if (mainObject.has("createTime"))
                    iDevice.createTime = mainObject.getLong("createTime");
                if (mainObject.has("versionTime"))
                    iDevice.versionTime = mainObject.getLong("versionTime");
                if (mainObject.has("country"))
                    iDevice.country = mainObject.getString("country");
                if (mainObject.has("cluster"))
                    iDevice.cluster  = mainObject.getString("cluster");
                if (mainObject.has("displayName"))
                    iDevice.displayName = mainObject.getString("displayName");
                if (mainObject.has("secureDeviceClass"))
                    iDevice.secureDeviceClass = mainObject.getString("secureDeviceClass");
                if (mainObject.has("manufacturerCode"))
                    iDevice.manufacturerCode = mainObject.getString("manufacturerCode");
                if (mainObject.has("modelCode"))
                    iDevice.modelCode = mainObject.getString("modelCode");
                if (mainObject.has("serialNumber"))
                    iDevice.serialNumber = mainObject.getString("serialNumber");
                // attributeList is rebuilt as a new HashMap with every value read by getString.
                if (mainObject.has("attributeList")) {
                    JSONObject  attributeListObject = mainObject.getJSONObject("attributeList");
                    Iterator<String> iter = attributeListObject.keys();
                    iDevice.attributeList = new HashMap<>();
                    while (iter.hasNext()) {
                        String tmpkey = iter.next();
                        iDevice.attributeList.put(tmpkey, attributeListObject.getString(tmpkey));
                    }
                }
                if (mainObject.has("beingInfoLink"))
                    iDevice.beingInfoLink = mainObject.getString("beingInfoLink");
                if (mainObject.has("homeDatacenterPrefix"))
                    iDevice.homeDatacenterPrefix = mainObject.getString("homeDatacenterPrefix");
                if (mainObject.has("homeMqttPrefix"))
                    iDevice.homeMqttPrefix = mainObject.getString("homeMqttPrefix");
                if (mainObject.has("timezone"))
                    iDevice.timezone = mainObject.getString("timezone");
                // timezoneInfo is kept as the JSON text of the object, for example
                // {"dstOffset":0}; aopIotCacheGetDeviceInfo parses it back into a TimezoneInfo.
                if (mainObject.has("timezoneInfo")){
                    iDevice.timezoneInfo = mainObject.getJSONObject("timezoneInfo").toString();
                }

                Log.i(TAG, "manufacturerCode=" + iDevice.manufacturerCode + " modelCode=" + iDevice.modelCode + " serialNumber=" + iDevice.serialNumber);
                mInternalApi.internalPutCache(iDevice);
                return true;
            } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                return false;
            } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            }
        } catch (IOException|JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }
    /**
     * Updates a device's displayName, timezone and attributes, retrying once after a credential
     * refresh on 403.
     */
    @Override
    public void aopIotCloudUpdateDeviceInfo(DeviceInfo device) {

        if (!isUpdateDeviceInfo(device)) {
            if (mInternalApi.internalUpdateCredentials()) {
                if (!isUpdateDeviceInfo(device)) {
                    throwForbiddenException();
                }
            } else {
                throwForbiddenException();
            }
        }
    }

    /**
     * Only displayName, timezone and attributeList are sent, each only when non-empty; with all
     * three empty the body is {}. deviceBeingId is required and is checked first.
     */
    private boolean isUpdateDeviceInfo(DeviceInfo device) {
        if (empty(device.deviceBeingId)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no deviceBeingId", error.getCode(), null, null);
        }
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        if (empty(iUser.accessToken)) {
            BeingManagementError error = BeingManagementError.INVALID;
            throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
        }
        if (!isConnectedToTheInternet()) {
            BeingManagementError error = BeingManagementError.INTERNET;
            throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
        }
        try {
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/beings/"+ device.deviceBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            conn.setDoOutput(true);

            JSONObject jsonObject = new JSONObject();
            if (!empty(device.displayName)) {
                jsonObject.put("displayName", device.displayName);
            }
            if (!empty(device.timezone)) {
                jsonObject.put("timezone", device.timezone);
            }
            // Attribute values are cast to String while being copied into the nested attributeList
            // object.
            if (device.attributeList != null && !device.attributeList.isEmpty()) {
                JSONObject attributeJsonObject = new JSONObject();
                Iterator iter = device.attributeList.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String val = (String) device.attributeList.get(key);
                    attributeJsonObject.put(key, val);
                }
                jsonObject.put("attributeList", attributeJsonObject);
            }

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent update Device POST request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);
            // After a 200, only displayName is written back to the cache. timezone and attributes
            // stay as cached until a later aopIotCloudGetDeviceInfo refreshes them.
            if (httpRet == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Update Device successful!");
                if (!empty(device.displayName)) {
                    InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(device.deviceBeingId);
                    iDevice.displayName = device.displayName;
                    mInternalApi.internalPutCache(iDevice);
                }
                return true;
            } else if (httpRet == HttpURLConnection.HTTP_BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                return false;
            } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet  + ": " + httpMsg, error.getCode(), null, conn);
            }
        } catch (IOException| JSONException e) {
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }




    /**
     * Error codes carried by BeingManagementException: 0 and small negatives for local failures,
     * -100 and below for cloud-side ones. Messages start with the description, so INVALID plus ":
     * no username" gives "Invalid parameters: no username".
     */
    public enum BeingManagementError {
        OK(0, "OK"),
        INVALID(-1, "Invalid parameters"),
        FAIL(-2, "Generic failure"),
        HTTP(-3, "Generic HTTP failure"),
        NETWORK(-4, "Generic network failure"),
        INTERNET(-5, "No Internet connection"),
        LOGGED_IN(-6, "Already logged in"),
        CLOUD(-100, "Cloud - Generic failure"),
        CLOUD_USER_EXISTS(-101, "Being management - User Being already exists"),
        CLOUD_FORBIDDEN(-102, "Being management - Being doesn't have authorization"),
        CLOUD_EXT_PROVIDER_INVALID(-103, "Being management - Invalid external provider"),
        CLOUD_EXT_PROVIDER_CONNECT(-104, "Being management - Cannot connect to external provider"),
        CLOUD_EXT_PROVIDER_PROFILE(-105, "Being management - Missing external provider profile ID"),
        CLOUD_EXT_PROVIDER_FORBIDDEN(-106, "Being management - Cannot login to external provider"),
        CLOUD_UNKNOWN_HOST(-107, "Cloud - Unknown hostname or IP address"),
        CLOUD_UNKNOWN_PORT(-108, "Cloud - Unknown port"),
        CLOUD_USER_NOT_LOGGED_IN(-109, "Being management - User not logged in"),
        CLOUD_BAD_REQUEST(-110, "Being management - Bad request.  Check status subcodes for details"),
        CLOUD_NOT_FOUND(-111, "Being management - Not found.  Check status subcodes for details"),

        NOT_IMPLEMENTED(-1000, "Being management - Feature not implemented yet");

        private final int code;
        private final String description;

        BeingManagementError(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
        public int getCode() {
            return code;
        }
        @Override
        public String toString() {
            // Formats as code, colon, description; CLOUD_FORBIDDEN prints "-102: Being management
            // - Being doesn't have authorization".
            return code + ": " + description;
        }
    }


    @Override
    public AopIotBeingManagementApi.UserInfo aopIotCacheGetUserInfo() {
        // Builds a fresh UserInfo from the cached InternalUserInfo without any request. Lists and
        // maps are assigned by reference rather than copied, the password is included, and
        // clientId is exposed as mqttClientId.
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();

        user.userBeingId =  iUser.userBeingId;
        user.username =  iUser.username;
        user.password =  iUser.password;
        user.country =  iUser.country;
        user.timezone =  iUser.timezone;
        user.locale =  iUser.locale;
        user.emailList =  iUser.emailList;
        user.primaryEmail =  iUser.primaryEmail;
        user.phoneList =  iUser.phoneList;
        user.primaryPhone =  iUser.primaryPhone;
        user.firstName =  iUser.firstName;
        user.lastName =  iUser.lastName;
        user.displayName =  iUser.displayName;
        user.attributeList =  iUser.attributeList;
        user.status =  iUser.status;
        user.createTime =  iUser.createTime;
        user.versionTime =  iUser.versionTime;
        user.externalProviderIds =  iUser.externalProviderIds;
        user.appId =  iUser.appId;
        user.accessTokenLink =  iUser.accessTokenLink;
        user.beingInfoLink =  iUser.beingInfoLink;
        user.homeDatacenterPrefix = iUser.homeDatacenterPrefix;
        user.mqttClientId = iUser.clientId;
        user.homeMqttPrefix = iUser.homeMqttPrefix;
        user.dataCenter = iUser.dataCenter;

        return user;
    }

    @Override
    public ArrayList<String> aopIotCacheGetDeviceList() {
        // Returns whatever list the internal API holds, with no request and no copy made here.
        return mInternalApi.internalGetDeviceList();
    }

    @Override
    public AopIotBeingManagementApi.DeviceInfo aopIotCacheGetDeviceInfo(String deviceBeingId) {
        // Returns an empty DeviceInfo when the cached entry has no deviceBeingId; otherwise it
        // copies the fields and parses the cached timezoneInfo JSON.
        AopIotBeingManagementApi.DeviceInfo device = new AopIotBeingManagementApi.DeviceInfo();
        InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(deviceBeingId);

        if(!empty(iDevice.deviceBeingId)) {
            device.beingName = iDevice.beingName;
            device.deviceBeingId = iDevice.deviceBeingId;
            device.partnerId = iDevice.partnerId;
            device.createTime = iDevice.createTime;
            device.versionTime = iDevice.versionTime;
            device.country = iDevice.country;
            device.displayName = iDevice.displayName;
            device.secureDeviceClass = iDevice.secureDeviceClass;
            device.manufacturerCode = iDevice.manufacturerCode;
            device.modelCode = iDevice.modelCode;
            device.serialNumber = iDevice.serialNumber;
            device.deviceLocation = iDevice.deviceLocation;
            device.provisioningToken = iDevice.provisioningToken;
            device.attributeList = iDevice.attributeList;
            device.beingInfoLink = iDevice.beingInfoLink;

            device.homeDatacenterPrefix = iDevice.homeDatacenterPrefix;
            device.homeMqttPrefix = iDevice.homeMqttPrefix;

            device.timezone = iDevice.timezone;
            // Each timezoneInfo key is optional.
            // {"standardTimeOffset":3600,"nextTransitionTimes":[{"startTime":10}]} gives an offset
            // of 3600 and one TransitionTimeInfo with only startTime set.
            if (!TextUtils.isEmpty(iDevice.timezoneInfo)) {
                try {
                    JSONObject timezoneInfo = new JSONObject(iDevice.timezoneInfo);
                    device.timezoneInfo = new TimezoneInfo();
                    if(timezoneInfo.has("standardTimeOffset")) {
                        device.timezoneInfo.standardTimeOffset = timezoneInfo.getLong("standardTimeOffset");
                    }
                    if(timezoneInfo.has("dstOffset")) {
                        device.timezoneInfo.dstOffset = timezoneInfo.getInt("dstOffset");
                    }
                    if(timezoneInfo.has("nextTransitionTimes")) {
                        JSONArray transitionTimes = timezoneInfo.getJSONArray("nextTransitionTimes");
                        device.timezoneInfo.nextTransitionTimes = new ArrayList<>();
                        for(int i = 0; i < transitionTimes.length(); i++) {
                            TransitionTimeInfo transInfo = new TransitionTimeInfo();
                            JSONObject json = transitionTimes.getJSONObject(i);
                            if(json.has("startTime")) {
                                transInfo.startTime = json.getLong("startTime");
                            }
                            if(json.has("endTime")) {
                                transInfo.endTime = json.getLong("endTime");
                            }
                            if(json.has("dstOffset")) {
                                transInfo.dstOffset = json.getInt("dstOffset");
                            }
                            device.timezoneInfo.nextTransitionTimes.add(transInfo);
                        }
                    }
                } catch (JSONException e) {
                    // On a JSONException the stack trace is printed and the fields parsed so far
                    // stay set, so a partly filled timezoneInfo can be returned.
                    e.printStackTrace();
                }
            }
        }

        return device;
    }

    @Override
    public AopIotBeingManagementApi.DeviceInfo aopIotCacheGetDeviceInfoBySerialNumber(String serialNumber) {
        // Matches on a non-empty cached serial number instead of deviceBeingId; timezone and
        // timezoneInfo are not copied in this variant.
        AopIotBeingManagementApi.DeviceInfo device = new AopIotBeingManagementApi.DeviceInfo();
        InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfoBySerialNumber(serialNumber);

        if(!empty(iDevice.serialNumber)) {
            device.beingName = iDevice.beingName;
            device.deviceBeingId = iDevice.deviceBeingId;
            device.partnerId = iDevice.partnerId;
            device.createTime = iDevice.createTime;
            device.versionTime = iDevice.versionTime;
            device.country = iDevice.country;
            device.displayName = iDevice.displayName;
            device.secureDeviceClass = iDevice.secureDeviceClass;
            device.manufacturerCode = iDevice.manufacturerCode;
            device.modelCode = iDevice.modelCode;
            device.serialNumber = iDevice.serialNumber;
            device.deviceLocation = iDevice.deviceLocation;
            device.provisioningToken = iDevice.provisioningToken;
            device.attributeList = iDevice.attributeList;
            device.beingInfoLink = iDevice.beingInfoLink;

            device.homeDatacenterPrefix = iDevice.homeDatacenterPrefix;
            device.homeMqttPrefix = iDevice.homeMqttPrefix;

        }

        return device;
    }

    /**
     * Fetches a device's command history from the device's own home datacenter. Optional query
     * parameters are appended only when set, and a 403 returns null without a credential refresh.
     */
    @Override
    public AopIotBeingManagementApi.DeviceRcmdHistory aopIotDeviceGetRcmdHistory(String deviceId, String startingPoint, Integer limit, String end, String direction) {
        String limitString = "";
        String startingPointString = "";
        String endString = "";
        String directionString = "";

        DeviceRcmdHistory rcmdHistory = new DeviceRcmdHistory();

        // The parameters follow beingId in a fixed order. Device d_1 with limit 20 and position p1
        // gives /api/v1/commands/?beingId=d_1&limit=20&position=p1.
        if(limit != null) {
            limitString = "&limit=" + limit.toString();
        }
        if(startingPoint!=null && !startingPoint.isEmpty()) {
            startingPointString = "&position=" + startingPoint;
        }
        if(end!=null && !end.isEmpty()) {
            endString = "&end=" + end;
        }
        if(direction!=null && !direction.isEmpty()) {
            directionString = "&direction=" + direction;
        }

        try {
            String devicePrefix;
            // The device's prefix comes from the cache, or, when it is missing there, from
            // aopIotCloudGetDeviceInfo, which requests and caches the device and may itself throw.
            InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(deviceId);
            if (!empty(iDevice.homeDatacenterPrefix)) {
                devicePrefix = iDevice.homeDatacenterPrefix;
            } else {
                DeviceInfo device = aopIotCloudGetDeviceInfo(deviceId);
                devicePrefix = device.homeDatacenterPrefix;
            }

            URL url = new URL("https://" + devicePrefix + "/api/v1/commands/?beingId="+deviceId + limitString + startingPointString + endString + directionString);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");

            InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
            // The access-token check runs after openConnection but before getResponseCode, so no
            // request is sent when it fails.
            if(empty(iUser.accessToken)) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": no accessToken", error.getCode(), null, null);
            }
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet=conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent RcmdHisotry GET request to URL: " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // count, hasMore, nextPosition and commandList are each optional; every command keeps
            // only the keys present in its JSON object. The commands list is created even when
            // commandList is absent.
            if (httpRet == HttpURLConnection.HTTP_OK) {
                rcmdHistory.commands = new ArrayList<>();
                String response = getResponseAsString(conn);
                JSONObject mainObject = new JSONObject(response);
                JSONArray commandsList;
                if(mainObject.has("count")) {
                    rcmdHistory.count = mainObject.getInt("count");
                }
                if(mainObject.has("hasMore")) {
                    rcmdHistory.hasMore = mainObject.getBoolean("hasMore");
                }
                if(mainObject.has("nextPosition")) {
                    rcmdHistory.nextPosition = mainObject.getString("nextPosition");
                }
                if(mainObject.has("commandList")) {
                    commandsList = mainObject.getJSONArray("commandList");
                    for (int i = 0; i < commandsList.length(); i++) {
                        JSONObject commandJson = commandsList.getJSONObject(i);
                        Command command = new Command();

                        if(commandJson.has("receiverId")) {
                            command.receiverId = commandJson.getString("receiverId");
                        }
                        if(commandJson.has("senderId")) {
                            command.senderId = commandJson.getString("senderId");
                        }
                        if(commandJson.has("sentTime")) {
                            command.sentTime = commandJson.getString("sentTime");
                        }
                        if(commandJson.has("commandPayload")) {
                            command.commandPayload = commandJson.getString("commandPayload");
                        }
                        if(commandJson.has("channel")) {
                            command.channel = commandJson.getString("channel");
                        }
                        if(commandJson.has("commandAckPayload")) {
                            command.commandAckPayload = commandJson.getString("commandAckPayload");
                        }

                        rcmdHistory.commands.add(command);
                    }
                }

                return rcmdHistory;
            } else if (httpRet == HttpURLConnection.HTTP_BAD_REQUEST) {
                BeingManagementError error = BeingManagementError.INVALID;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else if (httpRet == HttpURLConnection.HTTP_FORBIDDEN) {
                // 403 yields null rather than an exception, so callers must check for null.
                return null;
            } else if (httpRet >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BeingManagementError error = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            } else {
                BeingManagementError error = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, error.getCode(), null, conn);
            }
        } catch (IOException | JSONException e) {
            // An I/O or parse failure is reported as FAIL with the original exception as cause.
            BeingManagementError error = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(
                    error.getDescription() + ": " + e.getMessage(), error.getCode(), e, null);
        }
    }

    @Override
    public void aopIotDeviceLoginUser(AopIotBeingManagementApi.UserInfo user, String deviceBeingId) {
        // The device-side login only logs at error level; nothing is sent, cached or thrown.
        Log.e(TAG, "aopIotDeviceLoginUser() not implemented yet.");
    }

    @Override
    public AopIotBeingManagementApi.DeviceInfo aopIotDeviceGetDeviceInfo() {
        // Returns a DeviceInfo with default values after logging that the call is unavailable.
        AopIotBeingManagementApi.DeviceInfo device = new AopIotBeingManagementApi.DeviceInfo();
        Log.e(TAG, "aopIotDeviceGetDeviceInfo() not implemented yet.");
        return device;
    }

    @Override
    public void aopIotDeviceUpdateDeviceInfo(AopIotBeingManagementApi.DeviceInfo device) {
        Log.e(TAG, "aopIotDeviceUpdateDeviceInfo() not implemented yet.");
    }

    @Override
    public void aopIotDeviceLogoutUser() {
        Log.e(TAG, "aopIotDeviceLogoutUser() not implemented yet.");
    }

    private boolean empty(String s) {
        // Treats null and "" alike; whitespace-only strings count as non-empty.
        return s == null || s.isEmpty();
    }

    private void throwForbiddenException()
    {
        // Always throws CLOUD_FORBIDDEN without a connection, so the exception has no request id
        // or subcodes. It is used after a second 403 or a failed credential refresh.
        BeingManagementError error = BeingManagementError.CLOUD_FORBIDDEN;
        throw logAndReturnBeingManagementException(error.getDescription(), error.getCode(), null, null);
    }

    private boolean isConnectedToTheInternet(){
        // Only the active network is checked: a null network, for example in airplane mode, gives
        // false. A connected network can still fail the request, which then surfaces as an
        // IOException reported as FAIL.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Reads the whole success body as UTF-8 and closes the stream. It is called only after success
     * statuses, because getInputStream throws an IOException for 400 and above.
     */
    private String getResponseAsString(URLConnection conn) throws IOException {
        String response = null;
        try (InputStream in = conn.getInputStream()) {
            response = IOUtils.toString(in, "UTF-8");
        }
        return response;
    }

    /**
     * Builds, logs and returns the exception but does not throw it, so callers write throw
     * logAndReturnBeingManagementException(...). With a connection it also collects the
     * X-Request-ID header and any statusSubcodes from the error body.
     */
    private BeingManagementException logAndReturnBeingManagementException(String message, int errorCode, Throwable cause, HttpURLConnection conn) {
        if (cause != null) {
            Log.e(TAG, cause.getMessage(), cause);
        }

        List<Integer> statusSubcodes = new ArrayList<>();
        String requestId = null;

        if (conn != null) {
            requestId = conn.getHeaderField("X-Request-ID");
        }

        if (conn != null) {
            String errorResponse = null;
            // The error stream is read fully and closed here, so it cannot be read again
            // afterwards; an I/O failure is logged and no subcodes are collected.
            try (InputStream errorStream = conn.getErrorStream()) {
                if (errorStream != null) {
                    errorResponse = IOUtils.toString(errorStream, "UTF-8");
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException occurred on attempting to parse HttpURLConnection errorStream", e);
            }

            if (errorResponse != null) {
                Log.e(TAG, "Response: " + errorResponse);
                JSONObject responseJSON = null;
                try {
                    // A non-JSON error body, such as an HTML page, only logs at debug level and
                    // leaves the subcode list empty.
                    responseJSON = new JSONObject(errorResponse);
                } catch (JSONException e) {
                    Log.d(TAG, "developerMessage and statusSubcodes were not returned in the response body.", e);
                }

                JSONArray statusSubcodesJSON = null;
                if (responseJSON != null) {
                    try {
                        statusSubcodesJSON = responseJSON.getJSONArray("statusSubcodes");
                    } catch (JSONException e) {
                        Log.d(TAG, "statusSubcodes was not returned in the response body.", e);
                    }

                    // Subcodes are read one by one; ["BAS2001","BASx","OTHER1"] gives [2001],
                    // since BASx fails integer parsing and is logged, and OTHER1 lacks the prefix.
                    if (statusSubcodesJSON != null) {
                        for (int x = 0; x < statusSubcodesJSON.length(); x++) {
                            try {
                                String codeStr = statusSubcodesJSON.getString(x);
                                // Only "BAS"-prefixed subcodes are kept, as their numeric part
                                if(codeStr.startsWith("BAS")) {
                                    try {
                                        int code = Integer.valueOf(codeStr.substring(3));
                                        statusSubcodes.add(code);
                                    }
                                    catch(Exception e) {
                                        Log.e(TAG, "parsing sub code error");
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to parse statusSubcodes in the response. It is expected to be a JSON array of Strings.", e);
                            }
                        }
                    }
                }
            }
        }


        // statusSubcodes is an empty list, not null, when nothing was parsed, and requestId stays
        // null when no connection was passed.
        BeingManagementException e = new BeingManagementException(message, errorCode, statusSubcodes, requestId, cause);
        Log.e(TAG, e.getMessage());
        return e;
    }

    @Override
    public ConnectionInfo aopIotCloudGetConnectionInfoFromBeingId(String beingId) {
        // Picks the home datacenter and MQTT prefixes that serve a being id. The user's own id and
        // ids starting with g_ or gi_ use the user's prefixes and client id. Other ids use the
        // cached device entry or, failing that, aopIotCloudGetDeviceInfo, which may throw.
        ConnectionInfo connectionInfo = new ConnectionInfo();

        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        // g_42 counts as a group and gi_7 as an invitation, both served by the user's prefixes,
        // while d_9 takes the device path. Only these user-side results carry mqttClientId.
        if(TextUtils.equals(iUser.userBeingId, beingId) || isGroupId(beingId) || isGroupInvititationId(beingId)) {
            connectionInfo.homeDatacenterPrefix = iUser.homeDatacenterPrefix;
            connectionInfo.homeMqttPrefix = iUser.homeMqttPrefix;
            connectionInfo.mqttClientId = iUser.clientId;

        } else {
            InternalBeingManagementApi.InternalDeviceInfo iDevice = mInternalApi.internalGetDeviceInfo(beingId);
            // A cached device counts only when its deviceBeingId equals the requested id;
            // otherwise, for example with nothing cached, the device is fetched from the cloud and
            // cached as a side effect.
            if(beingId.equals(iDevice.deviceBeingId)) {
                connectionInfo.homeDatacenterPrefix = iDevice.homeDatacenterPrefix;
                connectionInfo.homeMqttPrefix = iDevice.homeMqttPrefix;
            } else {
                DeviceInfo deviceInfo = aopIotCloudGetDeviceInfo(beingId);
                connectionInfo.homeDatacenterPrefix = deviceInfo.homeDatacenterPrefix;
                connectionInfo.homeMqttPrefix = deviceInfo.homeMqttPrefix;
            }
        }
        return connectionInfo;
    }

    private boolean isGroupId(String id) {
        // Classifies by prefix alone: g_abc is a group id, while null and abc are not. gi_ ids do
        // not match here, since their second character is i.
        return id != null && id.startsWith("g_");
    }

    private boolean isGroupInvititationId(String id) {
        // Prefix-only test for invitation ids: gi_1 matches, while null and g_1 do not.
        return id != null && id.startsWith("gi_");
    }
}
