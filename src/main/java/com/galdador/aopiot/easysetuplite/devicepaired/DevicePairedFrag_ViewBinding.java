/*
 * Looks up a DevicePairedFrag's description text, page indicator and finish button in its inflated
 * layout, stores the first two in the fragment's fields and sends finish-button taps to its
 * no-argument onClick(). unbind() undoes all of this.
 */
package com.galdador.aopiot.easysetuplite.devicepaired;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class DevicePairedFrag_ViewBinding<T extends DevicePairedFrag> implements Unbinder {
  protected T target;

  private View viewFinishPageBtn;

  @UiThread
  public DevicePairedFrag_ViewBinding(final T target, View source) {
    this.target = target;

    target.mDescription = Utils.findRequiredViewAsType(source, R.id.finish_page_description, "field 'mDescription'", TextView.class);
    target.mPageIndicator = Utils.findRequiredView(source, R.id.page_indicator, "field 'mPageIndicator'");
    View view;
    view = Utils.findRequiredView(source, R.id.finish_page_btn, "method 'onClick'");
    viewFinishPageBtn = view;
    // ButterKnife's debouncing listener drops a second tap that lands right after the first, so
    // one quick double tap runs onClick() once.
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
    // target is nulled at the end, so unbind() may run only once per binding. A second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDescription = null;
    target.mPageIndicator = null;

    viewFinishPageBtn.setOnClickListener(null);
    viewFinishPageBtn = null;

    this.target = null;
  }
}
