package com.galdador.aopiot.sdk.impl;
import android.util.Log;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation class for the {@link AopIotBeingManagementApi} interface.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AopIotBeingManagementApiImpl implements AopIotBeingManagementApi {

    /** Class name constant for logging. */
    private static final String TAG = AopIotBeingManagementApi.class.getSimpleName();

    /**
     * The {@link InternalBeingManagementApi} implementation reference instance.
     */
    private InternalBeingManagementApi mInternalApi = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public FamilyGroup aopIotCloudGetFamilyGroup(String groupId) {
        // User info is fetched once per call, so the token and datacenter prefix used below come
        // from the same snapshot.
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        // All argument and token checks run before the connectivity check, so bad input always
        // reports INVALID, even offline, and no request is made.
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
            // homeDatacenterPrefix forms the host part of the URL. groupId is appended as the last
            // path segment exactly as given.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/familyGroups/" + groupId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            // The access token travels in a custom header rather than a query parameter, so it
            // does not appear in the logged URL.
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            // This call sends the request and blocks for the reply. An error status such as 403 or
            // 500 is returned as a number rather than thrown, which is what lets the branches
            // below map it.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent get family group request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == 200) {
                // The body is read only on 200, because for error statuses getInputStream throws
                // instead of returning the error body.
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");

                // Parse response and return results.

                FamilyGroup familyGroup = new FamilyGroup();
                JSONObject mainObject = new JSONObject(response);

                familyGroup.groupId = groupId;
                // memberCount and deviceCount are taken as the server sends them, not computed
                // from the list sizes, so they can differ from memberList.size() and
                // deviceList.size().
                familyGroup.memberCount = mainObject.getInt("memberCount");

                JSONArray memberListObject = mainObject.getJSONArray("memberList");
                // Lists are pre-sized from the JSON array length. An empty array yields an empty
                // list, never null.
                familyGroup.memberList = new ArrayList<>(memberListObject.length());
                for (int x = 0; x < memberListObject.length(); x++) {
                    JSONObject memberObject = (JSONObject) memberListObject.get(x);

                    FamilyGroupMember member = new FamilyGroupMember();
                    member.beingId = memberObject.getString("beingId");
                    // Names are optional. A missing firstName or lastName is left null, while a
                    // missing beingId or roles array fails the whole call with FAIL.
                    member.firstName = memberObject.optString("firstName", null);
                    member.lastName = memberObject.optString("lastName", null);

                    JSONArray roles = memberObject.getJSONArray("roles");
                    member.roles = new ArrayList<>(roles.length());
                    for (int y = 0; y < roles.length(); y++) {
                        member.roles.add(roles.getString(y));
                    }

                    familyGroup.memberList.add(member);
                }

                familyGroup.deviceCount = mainObject.getInt("deviceCount");

                JSONArray deviceListObject = mainObject.getJSONArray("deviceList");
                familyGroup.deviceList = new ArrayList<>(deviceListObject.length());
                for (int x = 0; x < deviceListObject.length(); x++) {
                    JSONObject deviceObject = (JSONObject) deviceListObject.get(x);

                    FamilyGroupDevice device = new FamilyGroupDevice();
                    // Devices carry only their beingId; other device fields in the response are
                    // ignored.
                    device.beingId = deviceObject.getString("beingId");

                    familyGroup.deviceList.add(device);
                }

                return familyGroup;
            } else if (httpRet == 403) {
                // Only 403 gets its own code. Any other status, including other 2xx, 3xx and 4xx
                // values, falls through to HTTP unless it is 500 or above. A 204 here counts as an
                // error, not success.
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, null);
            } else if (httpRet >= 500) {
                err = BeingManagementError.CLOUD;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, null);
            } else {
                err = BeingManagementError.HTTP;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, null);
            }
        } catch (IOException | JSONException e1) {
            // Only I/O and JSON failures land here: connection errors from getResponseCode, a
            // missing or mistyped field from getInt, getString or getJSONArray, or malformed text.
            // They become FAIL with the original exception as cause. The status-based exceptions
            // thrown inside the try are unchecked, so they pass through this catch unchanged.
            err = BeingManagementError.FAIL;
            throw logAndReturnBeingManagementException(err.getDescription() + ": " + e1.getMessage(), err.getCode(), e1, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetFamilyGroupsResponse aopIotCloudGetFamilyGroupsOfUser() {
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        // userBeingId is required because it is the filter value in the query string below.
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
            // Groups are looked up by the member's being id, so this returns every group the
            // current user belongs to.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/familyGroups?memberUserBeingId=" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent get family groups by member user being id request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == 200) {
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");

                // Parse response and return results.

                GetFamilyGroupsResponse getFamilyGroupsResponse = new GetFamilyGroupsResponse();
                JSONObject mainObject = new JSONObject(response);

                // groupCount is read separately from groupList and is not checked against it.
                getFamilyGroupsResponse.groupCount = mainObject.getInt("groupCount");

                JSONArray groupListObject = mainObject.getJSONArray("groupList");
                getFamilyGroupsResponse.groupList = new ArrayList<>(groupListObject.length());
                for (int x = 0; x < groupListObject.length(); x++) {
                    GetFamilyGroupsListItem listItem = new GetFamilyGroupsListItem();
                    // Each list item holds only groupId; callers fetch group details with
                    // aopIotCloudGetFamilyGroup.
                    listItem.groupId = ((JSONObject) groupListObject.get(x)).getString("groupId");

                    getFamilyGroupsResponse.groupList.add(listItem);
                }

                return getFamilyGroupsResponse;
            } else if (httpRet == 403) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= 500) {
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
        InternalBeingManagementApi.InternalUserInfo iUser = mInternalApi.internalGetUserInfo();
        BeingManagementError err;

        // The sender being id is required because it is sent as senderBeingId in the request body.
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
            jsonObject.put("groupId", groupId);
            // Empty or null targetEmail and appLink are left out of the body rather than sent as
            // empty strings.
            if (!empty(targetEmail)) jsonObject.put("targetEmail", targetEmail);
            if (!empty(appLink)) jsonObject.put("appLink", appLink);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();
            wr.close();

            // Reading the status code completes the request, so the body must already be written
            // and the writer closed above; adding fields to jsonObject after line 246 would not
            // reach the server.
            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent invite user to family group request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // Creation answers 201, not 200; a 200 here is treated as an error.
            if (httpRet == 201) {
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");

                // Parse response and return results.

                InviteUserToFamilyGroupResponse inviteUserToFamilyGroupResponse = new InviteUserToFamilyGroupResponse();
                JSONObject mainObject = new JSONObject(response);

                // invitationUiUrl is optional in the reply; when it is absent, the field is null
                // rather than an error.
                inviteUserToFamilyGroupResponse.invitationUiUrl = mainObject.optString("invitationUiUrl", null);

                return inviteUserToFamilyGroupResponse;
            } else if (httpRet == 403) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= 500) {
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
            // The from parameter selects invitations by the current user's being id.
            URL url = new URL("https://" + iUser.homeDatacenterPrefix + "/api/v1/groupInvitations?from=" + iUser.userBeingId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent get pending invites request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            if (httpRet == 200) {
                String response = IOUtils.toString(conn.getInputStream(), "UTF-8");

                // Parse response and return results.

                GetPendingFamilyGroupInvitationsResponse getFamilyGroupInvitationsResponse = new GetPendingFamilyGroupInvitationsResponse();
                JSONObject mainObject = new JSONObject(response);

                // count is read separately from invitationList and is not checked against it.
                getFamilyGroupInvitationsResponse.count = mainObject.getInt("count");

                JSONArray invitationListObject = mainObject.getJSONArray("invitationList");
                getFamilyGroupInvitationsResponse.invitationList = new ArrayList<>(invitationListObject.length());
                for (int x = 0; x < invitationListObject.length(); x++) {
                    GetPendingFamilyGroupInvitationsListItem listItem = new GetPendingFamilyGroupInvitationsListItem();
                    listItem.invitationId = ((JSONObject)invitationListObject.get(x)).getString("invitationId");
                    listItem.groupId = ((JSONObject)invitationListObject.get(x)).getString("groupId");
                    listItem.toEmail = ((JSONObject)invitationListObject.get(x)).getString("toEmail");
                    // createTime is read as a long; a non-numeric value fails the whole call with
                    // FAIL.
                    listItem.createTime = ((JSONObject)invitationListObject.get(x)).getLong("createTime");


                    getFamilyGroupInvitationsResponse.invitationList.add(listItem);
                }

                return getFamilyGroupInvitationsResponse;
            } else if (httpRet == 403) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= 500) {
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
            // DELETE sends no body and sets no Accept header, since no response body is read.
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("X-accessToken", iUser.accessToken);

            int httpRet = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.i(TAG, "Sent cancel request to URL : " + url);
            Log.i(TAG, "Response: " + httpRet + " - " + httpMsg);

            // 204 is the only success status; the empty reply body is never opened.
            if (httpRet == 204) {
                return;
            } else if (httpRet == 403) {
                err = BeingManagementError.CLOUD_FORBIDDEN;
                throw logAndReturnBeingManagementException(err.getDescription() + ": HTTP resp - " + httpRet + ": " + httpMsg, err.getCode(), null, conn);
            } else if (httpRet >= 500) {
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
}
