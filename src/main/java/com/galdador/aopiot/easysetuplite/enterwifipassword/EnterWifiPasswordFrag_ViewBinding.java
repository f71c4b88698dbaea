/*
 * Connects an EnterWifiPasswordFrag to its inflated layout. Each required view is looked up by id
 * and stored in the fragment's package-visible fields. The network-list and connect buttons also
 * get debounced click listeners that pass the tapped view to onClick(View). unbind() reverses all
 * of this and may be called only once.
 */
package com.galdador.aopiot.easysetuplite.enterwifipassword;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class EnterWifiPasswordFrag_ViewBinding<T extends EnterWifiPasswordFrag> implements Unbinder {
  protected T target;

  private View viewWifiList;

  private View viewConnectBtn;

  @UiThread
  public EnterWifiPasswordFrag_ViewBinding(final T target, View source) {
    this.target = target;

    target.mEditorView = Utils.findRequiredView(source, R.id.wifi_editor_view, "field 'mEditorView'");
    target.mConnectingView = Utils.findRequiredView(source, R.id.connecting_view, "field 'mConnectingView'");
    target.mSSIDText = Utils.findRequiredViewAsType(source, R.id.wifi_ssid, "field 'mSSIDText'", EditText.class);
    View view;
    // One lookup serves both the field and the click listener. castView then checks that the view
    // is a TextView before storing it.
    view = Utils.findRequiredView(source, R.id.wifi_list, "field 'mShowWifiListBtn' and method 'onClick'");
    target.mShowWifiListBtn = Utils.castView(view, R.id.wifi_list, "field 'mShowWifiListBtn'", TextView.class);
    viewWifiList = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mPwdText = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mPwdText'", EditText.class);
    target.mShowPwdBtn = Utils.findRequiredViewAsType(source, R.id.show_password, "field 'mShowPwdBtn'", TextView.class);
    view = Utils.findRequiredView(source, R.id.connect_btn, "field 'mConnectBtn' and method 'onClick'");
    target.mConnectBtn = Utils.castView(view, R.id.connect_btn, "field 'mConnectBtn'", TextView.class);
    viewConnectBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The tapped view is passed on so the fragment's onClick can switch on its id. For
        // example, the connect button reaches the connect_btn case.
        target.onClick(p0);
      }
    });
    target.mConnectingIcon = Utils.findRequiredViewAsType(source, R.id.connecting_icon, "field 'mConnectingIcon'", ImageView.class);
    target.mPageIndicator = Utils.findRequiredView(source, R.id.page_indicator, "field 'mPageIndicator'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end, so a second unbind() throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEditorView = null;
    target.mConnectingView = null;
    target.mSSIDText = null;
    target.mShowWifiListBtn = null;
    target.mPwdText = null;
    target.mShowPwdBtn = null;
    target.mConnectBtn = null;
    target.mConnectingIcon = null;
    target.mPageIndicator = null;

    // Removing the listeners drops the views' hold on the fragment, so later taps reach nothing.
    viewWifiList.setOnClickListener(null);
    viewWifiList = null;
    viewConnectBtn.setOnClickListener(null);
    viewConnectBtn = null;

    this.target = null;
  }
}
