/*
 * Connects a HistoricalPage to its layout. The constructor finds each required view in source by
 * id, casts it to a TextView, BarChart or LinearLayout as its field needs, and stores it on
 * target. The details and hide texts also get debounced click listeners that both call
 * target.onClick with the clicked view, so the target tells them apart by the view passed in. A
 * missing id or a wrong view type makes the constructor fail with an exception naming the field.
 * unbind nulls every bound field, removes both listeners and clears target, and calling it again
 * throws IllegalStateException.
 */
package com.galdador.smartplug.historical;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;
import com.github.mikephil.charting.charts.BarChart;

public class HistoricalPage_ViewBinding<T extends HistoricalPage> implements Unbinder {
  protected T target;

  private View viewTextDetails;

  private View viewTextHide;

  @UiThread
  public HistoricalPage_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mTextCompare = Utils.findRequiredViewAsType(source, R.id.text_compare, "field 'mTextCompare'", TextView.class);
    target.mTextThan = Utils.findRequiredViewAsType(source, R.id.text_than, "field 'mTextThan'", TextView.class);
    target.mTextLastDate = Utils.findRequiredViewAsType(source, R.id.text_last_date, "field 'mTextLastDate'", TextView.class);
    target.mTextDate = Utils.findRequiredViewAsType(source, R.id.text_date, "field 'mTextDate'", TextView.class);
    // Fetched as a plain View so the same object can be cast into mTextDetails and kept in
    // viewTextDetails for unbind to detach.
    view = Utils.findRequiredView(source, R.id.text_details, "field 'mTextDetails' and method 'onClick'");
    target.mTextDetails = Utils.castView(view, R.id.text_details, "field 'mTextDetails'", TextView.class);
    viewTextDetails = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on unchanged. The hide text's listener does the same with its
        // own view, so one handler serves both.
        target.onClick(p0);
      }
    });
    // Same pattern as the details text: store the view for unbind, then attach a listener that
    // forwards to the shared onClick.
    view = Utils.findRequiredView(source, R.id.text_hide, "field 'mTextHide' and method 'onClick'");
    target.mTextHide = Utils.castView(view, R.id.text_hide, "field 'mTextHide'", TextView.class);
    viewTextHide = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The chart must be the charting library's BarChart. A view of another type under this id
    // fails the cast, and the exception names mChart.
    target.mChart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'mChart'", BarChart.class);
    // The Curr and Prev fields form two matching sets of date, power, dollar sign and money texts.
    target.mTextCompareDateCurr = Utils.findRequiredViewAsType(source, R.id.text_compare_date_curr, "field 'mTextCompareDateCurr'", TextView.class);
    target.mTextComparePowerCurr = Utils.findRequiredViewAsType(source, R.id.text_compare_power_curr, "field 'mTextComparePowerCurr'", TextView.class);
    target.mTextCompareDollarSignCurr = Utils.findRequiredViewAsType(source, R.id.text_compare_dollar_sign_curr, "field 'mTextCompareDollarSignCurr'", TextView.class);
    target.mTextCompareMoneyCurr = Utils.findRequiredViewAsType(source, R.id.text_compare_money_curr, "field 'mTextCompareMoneyCurr'", TextView.class);
    target.mTextCompareDatePrev = Utils.findRequiredViewAsType(source, R.id.text_compare_date_prev, "field 'mTextCompareDatePrev'", TextView.class);
    target.mTextComparePowerPrev = Utils.findRequiredViewAsType(source, R.id.text_compare_power_prev, "field 'mTextComparePowerPrev'", TextView.class);
    target.mTextCompareDollarSignPrev = Utils.findRequiredViewAsType(source, R.id.text_compare_dollar_sign_prev, "field 'mTextCompareDollarSignPrev'", TextView.class);
    target.mTextCompareMoneyPrev = Utils.findRequiredViewAsType(source, R.id.text_compare_money_prev, "field 'mTextCompareMoneyPrev'", TextView.class);
    target.mWrapperCompare = Utils.findRequiredViewAsType(source, R.id.wrapper_compare, "field 'mWrapperCompare'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared, so a repeated unbind throws rather
    // than touching stale fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextCompare = null;
    target.mTextThan = null;
    target.mTextLastDate = null;
    target.mTextDate = null;
    target.mTextDetails = null;
    target.mTextHide = null;
    target.mChart = null;
    target.mTextCompareDateCurr = null;
    target.mTextComparePowerCurr = null;
    target.mTextCompareDollarSignCurr = null;
    target.mTextCompareMoneyCurr = null;
    target.mTextCompareDatePrev = null;
    target.mTextComparePowerPrev = null;
    target.mTextCompareDollarSignPrev = null;
    target.mTextCompareMoneyPrev = null;
    target.mWrapperCompare = null;

    // Both listeners are detached before the references are dropped, so neither view can call
    // onClick on a page that has been unbound.
    viewTextDetails.setOnClickListener(null);
    viewTextDetails = null;
    viewTextHide.setOnClickListener(null);
    viewTextHide = null;

    this.target = null;
  }
}
