/*
 * Binds WelcomePageActivity's annotated view fields to views found in a given root view and routes
 * the sign-in button's clicks to the activity's onClick. unbind clears those fields and the click
 * listener, and can run only once.
 */
package com.galdador.smartplug.welcomepage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class WelcomePageActivity_ViewBinding<T extends WelcomePageActivity> implements Unbinder {
  protected T target;

  private View welcomeButtonView;

  @UiThread
  public WelcomePageActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewpager_welcome, "field 'mViewpager'", ViewPager.class);
    View view = Utils.findRequiredView(source, R.id.button_welcome, "field 'mBtn' and method 'onClick'");
    target.mBtn = Utils.castView(view, R.id.button_welcome, "field 'mBtn'", TextView.class);
    welcomeButtonView = view;
    // The debouncing listener ignores repeated taps that come in quickly after each other before
    // calling onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.radiogroup_welcome, "field 'mRadioGroup'", RadioGroup.class);
    target.mDotLayout = Utils.findRequiredViewAsType(source, R.id.dot_icon_layout, "field 'mDotLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is nulled at the end of the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewpager = null;
    target.mBtn = null;
    target.mRadioGroup = null;
    target.mDotLayout = null;

    welcomeButtonView.setOnClickListener(null);
    welcomeButtonView = null;

    this.target = null;
  }
}
