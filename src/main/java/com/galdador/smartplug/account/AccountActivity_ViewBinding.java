/*
 * Connects AccountActivity's views and clicks to the layout, then disconnects them. The
 * constructor stores each required view in the activity's fields. Both the change-password and
 * sign-out texts call the same onViewClicked, which tells them apart by the view it gets. unbind
 * undoes all of this once; a second call throws.
 */
package com.galdador.smartplug.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class AccountActivity_ViewBinding<T extends AccountActivity> implements Unbinder {
  protected T target;

  private View textChangePasswordView;

  private View textSignoutView;

  @UiThread
  public AccountActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTextName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'mTextName'", TextView.class);
    target.mTextEmail = Utils.findRequiredViewAsType(source, R.id.text_email, "field 'mTextEmail'", TextView.class);
    target.mTextCountry = Utils.findRequiredViewAsType(source, R.id.text_country, "field 'mTextCountry'", TextView.class);
    target.mImageUser = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'mImageUser'", ImageView.class);
    View view;
    // The quoted description is used only in the error Utils raises when this id is missing from
    // the layout.
    view = Utils.findRequiredView(source, R.id.text_change_password, "method 'onViewClicked'");
    textChangePasswordView = view;
    // The debouncing listener drops further clicks until the current one has been handled, so a
    // quick double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_signout, "method 'onViewClicked'");
    textSignoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mTextName = null;
    target.mTextEmail = null;
    target.mTextCountry = null;
    target.mImageUser = null;

    // The listeners are removed before the references are dropped, so the views no longer hold the
    // activity through the anonymous listeners.
    textChangePasswordView.setOnClickListener(null);
    textChangePasswordView = null;
    textSignoutView.setOnClickListener(null);
    textSignoutView = null;

    this.target = null;
  }
}
