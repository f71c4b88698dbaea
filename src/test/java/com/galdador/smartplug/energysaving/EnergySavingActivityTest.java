/*
 * A Robolectric test of the energy-saving screen over all plugs' synced history, and of sharing
 * its picture. It syncs the history first and computes each expected figure from it with monthKwh.
 * It then opens EnergySavingActivity, walks the month pages back with the previous arrow and
 * compares each page's kWh difference, the scaled second figure and the tip text. Finally it
 * grants storage permission, taps share and checks the sent intent, the file provider's display
 * name and the first eight bytes of the saved file.
 */
package com.galdador.smartplug.energysaving;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.SyncedHistory;
import com.galdador.smartplug.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/** Energy saving by month (job 14) over all plugs' synced history, and sharing its picture. */
@RunWith(RobolectricTestRunner.class)
public class EnergySavingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void monthsCompareTheReadingsArrowsPageAndShareSendsAPng() throws Exception {
        // The expected figures below are all computed from this synced history.
        SyncedHistory history = SyncedHistory.sync(context);
        EnergySavingActivity activity = Robolectric.buildActivity(EnergySavingActivity.class,
                new Intent(context, EnergySavingActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        View prev = activity.findViewById(R.id.tv_prev_arrow);
        View next = activity.findViewById(R.id.tv_follow_arrow);
        // The pager must show six months and open on the last page, index 5, where the next arrow
        // is hidden.
        StandIn.waitFor("months", 20000, () -> pager.getAdapter().getCount() == 6);
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());

        // pages 4 and 3: the month before this one against its own month before, and so on
        for (int back = 1; back <= 2; back++) {
            prev.performClick();
            assertEquals(5 - back, pager.getCurrentItem());
            assertEquals(View.VISIBLE, next.getVisibility());
            // The change is this page's month minus the month before it. A positive change gives a
            // leading "-" and the "less" tip. For example, 30 and 25 kWh give 5, so tv_power shows
            // "-" plus 5 formatted and tv_co2 shows "-" plus 2.55 formatted.
            float change = monthKwh(history, back) - monthKwh(history, back + 1);
            String kwh = Utils.getNumberFormatString(Math.abs(change), context);
            // Pages are found by their month heading, not by child index, because only pages near
            // the current one exist as children.
            View page = page(pager, back);
            assertEquals((change > 0 ? "-" : "") + kwh, text(page, R.id.tv_power));
            assertEquals((change > 0 ? "-" : "") + Utils.getNumberFormatString(Math.abs(change) * 0.51f, context), text(page, R.id.tv_co2));
            assertEquals(context.getString(change > 0 ? R.string.energy_compare_less : R.string.energy_compare_more, kwh),
                    text(page, R.id.tv_tips));
        }
        // Three more taps from page 3 reach page 0, where the previous arrow is hidden.
        prev.performClick();
        prev.performClick();
        prev.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, prev.getVisibility());

        // Write permission is granted first so that sharing can save the picture to external
        // storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.toolbar_share).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galdador.smartplug.fileprovider", picture.getAuthority());
        String name;
        // The display name comes from the provider behind the shared Uri; it names the file under
        // Screenshots.
        try (Cursor c = context.getContentResolver().query(picture, null, null, null, null)) {
            c.moveToFirst();
            name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        byte[] head = new byte[8];
        try (InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "Screenshots/" + name))) {
            in.read(head);
        }
        // The file must start with the eight-byte PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
    }

    /** All plugs' kWh in the month monthsBack months before this one. */
    private static float monthKwh(SyncedHistory history, int monthsBack) {
        // The calendar is moved back monthsBack months from now, and the month is formatted as a
        // yyyyMM number to compare with the history keys.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsBack);
        long month = Long.parseLong(new SimpleDateFormat("yyyyMM").format(c.getTime()));
        float kwh = 0;
        for (String device : history.devices) {
            for (Map.Entry<Long, Float> day : history.daily.get(device).entrySet()) {
                // Daily keys carry the day in their last two digits, so dividing by 100 leaves the
                // yyyyMM month.
                if (day.getKey() / 100 == month) {
                    kwh += day.getValue();
                }
            }
        }
        return kwh;
    }

    /** The page headed with the name of the month monthsBack months before this one. */
    private static View page(ViewPager pager, int monthsBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsBack);
        // MMMM is the month's full name in the default locale, which has to match the page's
        // tv_month text.
        String month = new SimpleDateFormat("MMMM").format(c.getTime());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (month.equals(text(pager.getChildAt(i), R.id.tv_month))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + month);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
