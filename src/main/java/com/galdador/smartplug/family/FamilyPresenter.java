/*
 * Backs the family-sharing screen: each user action starts an AsyncTask on the shared thread pool
 * that calls the cloud being-management API in doInBackground, then updates presenter state and
 * calls the view in onPostExecute. The tasks share mFamilyGroup. LoadFamilyGroupTask and
 * CreateFamilyTask write it, and RemoveMemberTask clears it after a leave. The member list, QR
 * invitation, email invitation and removal all read it, so a load or create must finish before
 * those give useful results. Every task shows the progress dialog in onPreExecute and hides it in
 * onPostExecute. Finished invitations and withdrawals reload the pending list, and finished
 * removals reload the group.
 */
package com.galdador.smartplug.family;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.BeingManagementException;
import com.galdador.smartplug.R;
import com.galdador.smartplug.utils.FamilyUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

class FamilyPresenter implements FamilyContract.ActionsListener {

    private static final String TAG = FamilyPresenter.class.getSimpleName();
    /**
     * Cap checked only in onAddMemberClicked against the server-reported memberCount: at 10 or
     * more members a toast is shown instead of the add dialog.
     */
    private static final int MAX_MEMBER_COUNT = 10;

    private Context mContext = null;
    private FamilyContract.View mView = null;
    private AopIotBeingManagementApi mBeingMgr = null;
    /**
     * Last group loaded or created, or null when none is loaded or after leaving. It is written on
     * the main thread in onPostExecute but read in doInBackground of several tasks, so a running
     * task sees whatever value was present when it read it.
     */
    private AopIotBeingManagementApi.FamilyGroup mFamilyGroup = null;
    /**
     * Current user's id: marks the self entry in the display list, sorts that member first in
     * getFamilyGroup, and is the member removed by leaveFamily.
     */
    private String mUserId = null;
    private Bitmap mBmpQrCode = null;
    /**
     * Non-null while a creation is running; the create methods check it so only one
     * CreateFamilyTask runs at a time, and onPostExecute resets it.
     */
    private CreateFamilyTask mCreateFamilyTask = null;

    FamilyPresenter(Context context, FamilyContract.View view, AopIotBeingManagementApi beingMgrApi, String userId) {
        mContext = context;
        mView = view;
        mBeingMgr = beingMgrApi;
        mUserId = userId;
    }

    @Override
    public void findFamilyGroupId() {
        // THREAD_POOL_EXECUTOR lets this task run alongside the other tasks instead of waiting in
        // AsyncTask's serial queue.
        new FindFamilyGroupIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void loadFamilyGroup(String groupId) {
        new LoadFamilyGroupTask(groupId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void loadPendingList() {
        new LoadPendingListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public ArrayList<MemberDisplayItem> getMemberDisplayItems(ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem> pendingList) {
        ArrayList<MemberDisplayItem> memberDisplayItems = new ArrayList();
        if (mFamilyGroup != null && mFamilyGroup.memberList != null) {
            for (AopIotBeingManagementApi.FamilyGroupMember member : mFamilyGroup.memberList) {
                MemberDisplayItem memberDisplayItem = new MemberDisplayItem();
                memberDisplayItem.memberId = member.beingId;
                memberDisplayItem.memberName = FamilyUtils.getDisplayName(member);
                boolean bMemberIsOrganizer = false;
                // A member counts as organizer only if one role equals "ORGANIZER" exactly; a null
                // or empty role list gives TYPE_MEMBER.
                if (member.roles != null && member.roles.size() > 0) {
                    for (String role : member.roles) {
                        if (role.equals("ORGANIZER")) {
                            bMemberIsOrganizer = true;
                            break;
                        }
                    }
                }
                memberDisplayItem.type = bMemberIsOrganizer ? MemberDisplayItem.TYPE_ORGANIZER : MemberDisplayItem.TYPE_MEMBER;
                // Only the entry whose beingId matches mUserId is flagged; onRemoveMemberClicked
                // uses that flag to offer leaving instead of removal.
                if (member.beingId.equals(mUserId)) {
                    memberDisplayItem.isSelf = true;
                }
                memberDisplayItems.add(memberDisplayItem);
            }
        }
        if (pendingList != null) {
            for (AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem item : pendingList) {
                MemberDisplayItem memberDisplayItem = new MemberDisplayItem();
                // Pending entries carry the invitationId as memberId, so onRemoveMemberClicked
                // hands the invitation id to withdrawInvitation; the invitee's email serves as the
                // name.
                memberDisplayItem.memberId = item.invitationId;
                memberDisplayItem.memberName = item.toEmail;
                memberDisplayItem.type = MemberDisplayItem.TYPE_PENDING;
                memberDisplayItem.isSelf = false;
                memberDisplayItems.add(memberDisplayItem);
            }
        }
        return memberDisplayItems;
    }

    @Override
    public void generateInviteQrCode() {
        new GenerateInviteQrCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddMemberClicked() {
        // While no group is loaded the limit is not checked and the dialog opens; with 10 members
        // loaded the toast appears instead.
        if (mFamilyGroup != null && mFamilyGroup.memberCount >= MAX_MEMBER_COUNT) {
            mView.showToast(mContext.getString(R.string.max_family_member));
        } else {
            mView.showAddMemberDialog(false);
        }
    }

    @Override
    public void onOrganizeFamilyClicked() {
        mView.showAddMemberDialog(true);
    }

    @Override
    public void onJoinFamilyClicked() {
        mView.showScanQrCodePage();
    }

    @Override
    public void createFamilyByQrCode() {
        // A call while a creation is still running is dropped, not queued. A null email makes
        // onPostExecute open the QR page instead of sending an email invitation.
        if (mCreateFamilyTask == null) {
            mCreateFamilyTask = new CreateFamilyTask(null);
            mCreateFamilyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void createFamilyByEmail(String email) {
        if (mCreateFamilyTask == null) {
            mCreateFamilyTask = new CreateFamilyTask(email);
            mCreateFamilyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void inviteByEmail(String email) {
        new InviteByEmailTask(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void joinFamily(String url) {
        // If the URL has a fragment, the fragment is parsed again as its own URI, so its query
        // wins. Example: "a/b#/join?groupInvitationId=g1&invitationCode=c1" gives fragment
        // "/join?groupInvitationId=g1&invitationCode=c1", then g1 and c1.
        Uri uri = Uri.parse(url);
        if (!TextUtils.isEmpty(uri.getFragment())) {
            uri = Uri.parse(uri.getFragment());
        }
        String groupInvitationId = uri.getQueryParameter("groupInvitationId");
        String invitationCode = uri.getQueryParameter("invitationCode");

        // Both parameters are required; if either is missing, the failure is shown without any
        // network call.
        if (TextUtils.isEmpty(groupInvitationId) || TextUtils.isEmpty(invitationCode)) {
            Log.e(TAG, "invitation parameters error!");
            // Hides the progress dialog just as the join callbacks below do, so this path ends in
            // the same view state as a failed join.
            mView.showProgressDialog(false);
            mView.showJoinFailed();
        } else {
            // FamilyUtils.joinFamily drives the progress dialog through these callbacks. Joining
            // leaves mFamilyGroup unchanged; the view is only told through onFamilyJoined.
            FamilyUtils.joinFamily(mContext, mBeingMgr, groupInvitationId, invitationCode, new FamilyUtils.OnJoinFamilyCallback() {
                @Override
                public void onJoinFamilyStart() {
                    mView.showProgressDialog(true);
                }

                @Override
                public void onJoinFamilySuccess() {
                    mView.showProgressDialog(false);
                    mView.onFamilyJoined();
                }

                @Override
                public void onJoinFamilyFailed(String errStr) {
                    mView.showProgressDialog(false);
                    mView.showJoinFailed();
                    Log.e(TAG, "JoinFamilyFailed = " + errStr);
                }
            });
        }
    }

    @Override
    public void onRemoveMemberClicked(MemberDisplayItem memberDisplayItem) {
        // Self is checked first, so an organizer tapping their own entry also gets the leave
        // dialog. A non-self organizer entry matches neither branch and opens no dialog.
        if (memberDisplayItem.isSelf) {
            mView.showLeaveFamilyDialog();
        } else {
            if (memberDisplayItem.type == MemberDisplayItem.TYPE_MEMBER) {
                mView.showRemoveMemberDialog(memberDisplayItem.memberId, memberDisplayItem.memberName);
            } else if (memberDisplayItem.type == MemberDisplayItem.TYPE_PENDING) {
                mView.showWithdrawInvitationDialog(memberDisplayItem.memberId, memberDisplayItem.memberName);
            }
        }
    }

    @Override
    public void withdrawInvitation(String inviteeId) {
        // inviteeId is the invitationId stored in a pending display item.
        new WithdrawInvitationTask(inviteeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void removeMember(String inviteeId, String inviteeName) {
        new RemoveMemberTask(inviteeId, inviteeName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void leaveFamily() {
        // Reuses RemoveMemberTask with the user's own id and an empty name; its onPostExecute
        // recognizes a leave by comparing that id with mUserId.
        new RemoveMemberTask(mUserId, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null for an empty id or when the API throws. Otherwise it sorts memberList in place:
     * the current user first, then others by String.compareTo of display names, which is
     * case-sensitive. Example: self "Zoe" with "bob" and "Amy" gives Zoe, Amy, bob, because 'A'
     * sorts before 'b'.
     */
    private AopIotBeingManagementApi.FamilyGroup getFamilyGroup(String groupId) {
        AopIotBeingManagementApi.FamilyGroup familyGroup = null;
        if (!TextUtils.isEmpty(groupId)) {
            try {
                familyGroup = mBeingMgr.aopIotCloudGetFamilyGroup(groupId);
                ArrayList<AopIotBeingManagementApi.FamilyGroupMember> memberList = familyGroup.memberList;
                Collections.sort(memberList, new Comparator<AopIotBeingManagementApi.FamilyGroupMember>() {
                    @Override
                    public int compare(AopIotBeingManagementApi.FamilyGroupMember member1, AopIotBeingManagementApi.FamilyGroupMember member2) {
                        return member1.beingId.equals(mUserId) ? -1 : (member2.beingId.equals(mUserId) ? 1 : FamilyUtils.getDisplayName(member1).compareTo(FamilyUtils.getDisplayName(member2)));
                    }
                });
            } catch (BeingManagementException e) {
                e.printStackTrace();
            }
        }
        return familyGroup;
    }

    /**
     * Uses only the first group in the user's list and also counts the user's pending invitations.
     * mPendingCount is written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards. mFamilyGroup is not touched; only the id and the counts reach the view.
     */
    private class FindFamilyGroupIdTask extends AsyncTask<Void, Void, AopIotBeingManagementApi.FamilyGroup> {

        private int mPendingCount = 0;

        @Override
        protected AopIotBeingManagementApi.FamilyGroup doInBackground(Void... params) {
            AopIotBeingManagementApi.FamilyGroup familyGroup = null;
            try {
                AopIotBeingManagementApi.GetFamilyGroupsResponse response = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
                // An empty group list leaves the result null, so the view receives "" and zero
                // counts.
                if (response != null && response.groupList.size() > 0) {
                    String groupId = response.groupList.get(0).groupId;
                    familyGroup = mBeingMgr.aopIotCloudGetFamilyGroup(groupId);
                    // An exception from any of the three calls makes the whole result null.
                    // mPendingCount stays 0 unless all three succeed.
                    mPendingCount = mBeingMgr.aopIotCloudGetPendingFamilyGroupInvitations().invitationList.size();
                }
            } catch (BeingManagementException e) {
                familyGroup = null;
            }
            return familyGroup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(AopIotBeingManagementApi.FamilyGroup familyGroup) {
            super.onPostExecute(familyGroup);
            mView.showProgressDialog(false);
            // Empty string and zero are what the view receives when no group was found.
            String groupId = "";
            int count = 0;
            if (familyGroup != null) {
                groupId = familyGroup.groupId;
                count = familyGroup.memberCount;
            }
            mView.onFamilyGroupIdFound(groupId, count, mPendingCount);
        }
    }

    private class LoadFamilyGroupTask extends AsyncTask<Void, Void, AopIotBeingManagementApi.FamilyGroup> {

        private String mGroupId;

        LoadFamilyGroupTask(String groupId) {
            mGroupId = groupId;
        }

        @Override
        protected AopIotBeingManagementApi.FamilyGroup doInBackground(Void... params) {
            return getFamilyGroup(mGroupId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(AopIotBeingManagementApi.FamilyGroup familyGroup) {
            super.onPostExecute(familyGroup);
            // Assigned even when null, so a failed reload clears the previously loaded group and
            // the actions that depend on it.
            mFamilyGroup = familyGroup;
            mView.showProgressDialog(false);
            mView.onFamilyLoaded(mFamilyGroup);
        }
    }

    private class LoadPendingListTask extends AsyncTask<Void, Void, ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem>> {

        @Override
        protected ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem> doInBackground(Void... params) {
            AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsResponse response = null;
            try {
                response = mBeingMgr.aopIotCloudGetPendingFamilyGroupInvitations();
            } catch (BeingManagementException e) {
                e.printStackTrace();
            }

            // An exception gives a null list, which getMemberDisplayItems treats as having no
            // pending invitations.
            return response == null ? null : response.invitationList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem> list) {
            super.onPostExecute(list);
            mView.showProgressDialog(false);
            mView.onPendingListLoaded(list);
        }
    }

    /**
     * Asks the server for a new invitation for the current group and renders its invitationUiUrl
     * as a QR bitmap. The result is null if no group is loaded, the invitation call throws or
     * encoding fails.
     */
    private class GenerateInviteQrCodeTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            if (mFamilyGroup == null || TextUtils.isEmpty(mFamilyGroup.groupId)) {
                Log.e(TAG, "Create invite qr code with no family group");
            } else {
                AopIotBeingManagementApi.InviteUserToFamilyGroupResponse response;
                try {
                    // Passes null for the email and text arguments, unlike InviteByEmailTask,
                    // which supplies both.
                    response = mBeingMgr.aopIotCloudInviteUserToFamilyGroup(mFamilyGroup.groupId, null, null);
                } catch (BeingManagementException e) {
                    e.printStackTrace();
                    return null;
                }
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displaymetrics);
                // Square side is half the screen width in pixels; a 1080-pixel-wide display gives
                // a 540×540 bitmap.
                int length = displaymetrics.widthPixels / 2;
                Map<EncodeHintType, Object> hints = new EnumMap(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

                MultiFormatWriter writer = new MultiFormatWriter();
                try {
                    // Level H is the highest QR error-correction level, which allows the most
                    // damaged modules to be recovered.
                    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                    BitMatrix result = writer.encode(response.invitationUiUrl, BarcodeFormat.QR_CODE, length, length, hints);
                    int[] pixels = new int[length * length];
                    // BitMatrix.get takes column x and row y, and pixels is row-major with stride
                    // length. With length 540, pixel (x=3, y=2) lands at index 2·540+3 = 1083.
                    for (int y = 0; y < length; y++) {
                        int offset = y * length;
                        for (int x = 0; x < length; x++) {
                            pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    bitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
                    // Stride equals the row width because pixels was filled without padding.
                    bitmap.setPixels(pixels, 0, length, 0, 0, length, length);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The bitmap is stored before display and may be null if the invitation or encoding failed.
            mBmpQrCode = bitmap;
            mView.showProgressDialog(false);
            mView.showInviteQrCode(mBmpQrCode);
        }
    }

    /**
     * Reuses the user's first existing group only when the user organizes it, otherwise creates a
     * new group. It then adds each cached device to the chosen group. A null result means creation
     * failed or the user belongs to a group they do not organize.
     */
    private class CreateFamilyTask extends AsyncTask<Void, Void, AopIotBeingManagementApi.FamilyGroup> {

        private final String mEmail;

        CreateFamilyTask(String email) {
            mEmail = email;
        }


        @Override
        protected AopIotBeingManagementApi.FamilyGroup doInBackground(Void... params) {
            AopIotBeingManagementApi.FamilyGroup newFamilyGroup = null;

            try {
            // 1. Check user if already has family group as an organizer
            AopIotBeingManagementApi.GetFamilyGroupsResponse response = mBeingMgr.aopIotCloudGetFamilyGroupsOfUser();
            // Checks groupCount here, while FindFamilyGroupIdTask checks groupList.size().
            if (response != null && response.groupCount > 0) {
                String groupId = response.groupList.get(0).groupId;
                newFamilyGroup = mBeingMgr.aopIotCloudGetFamilyGroup(groupId);

                // 1.1 If not organizer, return null
                AopIotBeingManagementApi.UserInfo user = mBeingMgr.aopIotCacheGetUserInfo();
                // A user who is only a member of an existing group gets null, which onPostExecute
                // reports through showCreateFailed.
                boolean isOrganizer = FamilyUtils.isFamilyOrgagizer(user.userBeingId, newFamilyGroup);
                if (!isOrganizer) {
                    Log.e(TAG, "User is not organizer!");
                    return null;
                }
            } else {
                // 2. Create new familyGroup for user
                AopIotBeingManagementApi.CreateFamilyGroupResponse createFamilyGroupResponse = mBeingMgr.aopIotCloudCreateFamilyGroupForUser();
                if (createFamilyGroupResponse != null) {
                    try {
                        newFamilyGroup = getFamilyGroup(createFamilyGroupResponse.groupId);
                    } catch (BeingManagementException e) {
                        e.printStackTrace();
                    }
                }
            }
            } catch (BeingManagementException e) {
                e.printStackTrace();
                return null;
            }

            // 3. Add device to new created family group
            ArrayList<String> deviceIds = mBeingMgr.aopIotCacheGetDeviceList();
            // Devices are added one id per call, each inside its own try, so one failure is logged
            // and the rest continue. The group is returned even if some adds fail.
            if (newFamilyGroup != null && deviceIds != null && deviceIds.size() > 0) {
                for (String deviceId : deviceIds) {
                    List<String> deviceIdList = new ArrayList<>();
                    deviceIdList.add(deviceId);
                    try {
                        mBeingMgr.aopIotCloudUpdateGroup(newFamilyGroup.groupId, AopIotBeingManagementApi.UpdateGroupOptions.ADD_DEVICE, deviceIdList);
                    } catch (BeingManagementException e) {
                        e.printStackTrace();
                    }
                }
            }
            return newFamilyGroup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(AopIotBeingManagementApi.FamilyGroup familyGroup) {
            super.onPostExecute(familyGroup);
            // Reset before any other step so a new creation can start after this one ends,
            // successful or not.
            mCreateFamilyTask = null;
            mView.showProgressDialog(false);
            if (familyGroup == null) {
                mView.showCreateFailed();
            } else {
                // mFamilyGroup must be set before inviteByEmail runs, because InviteByEmailTask
                // reads it to find the group id.
                mFamilyGroup = familyGroup;
                mView.onFamilyCreated(mFamilyGroup);
                // A null or empty email, as passed by createFamilyByQrCode, leads to the QR page;
                // any other value starts an email invitation.
                if (TextUtils.isEmpty(mEmail)) {
                    mView.showQrCodePage();
                } else {
                    inviteByEmail(mEmail);
                }
            }
        }
    }

    /**
     * Returns null on success or an error message. Checks of the email and the loaded group happen
     * before the network call.
     */
    private class InviteByEmailTask extends AsyncTask<Void, Void, String> {

        private final String mEmail;

        InviteByEmailTask(String email) {
            mEmail = email;
        }

        @Override
        protected String doInBackground(Void... params) {
            String errMsg = null;
            if (TextUtils.isEmpty(mEmail)) {
                errMsg = "Email is empty!";
            } else if (mFamilyGroup == null || TextUtils.isEmpty(mFamilyGroup.groupId)) {
                errMsg = "No family group found!";
            } else {
                AopIotBeingManagementApi.UserInfo userInfo = mBeingMgr.aopIotCacheGetUserInfo();
                // senderName joins first and last name with no separator, percent-encoded by
                // Uri.encode; "Ann" and "Lee" give "AnnLee".
                String emailText = String.format(
                        "https://deeplinks.example/invite?action=family_sharing&senderName=%s&",
                        Uri.encode(userInfo.firstName + userInfo.lastName));
                try {
                    mBeingMgr.aopIotCloudInviteUserToFamilyGroup(mFamilyGroup.groupId, mEmail, emailText);
                } catch (BeingManagementException e) {
                    errMsg = "error code: " + e.getErrorCode() + " , error message: " + e.getMessage();
                }
            }
            return errMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(String errMsg) {
            super.onPostExecute(errMsg);
            mView.showProgressDialog(false);
            // On success the pending list is reloaded so the new invitee appears as a pending
            // entry.
            if (TextUtils.isEmpty(errMsg)) {
                loadPendingList();
                mView.showToast(mContext.getString(R.string.invitation_sent));
            } else {
                mView.showToast(errMsg);
            }
        }
    }

    /**
     * mMemberId holds the invitation id from a pending entry, not a user id.
     */
    private class WithdrawInvitationTask extends AsyncTask<Void, Void, String> {

        private final String mMemberId;

        WithdrawInvitationTask(String memberId) {
            mMemberId = memberId;
        }


        @Override
        protected String doInBackground(Void... params) {
            String errMsg = null;
            try {
                mBeingMgr.aopIotCloudCancelPendingFamilyGroupInvitation(mMemberId);
            } catch (BeingManagementException e) {
                errMsg = "error code: " + e.getErrorCode() + " , error message: " + e.getMessage();
            }
            return errMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(String errMsg) {
            super.onPostExecute(errMsg);
            mView.showProgressDialog(false);
            if (TextUtils.isEmpty(errMsg)) {
                // Only a successful withdrawal reloads the pending list; a failure is logged and
                // reported to the view.
                loadPendingList();
            } else {
                Log.e(TAG, "withdraw invitation error: " + errMsg);
                mView.showWithdrawFailed();
            }
        }
    }

    /**
     * Removes one user from the loaded group, or the current user when called from leaveFamily.
     * mGroupId is captured in doInBackground so onPostExecute reloads the same group even if
     * mFamilyGroup changes meanwhile.
     */
    private class RemoveMemberTask extends AsyncTask<Void, Void, String> {

        private final String mMemberId;
        private final String mMemberName;
        private String mGroupId;

        RemoveMemberTask(String memberId, String memberName) {
            mMemberId = memberId;
            mMemberName = memberName;
        }

        @Override
        protected String doInBackground(Void... params) {
            String errMsg = null;
            try {
                // A local copy keeps the null check and the groupId read on the same reference.
                AopIotBeingManagementApi.FamilyGroup familyGroup = mFamilyGroup;
                if (familyGroup == null) {
                    // With no group loaded, this message takes the failure path in onPostExecute
                    // and mGroupId stays null.
                    return "No family group found!";
                }
                mGroupId = familyGroup.groupId;
                mBeingMgr.aopIotCloudRemoveUserFromFamilyGroup(mGroupId, new String[]{mMemberId});
            } catch (BeingManagementException e) {
                errMsg = "error code: " + e.getErrorCode() + " , error message: " + e.getMessage();
            }
            return errMsg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mView.showProgressDialog(true);
        }

        @Override
        protected void onPostExecute(String errMsg) {
            super.onPostExecute(errMsg);
            mView.showProgressDialog(false);
            // A removal counts as leaving whenever the removed id equals mUserId, whichever method
            // started the task.
            boolean bLeave = mMemberId.equals(mUserId);
            if (TextUtils.isEmpty(errMsg)) {
                if (bLeave) {
                    // After leaving, the group is cleared and no reload follows.
                    mFamilyGroup = null;
                    mView.onFamilyLeaved();
                } else {
                    // Reloads the captured group; LoadFamilyGroupTask then replaces mFamilyGroup
                    // with the updated member list.
                    loadFamilyGroup(mGroupId);
                    mView.showToast(mContext.getString(R.string.remove_member_success, mMemberName));
                }
            } else {
                Log.e(TAG, "remove member from family error: " + errMsg);
                // The bLeave flag lets the view tell a failed leave from a failed removal; the
                // name is empty in the leave case.
                mView.showRemoveFailed(bLeave, mMemberName);
            }
        }
    }
}
