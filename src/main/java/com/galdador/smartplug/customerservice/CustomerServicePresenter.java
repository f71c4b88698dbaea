/*
 * Fetches the department FAQ list from a help-desk web service on a background AsyncTask and hands
 * the result to the view. The first request uses the device language. If the server reports a
 * status other than Success, it retries once in English. Items from that response and from any
 * NextURL pages are filtered by type. Help keeps every item except the one whose FaqID equals
 * ID_CONTACT_US; contact-us keeps only that item and stops. onPostExecute then picks the view
 * callback: failure when the list is empty, the single link for contact-us, and the list
 * otherwise.
 */
package com.galdador.smartplug.customerservice;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CustomerServicePresenter implements CustomerServiceContract.ActionsListener {
    private static final String TAG = CustomerServicePresenter.class.getSimpleName();

    private static final String CUSTOMER_SERVICE_URL = "https://helpdesk.example/api/onlinefaq/deptfaq";
    /**
     * FaqID that separates the contact-us entry from the help items; it is compared as a string.
     */
    private static final String ID_CONTACT_US = "10661001";
    /**
     * Compared case-insensitively against the "Status" field of each response.
     */
    private static final String STATUS_SUCCESS = "Success";

    private static final String JSON_TAG_DEPT_ID = "DeptID";
    private static final String JSON_TAG_FAQ_ID = "FaqID";
    private static final String JSON_TAG_TITLE = "Title";
    private static final String JSON_TAG_LINK_URL = "LinkURL";
    private static final String JSON_TAG_LANG_CODE = "LangCode";

    @NonNull
    private Context mContext = null;
    @NonNull
    private CustomerServiceContract.View mView = null;

    CustomerServicePresenter(@NonNull Context context, @NonNull CustomerServiceContract.View view) {
        this.mContext = context;
        this.mView = view;
    }

    @Override
    public void loadContentUrl(String type) {
        // Each call creates a new task on the thread pool executor, so overlapping calls, such as
        // repeated onStart, run in parallel and each reports to the view.
        new LoadContentUrlTask(type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadContentUrlTask extends AsyncTask<Void, Void, ArrayList<FaqItem>> {
        private String mType = null;
        private String mUrl = null;
        private String mDefaultUrl = null;

        LoadContentUrlTask(String type) {
            mType = type;

            // getLanguage gives the lowercase language code, such as "de" for German; mDefaultUrl
            // is the same request fixed to English.
            final String language = Locale.getDefault().getLanguage();
            final String parameters = "?langcode=" + language + "&os=android&deptId=106";
            mUrl = CUSTOMER_SERVICE_URL + parameters;
            mDefaultUrl = CUSTOMER_SERVICE_URL + "?langcode=en&os=android&deptId=106";
        }

        @Override
        protected ArrayList<FaqItem> doInBackground(Void... params) {
            // Stays empty on any network, HTTP, status or JSON failure, which onPostExecute
            // reports as loadContentUrlFailed.
            ArrayList<FaqItem> faqList = new ArrayList<>();
            HttpURLConnection connection = null;

            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                int responseCode = connection.getResponseCode();
                // Reads the body from the normal or the error stream, and yields "" if neither
                // exists.
                String response = getResponseString(connection);
                Log.i(TAG, "result code: " + responseCode + ", response: " + response);

                // A non-200 first response skips all parsing and returns the empty list.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("Status", "");
                    // A missing Status reads as "" and counts as failure; the English URL is then
                    // tried once, and if it also fails by code or status the empty list is
                    // returned.
                    if (!status.equalsIgnoreCase(STATUS_SUCCESS)) {
                        Log.e(TAG, "Get faq list error! " + status + ", load default page");

                        url = new URL(mDefaultUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        responseCode = connection.getResponseCode();
                        response = getResponseString(connection);
                        Log.i(TAG, "default page result code: " + responseCode + ", response: " + response);

                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            return faqList;
                        }

                        jsonObject = new JSONObject(response);
                        status = jsonObject.optString("Status", "");
                        if (!status.equalsIgnoreCase(STATUS_SUCCESS)) {
                            return faqList;
                        }
                    }

                    // A missing or empty Data array is not an error; paging via NextURL still
                    // follows.
                    JSONArray jsonArray = jsonObject.optJSONArray("Data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final FaqItem item = new FaqItem(jsonArray.getJSONObject(i));
                            // Example: with FaqIDs A, ID_CONTACT_US, B, type help yields A and B,
                            // while contact-us returns as soon as the matching item appears,
                            // giving a one-item list and fetching no later pages.
                            if (item.faqID.equals(ID_CONTACT_US)) {
                                if (mType.equals(CustomerServiceActivity.TYPE_CONTACT_US)) {
                                    faqList.add(item);
                                    return faqList;
                                }
                            } else if (mType.equals(CustomerServiceActivity.TYPE_HELP)) {
                                faqList.add(item);
                            }
                        }
                    }

                    // An absent NextURL reads as "" and ends paging at once.
                    String nextUrl = jsonObject.optString("NextURL", "");

                    // Follow the paged results until the server stops returning a next page
                    while (!TextUtils.isEmpty(nextUrl)) {
                        Log.i(TAG, "get customer service content url: " + nextUrl);

                        url = new URL(nextUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        responseCode = connection.getResponseCode();
                        response = getResponseString(connection);
                        Log.i(TAG, "result code: " + responseCode + ", response: " + response);

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            jsonObject = new JSONObject(response);
                            status = jsonObject.optString("Status", "");
                            // A failed page stops paging but keeps the items already collected,
                            // unlike a failed first request.
                            if (!status.equalsIgnoreCase(STATUS_SUCCESS)) {
                                Log.e(TAG, "Get faq list error! " + status);
                                break;
                            }

                            jsonArray = jsonObject.optJSONArray("Data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    final FaqItem item = new FaqItem(jsonArray.getJSONObject(i));
                                    if (item.faqID.equals(ID_CONTACT_US)) {
                                        if (mType.equals(CustomerServiceActivity.TYPE_CONTACT_US)) {
                                            faqList.add(item);
                                            return faqList;
                                        }
                                    } else if (mType.equals(CustomerServiceActivity.TYPE_HELP)) {
                                        faqList.add(item);
                                    }
                                }
                            }

                            nextUrl = jsonObject.optString("NextURL", "");
                        } else {
                            // A non-200 page likewise ends paging with the earlier items kept.
                            break;
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                // An IOException or JSONException at any step ends the task with whatever was
                // collected before it.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return faqList;
        }

        private String getResponseString(HttpURLConnection urlConnection) {
            String result = "";
            BufferedReader br = null;
            InputStream is;

            if (urlConnection != null) {
                try {
                    // For status 400 and above the body is on getErrorStream, since getInputStream
                    // would throw.
                    if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        is = urlConnection.getErrorStream();
                    } else {
                        is = urlConnection.getInputStream();
                    }
                    if (is == null) {
                        return result;
                    }

                    br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response = new StringBuilder();
                    String readLine;
                    // Counts lines so that "\n" goes between lines but not after the last one;
                    // readLine strips the original line endings.
                    int i = 0;
                    while ((readLine = br.readLine()) != null) {
                        if (i > 0) {
                            response.append("\n");
                        }

                        response.append(readLine);

                        i++;
                    }
                    br.close();
                    result = response.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground and shows the same waiting dialog the
            // web view uses.
            mView.setProgressIndicator(true);
        }

        @Override
        protected void onPostExecute(ArrayList<FaqItem> faqItems) {
            super.onPostExecute(faqItems);

            mView.setProgressIndicator(false);
            // An empty list means either a failure or no matching item; for contact-us, a
            // non-empty list holds exactly one item.
            if (faqItems.size() == 0) {
                mView.loadContentUrlFailed();
            } else if (mType.equals(CustomerServiceActivity.TYPE_CONTACT_US)) {
                // Contact-us skips the list and opens that one item's link directly in the web
                // view.
                mView.showContentUrl(faqItems.get(0).linkUrl);
            } else {
                mView.showFaqList(faqItems);
            }
        }
    }

    /**
     * One entry of a response's Data array; the adapter shows title and a tap opens linkUrl.
     */
    class FaqItem {
        public int deptID;
        public String faqID;
        public String title;
        public String linkUrl;
        public String langCode;

        public FaqItem() {
        }

        public FaqItem(JSONObject jsonObject) {
            // Missing fields become -1 or the empty string instead of raising a JSONException.
            deptID = jsonObject.optInt(JSON_TAG_DEPT_ID, -1);
            faqID = jsonObject.optString(JSON_TAG_FAQ_ID, "");
            title = jsonObject.optString(JSON_TAG_TITLE, "");
            linkUrl = jsonObject.optString(JSON_TAG_LINK_URL, "");
            langCode = jsonObject.optString(JSON_TAG_LANG_CODE, "");
        }
    }
}
