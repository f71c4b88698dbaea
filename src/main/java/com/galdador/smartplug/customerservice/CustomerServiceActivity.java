/*
 * Shows either a contact page or a help FAQ list on one screen, chosen by the intent extra, using
 * a RecyclerView for the list and a WebView for pages. On every onStart it asks the presenter to
 * load content for the type. The presenter answers with showContentUrl, showFaqList or
 * loadContentUrlFailed. Tapping an FAQ row loads its link in the web view. Back steps through web
 * history, then returns to the list, then closes. The clearHistory flag ties each top-level load
 * to a history wipe in onPageFinished.
 */
package com.galdador.smartplug.customerservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.utils.DialogUtils;

import java.util.ArrayList;

public class CustomerServiceActivity extends BaseActivity implements CustomerServiceContract.View {
    private static final String TAG = CustomerServiceActivity.class.getSimpleName();

    /**
     * Key of the intent extra whose value should be TYPE_CONTACT_US or TYPE_HELP; it sets the
     * toolbar title and decides what the presenter returns.
     */
    public static final String EXTRA_CUSTOMER_TYPE = "com.galdador.smartplug.customerservice.EXTRA_CUSTOMER_TYPE";
    public static final String TYPE_CONTACT_US = "type_contact_us";
    public static final String TYPE_HELP = "type_help";

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.list_view) RecyclerView mListView;
    @BindView(R.id.webview) WebView mWebView;

    /**
     * Overwritten by the intent extra in onCreate, so this default only holds before that.
     */
    private String mType = TYPE_HELP;
    private CustomerServiceContract.ActionsListener mActionsListener;

    private ItemsAdapter mItemsAdapter = null;
    /**
     * Last list passed to showFaqList; the adapter reads this field directly, and onBackPressed
     * uses it to decide whether there is a list to go back to.
     */
    private ArrayList<CustomerServicePresenter.FaqItem> mFaqItems;
    /**
     * Set by showContentUrl and consumed once in onPageFinished, so each top-level load starts a
     * fresh history and back cannot return to a previously opened FAQ page.
     */
    private boolean clearHistory = false;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);
        ButterKnife.bind(this);

        final Intent intent = getIntent();
        mType = intent.getStringExtra(EXTRA_CUSTOMER_TYPE);
        // A type matching neither constant leaves the toolbar title unchanged.
        if (mType.equals(TYPE_CONTACT_US)) {
            mToolbar.setTitle(R.string.contact_us);
        } else if (mType.equals(TYPE_HELP)) {
            mToolbar.setTitle(R.string.help);
        }
        setSupportActionBar(mToolbar);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start shows the shared waiting dialog; onPageFinished dismisses it.
                setProgressIndicator(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressIndicator(false);
                // The web view first becomes visible when a page has finished loading; showFaqList
                // hides it again.
                if (mWebView.getVisibility() == View.GONE) {
                    mWebView.setVisibility(View.VISIBLE);
                }
                // Clearing waits until the new page has finished, because history cleared before
                // the load would still keep the previous page; that is why showContentUrl only
                // sets the flag.
                if (clearHistory) {
                    mWebView.clearHistory();
                    clearHistory = false;
                } else {
                    super.onPageFinished(view, url);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loading the link in this same view and returning true keeps navigation inside
                // the screen; this overload is used from API 21, and the String overload below on
                // older versions.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomerServiceActivity.this);
                builder.setTitle(R.string.ssl_certification_error);
                builder.setMessage(R.string.ssl_certification_error_message);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The presenter gets the application context and this activity as the view it reports back
        // to.
        mActionsListener = new CustomerServicePresenter(getApplicationContext(), this);

        mListView.setLayoutManager(new LinearLayoutManager(this));
        mItemsAdapter = new ItemsAdapter();
        mListView.setAdapter(mItemsAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so coming back to the activity reloads the content and resets the
        // screen to the list or the contact page.
        mActionsListener.loadContentUrl(mType);
    }

    @Override
    public void onBackPressed() {
        // Back order is web history first, then the FAQ list if one was loaded, then a normal
        // finish; for contact-us mFaqItems stays null, so back leaves after the web history runs
        // out.
        if (mWebView.getVisibility() == View.VISIBLE) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else if (mFaqItems != null && mFaqItems.size() > 0) {
                showFaqList(mFaqItems);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setProgressIndicator(boolean active) {
        if (active) {
            // The presenter and the web view client both drive this one waiting dialog through
            // DialogUtils.
            DialogUtils.showWaitingDialog(this);
        } else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showContentUrl(String url) {
        // Only the list is hidden here; the web view becomes visible in onPageFinished.
        mListView.setVisibility(View.GONE);
        clearHistory = true;

        mWebView.loadUrl(url);
    }

    @Override
    public void showFaqList(ArrayList<CustomerServicePresenter.FaqItem> faqItems) {
        mListView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);

        mFaqItems = faqItems;
        // All rows are refreshed because the whole list reference has been replaced.
        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadContentUrlFailed() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Not cancelable, so only OK dismisses it; the screen behind keeps whatever it showed
        // before.
        dialog.setMessage(R.string.operation_failed)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Reads mFaqItems from the enclosing activity instead of holding its own copy; the count is
     * zero until a list arrives.
     */
    class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final Context context = parent.getContext();
            // Rows reuse the settings item layout, whose text_key view shows the title.
            final View view = LayoutInflater.from(context).inflate(R.layout.activity_setting_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final CustomerServicePresenter.FaqItem item = mFaqItems.get(position);
            holder.text.setText(item.title);
        }

        @Override
        public int getItemCount() {
            return mFaqItems == null ? 0 : mFaqItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView text;

            ViewHolder(View itemView) {
                super(itemView);

                text = (TextView) itemView.findViewById(R.id.text_key);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the row is being removed or the
                // data is mid-update; such taps are ignored.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Opening an FAQ goes through showContentUrl, so its history is cleared and back
                // returns to the list.
                showContentUrl(mFaqItems.get(position).linkUrl);
            }
        }
    }
}
