/*
 * Binds an EventHistoryActivity's toolbar, device spinner, spinner arrow text and event list from
 * a source view, and unbind clears those four fields plus the target. Binding comes before unbind,
 * and a second unbind throws IllegalStateException.
 */
package com.galdador.smartplug.eventhistory;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class EventHistoryActivity_ViewBinding<T extends EventHistoryActivity> implements Unbinder {
  protected T target;

  @UiThread
  public EventHistoryActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSpinnerDevice = Utils.findRequiredViewAsType(source, R.id.spinner_device, "field 'mSpinnerDevice'", Spinner.class);
    target.mTextSpinnerArrow = Utils.findRequiredViewAsType(source, R.id.text_spinner_arrow, "field 'mTextSpinnerArrow'", TextView.class);
    // The list is found by id event_list, not list_view as in the other bindings, although the
    // field is again named mListView.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.event_list, "field 'mListView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mSpinnerDevice = null;
    target.mTextSpinnerArrow = null;
    target.mListView = null;

    this.target = null;
  }
}
