/*
 * Defines the two sides of the customer-service screen: View is what the presenter calls back, and
 * ActionsListener is what the activity calls to start a load.
 */
package com.galdador.smartplug.customerservice;

import java.util.ArrayList;

class CustomerServiceContract {
    interface View {
        void setProgressIndicator(boolean active);
        void showContentUrl(String url);
        void showFaqList(ArrayList<CustomerServicePresenter.FaqItem> faqItems);
        void loadContentUrlFailed();
    }

    interface ActionsListener {
        void loadContentUrl(String type);
    }
}
