/*
 * Butter Knife view binding for DashboardFragment. The constructor looks up each required view in
 * the source layout and assigns five of them into the fragment's fields. It also attaches
 * debounced click listeners to btn_add and wrapper_empty_device, both calling onAddDeviceClick.
 * unbind reverses this by nulling those fields, detaching both listeners and clearing target, so
 * each binding can be unbound only once.
 */
package com.galdador.smartplug.dashboard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class DashboardFragment_ViewBinding<T extends DashboardFragment> implements Unbinder {
  /**
   * Holds the fragment until unbind; a null value afterwards marks the bindings as cleared.
   */
  protected T target;

  /**
   * Kept only so unbind can detach the listener from btn_add, which no fragment field stores.
   */
  private View viewBtnAdd;

  /**
   * The same view as mEmptyView, held separately because unbind nulls the fragment field before
   * detaching its listener.
   */
  private View viewWrapperEmptyDevice;

  @UiThread
  public DashboardFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, and the description string is
    // used in that error message.
    view = Utils.findRequiredView(source, R.id.text_add, "field 'mTextAdd'");
    target.mTextAdd = Utils.castView(view, R.id.text_add, "field 'mTextAdd'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_add, "method 'onAddDeviceClick'");
    viewBtnAdd = view;
    // The debouncing listener ignores repeat clicks until it re-enables itself, so a fast double
    // tap triggers onAddDeviceClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddDeviceClick();
      }
    });
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.deviceTab, "field 'mTabLayout'", TabLayout.class);
    // Left as a plain View, so unlike the other fields no cast is made.
    target.mEmptyView = Utils.findRequiredView(source, R.id.wrapper_empty_device, "field 'mEmptyView'");
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_device, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    // The empty-state view shares onAddDeviceClick with btn_add.
    view = Utils.findRequiredView(source, R.id.wrapper_empty_device, "method 'onAddDeviceClick'");
    viewWrapperEmptyDevice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddDeviceClick();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of reaching the already-nulled listener fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextAdd = null;
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mEmptyView = null;
    target.mSwipeRefreshLayout = null;

    // Removing the listeners drops the anonymous classes' reference to the fragment held by these
    // views.
    viewBtnAdd.setOnClickListener(null);
    viewBtnAdd = null;
    viewWrapperEmptyDevice.setOnClickListener(null);
    viewWrapperEmptyDevice = null;

    this.target = null;
  }
}
