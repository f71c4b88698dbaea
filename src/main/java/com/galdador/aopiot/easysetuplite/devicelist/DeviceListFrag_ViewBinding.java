/*
 * Connects DeviceListFrag's @BindView fields to views in an inflated layout and later clears them.
 * The constructor looks up each id in the source view, requiring the view to exist and, for typed
 * fields, to be of the given class; the error names the field otherwise. unbind nulls every field
 * and drops the target, so the fragment must not use those views afterwards.
 */
package com.galdador.aopiot.easysetuplite.devicelist;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class DeviceListFrag_ViewBinding<T extends DeviceListFrag> implements Unbinder {
  protected T target;

  @UiThread
  public DeviceListFrag_ViewBinding(T target, View source) {
    this.target = target;

    target.mSearchingDeviceView = Utils.findRequiredView(source, R.id.searching_device, "field 'mSearchingDeviceView'");
    target.mSearchingIcon = Utils.findRequiredViewAsType(source, R.id.searching_icon, "field 'mSearchingIcon'", ImageView.class);
    target.mDeviceListView = Utils.findRequiredView(source, R.id.device_list_view, "field 'mDeviceListView'");
    target.mDeviceNotFoundView = Utils.findRequiredViewAsType(source, R.id.device_not_found_view, "field 'mDeviceNotFoundView'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.device_list, "field 'mListView'", ListView.class);
    target.mPageIndicator = Utils.findRequiredView(source, R.id.page_indicator, "field 'mPageIndicator'");
    target.mConnectingDeviceView = Utils.findRequiredView(source, R.id.connecting_device, "field 'mConnectingDeviceView'");
    target.mConnectingIcon = Utils.findRequiredViewAsType(source, R.id.connecting_icon, "field 'mConnectingIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since the first one clears target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSearchingDeviceView = null;
    target.mSearchingIcon = null;
    target.mDeviceListView = null;
    target.mDeviceNotFoundView = null;
    target.mListView = null;
    target.mPageIndicator = null;
    target.mConnectingDeviceView = null;
    target.mConnectingIcon = null;

    // Releasing the fragment reference means this binding no longer keeps it reachable.
    this.target = null;
  }
}
