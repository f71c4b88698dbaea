/*
 * Helpers for family groups: checking whether a user is the organizer, building a member's display
 * name, and joining a group through an invitation. Both joinFamily overloads run JoinFamilyTask;
 * the Context one first asks for confirmation. The task checks the invitation fields, then
 * inspects the user's existing group. It proceeds only if the user is that group's sole organizer,
 * and it deletes that group before accepting the invitation. Success or an error message reaches
 * the optional callback through onPreExecute and onPostExecute.
 */
package com.galdador.smartplug.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.smartplug.R;

public class FamilyUtils {

    /**
     * Returned by the join task as its failure text when the user already belongs to a group they
     * cannot dissolve.
     */
    public static final String DUPLICATE_FAMILY_JOIN = "You've joined a family, can not join other family.";

    /**
     * @param beingId : user's being id.
     * @param familyGroup : family group .
     * @return true : this user is organizer
     *         false : this user is not organizer
     */
    public static boolean isFamilyOrgagizer(String beingId, AopIotBeingManagementApi.FamilyGroup familyGroup) {
        boolean organizer = false;
        // An empty or null beingId, a null group, or a null member list all yield false without
        // scanning.
        if (!TextUtils.isEmpty(beingId)) {
            if (familyGroup != null && familyGroup.memberList != null) {
                for (AopIotBeingManagementApi.FamilyGroupMember member : familyGroup.memberList) {
                    if (member.beingId.equals(beingId)) {
                        if (member.roles != null && member.roles.size() > 0) {
                            for (String role : member.roles) {
                                // Case-sensitive match against the literal role name.
                                if (role.equals("ORGANIZER")) {
                                    organizer = true;
                                    break;
                                }
                            }
                        }
                        // The scan stops at the first member whose id matches, whether or not that
                        // member is an organizer, so later duplicates are never checked.
                        break;
                    }
                }
            }
        }

        return organizer;
    }

    public static String getDisplayName(AopIotBeingManagementApi.FamilyGroupMember member) {
        // First name "Ann" and last name "Lee" give "Ann Lee". A last name alone gives " Lee" with
        // a leading space. If both are empty, the being id is used.
        String name = "";
        if (!TextUtils.isEmpty(member.firstName)) {
            name = member.firstName;
        }
        if (!TextUtils.isEmpty(member.lastName)) {
            name += " " + member.lastName;
        }
        if (TextUtils.isEmpty(name)) {
            name = member.beingId;
        }

        return name;
    }

    public static void joinFamily(Context context,
                                  final AopIotBeingManagementApi beingMgr,
                                  final String groupInvitationId,
                                  final String invitationCode,
                                  final OnJoinFamilyCallback callback) {
        // Not cancelable, so only the two buttons close it. Cancel starts nothing and fires no
        // callback.
        new AlertDialog.Builder(context)
            .setTitle(R.string.family_join_title)
            .setMessage(R.string.family_join_confirm)
            .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // THREAD_POOL_EXECUTOR lets the join run in parallel with other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    new JoinFamilyTask(beingMgr, groupInvitationId, invitationCode, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .show();
    }

    public static void joinFamily(final AopIotBeingManagementApi beingMgr,
                                  final String groupInvitationId,
                                  final String invitationCode,
                                  final OnJoinFamilyCallback callback) {
        new JoinFamilyTask(beingMgr, groupInvitationId, invitationCode, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class JoinFamilyTask extends AsyncTask<Void, Void, String> {
        private final String mGroupInvitationId;
        private final String mInvitationCode;
        private final OnJoinFamilyCallback mCallback;
        private final AopIotBeingManagementApi mBeingMgr;

        JoinFamilyTask(AopIotBeingManagementApi beingMgr, String groupInvitationId, String invitationCode, OnJoinFamilyCallback callback) {
            mGroupInvitationId = groupInvitationId;
            mInvitationCode = invitationCode;
            mCallback = callback;
            mBeingMgr = beingMgr;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null or empty return means success; any other string is passed to
            // onJoinFamilyFailed.
            String errorMsg = null;

            if (TextUtils.isEmpty(mGroupInvitationId)) {
                errorMsg = "invitationId error!";
            }

            // Checked after the id, so when both fields are empty this message replaces the id
            // message.
            if (TextUtils.isEmpty(mInvitationCode)) {
                errorMsg = "invitationSecret error!";
            }

            if (!TextUtils.isEmpty(errorMsg)) {
                return errorMsg;
            }

            AopIotBeingManagementApi.GetFamilyGroupsResponse familyGroups = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
            // Only the first group in the user's list is examined.
            if (familyGroups != null && 0 < familyGroups.groupCount) {
                AopIotBeingManagementApi.FamilyGroup group = mBeingMgr.aopIotCloudGetFamilyGroup(familyGroups.groupList.get(0).groupId);
                AopIotBeingManagementApi.UserInfo userInfo = mBeingMgr.aopIotCloudGetUserInfo();
                boolean isOrg = isFamilyOrgagizer(userInfo.userBeingId, group);
                // The user may leave their current group only as its organizer and only member.
                // For example, an organizer of a three-member group gets DUPLICATE_FAMILY_JOIN,
                // while a lone organizer with memberCount 1 has the group deleted.
                if (!isOrg || group.memberCount.intValue() != 1) {
                    return DUPLICATE_FAMILY_JOIN;
                } else {
                    // The invitation fields are checked before this deletion, so an empty id or
                    // code never reaches it.
                    boolean deleted = mBeingMgr.aopIotCloudDeleteGroup(group.groupId);
                    if (!deleted) {
                        // Returns before accepting, so a failed deletion never leads to a second
                        // group membership.
                        return "Leave group error.";
                    }
                }
            }

            try {
                mBeingMgr.aopIotCloudAcceptFamilyGroupInvitation(mGroupInvitationId, mInvitationCode);
            } catch (BeingManagementException e) {
                // A failed acceptance becomes a readable message carrying the error code. Any
                // other exception type is not caught here.
                errorMsg = "error code: " + e.getErrorCode() + " , error message: " + e.getMessage();
            }

            return errorMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCallback != null) {
                mCallback.onJoinFamilyStart();
            }
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            super.onPostExecute(errorMsg);
            if (mCallback != null) {
                // TextUtils.isEmpty treats both null and "" as success.
                if (TextUtils.isEmpty(errorMsg)) {
                    mCallback.onJoinFamilySuccess();
                } else {
                    mCallback.onJoinFamilyFailed(errorMsg);
                }
            }
        }
    }

    public interface OnJoinFamilyCallback {
        void onJoinFamilyStart();
        void onJoinFamilySuccess();
        void onJoinFamilyFailed(String msg);
    }
}
