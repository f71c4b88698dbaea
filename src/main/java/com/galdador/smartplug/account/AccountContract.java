/*
 * Pairs the account screen with its presenter: View lists what the presenter may show, and
 * ActionsListener lists the requests the screen may make.
 */
package com.galdador.smartplug.account;

import java.util.HashMap;

class AccountContract {
    interface View {
        void showProgressDialog(boolean active);

        void logoutSuccess();

        void changePasswordSuccess();

        void showAlertDialog(String message);


        void showUserImage(String url);
    }

    interface ActionsListener {
        void logout();

        void changePassword(String oldPwd, String newPwd);

        void loadUserImageUrl(HashMap<String, String> providerIds);


        boolean isActiveNetworkConnected();
    }
}
