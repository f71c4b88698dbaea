package com.galdador.aopiot.ccm.accounts;

/**
 * Contract between the forgot password view and its actions listener.
 * </p>
 */
public class ForgotPasswordContract {
  /**
   * Operations the forgot-password screen offers to its actions listener.
   */
  interface View {

    void showProgressDialog();

    void dismissProgressDialog();

    void showToast(String message);

    void hideKeyboard();

    void requestForgotPasswordSuccess();
  }

  /**
   * Implemented by the side that asks for a password reset for the given email.
   */
  interface ActionsListener {

    void requestForgotPassword(String email);
  }

}
