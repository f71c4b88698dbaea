/*
 * Binds a FamilyActivity's toolbar and its toolbar_add text view from a source hierarchy, and
 * unbind nulls both fields and the target.
 */
package com.galdador.smartplug.family;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class FamilyActivity_ViewBinding<T extends FamilyActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FamilyActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // A missing toolbar_add view, or one that is not a TextView, makes this constructor throw.
    target.mTextAdd = Utils.findRequiredViewAsType(source, R.id.toolbar_add, "field 'mTextAdd'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind is one-shot: after it the target is null and this check throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mTextAdd = null;

    this.target = null;
  }
}
