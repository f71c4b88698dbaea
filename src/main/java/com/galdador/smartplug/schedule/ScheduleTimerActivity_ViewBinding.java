/*
 * Connects ScheduleTimerActivity's annotated fields to views looked up by id in a source view, and
 * routes exit-icon clicks to onViewClicked. The constructor fills all seven fields through
 * required lookups, which fail with the quoted field description when an id is missing or has the
 * wrong type. unbind nulls every field and detaches the click listener, and it works only once per
 * binding.
 */
package com.galdador.smartplug.schedule;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class ScheduleTimerActivity_ViewBinding<T extends ScheduleTimerActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can detach the click listener after the target's own field has been
   * cleared.
   */
  private View iconExitView;

  @UiThread
  public ScheduleTimerActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", TextView.class);
    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_key, "field 'mTextTitle'", TextView.class);
    View view;
    // A single lookup serves both the field and the click binding, so the description names both
    // for any error.
    view = Utils.findRequiredView(source, R.id.icon_exit, "field 'mIconExit' and method 'onViewClicked'");
    target.mIconExit = Utils.castView(view, R.id.icon_exit, "field 'mIconExit'", TextView.class);
    iconExitView = view;
    // DebouncingOnClickListener filters out rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.mLayoutUnderline = Utils.findRequiredViewAsType(source, R.id.action_bar_underline, "field 'mLayoutUnderline'", LinearLayout.class);
    target.mInnerFragContainer = Utils.findRequiredViewAsType(source, R.id.inner_fragment_container, "field 'mInnerFragContainer'", ViewGroup.class);
    target.mOuterFragContainer = Utils.findRequiredViewAsType(source, R.id.outer_fragment_container, "field 'mOuterFragContainer'", ViewGroup.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.function_switch_bar, "field 'mTabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mIcon = null;
    target.mTextTitle = null;
    target.mIconExit = null;
    target.mLayoutUnderline = null;
    target.mInnerFragContainer = null;
    target.mOuterFragContainer = null;
    target.mTabLayout = null;

    iconExitView.setOnClickListener(null);
    iconExitView = null;

    this.target = null;
  }
}
