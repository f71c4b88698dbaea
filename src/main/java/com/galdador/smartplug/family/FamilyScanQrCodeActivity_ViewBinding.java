/*
 * Looks up the scanner activity's toolbar, barcode preview and four frame text views in a root
 * view and stores them in its fields, then clears them all on unbind. The lookups are required, so
 * a missing id or a wrong view type fails inside the constructor instead of leaving a null field.
 */
package com.galdador.smartplug.family;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;
import com.journeyapps.barcodescanner.BarcodeView;

public class FamilyScanQrCodeActivity_ViewBinding<T extends FamilyScanQrCodeActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FamilyScanQrCodeActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBarcodeView = Utils.findRequiredViewAsType(source, R.id.barcodeview, "field 'mBarcodeView'", BarcodeView.class);
    target.mTextFrame1 = Utils.findRequiredViewAsType(source, R.id.text_frame1, "field 'mTextFrame1'", TextView.class);
    target.mTextFrame2 = Utils.findRequiredViewAsType(source, R.id.text_frame2, "field 'mTextFrame2'", TextView.class);
    target.mTextFrame3 = Utils.findRequiredViewAsType(source, R.id.text_frame3, "field 'mTextFrame3'", TextView.class);
    target.mTextFrame4 = Utils.findRequiredViewAsType(source, R.id.text_frame4, "field 'mTextFrame4'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because the first call drops the target reference after clearing the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mBarcodeView = null;
    target.mTextFrame1 = null;
    target.mTextFrame2 = null;
    target.mTextFrame3 = null;
    target.mTextFrame4 = null;

    // Dropping target releases the activity from this binding object.
    this.target = null;
  }
}
