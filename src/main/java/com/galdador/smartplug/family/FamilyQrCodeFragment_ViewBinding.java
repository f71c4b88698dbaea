/*
 * Wires a QR-code fragment's title text and QR image fields to views found in a given root view,
 * and later clears them. The constructor must run before unbind, and unbind may run only once.
 */
package com.galdador.smartplug.family;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class FamilyQrCodeFragment_ViewBinding<T extends FamilyQrCodeFragment> implements Unbinder {
  protected T target;

  @UiThread
  public FamilyQrCodeFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTextTitle'", TextView.class);
    target.mImageQrCode = Utils.findRequiredViewAsType(source, R.id.image_qr_code, "field 'mImageQrCode'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextTitle = null;
    target.mImageQrCode = null;

    this.target = null;
  }
}
