/*
 * Fragment screen where the user confirms a Wi-Fi network and types its password so the selected
 * device can be put on it. The hosting activity passes in the chosen network, the network list and
 * the device through the setters. onActivityCreated then builds the presenter and asks it to load
 * Wi-Fi info, so those setters must run before that point. User actions go to the presenter
 * through mActionsListener. The presenter calls back the show methods to switch between the editor
 * and connecting panels, report errors, or ask the activity to move to the device-list or naming
 * step.
 */
package com.galdador.aopiot.easysetuplite.enterwifipassword;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.easysetuplite.EasySetupHelper;
import com.galdador.smartplug.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class EnterWifiPasswordFrag extends Fragment implements EnterWifiPasswordContract.View {
    /**
     * Item id of the info menu entry, matched again in onOptionsItemSelected.
     */
    private static final int MENU_SHOW_INFO = 0;

    /**
     * Runs for taps on the network-list and connect buttons through the binding class. The
     * editor's Done action also calls it directly with mConnectBtn.
     */
    @OnClick({R.id.wifi_list, R.id.connect_btn})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.wifi_list: {
                ((EasySetupActivity) getActivity()).onShowSelectWifi(mWifiList, mSelectedDevice);
                break;
            }
            case R.id.connect_btn: {
                // Starts the connect attempt with the typed password and the selected device. It
                // then hides the keyboard and the info item, which showWifiEditor makes visible
                // again.
                mActionsListener.startConnect(mPwdText.getEditableText().toString(), mSelectedDevice);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPwdText.getWindowToken(), 0);
                mMenuShowInfo.setVisible(false);
                break;
            }
        }
    }

    @Override
    public void showLoadWifiError() {
        // The OK button and a cancel both back out of the screen, so the user can't stay here
        // without a network list.
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                .setTitle(R.string.ezsetup_no_connection_title)
                .setMessage(R.string.ezsetup_error_no_wifi_list_description)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        }).show();
    }

    @Override
    public void showCurrentWifiInfo(EasySetupHelper.WifiInfo wifiInfo, String pwd) {
        // The SSID is always replaced. A saved password is filled in only when it is non-empty, so
        // a null or "" value leaves the field as it was.
        mSSIDText.setText(wifiInfo.SSID);
        if (!TextUtils.isEmpty(pwd)) {
            mPwdText.setText(pwd);
        }
    }

    @Override
    public void showWifiPasswordError() {
        new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                .setMessage(R.string.ezsetup_error_wifi_password_error)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void showDeviceList() {
        ((EasySetupActivity) getActivity()).onShowDeviceList();
    }

    @Override
    public void showSetWifiToDeviceFailed(String ssid, final DialogInterface.OnClickListener retryListener, String errorCode) {
        // A non-null retryListener gives a retry/cancel dialog. A null one gives a timeout message
        // with OK only. In both cases errorCode is appended after a space, so code "E1" shows as
        // the message followed by " E1".
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme);
        if (retryListener != null) {
            builder.setMessage(getString(R.string.ezsetup_error_cannot_set_wifi_profile_to_device) + " " + errorCode);
            builder.setPositiveButton(R.string.ezsetup_retry_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry is handed straight back to the caller's listener. This dialog has no
                    // cancel listener, so dismissing it just closes the dialog with no retry.
                    retryListener.onClick(dialog, which);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            builder.setMessage(getString(R.string.ezsetup_error_cannot_set_wifi_profile_to_device_timeout) + " " + errorCode);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            });
            // In the timeout case, closing the dialog with back or an outside tap also leaves the
            // screen, the same as pressing OK.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().onBackPressed();
                }
            });
        }
        builder.show();
    }

    @Override
    public void showConnectingWiFi() {
        // Hides the editor and plays the connecting GIF. DiskCacheStrategy.SOURCE makes Glide keep
        // the original resource data in its disk cache.
        mEditorView.setVisibility(View.GONE);
        mConnectingView.setVisibility(View.VISIBLE);

        Glide.with(this).load(R.raw.ezsetup_connecttowifi).asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mConnectingIcon);
    }

    @Override
    public void showWifiEditor() {
        mConnectingView.setVisibility(View.GONE);
        mEditorView.setVisibility(View.VISIBLE);
        mMenuShowInfo.setVisible(true);
    }

    @Override
    public void showNamingDevice() {
        ((EasySetupActivity) getActivity()).onShowNamingDevice(mSelectedDevice.name);
    }

    /**
     * These fields are filled by ButterKnife in onCreateView and nulled by unbind in
     * onDestroyView. They are valid only between those two calls.
     */
    @BindView(R.id.connecting_view)
    View mConnectingView;
    @BindView(R.id.wifi_editor_view)
    View mEditorView;
    @BindView(R.id.wifi_ssid)
    EditText mSSIDText;
    @BindView(R.id.wifi_list)
    TextView mShowWifiListBtn;
    @BindView(R.id.wifi_password)
    EditText mPwdText;
    @BindView(R.id.show_password)
    TextView mShowPwdBtn;
    @BindView(R.id.connect_btn)
    TextView mConnectBtn;
    @BindView(R.id.connecting_icon)
    ImageView mConnectingIcon;
    @BindView(R.id.page_indicator)
    View mPageIndicator;

    private Unbinder mUnbinder;

    /**
     * These are set by the activity through the setters. Any that were never set stay null and go
     * to loadWifiInfo unchanged.
     */
    private EasySetupHelper.WifiInfo mSelectedWifi = null;
    private ArrayList<EasySetupHelper.WifiInfo> mWifiList = null;
    private EasySetupHelper.IotDeviceInfo mSelectedDevice = null;

    /**
     * This is created in onCreateOptionsMenu. The connect and editor callbacks toggle its
     * visibility.
     */
    private MenuItem mMenuShowInfo = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the info item is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ezsetup_frag_enter_wifi_password, container, false);
        // The unbinder is kept so onDestroyView can clear the view references.
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new presenter is built each time the activity is created for this fragment.
        // onDestroyView releases it.
        mActionsListener = new EnterWifiPasswordPresenter(this, ((EasySetupActivity) getActivity()).getEasySetupHelper());

        getActivity().setTitle(R.string.ezsetup_enter_wifi_password_title);
        ((EasySetupActivity) getActivity()).setupProgressIndicator(mPageIndicator, 3);
        mPwdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Connect is enabled only while the password is non-empty. For example, deleting
                // the last character disables it again.
                mConnectBtn.setEnabled(s.length() > 0);
            }
        });
        mPwdText.setOnEditorActionListener(mOnEditorActionListener);

        mShowPwdBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "smartplug.ttf"));
        // Reveal the password only while the button is held down
        mShowPwdBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handle = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Releasing the button masks the password again. setSelection puts the
                        // cursor back at the end after the input type changes.
                        mPwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mPwdText.setSelection(mPwdText.getText().length());
                        // Returning true for down, up and cancel consumes the gesture. Any other
                        // action returns false.
                        handle = true;
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        mPwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        mPwdText.setSelection(mPwdText.getText().length());
                        handle = true;
                        break;
                    }
                }
                return handle;
            }
        });

        mShowWifiListBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "smartplug.ttf"));

        // The presenter starts loading only after the listeners are attached, so its callbacks
        // find a ready UI.
        mActionsListener.loadWifiInfo(mSelectedWifi, mWifiList);
    }

    public void setSelectedWifi(EasySetupHelper.WifiInfo wifi) {
        mSelectedWifi = wifi;
    }

    public void setWifiList(ArrayList<EasySetupHelper.WifiInfo> wifiList) {
        mWifiList = wifiList;
    }

    public void setSelectedDevice(EasySetupHelper.IotDeviceInfo device) {
        mSelectedDevice = device;
    }

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action is handled here. An empty password shows a toast instead of
            // connecting. Otherwise it behaves exactly like tapping connect, and the event counts
            // as handled either way.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mPwdText.length() == 0) {
                    Toast.makeText(getActivity(), R.string.ezsetup_error_wifi_password_empty, Toast.LENGTH_SHORT).show();
                } else {
                    onClick(mConnectBtn);
                }
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is added in code with the title "show info" and is always shown on the action
        // bar as an icon.
        mMenuShowInfo = menu.add(Menu.NONE, MENU_SHOW_INFO, Menu.NONE, "show info");
        mMenuShowInfo.setIcon(R.drawable.ezsetup_img_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case MENU_SHOW_INFO: {
                // The info item shows an explanatory dialog with only an OK button and reports the
                // event as handled.
                new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme)
                        .setMessage(R.string.ezsetup_error_cannot_connect_device_to_wifi)
                        .setPositiveButton(android.R.string.ok, null).show();
                handled = true;
                break;
            }
            default: {
                // Any other item is left to the default handling.
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are cleared first, then the presenter is told to release its work.
        mUnbinder.unbind();
        mActionsListener.onDestroy();
    }

    /**
     * Stays null until onActivityCreated assigns the presenter.
     */
    private EnterWifiPasswordContract.ActionsListener mActionsListener;
}
