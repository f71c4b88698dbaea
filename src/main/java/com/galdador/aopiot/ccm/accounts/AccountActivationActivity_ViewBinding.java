/*
 * Connects the activation screen's views to its fields, and routes clicks on three texts to the
 * screen's handlers. The constructor looks up each view by id in the given source and fails if one
 * is missing or has the wrong type. It keeps the three clickable views so that unbind can detach
 * their listeners. unbind may run once: it clears the screen's fields, then the listeners, then
 * the target, and a second call throws.
 */
package com.galdador.aopiot.ccm.accounts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.aopiot.ccm.R;

/**
 * Binds the activation screen's toolbar, the two state layouts and their texts, and the three
 * clickable texts (button1, resend_email, change_email).
 */
public class AccountActivationActivity_ViewBinding<T extends AccountActivationActivity> implements Unbinder {
  /**
   * Set in the constructor and nulled at the end of unbind; a null value is what marks the
   * bindings as cleared.
   */
  protected T target;

  /**
   * Kept only so unbind can take the listener off this view after the screen's own field has been
   * nulled.
   */
  private View button1View;

  private View resendEmailView;

  private View changeEmailView;

  @UiThread
  public AccountActivationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description names both the field and the method, so the error for a missing view reports
    // both uses of it.
    view = Utils.findRequiredView(source, R.id.button1, "field 'mButton' and method 'onButtonClicked'");
    target.mButton = Utils.castView(view, R.id.button1, "field 'mButton'", TextView.class);
    button1View = view;
    // DebouncingOnClickListener lets one click through and ignores further clicks until the main
    // thread has handled it, so a quick double tap calls onButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClicked();
      }
    });
    target.mCheckEmailMessage = Utils.findRequiredViewAsType(source, R.id.check_email_message, "field 'mCheckEmailMessage'", TextView.class);
    target.mActivateMessage = Utils.findRequiredViewAsType(source, R.id.activate_message, "field 'mActivateMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.resend_email, "field 'mResendEmail' and method 'onResendEmailaClick'");
    target.mResendEmail = Utils.castView(view, R.id.resend_email, "field 'mResendEmail'", TextView.class);
    resendEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResendEmailaClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.change_email, "field 'mChangeEmail' and method 'onChangeEmailaClick'");
    target.mChangeEmail = Utils.castView(view, R.id.change_email, "field 'mChangeEmail'", TextView.class);
    changeEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeEmailaClick();
      }
    });
    target.mActivateLayout = Utils.findRequiredViewAsType(source, R.id.activate_layout, "field 'mActivateLayout'", LinearLayout.class);
    target.mCheckEmailLayout = Utils.findRequiredViewAsType(source, R.id.check_email_layout, "field 'mCheckEmailLayout'", LinearLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind would reach the null click views below, so it is stopped here with a clear
    // message instead.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mButton = null;
    target.mCheckEmailMessage = null;
    target.mActivateMessage = null;
    target.mResendEmail = null;
    target.mChangeEmail = null;
    target.mActivateLayout = null;
    target.mCheckEmailLayout = null;
    target.mToolbar = null;

    // The anonymous listeners hold the final target, so they are removed from the views
    // themselves; otherwise a view that outlives this binding would keep the screen reachable.
    button1View.setOnClickListener(null);
    button1View = null;
    resendEmailView.setOnClickListener(null);
    resendEmailView = null;
    changeEmailView.setOnClickListener(null);
    changeEmailView = null;

    this.target = null;
  }
}
