package com.galdador.smartplug.family;

import android.content.Context;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;

import java.util.Arrays;

/**
 * The family tests' second user, signed up through the stand-in cloud (activation link from its
 * outbox), and the seeded user's family, which every test removes again.
 */
public final class TwoUsers {
    public static final String PASSWORD = "Member123";

    private TwoUsers() {
    }

    /** Signs up a new user "Bea Member" and activates it; returns its e-mail. */
    public static String signUpMember(Context context) {
        String email = "bea" + System.nanoTime() + "@example.com";
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = email;
        user.password = PASSWORD;
        user.country = "US";
        user.firstName = "Bea";
        user.lastName = "Member";
        StandIn.signUpAndActivate(context, user);
        return email;
    }

    /**
     * Signs out whoever is signed in, then signs in the member with this e-mail (null: the seeded
     * user) as the account screen does.
     */
    public static AopIotBeingManagementApi signIn(Context context, String email) {
        AopIotBeingManagementApi api = new AopIotBeingManagementApiImpl(context);
        if (api.aopIotIsUserLoggedIn()) {
            api.aopIotCloudLogoutUser();
        }
        if (email == null) {
            return StandIn.signIn(context);
        }
        AopIotBeingManagementApi.UserInfo user = new AopIotBeingManagementApi.UserInfo();
        user.username = email;
        user.password = PASSWORD;
        user.appId = context.getString(R.string.aop_app_title_id);
        api.aopIotCloudLoginUser(user);
        return api;
    }

    /** The signed-in user's family group on the stand-in, or null. */
    public static AopIotBeingManagementApi.FamilyGroup familyOf(AopIotBeingManagementApi api) {
        AopIotBeingManagementApi.GetFamilyGroupsResponse groups = api.aopIotCloudGetFamilyGroupsOfUser();
        return groups.groupCount == 0 ? null : api.aopIotCloudGetFamilyGroup(groups.groupList.get(0).groupId);
    }

    /** Leaves the seeded user without a family, as other tests expect. */
    public static void removeSeededFamily(Context context) {
        AopIotBeingManagementApi api = signIn(context, null);
        AopIotBeingManagementApi.FamilyGroup group = familyOf(api);
        if (group != null) {
            api.aopIotCloudDeleteGroup(group.groupId);
        }
    }

    /** The seeded user's family with the seeded plug; returns its QR code invitation URL. */
    public static String seededFamily(AopIotBeingManagementApi api) {
        String groupId = api.aopIotCloudCreateFamilyGroupForUser().groupId;
        api.aopIotCloudUpdateGroup(groupId, AopIotBeingManagementApi.UpdateGroupOptions.ADD_DEVICE,
                Arrays.asList(StandIn.PLUG));
        return api.aopIotCloudInviteUserToFamilyGroup(groupId, null, null).invitationUiUrl;
    }
}
