/*
 * Wires a DevicePage's view fields to views found under a given root view, sends clicks on six of
 * those views to the page's onButtonClick, and undoes all of it in unbind. The constructor looks
 * up each view by resource id. Where a field has a narrower type, it checks the view against that
 * type. It also keeps the six clickable views in private fields so unbind can detach their
 * listeners later. unbind nulls every field it set on the target, clears those listeners and drops
 * the target, so a second call fails.
 */
package com.galdador.smartplug.dashboard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;
import com.github.mikephil.charting.charts.BarChart;

/**
 * Typed on T so the target field keeps the page's exact type, which may be DevicePage or a
 * subclass of it.
 */
public class DevicePage_ViewBinding<T extends DevicePage> implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as the sign that bindings were
   * already cleared.
   */
  protected T target;

  /**
   * Held only so unbind can remove the click listener set on this view, and the other five View
   * fields below serve the same purpose for their views.
   */
  private View wrapperCurrentInfoView;

  private View chartView;

  private View buttonSwitchView;

  private View wrapperSettingView;

  private View wrapperTimerView;

  private View buttonEnergySavingView;

  @UiThread
  public DevicePage_ViewBinding(final T target, View source) {
    this.target = target;

    target.mTextMonth = Utils.findRequiredViewAsType(source, R.id.text_month_total, "field 'mTextMonth'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mProgressBar'", ProgressBar.class);
    target.mImageGraduation = Utils.findRequiredViewAsType(source, R.id.image_graduation, "field 'mImageGraduation'", ImageView.class);
    // The local view is reused for every clickable view, and each listener captures target rather
    // than view, so reassigning view later does not change earlier listeners.
    View view = Utils.findRequiredView(source, R.id.wrapper_current_info, "field 'mWrapperInfo' and method 'onButtonClick'");
    target.mWrapperInfo = view;
    wrapperCurrentInfoView = view;
    // The debouncing listener drops a click that arrives before clicks are re-enabled on the main
    // thread, so a fast double tap reaches onButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All six clickable views share this handler, so the page has to tell them apart by the
        // clicked view p0, for example by its id.
        target.onButtonClick(p0);
      }
    });
    target.mTextInfo = Utils.findRequiredViewAsType(source, R.id.text_info_current, "field 'mTextInfo'", TextView.class);
    target.mTextUnit = Utils.findRequiredViewAsType(source, R.id.text_unit_current, "field 'mTextUnit'", TextView.class);
    target.mTextZero = Utils.findRequiredViewAsType(source, R.id.text_power_zero, "field 'mTextZero'", TextView.class);
    target.mTextTarget = Utils.findRequiredViewAsType(source, R.id.text_power_target, "field 'mTextTarget'", TextView.class);
    view = Utils.findRequiredView(source, R.id.chart, "field 'mChart' and method 'onButtonClick'");
    // castView checks that the view already found is a BarChart, so mChart and chartView refer to
    // the same object.
    target.mChart = Utils.castView(view, R.id.chart, "field 'mChart'", BarChart.class);
    chartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    target.mProgressSwitch = Utils.findRequiredViewAsType(source, R.id.progress_switch, "field 'mProgressSwitch'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.button_switch, "field 'mButtonSwitch' and method 'onButtonClick'");
    target.mButtonSwitch = Utils.castView(view, R.id.button_switch, "field 'mButtonSwitch'", Button.class);
    buttonSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    target.mIconElectric = Utils.findRequiredViewAsType(source, R.id.text_electric_icon, "field 'mIconElectric'", TextView.class);
    target.mIconSchedule = Utils.findRequiredViewAsType(source, R.id.text_schedule_icon, "field 'mIconSchedule'", TextView.class);
    target.mIconSetting = Utils.findRequiredViewAsType(source, R.id.text_setting_icon, "field 'mIconSetting'", TextView.class);
    target.mTextSetting = Utils.findRequiredViewAsType(source, R.id.text_setting, "field 'mTextSetting'", TextView.class);
    target.mTextState = Utils.findRequiredViewAsType(source, R.id.text_state, "field 'mTextState'", TextView.class);
    target.mTextPowerInfo = Utils.findRequiredViewAsType(source, R.id.text_power_info, "field 'mTextPowerInfo'", TextView.class);
    target.mTextOffline = Utils.findRequiredViewAsType(source, R.id.text_offline, "field 'mTextOffline'", TextView.class);
    target.mImgDeviceBackground = Utils.findRequiredViewAsType(source, R.id.img_device_background, "field 'mImgDeviceBackground'", ImageView.class);
    // This field and mMaskOffline, mSwitchArea and mFirmwareUpdating are bound as plain View, so
    // any view type at their ids is accepted.
    target.mMaskOff = Utils.findRequiredView(source, R.id.mask_off, "field 'mMaskOff'");
    target.mMaskOffline = Utils.findRequiredView(source, R.id.mask_offline, "field 'mMaskOffline'");
    target.mScheduleTitle = Utils.findRequiredViewAsType(source, R.id.text_schedule_title, "field 'mScheduleTitle'", TextView.class);
    target.mScheduleTime = Utils.findRequiredViewAsType(source, R.id.text_schedule_time, "field 'mScheduleTime'", TextView.class);
    target.mPriceBanner = Utils.findRequiredViewAsType(source, R.id.price_banner_layout, "field 'mPriceBanner'", RelativeLayout.class);
    target.mRedCircleHint = Utils.findRequiredViewAsType(source, R.id.red_circle_hint, "field 'mRedCircleHint'", ImageView.class);
    target.mSwitchArea = Utils.findRequiredView(source, R.id.wrapper_switch_button, "field 'mSwitchArea'");
    target.mFirmwareUpdating = Utils.findRequiredView(source, R.id.wrapper_firmware_update, "field 'mFirmwareUpdating'");
    view = Utils.findRequiredView(source, R.id.wrapper_setting, "field 'mSettingTab' and method 'onButtonClick'");
    target.mSettingTab = view;
    wrapperSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wrapper_timer, "field 'mTimerTab' and method 'onButtonClick'");
    target.mTimerTab = view;
    wrapperTimerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_energy_saving, "field 'mBtnEnergySaving' and method 'onButtonClick'");
    // The view at this id must be an ImageButton, or the cast check fails before a listener is
    // attached.
    target.mBtnEnergySaving = Utils.castView(view, R.id.button_energy_saving, "field 'mBtnEnergySaving'", ImageButton.class);
    buttonEnergySavingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClick(p0);
      }
    });
  }

  /**
   * A subclass that overrides unbind must call this version, or the page's fields and these
   * listeners stay bound.
   */
  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind finds the target already null and throws here instead of clearing
    // the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the page's fields lets the page outlive its view hierarchy without holding on to
    // those views.
    target.mTextMonth = null;
    target.mProgressBar = null;
    target.mImageGraduation = null;
    target.mWrapperInfo = null;
    target.mTextInfo = null;
    target.mTextUnit = null;
    target.mTextZero = null;
    target.mTextTarget = null;
    target.mChart = null;
    target.mProgressSwitch = null;
    target.mButtonSwitch = null;
    target.mIconElectric = null;
    target.mIconSchedule = null;
    target.mIconSetting = null;
    target.mTextSetting = null;
    target.mTextState = null;
    target.mTextPowerInfo = null;
    target.mTextOffline = null;
    target.mImgDeviceBackground = null;
    target.mMaskOff = null;
    target.mMaskOffline = null;
    target.mScheduleTitle = null;
    target.mScheduleTime = null;
    target.mPriceBanner = null;
    target.mRedCircleHint = null;
    target.mSwitchArea = null;
    target.mFirmwareUpdating = null;
    target.mSettingTab = null;
    target.mTimerTab = null;
    target.mBtnEnergySaving = null;

    // Each listener captures target, so the listeners are detached to stop the views from keeping
    // the page reachable, and then the references are dropped.
    wrapperCurrentInfoView.setOnClickListener(null);
    wrapperCurrentInfoView = null;
    chartView.setOnClickListener(null);
    chartView = null;
    buttonSwitchView.setOnClickListener(null);
    buttonSwitchView = null;
    wrapperSettingView.setOnClickListener(null);
    wrapperSettingView = null;
    wrapperTimerView.setOnClickListener(null);
    wrapperTimerView = null;
    buttonEnergySavingView.setOnClickListener(null);
    buttonEnergySavingView = null;

    // Cleared last so that a repeated unbind is caught by the check at the top.
    this.target = null;
  }
}
