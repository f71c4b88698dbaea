/*
 * Wires NamingDeviceFrag's four view fields to the views found by id in its inflated layout and
 * clears them again on unbind. The fragment holds this object as its Unbinder from onCreateView
 * until onDestroyView.
 */
package com.galdador.aopiot.easysetuplite.namingdevice;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class NamingDeviceFrag_ViewBinding<T extends NamingDeviceFrag> implements Unbinder {
    protected T target;

    @UiThread
    public NamingDeviceFrag_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup fails if the id is absent, and the typed ones also if the view has another
        // class; the quoted field name labels that error.
        target.mPageIndicator = Utils.findRequiredView(source, R.id.page_indicator, "field 'mPageIndicator'");
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_icon, "field 'mProgress'", ProgressBar.class);
        target.mProgressText = Utils.findRequiredViewAsType(source, R.id.signining_progress_text, "field 'mProgressText'", TextView.class);
        target.mMessage = Utils.findRequiredViewAsType(source, R.id.signining_text, "field 'mMessage'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, so each binding may be cleared only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mPageIndicator = null;
        target.mProgress = null;
        target.mProgressText = null;
        target.mMessage = null;

        // Dropping the target lets the fragment be released and marks the bindings as cleared.
        this.target = null;
    }
}
