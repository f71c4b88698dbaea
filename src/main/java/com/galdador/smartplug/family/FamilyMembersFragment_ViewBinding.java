/*
 * Binds a FamilyMembersFragment's mListView to the list_view RecyclerView inside source, and
 * unbind nulls it and the target, throwing if called twice.
 */
package com.galdador.smartplug.family;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class FamilyMembersFragment_ViewBinding<T extends FamilyMembersFragment> implements Unbinder {
  protected T target;

  @UiThread
  public FamilyMembersFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;

    // Clearing the target last is what lets the null check above catch a repeated unbind.
    this.target = null;
  }
}
