/*
 * Pairs the presenter's actions with the view callbacks they drive for account activation. The
 * activity implements View and calls ActionsListener, and the presenter answers through View.
 */
package com.galdador.aopiot.ccm.accounts;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;

public class AccountActivationContract {

    interface ActionsListener {

        void activateAccount(String username, String password, String country, String token);

        void changeEmail(AopIotBeingManagementApi.UserInfo signupInfo);

        void resendEmail(String email);
    }

    interface View {

        void setProgressIndicator(boolean active,String msg);

        void showActivateSuccess();

        void showActivateFail();

        void showToast(String msg);
    }
}
