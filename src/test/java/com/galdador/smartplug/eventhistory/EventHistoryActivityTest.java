/*
 * A Robolectric test of a plug's event history as seen by two users in one family. Before and
 * after each test the seeded user's family is removed. The test signs up a member, who accepts the
 * seeded user's invitation code. The plug is then switched once by each user through remote
 * commands and twice through its button over HTTP, each time waiting for the record to reach the
 * command history. Opening EventHistoryActivity for each user must list the same four newest
 * events, with that user's own action shown as "by You".
 */
package com.galdador.smartplug.eventhistory;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotRcmdNGApi;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.family.TwoUsers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Event history of the seeded plug, shared with a family member. */
@RunWith(RobolectricTestRunner.class)
public class EventHistoryActivityTest {
    /**
     * This is the limit given to every StandIn.waitFor call in the test.
     */
    private static final int WAIT = 30000;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running both before and after means a failed run does not leave a family behind for the next
     * one.
     */
    @Before
    @After
    public void seededUserHasNoFamily() {
        TwoUsers.removeSeededFamily(context);
    }

    @Test
    public void listsTheSwitchesOfEachUserAndOfTheButtonNewestFirst() throws Exception {
        String member = TwoUsers.signUpMember(context);
        AopIotBeingManagementApi api = TwoUsers.signIn(context, null);
        // The seeded family's invitation URL carries the groupInvitationId and invitationCode that
        // the member accepts.
        Uri code = Uri.parse(TwoUsers.seededFamily(api));
        String organizerId = api.aopIotCacheGetUserInfo().userBeingId;
        TwoUsers.signIn(context, member).aopIotCloudAcceptFamilyGroupInvitation(
                code.getQueryParameter("groupInvitationId"), code.getQueryParameter("invitationCode"));
        // This is read after the member signed in, so the test takes api's cached user to be the
        // member; organizerId was read before that.
        String memberId = api.aopIotCacheGetUserInfo().userBeingId;

        // The member is still signed in here, so this switch is recorded as the member's.
        switchPlug(api, "off"); // by the member
        TwoUsers.signIn(context, null);
        switchPlug(api, "on"); // by the organizer
        pressButton(api, "off");
        pressButton(api, "on");

        // Newest first: the button's "on" and then its "off" come before the two remote switches.
        String button = "Smart plug-0001 On|by the button on Smart plug-0001, "
                + "Smart plug-0001 Off|by the button on Smart plug-0001, ";
        assertEquals(button + "Smart plug-0001 On|by You, Smart plug-0001 Off|by Bea Member",
                newestEvents(organizerId));
        TwoUsers.signIn(context, member);
        assertEquals(button + "Smart plug-0001 On|by Demo User, Smart plug-0001 Off|by You",
                newestEvents(memberId));
    }

    /** Switches the plug as the dashboard does, and waits for the plug's ack on the stand-in. */
    private static void switchPlug(AopIotBeingManagementApi api, String outcome) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The current time in milliseconds serves as the commandId, so this command can be picked
        // out in the history.
        String commandId = String.valueOf(System.currentTimeMillis());
        String command = new JSONObject().put("payload", new JSONObject().put("commandId", Long.parseLong(commandId))
                .put("name", "SetPowerState").put("args", "Outcome=" + outcome)).toString();
        // The command channel is initialised before sending and closed with aopIotRcmdExit only
        // after the ack and the thread join.
        AopIotRcmdNGApi.aopIotRcmdInit(context);
        Thread sender = new Thread(() -> {
            try {
                AopIotRcmdNGApi.aopIotRcmdSend("SetPowerState", command, StandIn.PLUG);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        // The wait is over when the newest history entry's payload contains this commandId and it
        // has an ack payload.
        StandIn.waitFor("the ack", WAIT, () -> {
            AopIotBeingManagementApi.Command newest = newestCommand(api);
            return newest != null && newest.commandPayload.contains(commandId) && newest.commandAckPayload != null;
        });
        sender.join();
        AopIotRcmdNGApi.aopIotRcmdExit();
    }

    /** Presses the stand-in plug's button (stubs/cloud/README.md) and waits for its report. */
    private static void pressButton(AopIotBeingManagementApi api, String state) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/api/v1/plugs/GSP-0001/button").openConnection();
        c.setRequestMethod("POST");
        // The button endpoint must answer 204 with no body.
        assertEquals(204, c.getResponseCode());
        // The button press shows up as the newest history entry, whose ack payload must equal this
        // JSON exactly.
        String report = "{\"localSetPowerState\":\"" + state + "\",\"trigger\":\"button\"}";
        StandIn.waitFor("the button's report", WAIT, () -> newestCommand(api) != null
                && report.equals(newestCommand(api).commandAckPayload));
    }

    /**
     * The first entry of the returned history is the newest; an empty history gives null.
     */
    private static AopIotBeingManagementApi.Command newestCommand(AopIotBeingManagementApi api) {
        List<AopIotBeingManagementApi.Command> commands =
                api.aopIotDeviceGetRcmdHistory(StandIn.PLUG, null, 1, null, null).commands;
        return commands.isEmpty() ? null : commands.get(0);
    }

    /** Opens the history as Settings does and reads its four newest rows as "title|user". */
    private String newestEvents(String userId) {
        Intent intent = new Intent(context, EventHistoryActivity.class)
                .putExtra(EventHistoryActivity.EXTRA_USER_BEING_ID, userId);
        EventHistoryActivity activity = Robolectric.buildActivity(EventHistoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.event_list);
        // The four newest events must be laid out before they are joined as "title|user" pairs.
        StandIn.waitFor("the events", WAIT, () -> rows(list).size() >= 4);
        return String.join(", ", rows(list).subList(0, 4));
    }

    private static List<String> rows(RecyclerView list) {
        // The list is laid out at exactly 480 by 1600 pixels, and only its attached children are
        // read. Rows below that height are not counted, which is why the wait asks for at least
        // four.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.text_user)).getText());
        }
        return rows;
    }
}
