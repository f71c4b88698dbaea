/*
 * Shows a live camera barcode preview and returns the first decoded text to the caller as an
 * activity result, or returns a cancelled result on back or refusal. The camera permission is
 * checked each time the activity starts. If it is refused, a dialog either asks again or opens the
 * app's system settings page. The preview starts and stops with resume and pause, and decoding
 * runs continuously until a code with text arrives.
 */
package com.galdador.smartplug.family;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.R;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.ArrayList;
import java.util.List;

public class FamilyScanQrCodeActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the decoded text is returned with RESULT_OK.
     */
    public static final String EXTRA_SCAN_RESULT = "com.galdador.smartplug.family.EXTRA_SCAN_RESULT";

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.barcodeview)
    BarcodeView mBarcodeView;

    @BindView(R.id.text_frame1)
    TextView mTextFrame1;
    @BindView(R.id.text_frame2)
    TextView mTextFrame2;
    @BindView(R.id.text_frame3)
    TextView mTextFrame3;
    @BindView(R.id.text_frame4)
    TextView mTextFrame4;

    private final int PERMISSIONS_REQUEST = 0;
    private final int REQUEST_CODE_PERMISSION_SETTING =  0;
    /**
     * Only the camera permission is checked, and any entry not yet granted is requested in one
     * batch.
     */
    private final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        // Continuous mode keeps delivering results rather than stopping after one, so the callback
        // itself ends the activity.
        mBarcodeView.decodeContinuous(mBarcodeCallback);

        Typeface iconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");
        mTextFrame1.setTypeface(iconFont);
        mTextFrame2.setTypeface(iconFont);
        mTextFrame3.setTypeface(iconFont);
        mTextFrame4.setTypeface(iconFont);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from the settings screen, so the permission
        // state is rechecked each time.
        checkPermissions();
    }

    @Override
    public void onResume() {
        mBarcodeView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mBarcodeView.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back always ends with RESULT_CANCELED and no intent, so callers get no
        // EXTRA_SCAN_RESULT. The dialog's cancel button also takes this path.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public BarcodeCallback mBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String qrCode = result.getText();

            // A result with null text is ignored and scanning carries on. The first non-null text
            // is sent back with RESULT_OK and the activity closes.
            if (qrCode != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SCAN_RESULT, qrCode);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * When every permission is already granted, the list stays empty and no prompt appears. For
     * example, camera granted gives zero entries and no request.
     */
    private void checkPermissions() {
        ArrayList<String> requestList = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permission);
            }
        }
        String[] requestPermissions = new String[requestList.size()];
        // toArray fills the presized array and returns it, so the length test alone decides
        // whether to prompt.
        String[] permissionsToRequest = requestList.toArray(requestPermissions);
        if (permissionsToRequest != null && permissionsToRequest.length > 0) {
            ActivityCompat.requestPermissions(this, permissionsToRequest, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                boolean denyPermission = false;
                // With empty or null arrays the loop is skipped, denyPermission stays false and no
                // dialog is shown.
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (permission.equals(Manifest.permission.CAMERA)) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                denyPermission = true;
                            }
                            break;
                        }
                    }
                }

                if (denyPermission) {
                    showCameraPermissionDeniedDialog();
                }
                break;
            }
        }
    }

    private void showCameraPermissionDeniedDialog() {
        String appName = getString(R.string.app_name);
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.family_need_permission_camera, appName))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // True when the system will still show its prompt, so the permission is
                        // requested again and the answer comes back through
                        // onRequestPermissionsResult.
                        boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(FamilyScanQrCodeActivity.this, Manifest.permission.CAMERA);
                        if (showRequestPermission) {
                            ActivityCompat.requestPermissions(FamilyScanQrCodeActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
                        } else {
                            // The system will no longer ask, so send the user to the app's settings page
                            Intent intentSetting = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intentSetting.setData(Uri.parse("package:" + getPackageName()));
                            // After the user returns from settings, onStart runs checkPermissions
                            // again, and that is how a change made there is noticed.
                            startActivityForResult(intentSetting, REQUEST_CODE_PERMISSION_SETTING);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing in the dialog closes the scanner with RESULT_CANCELED.
                        onBackPressed();
                    }
                })
                .show();
    }
}
