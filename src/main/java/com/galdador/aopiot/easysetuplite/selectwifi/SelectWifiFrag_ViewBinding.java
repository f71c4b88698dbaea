/*
 * Connects SelectWifiFrag's three view fields to views in its inflated layout and clears them
 * again. The constructor looks up each id in the source view and assigns the typed result to the
 * target. unbind nulls the same fields and drops the target, so calling unbind a second time
 * throws IllegalStateException.
 */
package com.galdador.aopiot.easysetuplite.selectwifi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class SelectWifiFrag_ViewBinding<T extends SelectWifiFrag> implements Unbinder {
  protected T target;

  @UiThread
  public SelectWifiFrag_ViewBinding(T target, View source) {
    this.target = target;

    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
    target.mPageIndicator = Utils.findRequiredView(source, R.id.page_indicator, "field 'mPageIndicator'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRefreshLayout = null;
    target.mListView = null;
    target.mPageIndicator = null;

    this.target = null;
  }
}
