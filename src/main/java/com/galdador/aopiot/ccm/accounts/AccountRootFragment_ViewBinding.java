/*
 * Links the view fields of AccountRootFragment to views in the inflated layout and clears them
 * again. The constructor looks up each id under the source view and fails if a required view is
 * missing or of the wrong type; unbind sets every field back to null.
 */
package com.galdador.aopiot.ccm.accounts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.aopiot.ccm.R;

public class AccountRootFragment_ViewBinding<T extends AccountRootFragment> implements Unbinder {
  protected T target;

  @UiThread
  public AccountRootFragment_ViewBinding(T target, View source) {
    this.target = target;

    // mRootView is looked up as a plain View because only its background is changed.
    target.mRootView = Utils.findRequiredView(source, R.id.root, "field 'mRootView'");
    target.mImageLogo = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImageLogo'", ImageView.class);
    target.mEditEmail = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'mEditEmail'", EditText.class);
    target.mEditPassword = Utils.findRequiredViewAsType(source, R.id.edit_password, "field 'mEditPassword'", EditText.class);
    target.mTextSignIn = Utils.findRequiredViewAsType(source, R.id.text_sign_in, "field 'mTextSignIn'", TextView.class);
    target.mTextForgotPwd = Utils.findRequiredViewAsType(source, R.id.text_forgot, "field 'mTextForgotPwd'", TextView.class);
    target.mTextErrMsg = Utils.findRequiredViewAsType(source, R.id.text_error_msg, "field 'mTextErrMsg'", TextView.class);
    target.mTextSignUp = Utils.findRequiredViewAsType(source, R.id.text_sign_up, "field 'mTextSignUp'", TextView.class);
    target.mBtnSignInGoogle = Utils.findRequiredViewAsType(source, R.id.button_sign_in_googleplus, "field 'mBtnSignInGoogle'", ImageButton.class);
    target.mBtnFacebook = Utils.findRequiredViewAsType(source, R.id.button_sign_in_facebook, "field 'mBtnFacebook'", ImageButton.class);
    target.mTextTosPp = Utils.findRequiredViewAsType(source, R.id.text_tos, "field 'mTextTosPp'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the target reference was already cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRootView = null;
    target.mImageLogo = null;
    target.mEditEmail = null;
    target.mEditPassword = null;
    target.mTextSignIn = null;
    target.mTextForgotPwd = null;
    target.mTextErrMsg = null;
    target.mTextSignUp = null;
    target.mBtnSignInGoogle = null;
    target.mBtnFacebook = null;
    target.mTextTosPp = null;

    // Dropping the target reference marks these bindings as cleared and lets the fragment be
    // released.
    this.target = null;
  }
}
