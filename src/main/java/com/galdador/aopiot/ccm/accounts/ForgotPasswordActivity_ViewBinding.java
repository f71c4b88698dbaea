/*
 * Links the views of ForgotPasswordActivity: the toolbar, the submit text, the email field and the
 * three reset-password texts. Clicks on the submit text go to onButtonClick through a debouncing
 * listener, which drops further clicks that arrive in quick succession. unbind nulls the fields,
 * removes that listener and may run only once.
 */
package com.galdador.aopiot.ccm.accounts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.aopiot.ccm.R;

public class ForgotPasswordActivity_ViewBinding<T extends ForgotPasswordActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener from the same view.
   */
  private View viewTextSubmit;

  @UiThread
  public ForgotPasswordActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // One lookup serves both the field and the click handler, and the description names both so a
    // missing view reports each use.
    view = Utils.findRequiredView(source, R.id.text_submit, "field 'mTextSubmit' and method 'onButtonClick'");
    target.mTextSubmit = Utils.castView(view, R.id.text_submit, "field 'mTextSubmit'", TextView.class);
    viewTextSubmit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    target.mEditEmail = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'mEditEmail'", EditText.class);
    target.mTextResetPasswordStart = Utils.findRequiredViewAsType(source, R.id.text_forgot_password_start, "field 'mTextResetPasswordStart'", TextView.class);
    target.mTextResetPasswordEnd = Utils.findRequiredViewAsType(source, R.id.text_forgot_password_end, "field 'mTextResetPasswordEnd'", TextView.class);
    target.mTextResetPasswordEndMessage = Utils.findRequiredViewAsType(source, R.id.text_forgot_password_end_desc, "field 'mTextResetPasswordEndMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mTextSubmit = null;
    target.mEditEmail = null;
    target.mTextResetPasswordStart = null;
    target.mTextResetPasswordEnd = null;
    target.mTextResetPasswordEndMessage = null;

    // Removing the listener stops the view from keeping a reference to the activity through the
    // inner class.
    viewTextSubmit.setOnClickListener(null);
    viewTextSubmit = null;

    this.target = null;
  }
}
