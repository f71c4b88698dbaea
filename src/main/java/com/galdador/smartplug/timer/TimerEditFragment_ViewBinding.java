/*
 * Binds a TimerEditFragment's layout to its fields and click handlers. The constructor looks up
 * each required view in the source hierarchy and assigns the time layout, the hour and minute text
 * views and the radio group to the target. It attaches debounced click listeners that call
 * clickTimer and clickStart. The two clickable views are kept so unbind can detach their
 * listeners. unbind then clears the target's fields and the target itself, so a second call to
 * unbind throws.
 */
package com.galdador.smartplug.timer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class TimerEditFragment_ViewBinding<T extends TimerEditFragment> implements Unbinder {
  protected T target;

  private View viewTimerTimeView;

  private View viewTimerStartButton;

  @UiThread
  public TimerEditFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string goes into the error raised when the view is absent, naming both the
    // field and the click method that depend on this id.
    view = Utils.findRequiredView(source, R.id.timer_time_view, "field 'mLayoutTime' and method 'clickTimer'");
    target.mLayoutTime = Utils.castView(view, R.id.timer_time_view, "field 'mLayoutTime'", RelativeLayout.class);
    // Kept only so that unbind can remove the click listener, which captures the target.
    viewTimerTimeView = view;
    // Rapid repeated taps are collapsed, so clickTimer is not fired twice for one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickTimer();
      }
    });
    target.mTvHour = Utils.findRequiredViewAsType(source, R.id.timer_hour, "field 'mTvHour'", TextView.class);
    target.mTvMin = Utils.findRequiredViewAsType(source, R.id.timer_minute, "field 'mTvMin'", TextView.class);
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.radiogroup, "field 'mRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.timer_start_button, "method 'clickStart'");
    viewTimerStartButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickStart();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLayoutTime = null;
    target.mTvHour = null;
    target.mTvMin = null;
    target.mRadioGroup = null;

    // Removing the listeners drops their references to the target, so the views no longer hold the
    // fragment.
    viewTimerTimeView.setOnClickListener(null);
    viewTimerTimeView = null;
    viewTimerStartButton.setOnClickListener(null);
    viewTimerStartButton = null;

    this.target = null;
  }
}
