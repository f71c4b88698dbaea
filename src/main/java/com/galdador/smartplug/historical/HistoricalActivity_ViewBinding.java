/*
 * Connects a HistoricalActivity to its layout. The constructor finds each required view in source
 * by id, casts it, and stores it in the matching field of target. It also gives the exit icon a
 * debounced click listener that calls target.onClick(). unbind reverses this: it nulls every bound
 * field, detaches that listener and drops the target reference, so a second unbind throws
 * IllegalStateException.
 */
package com.galdador.smartplug.historical;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class HistoricalActivity_ViewBinding<T extends HistoricalActivity> implements Unbinder {
  protected T target;

  private View viewIconExit;

  @UiThread
  public HistoricalActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", TextView.class);
    target.mTextKey = Utils.findRequiredViewAsType(source, R.id.text_key, "field 'mTextKey'", TextView.class);
    // The exit icon is fetched as a plain View because it is used twice: it is cast into mIconExit
    // and kept in viewIconExit so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.icon_exit, "field 'mIconExit' and method 'onClick'");
    target.mIconExit = Utils.castView(view, R.id.icon_exit, "field 'mIconExit'", TextView.class);
    viewIconExit = view;
    // The debouncing listener filters repeated clicks in quick succession before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tablayout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTextPower = Utils.findRequiredViewAsType(source, R.id.text_power, "field 'mTextPower'", TextView.class);
    target.mTextMoney = Utils.findRequiredViewAsType(source, R.id.text_money, "field 'mTextMoney'", TextView.class);
    target.mTextAvgTitle = Utils.findRequiredViewAsType(source, R.id.text_avg_title, "field 'mTextAvgTitle'", TextView.class);
    target.mTextAvg = Utils.findRequiredViewAsType(source, R.id.text_avg, "field 'mTextAvg'", TextView.class);
    target.mTextCo2 = Utils.findRequiredViewAsType(source, R.id.text_co2, "field 'mTextCo2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so clearing twice fails loudly instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mIcon = null;
    target.mTextKey = null;
    target.mIconExit = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mTextPower = null;
    target.mTextMoney = null;
    target.mTextAvgTitle = null;
    target.mTextAvg = null;
    target.mTextCo2 = null;

    // Removing the listener drops the view's reference to the anonymous listener and, through it,
    // to target, so no onClick reaches the activity after unbinding.
    viewIconExit.setOnClickListener(null);
    viewIconExit = null;

    this.target = null;
  }
}
