/*
 * Hosts the device-naming step of easy setup. It inflates and binds its views, then builds a
 * NamingDevicePresenter from the SDK API, a device repository and the activity's setup helper, and
 * passes it the default name. The presenter reports back through showProgress,
 * showDeviceSigninFailed and showSetupSuccess, and the last two hand outcomes to
 * EasySetupActivity. Progress is animated by a self-rescheduling Handler tick that shares four
 * fields with showProgress, so targets can rise while the bar catches up. setDeviceDefaultName
 * must run before onActivityCreated, and onDestroyView stops the tick and tears down the
 * presenter.
 */
package com.galdador.aopiot.easysetuplite.namingdevice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galdador.aopiot.easysetuplite.EasySetupActivity;
import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.DeviceRepositoryImpl;

public class NamingDeviceFrag extends Fragment implements NamingDeviceContract.View {

    private Unbinder mUnbinder;
    /**
     * Created in onActivityCreated and told to clean up in onDestroyView.
     */
    private NamingDeviceContract.ActionsListener mActionsListener = null;
    /**
     * Set through setDeviceDefaultName before the activity is created; it is passed to the
     * presenter and named in failure messages.
     */
    private String mDeviceDefaultName = null;

    @BindView(R.id.page_indicator)
    View mPageIndicator;
    @BindView(R.id.progress_icon)
    ProgressBar mProgress;

    @BindView(R.id.signining_progress_text)
    TextView mProgressText;
    @BindView(R.id.signining_text)
    TextView mMessage;

    /**
     * mIsProgressing is true while a tick chain exists, and mIsPausing is true once that chain
     * stopped at the target, so showProgress knows to restart it; mTargetProgress is the highest
     * percent to show and mCurrentProgress the next one to display.
     */
    private boolean mIsProgressing = false;
    private boolean mIsPausing = false;
    private int mTargetProgress = 0;
    private int mCurrentProgress = 0;

    /**
     * Bound to the looper of the thread creating the fragment; removeCallbacksAndMessages(null) in
     * showProgress drops every pending tick at once.
     */
    Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg,
                             Bundle savedInstanceState) {

        View view = li.inflate(R.layout.ezsetup_frag_naming_device, vg, false);
        // Kept so onDestroyView can null out the bound view fields.
        mUnbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity().getApplicationContext();
        AopIotBeingManagementApi beingMrg = new AopIotBeingManagementApiImpl(context);
        DeviceRepository deviceRepository = new DeviceRepositoryImpl(context, beingMrg);

        mActionsListener = new NamingDevicePresenter(context,
                this,
                ((EasySetupActivity)getActivity()).getEasySetupHelper(),
                beingMrg,
                deviceRepository
                );

        ((EasySetupActivity) getActivity()).setupProgressIndicator(mPageIndicator,3);
        // Passes whatever setDeviceDefaultName stored earlier, or null if it was never called.
        mActionsListener.setDeviceName(mDeviceDefaultName);
    }

    // Advances the shown progress by one percent every 100 ms until the target is reached, then pauses.
    private void startProgress(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A cleared flag, after a reset or onDestroyView, makes a pending tick return at
                // once, ending the chain without touching unbound views.
                if (mIsProgressing) {
                    // For a fresh target of 30 the ticks show 1% through 30% over about three
                    // seconds, leave current at 31, and the next tick pauses.
                    if (mCurrentProgress<=mTargetProgress) {
                        mProgress.setProgress(mCurrentProgress);
                        mProgressText.setText(mCurrentProgress+"%");
                        mCurrentProgress++;
                        startProgress();
                    }
                    else
                        mIsPausing = true;
                }
            }
        }, 100);
    }

    @Override
    public void showProgress(int progress, String text) {
        // Zero resets the state and removes any pending tick, which ends the chain.
        if (progress==0) {
            mHandler.removeCallbacksAndMessages(null);
            mIsProgressing=false;
            mIsPausing=false;
            mTargetProgress=0;
            mCurrentProgress=0;
            mMessage.setText("");
        } else {
            // While a chain is running only the goal moves; a target below the current value makes
            // the next tick pause.
            mTargetProgress = progress;
            // Not yet running, so the display starts again from 1%.
            if (!mIsProgressing) {
                mIsProgressing = true;
                mCurrentProgress = 1;
                startProgress();
            } else if (mIsPausing) {
                mIsPausing = false;
                startProgress();
            }
            mMessage.setText(text);
        }
    }

    @Override
    public void showDeviceSigninFailed(final DialogInterface.OnClickListener retryListener, String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.EZSetupDialogTheme);
        // A non-null listener gives Retry, forwarded to it, and Cancel; null means a timeout
        // message with only OK. Both non-retry buttons call onCancelPairing on the activity.
        if (retryListener!=null) {
            // The error code is appended after a space to the localized message naming the device.
            String message = getString(R.string.ezsetup_error_cannot_paring_device, mDeviceDefaultName) + " " +errorCode;
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ezsetup_retry_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    retryListener.onClick(dialogInterface,i);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((EasySetupActivity)getActivity()).onCancelPairing();
                }
            });
        } else {
            String message = getString(R.string.ezsetup_error_cannot_paring_device_timeout, mDeviceDefaultName) + " " +errorCode;
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((EasySetupActivity)getActivity()).onCancelPairing();
                }
            });
        }
        builder.show();
    }

    /**
     * Navigation to the paired-device step is left to the activity, keyed by the device guid.
     */
    @Override
    public void showSetupSuccess(String deviceGuid) {
        ((EasySetupActivity)getActivity()).onShowDevicePaired(deviceGuid);
    }

    public void setDeviceDefaultName(String deviceName) {
        mDeviceDefaultName= deviceName;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
        // Cleared after unbinding so a pending tick returns without touching the now-null views.
        mIsProgressing=false;
        // Forwards teardown to the presenter built in onActivityCreated.
        mActionsListener.onDestroy();
    }
}
