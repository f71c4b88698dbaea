package com.galdador.smartplug.customerservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.Screens;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 27: Help and Contact us, from the settings tab, read the stand-in helpdesk's FAQ. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The title a settings row or a FAQ item shows in its text_key view.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text_key)).getText().toString();
    }

    /** The screen the settings row with this title opens. */
    private static CustomerServiceActivity openFromSettings(DashboardActivity dashboard, String title) {
        // Only rows currently laid out as children are searched. The loop does not stop at a
        // match, so two rows with the same title would both be clicked.
        RecyclerView rows = Screens.settingsRows(dashboard);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).equals(title)) {
                Screens.click(rows.getChildAt(i));
            }
        }
        return (CustomerServiceActivity) Screens.startNext();
    }

    @Test
    public void helpListsTheFaqAndOpensAnItemAndContactUsOpensItsPage() {
        StandIn.signIn(context);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        CustomerServiceActivity help = openFromSettings(dashboard, "Help");
        RecyclerView list = help.findViewById(R.id.list_view);
        WebView web = help.findViewById(R.id.webview);
        // The FAQ list arrives from the helpdesk on another thread, so the checks wait for its
        // first row.
        Screens.await("the FAQ list", () -> list.getChildCount() > 0);
        assertEquals("Help", help.getSupportActionBar().getTitle().toString());
        // Both pages of the stand-in's list, without the contact item.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("How do I add a smart plug?", text(list.getChildAt(0)));
        // Tapping the second item hides the list and loads that item's page in the WebView.
        Screens.click(list.getChildAt(1));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("https://helpdesk.example/faq/10661003", shadowOf(web).getLastLoadedUrl());

        CustomerServiceActivity contact = openFromSettings(dashboard, "Contact us");
        WebView contactWeb = contact.findViewById(R.id.webview);
        // The contact page loads without a list, so the wait ends when any URL has been loaded.
        Screens.await("the contact page", () -> shadowOf(contactWeb).getLastLoadedUrl() != null);
        assertEquals("https://helpdesk.example/faq/10661001", shadowOf(contactWeb).getLastLoadedUrl());
        assertEquals("Contact us", contact.getSupportActionBar().getTitle().toString());
    }
}
