/*
 * An account-management screen that also launches the dashboard when it finishes with RESULT_OK,
 * before the inherited finish handling runs. Any other result code goes straight to the inherited
 * handling.
 */
package com.galdador.smartplug.account;

import android.content.Intent;
import android.os.Bundle;

import com.galdador.aopiot.ccm.accounts.AccountManageActivity;
import com.galdador.smartplug.dashboard.DashboardActivity;

public class SmartPlugAccountManageActivity extends AccountManageActivity {
    private static final String TAG = SmartPlugAccountManageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void finishWithResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            startMainActivity();
        }

        super.finishWithResult(resultCode);
    }

    private void startMainActivity() {
        Intent intent = new Intent(SmartPlugAccountManageActivity.this, DashboardActivity.class);
        startActivity(intent);
    }

}
