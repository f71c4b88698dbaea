/*
 * Stores, reads and deletes string values in a cloud key-value store over HTTPS, one store per
 * instance, addressed by a being id and a key. Each public method takes a being id or uses the
 * logged-in user's, then calls a private request method that returns false only on HTTP 403. On
 * false, the public method asks the being-management layer to renew credentials and retries
 * exactly once, throwing KVS_FORBIDDEN if renewal fails or the retry is refused again. Every other
 * failure is an unchecked KvsException carrying a KvsError code. Reads hand their body back
 * through the mData field, which the request method and its caller share.
 */
package com.galdador.aopiot.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.AopIotKvsApi;
import com.galdador.aopiot.sdk.KvsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class AopIotKvsApiImpl implements AopIotKvsApi {

  private static final String TAG = "AopIotKvsApi";
  /**
   * HTTP status codes compared with getResponseCode() in the request methods; a code without its
   * own case, 201 included, reaches the default branch and throws CLOUD.
   */
  private static final int OK = 200;
  private static final int CREATED = 201;
  private static final int BAD_REQUEST = 400;
  private static final int FORBIDDEN = 403;
  private static final int NOT_FOUND = 404;
  private static final int CONFLICT = 409;
  private static final int UNEXPECTED = 500;
  private static final int IM_A_TEAPOT = 418;

  private Context mContext;
  private String mStoreId;

  private String mCloudHost;
  private int mCloudPort;
  /**
   * Body of the latest successful GET; isGetData clears it to "" before each request, and the
   * public get methods read it immediately after a true return.
   */
  private String mData = "";
  /**
   * Source of the current user's being id and access token, and of credential renewal; user info
   * is fetched again on every request rather than kept.
   */
  private InternalBeingManagementApi mBeingManagement;
  /**
   * Resolves a being id to its connection info, whose homeDatacenterPrefix is the host of every
   * request URL.
   */
  private AopIotBeingManagementApi aopIotBeingManagementApi;

  /**
   * Checks run in this order and each throws KvsException: null context (INVALID), null storeId
   * (INVALID), empty configured host (CLOUD_INVALID_HOST), negative port (CLOUD_INVALID_PORT). A
   * port of 0 passes. Both being-management objects are built before the storeId check, so they
   * are created even when a later check throws.
   */
  public AopIotKvsApiImpl(Context context, String storeId) {

    if (context == null) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": no context", error.getCode());
    }
    mContext = context;
    mBeingManagement = new InternalBeingManagementApi(mContext);
    aopIotBeingManagementApi = new AopIotBeingManagementApiImpl(mContext);

    if (storeId == null) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": storeId is null", error.getCode());
    }
    mStoreId = storeId;

    // Host and port are read from ConfigApi settings for this context.
    ConfigApi.Settings settings = ConfigApi.get(context);
    if (empty(settings.mitosisHost)) {
      KvsError error = KvsError.CLOUD_INVALID_HOST;
      throw new KvsException(error.getDescription() + ": empty cloud hostname", error.getCode());
    }
    mCloudHost = settings.mitosisHost;

    if (settings.mitosisBasPort < 0) {
      KvsError error = KvsError.CLOUD_INVALID_PORT;
      throw new KvsException(error.getDescription() + ": port=" + settings.mitosisBasPort,
          error.getCode());
    }
    mCloudPort = settings.mitosisBasPort;
  }

  /**
   * Writes data under key for the logged-in user's being; with no user being id it throws
   * CLOUD_NO_USER before any request is made.
   */
  @Override
  public void aopIotCloudPutData(String key, String data) throws KvsException {
    InternalBeingManagementApi.InternalUserInfo iUser = mBeingManagement.internalGetUserInfo();
    if (empty(iUser.userBeingId)) {
      KvsError error = KvsError.CLOUD_NO_USER;
      throw new KvsException(error.getDescription(), error.getCode());
    }

    // False means the server answered 403. The retry reuses the userBeingId read above, but
    // isPutData reads user info again, so it sends the access token as it stands after renewal.
    if (!isPutData(key, data, iUser.userBeingId)) {
      if (mBeingManagement.internalUpdateCredentials()) {
        if (!isPutData(key, data, iUser.userBeingId)) {
          throwForbiddenException();
        }
      } else {
        throwForbiddenException();
      }
    }
  }

  /**
   * Same put, renew, retry-once sequence for an explicit being id; no logged-in user id is needed,
   * though isPutData still requires an access token.
   */
  @Override
  public void aopIotCloudPutData(String key, String data, String beingId) throws KvsException {
    if (!isPutData(key, data, beingId)) {
      if (mBeingManagement.internalUpdateCredentials()) {
        if (!isPutData(key, data, beingId)) {
          throwForbiddenException();
        }
      } else {
        throwForbiddenException();
      }
    }
  }

  /**
   * Sends one PUT and returns true on 200, false on 403; every other outcome throws. Validation
   * order is null key, null data, empty beingId, missing access token, all INVALID. An empty key
   * or empty data passes these checks.
   */
  private boolean isPutData(String key, String data, String beingId) {
    if (key == null) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": key is null", error.getCode());
    }
    if (data == null) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": data is null", error.getCode());
    }
    if (empty(beingId)) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": beingId is empty", error.getCode());
    }
    InternalBeingManagementApi.InternalUserInfo iUser = mBeingManagement.internalGetUserInfo();
    if (empty(iUser.accessToken)) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": no accessToken", error.getCode());
    }

    AopIotBeingManagementApi.ConnectionInfo connectionInfo;

    connectionInfo = aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(beingId);

    boolean result = true;
    try {
      URL url = new URL("https://" + connectionInfo.homeDatacenterPrefix + "/api/v1/kvData/" + beingId
          + "/" + mStoreId + "/" + encodeKey(key));

      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("PUT");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("X-accessToken", iUser.accessToken);

      // Enables the request body; the writer below names no charset, so the platform default
      // encodes data.
      conn.setDoOutput(true);

      // Send data
      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(data);
      wr.close();

      // Reading the status code completes the exchange; no response body is read for a PUT.
      int httpRet = conn.getResponseCode();
      String httpMsg = conn.getResponseMessage();

      Log.i(TAG, "Sent PUT data request to URL: " + url);
      Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

      // Only 200 counts as success; 201, for instance, goes to default and throws CLOUD with the
      // status and message.
      switch (httpRet) {
        case OK:
          Log.i(TAG, "Put KVS successful!");
          break; // OK
        case FORBIDDEN:
          result = false; // Session or permission expired. Renew token
          break;
        default:
          KvsError error = KvsError.CLOUD;
          throw new KvsException(error.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg,
              error.getCode()); // Error
      }
    } catch (IOException e) {
      // KvsException is unchecked, since it is thrown here without a throws clause, so it cannot
      // be an IOException and the throws from the switch pass this catch unchanged. Network
      // failures, and an UnsupportedEncodingException from encodeKey, become CLOUD here.
      Log.e(TAG, e.getMessage(), e);
      KvsError error = KvsError.CLOUD;
      throw new KvsException(error.getDescription() + ": " + e.getMessage(), error.getCode());
    }

    return result;
  }

  /**
   * Each path either assigns mData or throws, so the initial "" reaches the caller only when the
   * stored value itself is empty. Throws CLOUD_NO_USER when no user being id is known.
   */
  @Override
  public String aopIotCloudGetData(String key) throws KvsException {
    String ret = "";
    InternalBeingManagementApi.InternalUserInfo iUser = mBeingManagement.internalGetUserInfo();
    if (empty(iUser.userBeingId)) {
      KvsError error = KvsError.CLOUD_NO_USER;
      throw new KvsException(error.getDescription(), error.getCode());
    }

    // mData is read straight after isGetData returns true; another get on this instance in between
    // would replace it.
    if (isGetData(key, iUser.userBeingId)) {
      ret = mData;
    } else {
      if (mBeingManagement.internalUpdateCredentials()) {
        if (isGetData(key, iUser.userBeingId)) {
          ret = mData;
        } else {
          throwForbiddenException();
        }
      } else {
        throwForbiddenException();
      }
    }

    return ret;
  }

  /**
   * Same get, renew, retry-once sequence for an explicit being id.
   */
  @Override
  public String aopIotCloudGetData(String key, String beingId) throws KvsException {
    String ret = "";

    if (isGetData(key, beingId)) {
      ret = mData;
    } else {
      if (mBeingManagement.internalUpdateCredentials()) {
        if (isGetData(key, beingId)) {
          ret = mData;
        } else {
          throwForbiddenException();
        }
      } else {
        throwForbiddenException();
      }
    }

    return ret;
  }

  /**
   * Sends one GET. It returns true with the body in mData on 200 and false on 403. A 404 throws
   * KVS_NOT_FOUND with the key in the message, and any other status throws CLOUD. Validation
   * matches isPutData minus the data check.
   */
  private boolean isGetData(String key, String beingId) {
    if (key == null) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": key is null", error.getCode());
    }
    if (empty(beingId)) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": beingId is empty", error.getCode());
    }
    InternalBeingManagementApi.InternalUserInfo iUser = mBeingManagement.internalGetUserInfo();
    if (empty(iUser.accessToken)) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": no accessToken", error.getCode());
    }

    // Cleared before the request so that a 403 or a thrown error leaves "" rather than an earlier
    // value.
    mData = "";
    AopIotBeingManagementApi.ConnectionInfo connectionInfo;

    connectionInfo = aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(beingId);

    try {
      URL url = new URL("https://" + connectionInfo.homeDatacenterPrefix + "/api/v1/kvData/" + beingId
          + "/" + mStoreId + "/" + encodeKey(key));

      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("X-accessToken", iUser.accessToken);

      int httpRet = conn.getResponseCode();
      String httpMsg = conn.getResponseMessage();

      Log.i(TAG, "Sent GET data request to URL : " + url);
      Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

      switch (httpRet) {
        case OK: {
          Log.i(TAG, "Get KVS successful!");
          // The body is decoded as UTF-8 with Commons IO, and try-with-resources closes the
          // stream.
          try (InputStream in = conn.getInputStream()) {
            mData = IOUtils.toString(in, "UTF-8");
          }
          Log.i(TAG, "data=" + mData);
          break;
        }
        case FORBIDDEN: // Token not valid. Login again
          return false;
        case NOT_FOUND: // No object with that key
          KvsError error = KvsError.KVS_NOT_FOUND;
          throw new KvsException(error.getDescription() + "=" + key + " : HTTP resp - " + httpRet + ": "
              + httpMsg, error.getCode());
        default:
          KvsError cloudError = KvsError.CLOUD;
          throw new KvsException(
              cloudError.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, cloudError.getCode()); // Error
      }
    } catch (IOException e) {
      Log.e(TAG, e.getMessage(), e);
      KvsError error = KvsError.CLOUD;
      throw new KvsException(error.getDescription() + ": " + e.getMessage(), error.getCode());
    }

    return true;
  }

  /**
   * Deletes key for the logged-in user's being with the same renew-and-retry-once sequence as put;
   * deleting an absent key throws KVS_NOT_FOUND rather than succeeding.
   */
  @Override
  public void aopIotCloudDeleteData(String key) {
    InternalBeingManagementApi.InternalUserInfo iUser = mBeingManagement.internalGetUserInfo();
    if (empty(iUser.userBeingId)) {
      KvsError error = KvsError.CLOUD_NO_USER;
      throw new KvsException(error.getDescription(), error.getCode());
    }

    if (!isDelData(key, iUser.userBeingId)) {
      if (mBeingManagement.internalUpdateCredentials()) {
        if (!isDelData(key, iUser.userBeingId)) {
          throwForbiddenException();
        }
      } else {
        throwForbiddenException();
      }
    }
  }

  /**
   * Delete for an explicit being id; same sequence and errors as the one-argument form, without
   * the user check.
   */
  @Override
  public void aopIotCloudDeleteData(String key, String beingId) {
    if (!isDelData(key, beingId)) {
      if (mBeingManagement.internalUpdateCredentials()) {
        if (!isDelData(key, beingId)) {
          throwForbiddenException();
        }
      } else {
        throwForbiddenException();
      }
    }
  }

  /**
   * Sends one DELETE: 200 returns true, 403 false, 404 throws KVS_NOT_FOUND, any other status
   * throws CLOUD. Validation matches isGetData.
   */
  private boolean isDelData(String key, String beingId) {
    if (key == null) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": key is null", error.getCode());
    }
    if (empty(beingId)) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": beingId is empty", error.getCode());
    }
    InternalBeingManagementApi.InternalUserInfo iUser = mBeingManagement.internalGetUserInfo();
    if (empty(iUser.accessToken)) {
      KvsError error = KvsError.INVALID;
      throw new KvsException(error.getDescription() + ": no accessToken", error.getCode());
    }

    boolean result = true;

    AopIotBeingManagementApi.ConnectionInfo connectionInfo;

    connectionInfo = aopIotBeingManagementApi.aopIotCloudGetConnectionInfoFromBeingId(beingId);

    try {
      URL url = new URL("https://" + connectionInfo.homeDatacenterPrefix + "/api/v1/kvData/" + beingId
          + "/" + mStoreId + "/" + encodeKey(key));

      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("DELETE");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("X-accessToken", iUser.accessToken);

      int httpRet = conn.getResponseCode();
      String httpMsg = conn.getResponseMessage();

      Log.i(TAG, "Sent DELETE data request to URL: " + url);
      Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

      switch (httpRet) {
        case OK:
          Log.i(TAG, "Delete KVS successful!");
          break; // OK
        case FORBIDDEN:
          result = false; // Session or permission expired. Renew token
          break;
        case NOT_FOUND: // No object with that key
          KvsError error = KvsError.KVS_NOT_FOUND;
          throw new KvsException(error.getDescription() + "=" + key + " : HTTP resp - " + httpRet + ": "
              + httpMsg, error.getCode());
        default:
          KvsError cloudError = KvsError.CLOUD;
          throw new KvsException(
              cloudError.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, cloudError.getCode()); // Error
      }
    } catch (IOException e) {
      Log.e(TAG, e.getMessage(), e);
      KvsError error = KvsError.CLOUD;
      throw new KvsException(error.getDescription() + ": " + e.getMessage(), error.getCode());
    }

    return result;
  }

  /**
   * Common last step when a request is still refused after renewal, or when renewal itself fails.
   */
  private void throwForbiddenException() {
    KvsError error = KvsError.KVS_FORBIDDEN;
    throw new KvsException(error.getDescription(), error.getCode());
  }

  /**
   * Null and "" count alike; a whitespace-only string is not empty.
   */
  private boolean empty(String s) {
    return (s == null || s.isEmpty());
  }

  /**
   * The key as one URL path segment; a space becomes %20, not the form encoding's "+".
   */
  private static String encodeKey(String key) throws UnsupportedEncodingException {
    // URLEncoder turns a literal plus into %2B first, so the replace touches only spaces: "a+b c"
    // becomes a%2Bb%20c. A slash becomes %2F, which keeps the key one path segment.
    return URLEncoder.encode(key, "UTF-8").replace("+", "%20");
  }

  /**
   * Codes are grouped by range: -1 and -2 general, -100s cloud, -200s KVS. Exception messages in
   * this class start with the description and add detail after it, while the code travels
   * separately in KvsException.
   */
  public enum KvsError {
    FAIL(-1, "Generic failure"), INVALID(-2, "Invalid parameters"), CLOUD(-100, "Cloud - Generic failure"), CLOUD_INVALID_HOST(
        -101, "Cloud - Invalid hostname or IP address"), CLOUD_INVALID_PORT(-102,
            "Cloud - Invalid port"), CLOUD_NO_USER(-103, "Cloud - User not logged in"), KVS(-200, "KVS - Generic failure"), KVS_FORBIDDEN(
                -201, "KVS - Being doesn't have authorization"), KVS_NOT_FOUND(-202, "KVS - No data found at key");

    private final int code;
    private final String description;

    private KvsError(int code, String description) {
      this.code = code;
      this.description = description;
    }

    public String getDescription() {
      return description;
    }

    public int getCode() {
      return code;
    }

    /**
     * Renders code then description, e.g. -202: KVS - No data found at key.
     */
    @Override
    public String toString() {
      return code + ": " + description;
    }
  }

}
