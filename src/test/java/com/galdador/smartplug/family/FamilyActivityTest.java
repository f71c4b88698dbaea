/*
 * Robolectric tests of family sharing, each run against the cloud with the seeded user as
 * organizer and a member the test signs up. The first test shares by QR code and by e-mail, then
 * withdraws an invitation and removes a member. The second joins by a scanned code from the
 * dashboard's Settings tab, checks the family's plug, is refused a second link, leaves, and then
 * joins by the link. The third checks that a bad secret and a cut-short code both fail, and that a
 * valid code moves a lone organizer into another family. Before and after each test the seeded
 * family is removed; screens are built from intents, and their results are passed back by hand
 * through the shadows.
 */
package com.galdador.smartplug.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.dashboard.DashboardActivity;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepositoryImpl;
import com.galdador.smartplug.utils.FamilyUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Family sharing and joining a family, with the seeded user and one the test signs up. */
@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
    private static final int WAIT = 30000;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after means each test starts, and leaves the next one, without the
     * seeded user's family.
     */
    @Before
    @After
    public void seededUserHasNoFamily() {
        TwoUsers.removeSeededFamily(context);
    }

    @Test
    public void organizerSharesByQrCodeAndEmailSeesMembersRemovesAndWithdraws() throws Exception {
        String member = TwoUsers.signUpMember(context);
        AopIotBeingManagementApi api = TwoUsers.signIn(context, null);
        api.aopIotCloudGetDeviceList(); // as the dashboard does before Settings opens the family
        String userId = api.aopIotCacheGetUserInfo().userBeingId;

        FamilyActivity activity = open(userId);
        // The create page's views exist only once the screen has found that the user has no
        // family, so the test waits for them.
        StandIn.waitFor("the create page", WAIT, () -> activity.findViewById(R.id.text_organize_family) != null);
        activity.findViewById(R.id.text_organize_family).performClick();
        chooseItem(0); // QR code
        // The QR image is generated after the choice is made, so the test waits until it has a
        // drawable.
        StandIn.waitFor("the QR code", WAIT, () -> activity.findViewById(R.id.image_qr_code) != null
                && ((ImageView) activity.findViewById(R.id.image_qr_code)).getDrawable() != null);
        ImageView image = activity.findViewById(R.id.image_qr_code);
        assertEquals("Scan this code in the app to join the family of Demo User.",
                text(activity.findViewById(android.R.id.content), R.id.text_title));
        // The QR code holds the invitation URL, whose query parameters the member accepts below.
        String url = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The organizer is the first member, and the plug belongs to the new family.
        AopIotBeingManagementApi.FamilyGroup group = TwoUsers.familyOf(api);
        assertEquals(userId, group.memberList.get(0).beingId);
        assertTrue(group.deviceList.stream().anyMatch(device -> device.beingId.equals(StandIn.PLUG)));

        // The second user accepts the scanned invitation (FamilyScanQrCodeActivity: next test).
        Uri code = Uri.parse(url);
        TwoUsers.signIn(context, member).aopIotCloudAcceptFamilyGroupInvitation(
                code.getQueryParameter("groupInvitationId"), code.getQueryParameter("invitationCode"));
        // The seeded organizer signs back in before the members page is opened again.
        TwoUsers.signIn(context, null);

        FamilyActivity organizer = open(userId);
        RecyclerView list = membersList(organizer);
        StandIn.waitFor("both members", WAIT, () -> rows(list).size() == 2);
        // The organizer's row is described as Organizer; the member's description is empty.
        assertEquals("[Demo User|Organizer, Bea Member|]", rows(list).toString());

        // nanoTime makes the address unique, so repeated runs never invite an address that already
        // has an invitation.
        String other = "carl" + System.nanoTime() + "@example.com";
        assertEquals(View.VISIBLE, organizer.findViewById(R.id.toolbar_add).getVisibility());
        organizer.findViewById(R.id.toolbar_add).performClick();
        chooseItem(1); // e-mail
        AlertDialog emailDialog = latestDialog();
        ((EditText) emailDialog.findViewById(R.id.editor)).setText(other);
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A pending invitation is listed under its e-mail address with "Pending" as the
        // description.
        StandIn.waitFor("the pending invitation", WAIT, () -> rows(list).contains(other + "|Pending"));
        assertEquals("The invitation has been sent.", ShadowToast.getTextOfLatestToast());
        // The invitation mail must contain a link whose query includes action=family_sharing.
        assertTrue(StandIn.mailLink("family-invitation", other).contains("action=family_sharing"));

        clickRemove(list, other);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Withdraw
        StandIn.waitFor("the withdrawn invitation gone", WAIT, () -> !rows(list).contains(other + "|Pending"));
        // Withdrawing must leave no pending invitation in the cloud.
        assertEquals(0, api.aopIotCloudGetPendingFamilyGroupInvitations().count);

        clickRemove(list, "Bea Member");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Remove
        StandIn.waitFor("the member removed", WAIT, () -> rows(list).size() == 1);
        assertEquals("Bea Member has been removed from the family.", ShadowToast.getTextOfLatestToast());
        // After the removal only the organizer is left in the family.
        assertEquals(1, TwoUsers.familyOf(api).memberCount.intValue());
    }

    @Test
    public void memberJoinsByScannedCodeAndByLinkSeesPlugAndLeaves() throws Exception {
        String member = TwoUsers.signUpMember(context);
        AopIotBeingManagementApi organizer = TwoUsers.signIn(context, null);
        // The member is also invited by e-mail, so that a mailed link exists for the later join
        // attempts.
        String url = TwoUsers.seededFamily(organizer);
        organizer.aopIotCloudInviteUserToFamilyGroup(TwoUsers.familyOf(organizer).groupId, member,
                "https://deeplinks.example/invite?action=family_sharing&senderName=DemoUser&");
        AopIotBeingManagementApi api = TwoUsers.signIn(context, member);
        String userId = api.aopIotCacheGetUserInfo().userBeingId;

        // From the start: the Settings tab's family row, then back on the Dashboard tab.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The second settings row opens the family screen, started for a result.
        Screens.click(Screens.settingsRows(dashboard.get()).getChildAt(1));
        Intent family = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
        // The dashboard is paused and stopped while the family screen is in front.
        dashboard.pause().stop();
        FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class, family).setup().get();
        StandIn.waitFor("the create page", WAIT, () -> activity.findViewById(R.id.text_join_family) != null);
        activity.findViewById(R.id.text_join_family).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        FamilyScanQrCodeActivity scanner = Robolectric.buildActivity(FamilyScanQrCodeActivity.class, scan).setup().get();
        // The scanner's callback is called directly with a QR result that holds the invitation
        // URL.
        scanner.mBarcodeCallback.barcodeResult(new BarcodeResult(new Result(url, null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scanner.isFinishing());
        // The scanner's result is returned to the family screen, which then shows the Join dialog.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Join
        StandIn.waitFor("joined", WAIT, activity::isFinishing);
        assertEquals(FamilyActivity.RESULT_JOIN_FAMILY, shadowOf(activity).getResultCode());
        assertEquals("You have joined the family.", ShadowToast.getTextOfLatestToast());
        // The join result goes back to the dashboard, which must then show the family's single
        // plug on its first tab and stay open.
        Screens.back(dashboard, family, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        TabLayout plugs = dashboard.get().findViewById(R.id.deviceTab);
        Screens.await("the family's plug", () -> plugs.getTabCount() == 1);
        assertFalse(dashboard.get().isFinishing());
        assertEquals(0, ((ViewPager) dashboard.get().findViewById(R.id.main_pager)).getCurrentItem());

        List<DeviceInfo> devices = new ArrayList<>();
        new DeviceRepositoryImpl(context, api).getDevices(loaded -> devices.addAll(loaded));
        StandIn.waitFor("the device list", WAIT, () -> !devices.isEmpty());
        assertEquals(StandIn.PLUG, devices.get(0).deviceBeingId);
        // The plug belongs to the organizer, so the member sees it as not their own device.
        assertTrue(!devices.get(0).isMyDevice);

        // A link while in a family as a member is refused; the member leaves on the members page.
        Uri link = Uri.parse(StandIn.mailLink("family-invitation", member));
        String invitationId = link.getQueryParameter("invitationId");
        String secret = link.getQueryParameter("invitationSecret");
        // While already in a family, joining by link fails with FamilyUtils.DUPLICATE_FAMILY_JOIN.
        assertEquals(FamilyUtils.DUPLICATE_FAMILY_JOIN, join(api, invitationId, secret));
        FamilyActivity members = open(userId);
        RecyclerView list = membersList(members);
        StandIn.waitFor("the members", WAIT, () -> rows(list).size() == 2);
        // On the member's view, the member's own row comes first.
        assertEquals("[Bea Member|, Demo User|Organizer]", rows(list).toString());
        clickRemove(list, "Bea Member");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Leave
        StandIn.waitFor("left", WAIT, members::isFinishing);
        // After leaving, the member belongs to no family.
        assertNull(TwoUsers.familyOf(api));

        // The e-mailed link, as the dashboard hands it to FamilyUtils.joinFamily.
        assertEquals("", join(api, invitationId, secret));
        assertEquals(2, TwoUsers.familyOf(api).memberCount.intValue());
    }

    @Test
    public void aCodeWithoutInvitationFailsAndJoiningGivesUpALoneOrganizersFamily() {
        AopIotBeingManagementApi api = TwoUsers.signIn(context, TwoUsers.signUpMember(context));
        // The new member creates a family and an invitation with no address; its invitationUiUrl
        // is scanned later.
        String otherGroup = api.aopIotCloudCreateFamilyGroupForUser().groupId;
        String url = api.aopIotCloudInviteUserToFamilyGroup(otherGroup, null, null).invitationUiUrl;
        TwoUsers.signIn(context, null);
        // The seeded user's own group is created with no one else in it.
        String ownGroup = api.aopIotCloudCreateFamilyGroupForUser().groupId; // the seeded user's own, with no one else in it
        // A link without its secret fails and keeps that family.
        assertEquals("invitationSecret error!", join(api, otherGroup, ""));
        assertEquals(ownGroup, TwoUsers.familyOf(api).groupId);

        FamilyActivity activity = open(api.aopIotCacheGetUserInfo().userBeingId);
        StandIn.waitFor("the create page", WAIT, () -> activity.findViewById(R.id.text_join_family) != null);
        // Cutting the URL at its first '&' drops the later parameters, so the scan ends in the
        // failure dialog.
        scan(activity, url.substring(0, url.indexOf('&')));
        AlertDialog failed = latestDialog();
        assertEquals("You could not join this family. Please try again.",
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The full URL leads to the Join dialog; joining moves the user into the other family.
        scan(activity, url);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Join
        StandIn.waitFor("joined", WAIT, activity::isFinishing);
        assertEquals(otherGroup, TwoUsers.familyOf(api).groupId);
    }

    /** Join a family, and the scanner hands back this text. */
    private static void scan(FamilyActivity activity, String text) {
        // The join button starts the scanner for a result; the helper returns a RESULT_OK intent
        // with the given text, as a scan would.
        activity.findViewById(R.id.text_join_family).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(FamilyScanQrCodeActivity.EXTRA_SCAN_RESULT, text));
    }

    private FamilyActivity open(String userId) {
        Intent intent = new Intent(context, FamilyActivity.class)
                .putExtra(FamilyActivity.EXTRA_USER_ID, userId)
                .putExtra(FamilyActivity.EXTRA_USER_NAME, "Demo User");
        return Robolectric.buildActivity(FamilyActivity.class, intent).setup().get();
    }

    /** Joins as DashboardFragment.joinFamily does; "" on success, else the failure message. */
    private static String join(AopIotBeingManagementApi api, String invitationId, String secret) {
        // The callbacks may run on another thread, so the outcome is kept in an AtomicReference.
        // null means the join has not finished; "" means success.
        AtomicReference<String> outcome = new AtomicReference<>();
        FamilyUtils.joinFamily(api, invitationId, secret, new FamilyUtils.OnJoinFamilyCallback() {
            @Override
            public void onJoinFamilyStart() {
            }

            @Override
            public void onJoinFamilySuccess() {
                outcome.set("");
            }

            @Override
            public void onJoinFamilyFailed(String msg) {
                outcome.set(msg);
            }
        });
        StandIn.waitFor("the join", WAIT, () -> outcome.get() != null);
        return outcome.get();
    }

    private static RecyclerView membersList(Activity activity) {
        // The members page replaces the create page once the family is loaded, so the test waits
        // for its list.
        StandIn.waitFor("the members page", WAIT, () -> activity.findViewById(R.id.list_view) != null);
        return activity.findViewById(R.id.list_view);
    }

    /** "name|description" of each row the list shows. */
    private static List<String> rows(RecyclerView list) {
        // The list is laid out at exactly 480 by 1600 pixels so that its rows become children.
        // Only attached children are read, each as "name|description".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.text_name) + "|" + text(list.getChildAt(i), R.id.text_desc));
        }
        return rows;
    }

    private static void clickRemove(RecyclerView list, String name) {
        // The row is matched on its exact name. Its cancel control must be visible before it is
        // clicked; if the name is not listed, the helper throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.text_name).equals(name)) {
                View cancel = list.getChildAt(i).findViewById(R.id.text_cancel);
                assertEquals(View.VISIBLE, cancel.getVisibility());
                cancel.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // Shown dialogs are searched from newest to oldest for one that is still showing, so
        // dismissed dialogs are skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /** Picks an entry of the add-member dialog: 0 QR code, 1 e-mail. */
    private static void chooseItem(int which) {
        // The list item is clicked with no view, using the same value for both position and id.
        latestDialog().getListView().performItemClick(null, which, which);
    }

    /** Reads the QR code as a scanner would. */
    private static String decode(Bitmap bitmap) throws Exception {
        // The bitmap's ARGB pixels are turned into luminance, binarised and read by the QR reader.
        // The decoded text is the invitation URL.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
