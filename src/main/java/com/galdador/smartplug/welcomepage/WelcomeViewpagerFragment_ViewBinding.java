package com.galdador.smartplug.welcomepage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

/**
 * Binds WelcomeViewpagerFragment's image and text fields to views found in the fragment's inflated
 * layout. unbind nulls them and can run only once.
 */
public class WelcomeViewpagerFragment_ViewBinding<T extends WelcomeViewpagerFragment> implements Unbinder {
  protected T target;

  @UiThread
  public WelcomeViewpagerFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Required lookups: if an ID is missing from the layout, binding fails.
    target.mImgView = Utils.findRequiredViewAsType(source, R.id.img_welcome_icon, "field 'mImgView'", ImageView.class);
    target.mTxt = Utils.findRequiredViewAsType(source, R.id.txt_welcome, "field 'mTxt'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImgView = null;
    target.mTxt = null;

    this.target = null;
  }
}
