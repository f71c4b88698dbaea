/*
 * Manages one static, non-cancelable progress dialog. showWaitingDialog creates and shows it only
 * when none is showing, and dismissWaitingDialog hides it and clears the reference.
 */
package com.galdador.smartplug.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.galdador.smartplug.R;

public class DialogUtils {

    /**
     * Static, so the dialog and the Context it was built with stay referenced until
     * dismissWaitingDialog clears it.
     */
    private static ProgressDialog mWaitDialog;

    public static void showWaitingDialog(Context context) {
        // A dialog that is already showing is left alone, so repeated calls never stack dialogs.
        if (mWaitDialog == null || !mWaitDialog.isShowing()) {
            mWaitDialog = new ProgressDialog(context);
            mWaitDialog.setMessage(context.getString(R.string.wait));
            mWaitDialog.setCancelable(false);
            mWaitDialog.show();
        }
    }

    public static void dismissWaitingDialog() {
        if ((mWaitDialog != null) && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show builds a new dialog with
        // the caller's current Context.
        mWaitDialog = null;
    }
}
