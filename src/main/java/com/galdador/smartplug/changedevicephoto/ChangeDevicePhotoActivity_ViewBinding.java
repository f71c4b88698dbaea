/*
 * Binds ChangeDevicePhotoActivity to its layout. The toolbar, recycler view and OK button go into
 * the activity's fields, and a click on the OK button calls the activity's onClick. unbind nulls
 * those fields, removes the click listener and clears the target; calling it twice throws.
 */
package com.galdador.smartplug.changedevicephoto;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class ChangeDevicePhotoActivity_ViewBinding<T extends ChangeDevicePhotoActivity> implements Unbinder {
  protected T target;

  private View buttonOkView;

  @UiThread
  public ChangeDevicePhotoActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.button_ok, "field 'mSetOk' and method 'onClick'");
    // The OK button is both a field and a click source, so it is looked up once and cast to
    // Button; the cast fails with the field's description if the view is another type.
    target.mSetOk = Utils.castView(view, R.id.button_ok, "field 'mSetOk'", Button.class);
    buttonOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mRecyclerView = null;
    target.mSetOk = null;

    buttonOkView.setOnClickListener(null);
    buttonOkView = null;

    this.target = null;
  }
}
