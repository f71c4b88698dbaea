package com.galdador.aopiot.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  AopIoT BeingManagement Service interface for both User and Device APIs
 *  usage and notes.
 */
public interface AopIotBeingManagementApi {

    /**
     * Used by either the user app or device for establishing a session, allowing all other API calls to succeed.
     * @param userInfo
     * @param deviceSecret
     */
    public void aopIotDeviceLoginUser(UserInfo userInfo, String deviceSecret);

    /**
     * Used by devices for logging out, ending current session, and no further API call will be valid.
     */
    public void aopIotDeviceLogoutUser();

    /**
     * <p>
     * checks if either user app or device is logged in to aopIot.</p>
     * @return  true if user is logged in to aopIot, or false if not.
     */
    public boolean aopIotIsUserLoggedIn();

    /**
     * <p>
     * device fetches its own DeviceInfo.</p>
     * @return  DeviceInfo of this device.
     */
    public DeviceInfo aopIotDeviceGetDeviceInfo();

    /**
     * Get all the deviceBeingIds from local device cached database.
     * @return a List of deviceBeingIds, or null for not found.
     */
    public ArrayList<String> aopIotCacheGetDeviceList();

    /**
     * Retrieve a DeviceInfo with a deviceBeingId matcher/filter from local mobile DBManager.
     * @param deviceBeingId - device being id.
     * @return DeviceInfo, or null for not found or error.
     */
    public DeviceInfo aopIotCacheGetDeviceInfo(String deviceBeingId);

    /**
     * Retrieve a DeviceInfo with a serial number matcher/filter from local mobile DBManager.
     * @param serialNumber - device serial number.
     * @return DeviceInfo, or null for not found or error.
     */
    public DeviceInfo aopIotCacheGetDeviceInfoBySerialNumber(String serialNumber);

    /**
     * Used by devices for updating own device DeviceInfo to cloud.
     * @param deviceInfo
     */
    public void aopIotDeviceUpdateDeviceInfo(DeviceInfo deviceInfo);

    /**
     * Get history of device commands
     *
     * @param channel
     * @param startPosition
     * @param count
     * @param senderId
     * @param receiverId
     * @return command history
     */
    public DeviceRcmdHistory aopIotDeviceGetRcmdHistory(String channel, String startPosition, Integer count, String senderId, String receiverId);

    /**
     * Called by the mobile SDK to sign up a user on aopIot cloud.
     * @param userInfo
     * @param password
     */
    public void aopIotCloudSignupUser(UserInfo userInfo, String password) throws BeingManagementException;

    /**
     * Called by the mobile SDK to update user's email.
     * @param username
     * @param password
     * @param email
     * @param newEmail
     * @param confirmationCode
     */
    public void aopIotCloudEmailVerificationChange(String username, String password, String email, String newEmail, String confirmationCode) throws BeingManagementException;

    /**
     * Called by the mobile SDK to resend user's email verification.
     * @param username
     * @param password
     * @param email
     */
    public void aopIotCloudEmailVerificationResend(String username, String password, String email) throws BeingManagementException;

    /**
     * Called by the mobile SDK to login user.
     * @param userInfo
     */
    public void aopIotCloudLoginUser(UserInfo userInfo) throws BeingManagementException;

    /**
     * Called by the mobile SDK to login user with username and password
     * @param userInfo
     * @param username
     * @param password
     * @throws BeingManagementException
     */
    public void aopIotCloudLoginUser(UserInfo userInfo, String username, String password) throws BeingManagementException;

    /**
     * Called by the mobile SDK to request user to reset password, which will send a password reset confirmation code to phone / email.
     * @param username
     * @param method ("sms", "email")
     * @param destination
     */
    public void aopIotCloudRequestUserPasswordReset(String username, PasswordResetVerificationMethod method, String destination) throws BeingManagementException;

    /**
     * Reset the user password with the received Confirmation Code and the new password.
     * @param username
     * @param confirmationCode
     * @param newPassword
     */
    public void aopIotCloudResetUserPassword(String username, String confirmationCode, String newPassword) throws BeingManagementException;

    /**
     * Request new verification code by phone.
     * @return true
     */
    public boolean aopIotCloudRequestOneTimePassword() throws BeingManagementException;

    /**
     * Verify new verification code.
     * @param verificationCode
     * @param newSecret
     * @return confirmationCode
     */
    public Map<String,String> aopIotCloudVerifyOneTimePassword(String verificationCode, String newSecret) throws BeingManagementException;

    /**
     * Update user password.
     * @param currentPassword
     * @param newPassword
     */
    public void aopIotCloudUpdateUserPassword(String currentPassword, String newPassword) throws BeingManagementException;

    /**
     * Called by the mobile SDK to logout user.
     */
    public void aopIotCloudLogoutUser() throws BeingManagementException;

    /**
     * Update notification token to aopIot cloud.
     * @param notificationToken
     */
    public void aopIotCloudUpdateNotificationToken(String notificationToken) throws BeingManagementException;

    /**
     * Create user.
     * @param userInfo
     * @param password
     */
    public void aopIotCloudCreateUser(UserInfo userInfo, String password) throws BeingManagementException;

    /**
     * Get user info from aopIot cloud
     * @return UserInfo
     */
    public UserInfo aopIotCloudGetUserInfo() throws BeingManagementException;

    /**
     * Get user info from the local user cache, without asking the cloud.
     * @return UserInfo
     */
    public UserInfo aopIotCacheGetUserInfo();

    /**
     * Update user info to aopIot cloud
     * @param userInfo
     */
    public void aopIotCloudUpdateUserInfo(UserInfo userInfo) throws BeingManagementException;

    /**
     * Update user info to aopIot cloud, passing a verification code.
     * @param userInfo
     * @param verificationCode
     */
    public void aopIotCloudUpdateUserInfoWithConfirmationCode(UserInfo userInfo, String verificationCode) throws BeingManagementException;

    /**
     * Get device info from aopIot cloud
     * @param deviceBeingId
     * @return DeviceInfo
     */
    public DeviceInfo aopIotCloudGetDeviceInfo(String deviceBeingId) throws BeingManagementException;

    /**
     * <p>
     * Get a list of device beings associated with current session.</p>
     * @return  an ArrayList<String> contains all available deviceBeingId
     */
    public ArrayList<String> aopIotCloudGetDeviceList() throws BeingManagementException;

    /**
     * Update device info to aopIot cloud
     * @param deviceInfo - updated device info to update to cloud.
     */
    public void aopIotCloudUpdateDeviceInfo(DeviceInfo deviceInfo) throws BeingManagementException;

    /**
     * Unpair from a device on aopIot cloud
     * @param deviceBeingId - device being id.
     */
    public void aopIotCloudUnpairDevice(String deviceBeingId) throws BeingManagementException;

    /**
     * Unprovision a device on aopIot cloud
     * @param deviceBeingId - device being id.
     */
    public void aopIotCloudUnprovisionDevice(String deviceBeingId) throws BeingManagementException;

    /**
     * <p>
     * Gets/updates a device provisioning token.</p>
     * @param deviceInfo - device information
     * @return provisioning token
     */
    public String aopIotCloudGetDeviceProvisioningToken(DeviceInfo deviceInfo) throws BeingManagementException;

    /**
     * Create a family group for the current user.
     * @return response holding the new groupId
     */
    public CreateFamilyGroupResponse aopIotCloudCreateFamilyGroupForUser() throws BeingManagementException;

    public FamilyGroup aopIotCloudGetFamilyGroup(String groupId) throws BeingManagementException;

    public GetFamilyGroupsResponse aopIotCloudGetFamilyGroupsOfUser() throws BeingManagementException;

    public GetPendingFamilyGroupInvitationsResponse aopIotCloudGetPendingFamilyGroupInvitations() throws BeingManagementException;

    /**
     * act selects one of the three UpdateGroupOptions. beingIdList holds the user or device being
     * ids that action applies to.
     */
    public void aopIotCloudUpdateGroup(String groupId, UpdateGroupOptions act, List<String> beingIdList) throws BeingManagementException;

    /**
     * Unlike the other group calls, this one reports its result as a boolean.
     */
    public boolean aopIotCloudDeleteGroup(String groupId) throws BeingManagementException;

    /**
     * The response carries invitationUiUrl. appLink is checked against INVALID_APP_LINK (106).
     */
    public InviteUserToFamilyGroupResponse aopIotCloudInviteUserToFamilyGroup(String groupId, String toEmail, String appLink) throws BeingManagementException;

    public void aopIotCloudCancelPendingFamilyGroupInvitation(String invitationId) throws BeingManagementException;

    public void aopIotCloudRemoveUserFromFamilyGroup(String groupId, String[] userBeingIds) throws BeingManagementException;

    public void aopIotCloudAcceptFamilyGroupInvitation(String groupId, String invitationId) throws BeingManagementException;

    /**
     * Declares no BeingManagementException, unlike the other Cloud calls.
     */
    public ConnectionInfo aopIotCloudGetConnectionInfoFromBeingId(String beingId);

    /**
     * The key name, not the constant name, is what getActionKeyName returns. Changing a string
     * changes it for every caller. There is no add-user action; users join through invite and
     * accept.
     */
    public static enum UpdateGroupOptions {
        REMOVE_USER("usersToRemove"),
        ADD_DEVICE("devicesToAdd"),
        REMOVE_DEVICE("devicesToRemove");

        /**
         * Assigned only in the constructor, so each constant's key never changes after
         * initialization.
         */
        private String actionKeyName;

        UpdateGroupOptions(String name) {
            actionKeyName = name;
        }

        public String getActionKeyName() {
            return actionKeyName;
        }
    }

    /**
     * The mapping is TOKEN to "email" and CONFIRMATION_CODE to "sms". These are the two method
     * values listed for aopIotCloudRequestUserPasswordReset.
     */
    public static enum PasswordResetVerificationMethod {
        PASSWORD_RESET_TOKEN_VERIFICATION("email"),
        PASSWORD_CONFIRMATION_CODE_VERIFICATION("sms");

        private String value;

        PasswordResetVerificationMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * AopIotBeingManagementApi Response Objects used by APIs.
     */

    public static class UserInfo {
        /* user login or signup will fill these fields */
        public String beingInfoLink;
        public String appId;
        public String userBeingId;
        public String mqttClientId;
        public String homeDatacenterPrefix;
        public String homeMqttPrefix;
        public String accessTokenLink;
        public String dataCenter;

        /* user signup or update will need to fill these fields */
        public String username = null;
        /**
         * Signup and update may set these fields. They start null so an unset field stays distinct
         * from an empty string.
         */
        public String password = null;
        public String primaryEmail = null;
        public String primaryPhone = null;
        public String firstName = null;
        public String lastName = null;
        public String displayName = null;
        public String country = null;

        /* optional signup or update */
        public String locale = null;
        public String timezone = null;
        public String status = null;
        /**
         * null marks a list or map as not supplied. An empty list is a different value.
         */
        public ArrayList<EmailEntry> emailList = null;
        public ArrayList<PhoneEntry> phoneList = null;
        public String validatePhone = null;
        public Map attributeList = null;
        /**
         * createTime and versionTime stay 0 until filled, so 0 means not set.
         */
        public long createTime = 0;
        public long versionTime = 0;
        public Map externalProviderIds = null;
    }

    /**
     * EmailEntry and PhoneEntry are Serializable, since the user cache holds them.
     */
    public static class EmailEntry implements Serializable {
        public String label;
        public String emailAddress;
    }

    public static class PhoneEntry implements Serializable {
        public String label;
        public String phoneNumber;
    }

    /**
     * AopIotBeingManagementUser Response DeviceInfo
     */
    public static class DeviceInfo {
        /* device signup and update fields */
        public String beingInfoLink;
        public String deviceBeingId;
        public String displayName;
        public String homeDatacenterPrefix;
        public String homeMqttPrefix;

        public String country;
        public String deviceLocation;
        public String timezone;
        /**
         * Subcode TIMEZONEINFO_IS_READONLY (35) describes this value as not modifiable. The
         * timezone string above is kept separately from it.
         */
        public TimezoneInfo timezoneInfo;

        public String manufacturerCode;
        public String modelCode;
        public String serialNumber;
        /**
         * An unset port reads as 0, not null, because it is a primitive int.
         */
        public int port;

        public String ipAddr;
        public String provisioningToken;
        public String provisioningUrl;
        public String secureDeviceClass;
        public Map attributeList;

        public String beingName;
        public String partnerId;
        public long createTime;
        public long versionTime;
    }

    public static class TimezoneInfo {
        public int dstOffset;
        public long standardTimeOffset;
        public List<TransitionTimeInfo> nextTransitionTimes;
    }

    /**
     * Each entry gives the dstOffset that applies between startTime and endTime.
     */
    public static class TransitionTimeInfo {
        public int dstOffset;
        public long startTime;
        public long endTime;
    }

    /**
     * These three fields match the connection fields in UserInfo, looked up here by being id.
     */
    public static class ConnectionInfo {
        public String mqttClientId;
        public String homeDatacenterPrefix;
        public String homeMqttPrefix;
    }

    /**
     * To page through the history, pass nextPosition as startPosition of the next
     * aopIotDeviceGetRcmdHistory call while hasMore is true.
     */
    public static class DeviceRcmdHistory {
        /**
         * nextPosition (optional) is the starting position to continue at if there are more commands to retrieve.
         */
        public String nextPosition;

        /**
         * hasMore (optional)  true if there are more than count results matching the request, false otherwise
         */
        public boolean hasMore;

        /**
         * count (optional) is the number of commands that were matching and listed.
         */
        public int count;

        /**
         * commands is a list of entries for each command.
         */
        public List<Command> commands;
    }

    public static class Command {
        public String channel;
        public String senderId;
        public String receiverId;
        public String sentTime;
        public String commandPayload;
        public String commandAckPayload;
    }

    // Group

    public static class GetFamilyGroupsResponse {
        /**
         * groupCount is a separate field from groupList. The list may be null when the response
         * carries none.
         */
        public int groupCount;
        public ArrayList<GetFamilyGroupsListItem> groupList;
    }

    public static class GetFamilyGroupsListItem {
        public String groupId;
    }

    public static class GetPendingFamilyGroupInvitationsResponse {
        /**
         * count is a separate field from invitationList, which may be null.
         */
        public int count;
        public ArrayList<GetPendingFamilyGroupInvitationsListItem> invitationList;
    }

    public static class GetPendingFamilyGroupInvitationsListItem {
        public String groupId;
        public String invitationId;
        public String toEmail;
        public long createTime;
    }

    public static class InviteUserToFamilyGroupResponse {
        public String invitationUiUrl;
    }

    public static class CreateFamilyGroupResponse {
        public String groupId;
    }

    public static class FamilyGroup {
        public String groupId;
        public ArrayList<FamilyGroupMember> memberList;
        /**
         * memberCount is a boxed Integer and may be null. Unboxing it into an int then throws
         * NullPointerException.
         */
        public Integer memberCount;
        public ArrayList<FamilyGroupDevice> deviceList;
        /**
         * deviceCount is boxed like memberCount and needs the same null check before unboxing.
         */
        public Integer deviceCount;
    }

    public static class FamilyGroupDevice {
        public String beingId;
    }

    public static class FamilyGroupMember {
        public String beingId;
        public ArrayList<String> roles;
        public String firstName;
        public String lastName;
    }

}
