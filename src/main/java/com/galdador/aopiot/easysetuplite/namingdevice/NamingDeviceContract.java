/*
 * Defines how the device-naming screen and its presenter talk: the view shows progress, sign-in
 * failure and success, and the listener takes the device name and teardown.
 */
package com.galdador.aopiot.easysetuplite.namingdevice;

import android.content.DialogInterface;

class NamingDeviceContract {
    interface View {
        void showProgress(int progress, String message);
        void showDeviceSigninFailed(DialogInterface.OnClickListener retryListener, String errorCode);
        void showSetupSuccess(String deviceGuid);
    }

    interface ActionsListener {
        void onDestroy();
        void setDeviceName(String deviceName);
    }
}
