/*
 * Looks up the account screen's toolbar and fragment container in the given source view and stores
 * them in the screen's fields. unbind clears both fields and the target, and it throws if called a
 * second time.
 */
package com.galdador.aopiot.ccm.accounts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.aopiot.ccm.R;

public class AccountManageActivity_ViewBinding<T extends AccountManageActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AccountManageActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mFragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'mFragmentContainer'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mFragmentContainer = null;

    this.target = null;
  }
}
