/*
 * Hosts the family-sharing screens by swapping one of three fragments (create, members, invite QR
 * code) into a single container, while a presenter does the back-end work and reports back through
 * the FamilyContract.View callbacks. On start it reads the user id and name from the launching
 * intent, builds the presenter and asks it for the family group id. The id, member count and
 * pending count from that lookup decide the first page. Entering the members page starts a chain
 * that loads the group, then the pending invitations, then refreshes the fragment's list. Entering
 * the QR page starts QR generation, and the resulting bitmap is pushed into that fragment later.
 * mCurrentPage, mGroupId and mIsOrganizer are shared by all these callbacks and also control the
 * toolbar add button.
 */
package com.galdador.smartplug.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.EditTextDialog;
import com.galdador.smartplug.utils.FamilyUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

public class FamilyActivity extends BaseActivity
        implements FamilyContract.View, FamilyCreateFragment.OnCreateItemClickListener,
        FamilyMembersFragment.OnRemoveMemberClickListener {

    // <editor-fold desc="// Constant & Variable">

    @SuppressWarnings("unused")
    private static final String TAG = FamilyActivity.class.getSimpleName();

    /**
     * Result code for a successful join by scan. RESULT_FIRST_USER is the first value Android
     * leaves for app-defined results, so this code cannot be confused with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_JOIN_FAMILY = RESULT_FIRST_USER;

    /**
     * Page ids kept in mCurrentPage. PAGE_INVALID is only the starting value, so the very first
     * switchPage call never matches the current page and always goes through.
     */
    private static final int PAGE_INVALID = -1;
    private static final int PAGE_FAMILY_CREATE = 0;
    private static final int PAGE_FAMILY_MEMBERS = 1;
    private static final int PAGE_FAMILY_QR_CODE = 2;

    /**
     * Both extras are read in onCreate. If one is missing, getStringExtra returns null and that
     * null is stored as is.
     */
    public static final String EXTRA_USER_ID = "com.galdador.smartplug.family.EXTRA_USER_ID";
    public static final String EXTRA_USER_NAME = "com.galdador.smartplug.family.EXTRA_USER_NAME";

    /**
     * Created in onCreate. Every user action and every asynchronous load goes through it.
     */
    private FamilyContract.ActionsListener mActionListener = null;

    private String mUserId = "";
    private String mUserName = "";
    /**
     * Empty until the presenter reports a group. It is set to null after leaving or after a failed
     * group load, and openRootPage's TextUtils.isEmpty check treats null the same as empty.
     */
    private String mGroupId = "";

    /**
     * mMemberCount and mPendgingCount come only from onFamilyGroupIdFound and are read only by
     * openRootPage.
     */
    private int mMemberCount = 0;
    /**
     * True when the user created the family, or when onFamilyLoaded finds that the user is the
     * organizer. It controls the add button and the remove buttons in the members list.
     */
    private Boolean mIsOrganizer = false;

    private int mCurrentPage = PAGE_INVALID;
    private int mPendgingCount = 0;

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.toolbar_add) TextView mTextAdd;

    // </editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        // Get the intent and extra data (user id and user name).
        Intent intent = getIntent();
        mUserId = intent.getStringExtra(EXTRA_USER_ID);
        mUserName = intent.getStringExtra(EXTRA_USER_NAME);

        // The presenter has to exist before the add-button listener below and the group lookup at
        // the end, because both call into it.
        mActionListener = new FamilyPresenter(this, this, getAopIotBeingManagementApi(), mUserId);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        mTextAdd.setTypeface(typeface);
        mTextAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionListener.onAddMemberClicked();
            }
        });

        // mGroupId still holds its empty initial value at this point, so onCreate always takes the
        // lookup branch. The first page is then opened from onFamilyGroupIdFound.
        if (TextUtils.isEmpty(mGroupId)) {
            // Find out family group id first.
            mActionListener.findFamilyGroupId();
        } else {
            openRootPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan started through IntentIntegrator is handled here. The scanned
        // text is read from a named extra and passed to the presenter's joinFamily unchanged.
        if ((requestCode == IntentIntegrator.REQUEST_CODE) && (resultCode == RESULT_OK)) {
            String scanResult = data.getStringExtra("com.galdador.smartplug.family.EXTRA_SCAN_RESULT");
            Log.i(TAG, "Scan QR code result: " + scanResult);
            mActionListener.joinFamily(scanResult);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and pops the back stack when the QR page is showing.
        // mCurrentPage is not changed by that pop, so the switch below still sees the page that
        // was on screen. On the QR page, the group id is looked up again, and onFamilyGroupIdFound
        // then reopens the right root page and resets mCurrentPage. On either root page, the
        // activity ends with RESULT_CANCELED.
        super.onBackPressed();

        switch (mCurrentPage) {
            case PAGE_FAMILY_CREATE:
            case PAGE_FAMILY_MEMBERS: {
                // Set result and finish activity.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }

            case PAGE_FAMILY_QR_CODE: {
                mActionListener.findFamilyGroupId();
                break;
            }
        }
    }

    /**
     * The add button is hidden on the QR and create pages. On the members page it is shown only to
     * the organizer; for example, a plain member on the members page sees no button. This runs
     * again from onFamilyLoaded, because mIsOrganizer is only known after the page has already
     * been switched.
     */
    private void setAddItemVisibility() {
        if ((mCurrentPage == PAGE_FAMILY_QR_CODE) || (mCurrentPage == PAGE_FAMILY_CREATE)) {
            mTextAdd.setVisibility(View.GONE);
        } else {
            if (mIsOrganizer) {
                mTextAdd.setVisibility(View.VISIBLE);
            } else {
                mTextAdd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The members page needs a group id plus either another member or a pending invite. Example: a
     * group with memberCount 1 and pending 0 (the user alone) opens the create page, while
     * memberCount 1 with pending 2 opens the members page.
     */
    private void openRootPage() {
        if (!TextUtils.isEmpty(mGroupId) && ((mMemberCount > 1) || (mPendgingCount > 0))) {
            // Go to members page.
            switchPage(PAGE_FAMILY_MEMBERS, false);
        } else {
            // Go to create page.
            switchPage(PAGE_FAMILY_CREATE, false);
        }
    }

    /**
     * Does nothing when the target is already the current page, so repeated calls such as
     * openRootPage after onFamilyCreated neither rebuild the fragment nor start a second load.
     * mCurrentPage and the add-button state are updated before the fragment is replaced. The
     * presenter requests started here report back later, and those results are routed by the page
     * checks in showFamilyMembers and showInviteQrCode.
     */
    private void switchPage(int targetPage, boolean addToBackStack) {
        if (mCurrentPage != targetPage) {
            mCurrentPage = targetPage;

            setAddItemVisibility();

            Fragment targetFragment = null;

            switch (targetPage) {
                case PAGE_FAMILY_CREATE: {
                    // Family create page
                    mToolbar.setTitle(R.string.family_sharing);
                    targetFragment = FamilyCreateFragment.newInstance();
                    break;
                }

                case PAGE_FAMILY_MEMBERS: {
                    // Family members page.
                    mToolbar.setTitle(R.string.family_sharing);
                    targetFragment = FamilyMembersFragment.newInstance(mUserId);

                    // Try to load family group information.
                    mActionListener.loadFamilyGroup(mGroupId);
                    break;
                }

                case PAGE_FAMILY_QR_CODE: {
                    // Family QR Code page.
                    mToolbar.setTitle(R.string.family_qr_code);
                    targetFragment = FamilyQrCodeFragment.newInstance(mUserName);

                    // Generate invite qr code.
                    mActionListener.generateInviteQrCode();
                    break;
                }
            }

            if (targetFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frag_container, targetFragment);
                // Only the QR page is opened with addToBackStack, from showQrCodePage and from the
                // dialog's QR option. The root pages replace the fragment without a back-stack
                // entry, so pressing back on them leaves the activity.
                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
            }
        }
    }

    // <editor-fold desc="// FamilyContract.View">

    @Override
    public void onFamilyCreated(AopIotBeingManagementApi.FamilyGroup familyGroup) {
        // A null group changes nothing. The creator is marked as organizer directly, without
        // loading the group. The stored counts still come from the earlier lookup, so openRootPage
        // may stay on the create page; showFamilyMembers then moves to the members page if the
        // display list has more than one entry.
        if (familyGroup != null) {
            mGroupId = familyGroup.groupId;
            mIsOrganizer = true;

            // Go to members page.
            openRootPage();

            // Refresh members page.
            showFamilyMembers(mActionListener.getMemberDisplayItems(null));
        }
    }

    @Override
    public void onFamilyLeaved() {
        // We now leave this family.
        mGroupId = null;
        // Group and organizer state are cleared before the toast, and the activity then ends with
        // RESULT_CANCELED.
        mIsOrganizer = false;

        Toast.makeText(this, R.string.leave_family_success, Toast.LENGTH_SHORT).show();

        // Set result and finish activity.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void showQrCodePage() {
        switchPage(PAGE_FAMILY_QR_CODE, true);
    }

    @Override
    public void showScanQrCodePage() {
        // The scan runs in FamilyScanQrCodeActivity through the integrator. Its result comes back
        // to onActivityResult with IntentIntegrator.REQUEST_CODE.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(FamilyScanQrCodeActivity.class);
        integrator.initiateScan();
    }

    @Override
    public void showAddMemberDialog(final boolean create) {
        String title = getString(R.string.add_family_member);
        String[] items = new String[] { getString(R.string.qr_code), getString(R.string.email) };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into items: 0 is QR code and 1 is email.
                switch (which) {
                    case 0: {
                        // Add by QR Code.
                        if (create) {
                            // Create family by qr-code.
                            mActionListener.createFamilyByQrCode();
                        } else {
                            // Go to qr-code page.
                            switchPage(PAGE_FAMILY_QR_CODE, true);
                        }
                        break;
                    }

                    case 1: {
                        // Add by Email.
                        addFamilyMemberByEmail(create);
                        break;
                    }
                }
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    @Override
    public void showProgressDialog(boolean active) {
        if (active) {
            DialogUtils.showWaitingDialog(this);
        } else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void onFamilyJoined() {
        Toast.makeText(this, R.string.join_success, Toast.LENGTH_SHORT).show();

        // Set result and finish activity.
        setResult(RESULT_JOIN_FAMILY);
        finish();
    }

    @Override
    public void showWithdrawInvitationDialog(final String memberId, String memberName) {
        // The dialog cannot be cancelled by touching outside it. Only the positive button reaches
        // the presenter; the negative button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.withdraw_invitation)
                .setMessage(getString(R.string.withdraw_invitation_desc, memberName))
                .setPositiveButton(R.string.withdraw, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // withdraw this invitation.
                        mActionListener.withdrawInvitation(memberId);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showRemoveMemberDialog(final String memberId, final String memberName) {
        // Works like the withdraw dialog, but the confirm button passes both the member id and the
        // member name to removeMember.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_member)
                .setMessage(getString(R.string.remove_member_desc, memberName))
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove this member.
                        mActionListener.removeMember(memberId, memberName);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showLeaveFamilyDialog() {
        // The presenter's leaveFamily runs only from the confirm button. On success the presenter
        // reports back through onFamilyLeaved.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_family)
                .setMessage(R.string.leave_family_desc)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leave this family.
                        mActionListener.leaveFamily();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showJoinFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.join_failed))
                .setMessage(getString(R.string.join_family_failed_msg))
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showCreateFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.create_family_failed))
                .setMessage(getString(R.string.create_family_failed_msg))
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showRemoveFailed(boolean isLeaving, String memberName) {
        // A failed leave gets a generic title. A failed removal gets a title that names the
        // member.
        String title = isLeaving ? getString(R.string.leave_family_failed) :
                getString(R.string.remove_member_failed, memberName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(getString(R.string.remove_failed_msg))
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void showWithdrawFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.withdraw_invitation_failed))
                .setMessage(getString(R.string.withdraw_invitation_failed_msg))
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    // </editor-fold>

    private void addFamilyMemberByEmail(final boolean create) {
        // Cancelling does nothing. The confirmed text goes to createFamilyByEmail or to
        // inviteByEmail, using the same create flag as showAddMemberDialog.
        EditTextDialog.OnClickListener listener = new EditTextDialog.OnClickListener() {
            @Override
            public void onCanceled() {
                // Do nothing.
            }

            @Override
            public void onConfirmed(String text) {
                if (create) {
                    mActionListener.createFamilyByEmail(text);
                } else {
                    mActionListener.inviteByEmail(text);
                }
            }
        };

        EditTextDialog dialog = new EditTextDialog(this, listener);
        dialog.setTitle(R.string.add_family_member);
        dialog.setHintText(getString(R.string.enter_email));
        // Sets a text input with the email variation, so the keyboard suits an email address.
        dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog.show();
    }

    // <editor-fold desc="// FamilyContract.View (CONT.)">

    @Override
    public void onFamilyGroupIdFound(String groupId, int memberCount, int pendingCount) {
        mGroupId = groupId;
        mMemberCount = memberCount;
        mPendgingCount = pendingCount;

        // Called with the presenter's lookup result; the stored values settle the
        // create-or-members choice made here.
        openRootPage();
    }

    @Override
    public void onFamilyLoaded(AopIotBeingManagementApi.FamilyGroup familyGroup) {
        // A null group means the load failed. Clearing mGroupId makes openRootPage fall back to
        // the create page, since the empty check fails first whatever the counts are.
        if (familyGroup == null) {
            Log.e(TAG, "load family group failed!");

            // Something was wrong, we use as no-join family group.
            mGroupId = null;

            openRootPage();
        } else {
            // The organizer flag is known only from here on. The add button is refreshed because
            // the page was switched before the flag was set. The member list appears only after
            // the pending list that is requested next has loaded.
            mIsOrganizer = FamilyUtils.isFamilyOrgagizer(mUserId, familyGroup);

            setAddItemVisibility();

            // Load pending list.
            mActionListener.loadPendingList();
        }
    }

    @Override
    public void onPendingListLoaded(ArrayList<AopIotBeingManagementApi.GetPendingFamilyGroupInvitationsListItem> pendingList) {
        // The presenter merges the loaded members with this pending list into display rows.
        showFamilyMembers(mActionListener.getMemberDisplayItems(pendingList));
    }

    public void showFamilyMembers(ArrayList<MemberDisplayItem> memberDisplayItems) {
        // On the create page, more than one row moves to the members page, which starts its own
        // group reload. On the members page, the rows go straight into the fragment. On the QR
        // page the rows are ignored.
        if ((mCurrentPage == PAGE_FAMILY_CREATE) && (memberDisplayItems.size() > 1)) {
            // Go straight to members page.
            switchPage(PAGE_FAMILY_MEMBERS, false);
        } else if (mCurrentPage == PAGE_FAMILY_MEMBERS) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_container);
            // The type check guards against the container holding a different fragment at this
            // moment; in that case the rows are logged and dropped.
            if (!(fragment instanceof FamilyMembersFragment)) {
                Log.w(TAG, "showFamilyMembers with current fragment not a FamilyMembersFragment");
            } else {
                FamilyMembersFragment membersFragment = (FamilyMembersFragment)fragment;
                membersFragment.setMembers(mIsOrganizer, memberDisplayItems);
            }
        }
    }

    @Override
    public void showInviteQrCode(Bitmap bitmap) {
        // The bitmap is applied only when the QR page is current and the container really holds
        // the QR fragment. Otherwise it is logged and dropped.
        if (mCurrentPage != PAGE_FAMILY_QR_CODE) {
            Log.w(TAG, "showInviteQrCode with mCurrentPage != PAGE_FAMILY_QR_CODE");
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_container);
            if (!(fragment instanceof FamilyQrCodeFragment)) {
                Log.w(TAG, "showInviteQrCode with current fragment not a FamilyQrCodeFragment");
            } else {
                FamilyQrCodeFragment qrCodeFragment = (FamilyQrCodeFragment)fragment;
                qrCodeFragment.setQrCode(bitmap);
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="// FamilyCreateFragment.OnCreateItemClickListener">

    @Override
    public void onOrganizeFamilyClicked() {
        // Fragment clicks are passed unchanged to the presenter, which picks the dialog or page to
        // show.
        mActionListener.onOrganizeFamilyClicked();
    }

    @Override
    public void onJoinFamilyClicked() {
        mActionListener.onJoinFamilyClicked();
    }

    // </editor-fold>

    // <editor-fold desc="// FamilyMembersFragment.OnRemoveMemberClickListener">

    @Override
    public void onRemoveMemberClicked(MemberDisplayItem member) {
        // The presenter gets the whole row and decides between the remove, withdraw and leave
        // dialogs.
        mActionListener.onRemoveMemberClicked(member);
    }

    // </editor-fold>

}
