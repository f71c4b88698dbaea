/*
 * Keeps at most one shared spinner dialog for the whole app. Showing a new one first dismisses any
 * current one, and dismissing it also clears the static reference.
 */
package com.galdador.aopiot.ccm.Utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.galdador.aopiot.ccm.R;

public class DialogUtils {
    /**
     * This is the only slot for the waiting dialog. It is null when nothing is shown or after
     * dismissWaitingDialog runs.
     */
    private static ProgressDialog mWaitDialog = null;
    public static void showWaitingDialog(Context context) {
        dismissWaitingDialog();

        // The old dialog was already dropped above, so a second call never leaves two spinners on
        // screen.
        mWaitDialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitDialog.setMessage(context.getString(R.string.wait));
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();
    }

    public static void dismissWaitingDialog(){
        if( mWaitDialog != null && mWaitDialog.isShowing() ){
            mWaitDialog.dismiss();
        }
        mWaitDialog = null;
    }



}
