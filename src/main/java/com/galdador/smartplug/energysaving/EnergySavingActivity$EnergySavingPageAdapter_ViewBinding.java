/*
 * Finds the ten page views of an inflated energy-saving page by id and stores them in the matching
 * fields of the target adapter, then clears those fields again on unbind. Both the constructor and
 * unbind run on the UI thread.
 */
package com.galdador.smartplug.energysaving;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

/**
 * Holds the adapter it bound so that unbind can clear the same instance later.
 */
public class EnergySavingActivity$EnergySavingPageAdapter_ViewBinding<T extends EnergySavingActivity.EnergySavingPageAdapter> implements Unbinder {
  protected T target;

  @UiThread
  public EnergySavingActivity$EnergySavingPageAdapter_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or the view has another class, and the
    // quoted field name appears in that error.
    target.mTvMonth = Utils.findRequiredViewAsType(source, R.id.tv_month, "field 'mTvMonth'", TextView.class);
    target.mTvPower = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'mTvPower'", TextView.class);
    target.mTvPowerUnit = Utils.findRequiredViewAsType(source, R.id.tv_power_unit, "field 'mTvPowerUnit'", TextView.class);
    target.mTvCo2 = Utils.findRequiredViewAsType(source, R.id.tv_co2, "field 'mTvCo2'", TextView.class);
    target.mTvCo2Unit = Utils.findRequiredViewAsType(source, R.id.tv_co2_unit, "field 'mTvCo2Unit'", TextView.class);
    target.mTvTips = Utils.findRequiredViewAsType(source, R.id.tv_tips, "field 'mTvTips'", TextView.class);
    target.mTvEmpTips = Utils.findRequiredViewAsType(source, R.id.tv_emp_tips, "field 'mTvEmpTips'", TextView.class);
    target.mImgBear = Utils.findRequiredViewAsType(source, R.id.img_bear, "field 'mImgBear'", ImageView.class);
    target.mImgIce = Utils.findRequiredViewAsType(source, R.id.img_ice, "field 'mImgIce'", ImageView.class);
    target.mLayoutIce = Utils.findRequiredViewAsType(source, R.id.layout_ice, "field 'mLayoutIce'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because the target reference is set to null at the end of the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTvMonth = null;
    target.mTvPower = null;
    target.mTvPowerUnit = null;
    target.mTvCo2 = null;
    target.mTvCo2Unit = null;
    target.mTvTips = null;
    target.mTvEmpTips = null;
    target.mImgBear = null;
    target.mImgIce = null;
    target.mLayoutIce = null;

    this.target = null;
  }
}
