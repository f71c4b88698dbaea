/*
 * Fills six view fields of an EnergySavingActivity from one source hierarchy in the constructor,
 * then unbind nulls all six and the saved target so the activity keeps no views after unbinding.
 * Every lookup is required, so a layout lacking any of these ids makes construction fail; unbind
 * may run only once.
 */
package com.galdador.smartplug.energysaving;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class EnergySavingActivity_ViewBinding<T extends EnergySavingActivity> implements Unbinder {
  protected T target;

  @UiThread
  public EnergySavingActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTextShare = Utils.findRequiredViewAsType(source, R.id.toolbar_share, "field 'mTextShare'", TextView.class);
    // mViewContent is bound as a plain View, so any view type with id wrapper_content is accepted;
    // the other five lookups also check the view's class.
    target.mViewContent = Utils.findRequiredView(source, R.id.wrapper_content, "field 'mViewContent'");
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTvPrev = Utils.findRequiredViewAsType(source, R.id.tv_prev_arrow, "field 'mTvPrev'", TextView.class);
    target.mTvFollow = Utils.findRequiredViewAsType(source, R.id.tv_follow_arrow, "field 'mTvFollow'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mTextShare = null;
    target.mViewContent = null;
    target.mViewPager = null;
    target.mTvPrev = null;
    target.mTvFollow = null;

    this.target = null;
  }
}
