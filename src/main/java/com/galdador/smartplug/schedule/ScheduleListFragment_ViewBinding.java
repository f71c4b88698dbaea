/*
 * Fills and clears the two view fields of a ScheduleListFragment for ButterKnife. The constructor
 * looks up each id in the inflated view and casts it to the field type, and unbind sets both
 * fields back to null.
 */
package com.galdador.smartplug.schedule;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;
import com.galdador.smartplug.widget.ScheduleListView;

public class ScheduleListFragment_ViewBinding<T extends ScheduleListFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ScheduleListFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, and the
    // quoted field name appears in that error.
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_device_info, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mScheduleListView = Utils.findRequiredViewAsType(source, R.id.schedule_list, "field 'mScheduleListView'", ScheduleListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of passing quietly; setting target to null below is what
    // marks the bindings as cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSwipeRefreshLayout = null;
    target.mScheduleListView = null;

    this.target = null;
  }
}
