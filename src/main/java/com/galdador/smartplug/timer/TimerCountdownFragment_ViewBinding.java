/*
 * Wires a countdown fragment's fields to views found in a given root view, and routes clicks on
 * the reset and pause/resume buttons to the fragment's clickReset and clickResumePause. The
 * constructor looks up each view by ID and fails if any view is missing or has the wrong type. It
 * keeps the two button views so unbind can detach their listeners later. unbind clears every bound
 * field, removes both listeners and drops the target, so it can be called only once per binding.
 */
package com.galdador.smartplug.timer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class TimerCountdownFragment_ViewBinding<T extends TimerCountdownFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can clear this button's click listener after the target's own field has
   * been nulled.
   */
  private View mResetButtonView;

  private View mResumePauseButtonView;

  @UiThread
  public TimerCountdownFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for both buttons: each button is looked up once, then cast into the target field and
    // given a listener.
    View view;
    target.mLayoutPause = Utils.findRequiredViewAsType(source, R.id.timer_counting_down_animation_view, "field 'mLayoutPause'", RelativeLayout.class);
    target.mTvOperation = Utils.findRequiredViewAsType(source, R.id.timer_counting_down_label_on_off, "field 'mTvOperation'", TextView.class);
    target.mTvHour = Utils.findRequiredViewAsType(source, R.id.timer_hour, "field 'mTvHour'", TextView.class);
    target.mTvMin = Utils.findRequiredViewAsType(source, R.id.timer_minute, "field 'mTvMin'", TextView.class);
    target.mTvSec = Utils.findRequiredViewAsType(source, R.id.timer_second, "field 'mTvSec'", TextView.class);
    view = Utils.findRequiredView(source, R.id.timer_counting_down_button_reset, "field 'mBtnReset' and method 'clickReset'");
    target.mBtnReset = Utils.castView(view, R.id.timer_counting_down_button_reset, "field 'mBtnReset'", TextView.class);
    mResetButtonView = view;
    // Clicks go through a debouncing listener, so rapid repeat taps do not each reach the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickReset();
      }
    });
    view = Utils.findRequiredView(source, R.id.timer_counting_down_button_pause_resume, "field 'mBtnResumePause' and method 'clickResumePause'");
    target.mBtnResumePause = Utils.castView(view, R.id.timer_counting_down_button_pause_resume, "field 'mBtnResumePause'", TextView.class);
    mResumePauseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickResumePause();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target already null and throws here instead of touching cleared
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLayoutPause = null;
    target.mTvOperation = null;
    target.mTvHour = null;
    target.mTvMin = null;
    target.mTvSec = null;
    target.mBtnReset = null;
    target.mBtnResumePause = null;

    mResetButtonView.setOnClickListener(null);
    mResetButtonView = null;
    mResumePauseButtonView.setOnClickListener(null);
    mResumePauseButtonView = null;

    this.target = null;
  }
}
