/*
 * Defines both sides of the family-sharing presenter contract. ActionsListener holds what the
 * activity calls for user actions and data loads. View holds what the presenter calls back with
 * results, page changes, dialogs and failures. Several View callbacks lead the activity into
 * further actions: onFamilyLoaded calls loadPendingList, and onPendingListLoaded calls
 * getMemberDisplayItems.
 */
package com.galdador.smartplug.family;

import android.graphics.Bitmap;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

import java.util.ArrayList;

class FamilyContract {

    interface ActionsListener {

        void findFamilyGroupId();

        void onOrganizeFamilyClicked();

        void loadFamilyGroup(String familyGroupId);

        void onJoinFamilyClicked();

        void generateInviteQrCode();

        void joinFamily(String scanResult);

        void onAddMemberClicked();

        void createFamilyByEmail(String emailStr);

        void createFamilyByQrCode();

        void loadPendingList();

        /**
         * Builds display rows from the loaded group members plus the given pending invitations.
         * The activity passes null right after a family is created.
         */
        ArrayList<MemberDisplayItem> getMemberDisplayItems(
                ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem> pendingList);

        void onRemoveMemberClicked(MemberDisplayItem memberItem);

        void inviteByEmail(String emailStr);

        void leaveFamily();

        void withdrawInvitation(String pendingUserId);

        void removeMember(String memberId, String memberName);
    }

    interface View {

        void showProgressDialog(boolean active);
        void showToast(String message);

        /**
         * The counts passed here decide between the create page and the members page.
         */
        void onFamilyGroupIdFound(String groupId, int memberCount, int pendgingCount);

        void onFamilyLoaded(AopIotBeingManagementApi.FamilyGroup familyGroup);
        void onPendingListLoaded(ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem> pendingList);
        void showQrCodePage();
        void showInviteQrCode(Bitmap bitmap);
        void showAddMemberDialog(boolean create);
        void showScanQrCodePage();

        void onFamilyCreated(AopIotBeingManagementApi.FamilyGroup familyGroup);
        void showCreateFailed();

        void onFamilyJoined();
        void showJoinFailed();
        void showLeaveFamilyDialog();
        void showRemoveMemberDialog(String memberId, String memberName);
        void showWithdrawInvitationDialog(String pendingUserId, String pendingUserName);

        void onFamilyLeaved();
        void showRemoveFailed(boolean isLeaving, String memberName);
        void showWithdrawFailed();
    }

}
