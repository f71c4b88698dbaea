/*
 * Attaches ChangeWifiActivity's view fields to the views found under a given root and wires four
 * clickable views to the activity's onClick. Each required lookup throws if the view is missing or
 * of the wrong type, and the description string passed with it names the affected field in that
 * error. unbind reverses the work: it nulls every field, detaches the click listeners and marks
 * the binding as cleared.
 */
package com.galdador.aopiot.easysetuplite.changewifi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

/**
 * The type bound allows a subclass of the activity to be bound with the same code.
 */
public class ChangeWifiActivity_ViewBinding<T extends ChangeWifiActivity> implements Unbinder {
  protected T target;

  /**
   * The clickable views are kept so that unbind can detach their listeners.
   */
  private View iconExitView;

  private View wifiListBtnView;

  private View connectBtnView;

  private View confirmBtnView;

  @UiThread
  public ChangeWifiActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.text_key, "field 'mTitle'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.icon_exit, "field 'mExitBtn' and method 'onClick'");
    target.mExitBtn = Utils.castView(view, R.id.icon_exit, "field 'mExitBtn'", TextView.class);
    iconExitView = view;
    // Each of the four debounced listeners forwards to the same onClick, which then switches on
    // the clicked view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // Non-clickable views are only looked up and cast, with no listener attached.
    target.mWifiSsid = Utils.findRequiredViewAsType(source, R.id.wifi_ssid, "field 'mWifiSsid'", EditText.class);
    view = Utils.findRequiredView(source, R.id.wifi_list, "field 'mShowWifiListBtn' and method 'onClick'");
    target.mShowWifiListBtn = Utils.castView(view, R.id.wifi_list, "field 'mShowWifiListBtn'", TextView.class);
    wifiListBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.mWifiPwd = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mWifiPwd'", EditText.class);
    target.mShowPwdBtn = Utils.findRequiredViewAsType(source, R.id.show_password, "field 'mShowPwdBtn'", TextView.class);
    view = Utils.findRequiredView(source, R.id.connect_btn, "field 'mConnectBtn' and method 'onClick'");
    target.mConnectBtn = Utils.castView(view, R.id.connect_btn, "field 'mConnectBtn'", TextView.class);
    connectBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.mEnterWifiPasswordView = Utils.findRequiredViewAsType(source, R.id.enter_wifi_password_view, "field 'mEnterWifiPasswordView'", RelativeLayout.class);
    target.mNoDeviceFoundView = Utils.findRequiredViewAsType(source, R.id.no_device_found_view, "field 'mNoDeviceFoundView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.confirm_btn, "field 'mConfirmBtn' and method 'onClick'");
    target.mConfirmBtn = Utils.castView(view, R.id.confirm_btn, "field 'mConfirmBtn'", TextView.class);
    confirmBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.noDeviceFound = Utils.findRequiredViewAsType(source, R.id.no_device_found, "field 'noDeviceFound'", TextView.class);
    target.deviceResetDescription = Utils.findRequiredViewAsType(source, R.id.device_reset_description, "field 'deviceResetDescription'", TextView.class);
    target.mWifiListView = Utils.findRequiredViewAsType(source, R.id.wifi_list_view, "field 'mWifiListView'", RelativeLayout.class);
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and fails here instead of acting on cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitle = null;
    target.mExitBtn = null;
    target.mWifiSsid = null;
    target.mShowWifiListBtn = null;
    target.mWifiPwd = null;
    target.mShowPwdBtn = null;
    target.mConnectBtn = null;
    target.mEnterWifiPasswordView = null;
    target.mNoDeviceFoundView = null;
    target.mConfirmBtn = null;
    target.mProgress = null;
    target.noDeviceFound = null;
    target.deviceResetDescription = null;
    target.mWifiListView = null;
    target.mRefreshLayout = null;
    target.mListView = null;

    // Detaching the listeners stops the views from holding references back to the activity through
    // the anonymous classes.
    iconExitView.setOnClickListener(null);
    iconExitView = null;
    wifiListBtnView.setOnClickListener(null);
    wifiListBtnView = null;
    connectBtnView.setOnClickListener(null);
    connectBtnView = null;
    confirmBtnView.setOnClickListener(null);
    confirmBtnView = null;

    // Marks the binding as cleared so that any later unbind throws.
    this.target = null;
  }
}
