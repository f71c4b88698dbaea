/*
 * Checks the history screen's four tabs against readings that SyncedHistory has synced, with the
 * tab index (0 to 3) choosing the calendar step, the period pattern, the header and the bar slot.
 * For each tab the test waits for the current page, pages back one period, and recomputes the
 * expected slots from the hourly or daily readings. It then compares totals, money, average, CO2,
 * axis labels and bars with what the page shows. On the month tab it also checks the comparison
 * with the month before and the details panel. slots builds the expected values, shownPage finds
 * the page by its header, and bars reads the bars back.
 */
package com.galdador.smartplug.historical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.SyncedHistory;
import com.galdador.smartplug.utils.Utils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Historical charts (job 13) on the history SyncService brought from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Indexed by tab type; this is the field the period steps by when the pager moves back one
     * page.
     */
    private static final int[] CALENDAR_FIELD = {Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    @Test
    public void eachTabShowsTheReadingsPagesBackAndComparesInDetails() {
        SyncedHistory history = SyncedHistory.sync(context);
        // commit writes synchronously before the activity is built, so every money figure below is
        // the kWh total times 0.5.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putFloat("keyElectricityPrice", 0.5f).commit();
        HistoricalActivity activity = Robolectric.buildActivity(HistoricalActivity.class,
                new Intent(context, HistoricalActivity.class).putExtra("extra_device_id", StandIn.PLUG)).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        ViewPager pager = activity.findViewById(R.id.pager);

        for (int type = 0; type < 4; type++) {
            tabs.getTabAt(type).select();
            Calendar period = Calendar.getInstance();
            // period starts as now, so this is the current period's page.
            View current = shownPage(pager, type, period);
            if (type == 2) {
                // one bar per day that has readings, today's once
                assertEquals(slots(history, type, period).keySet().toString(), bars(current).keySet().toString());
            }
            // Paging back and stepping period back one CALENDAR_FIELD unit must stay in step, so
            // the expected header and slots describe the page now shown.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            period.add(CALENDAR_FIELD[type], -1);
            View page = shownPage(pager, type, period);
            Map<Integer, Float> expected = slots(history, type, period);
            float total = 0;
            for (float kwh : expected.values()) {
                total += kwh;
            }
            assertEquals(Utils.getNumberFormatString(total, context), text(activity, R.id.text_power));
            assertEquals(Utils.getNumberFormatString(total * 0.5f, context), text(activity, R.id.text_money));
            // The average divides by the number of slots that have readings, not by the length of
            // the period: three days with 1, 2 and 3 kWh give total 6, an average of 2 kWh and $1
            // at the 0.5 price.
            assertEquals(Utils.getAvgKwhFormatString(total / expected.size()) + " kWh/ $ "
                    + Utils.getNumberFormatString(total * 0.5f / expected.size(), context), text(activity, R.id.text_avg));
            assertEquals(Utils.getNumberFormatString(total * 0.51f, context) + " kg CO2", text(activity, R.id.text_co2));
            // the right axis labels kWh plainly, the x axis with the period's slots
            assertEquals("20", chart(page).getAxisRight().getFormattedLabel(20f));
            if (type == 0) {
                // and with a comma for the decimal point
                Locale locale = Locale.getDefault();
                Locale.setDefault(Locale.GERMANY);
                try {
                    assertEquals("20", chart(page).getAxisRight().getFormattedLabel(20f));
                } finally {
                    // Restored in finally so later assertions and tests run with the default
                    // locale even if the German check fails.
                    Locale.setDefault(locale);
                }
            }
            // Picks one x value and its label per tab: hour 3 gives "3", weekday slot 3 (Sunday is
            // 0) gives "W", day 10 gives "10", and month 12 gives "Dec".
            assertEquals(new String[]{"3", "W", "10", "Dec"}[type], chart(page).getXAxis().getFormattedLabel(new float[]{3, 3, 10, 12}[type]));
            Map<Integer, Float> shown = bars(page);
            assertEquals(expected.keySet(), shown.keySet());
            for (int x : expected.keySet()) {
                // Values are compared within 1e-4 because both sides are float sums.
                assertEquals(expected.get(x), shown.get(x), 1e-4);
            }

            if (type == 2) {
                Calendar before = (Calendar) period.clone();
                before.add(Calendar.MONTH, -1);
                float previous = 0;
                for (float kwh : slots(history, type, before).values()) {
                    previous += kwh;
                }
                // Equal totals take the "< " branch; for example, 6 kWh against 4 kWh the month
                // before expects "> " followed by 2 formatted.
                String compare = (total > previous ? "> " : "< ") + Utils.getNumberFormatString(Math.abs(total - previous), context);
                // The comparison text is awaited rather than read at once, so it can arrive after
                // the page has its bars.
                StandIn.waitFor("comparison " + compare, 20000, () -> compare.equals(text(page, R.id.text_compare)));
                // Opening the details reveals wrapper_compare; after that the chart holds two data
                // sets.
                page.findViewById(R.id.text_details).performClick();
                assertEquals(View.VISIBLE, page.findViewById(R.id.wrapper_compare).getVisibility());
                assertEquals(format("MMM", period), text(page, R.id.text_compare_date_curr));
                assertEquals(Utils.getNumberFormatString(total, context) + " kWh", text(page, R.id.text_compare_power_curr));
                assertEquals(Utils.getNumberFormatString(total * 0.5f, context), text(page, R.id.text_compare_money_curr));
                assertEquals(format("MMM", before), text(page, R.id.text_compare_date_prev));
                assertEquals(Utils.getNumberFormatString(previous, context) + " kWh", text(page, R.id.text_compare_power_prev));
                assertEquals(2, chart(page).getData().getDataSetCount());
            }
        }
    }

    /** The reading of each bar slot of the period: hour, weekday (Sunday 0), day of month, month. */
    private static Map<Integer, Float> slots(SyncedHistory history, int type, Calendar period) {
        // Hourly keys are yyyyMMddHH numbers and daily keys are yyyyMMdd numbers; the day tab
        // alone uses hourly readings.
        Map<Long, Float> readings = (type == 0 ? history.hourly : history.daily).get(StandIn.PLUG);
        // The week pattern uses the week year (Y), so a late-December day that falls in week 1
        // matches the next year's first week.
        String[] periodFormat = {"yyyyMMdd", "YYYYww", "yyyyMM", "yyyy"};
        Map<Integer, Float> slots = new TreeMap<>();
        Calendar c = Calendar.getInstance();
        for (Map.Entry<Long, Float> e : readings.entrySet()) {
            String key = String.valueOf(e.getKey());
            try {
                c.setTime(new SimpleDateFormat(type == 0 ? "yyyyMMddHH" : "yyyyMMdd").parse(key));
            } catch (java.text.ParseException ex) {
                // An unparsable key fails the test instead of being skipped.
                throw new AssertionError(ex);
            }
            if (format(periodFormat[type], c).equals(format(periodFormat[type], period))) {
                // The week slot is DAY_OF_WEEK minus 1 (Sunday 1 becomes 0), and the year slot is
                // MONTH plus 1 (January 0 becomes 1).
                int slot = type == 0 ? c.get(Calendar.HOUR_OF_DAY) : type == 1 ? c.get(Calendar.DAY_OF_WEEK) - 1
                        : type == 2 ? c.get(Calendar.DATE) : c.get(Calendar.MONTH) + 1;
                // Readings that land in the same slot are added together.
                slots.put(slot, slots.containsKey(slot) ? slots.get(slot) + e.getValue() : e.getValue());
            }
        }
        return slots;
    }

    /** Waits for the pager page headed with the period to show its bars. */
    private static View shownPage(ViewPager pager, int type, Calendar period) {
        String header;
        if (type == 1) {
            Calendar start = (Calendar) period.clone();
            // The week runs from the default locale's first day of the week through six days
            // later; the start's year is printed only when the week spans two years.
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.DATE, 6);
            header = format("MMM dd", start) + (format("yyyy", start).equals(format("yyyy", end)) ? "" : ", " + format("yyyy", start))
                    + " - " + format("MMM dd, yyyy", end);
        } else {
            // The empty week pattern is never used because type 1 is handled above.
            header = format(new String[]{"dd, MMMM, yyyy", "", "MMMM, yyyy", "yyyy"}[type], period);
        }
        // A one-element array lets the lambda hand back the page it found.
        View[] page = new View[1];
        StandIn.waitFor("page " + header, 20000, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View p = pager.getChildAt(i);
                // Only a page whose chart already has data counts, so bars can be read straight
                // away; the pager's attached pages are scanned because neighbouring pages are also
                // children.
                if (header.equals(text(p, R.id.text_date)) && chart(p).getData() != null) {
                    page[0] = p;
                    return true;
                }
            }
            return false;
        });
        return page[0];
    }

    private static Map<Integer, Float> bars(View page) {
        BarData data = chart(page).getData();
        Map<Integer, Float> bars = new TreeMap<>();
        for (BarEntry entry : data.getDataSetByIndex(0).getValues()) {
            // put returns the previous value, so a second bar at the same truncated x fails with
            // "two bars".
            assertTrue("two bars at " + entry.getX(), bars.put((int) entry.getX(), entry.getY()) == null);
        }
        return bars;
    }

    private static BarChart chart(View page) {
        return page.findViewById(R.id.chart);
    }

    private static String format(String pattern, Calendar c) {
        // Uses the default locale, so month names follow Locale.getDefault().
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    private static String text(Object root, int id) {
        // root must be a View or the HistoricalActivity; anything else fails the cast.
        View view = root instanceof View ? ((View) root).findViewById(id) : ((HistoricalActivity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
