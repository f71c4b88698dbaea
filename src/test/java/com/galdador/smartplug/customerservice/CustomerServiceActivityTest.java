package com.galdador.smartplug.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 27: Help and Contact us read the stand-in helpdesk's FAQ and open an item. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceActivityTest {

    private CustomerServiceActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceActivity.class);
        intent.putExtra("com.galdador.smartplug.customerservice.EXTRA_CUSTOMER_TYPE", type);
        return Robolectric.buildActivity(CustomerServiceActivity.class, intent).setup().get();
    }

    @Test
    public void helpListsTheFaqAndContactUsOpensItsPage() {
        CustomerServiceActivity help = open(CustomerServiceActivity.TYPE_HELP);
        final RecyclerView list = help.findViewById(R.id.list_view);
        final WebView web = help.findViewById(R.id.webview);
        StandIn.waitFor("the FAQ list", 20000, () -> list.getAdapter().getItemCount() > 0);
        list.layout(0, 0, 1080, 4000);

        // Both pages of the list, without the contact item.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("How do I add a smart plug?",
                ((TextView) list.getChildAt(0).findViewById(R.id.text_key)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("http://helpdesk.example/faq/10661003", shadowOf(web).getLastLoadedUrl());

        CustomerServiceActivity contact = open(CustomerServiceActivity.TYPE_CONTACT_US);
        final WebView contactWeb = contact.findViewById(R.id.webview);
        StandIn.waitFor("the contact page", 20000, () -> shadowOf(contactWeb).getLastLoadedUrl() != null);
        assertEquals("http://helpdesk.example/faq/10661001", shadowOf(contactWeb).getLastLoadedUrl());
        assertEquals("Contact us", contact.getSupportActionBar().getTitle().toString());
        assertFalse(contact.findViewById(R.id.list_view).getVisibility() == View.VISIBLE);
    }
}
