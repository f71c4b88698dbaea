/*
 * Shows a running or paused timer as hours, minutes and seconds in the device's time zone. While
 * the timer is activated, a once-a-second TimerTask recomputes the time left from the target time
 * and updates the digits on the UI thread. In the paused state, the stored pause time is shown
 * with a blinking overlay. Button clicks and the end of the countdown go to
 * TimerCountdownPresenter, which is built with this fragment as its view. Its updateTimer
 * callbacks replace mInfo and switch between the two states, or send the host back to the timer
 * edit page.
 */
package com.galdador.smartplug.timer;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galdador.aopiot.sdk.impl.AopIotKvsApiImpl;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.ScheduleTimerRepositoryImpl;
import com.galdador.smartplug.data.TimerInfo;
import com.galdador.smartplug.schedule.ScheduleTimerActivity;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.DialogUtils;
import com.galdador.smartplug.utils.ScheduleTimerUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimerCountdownFragment extends Fragment
        implements TimerCountdownContract.View {
    public static final String KEY_TIMER_INFO = "timer_info";

    /**
     * Tick period in milliseconds.
     */
    private final int COUNTDOWN_PERIOD = 1 * 1000;
    /**
     * Length of one fade-out and fade-in cycle of the pause overlay, in milliseconds.
     */
    private final int ANIM_DURATION = 1300;
    private final String ANIM_ALPHA = "alpha";

    @BindView(R.id.timer_counting_down_label_on_off) TextView mTvOperation;
    @BindView(R.id.timer_hour) TextView mTvHour;
    @BindView(R.id.timer_minute) TextView mTvMin;
    @BindView(R.id.timer_second) TextView mTvSec;
    @BindView(R.id.timer_counting_down_button_pause_resume) TextView mBtnResumePause;
    @BindView(R.id.timer_counting_down_button_reset) TextView mBtnReset;
    @BindView(R.id.timer_counting_down_animation_view) RelativeLayout mLayoutPause;

    private Unbinder mUnbinder;
    /**
     * Each formatter prints one field; its zone is set to the device zone before each use, so the
     * digits follow the device's clock rather than the phone's.
     */
    private SimpleDateFormat mFormatHour = new SimpleDateFormat("HH");
    private SimpleDateFormat mFormatMin = new SimpleDateFormat("mm");
    private SimpleDateFormat mFormatSec = new SimpleDateFormat("ss");
    /**
     * One Timer serves each create of the fragment, which may be added again after onDestroy, and
     * only its tasks are cancelled until then. A cancelled TimerTask can't be rescheduled, so
     * startCountdown builds a new one each time.
     */
    private Timer mTimer;
    private TimerTask mTaskCountdown;
    private TimerInfo mInfo;
    private ObjectAnimator mPausingAnimation;
    private String mDeviceId;
    /**
     * Overwritten in onCreateView from the arguments; this default applies only before that.
     */
    private String mDeviceTimeZoneId = TimeZone.getDefault().getID();
    private TimeZone mDeviceTimeZone;
    private TimerCountdownPresenter mTimerCountdownPresenter;
    /**
     * Holds the epoch millis of the last tick's adjusted calendar, not a duration; it is reset to
     * 0 whenever the countdown stops.
     */
    private long mRemainingTime = 0L;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimer = new Timer();
        // The presenter is built once per create and gets this fragment as its View.
        mTimerCountdownPresenter = new TimerCountdownPresenter(
                getActivity(),
                new AopIotKvsApiImpl(getActivity(), "schedules"),
                new AopIotRcmdNGApiHelperImpl(),
                new ScheduleTimerRepositoryImpl(getActivity()),
                new ScheduleTimerUtil(),
                this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Requires a TimerInfo under KEY_TIMER_INFO. A missing device id becomes "", and a missing
        // zone id falls back to the phone's default zone. TimeZone.getTimeZone gives GMT for an
        // unknown id.
        View v = inflater.inflate(R.layout.fragment_timer_counting_down, container, false);
        mUnbinder = ButterKnife.bind(this, v);
        mInfo = getArguments().getParcelable(KEY_TIMER_INFO);
        mDeviceId = getArguments().getString("device_being_id", "");
        mDeviceTimeZoneId = getArguments().getString("device_time_zone_id", TimeZone.getDefault().getID());
        mDeviceTimeZone = TimeZone.getTimeZone(mDeviceTimeZoneId);
        setupView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts ticking after onPause cancelled it; startCountdown first cancels any task that
        // setupView started, so only one task runs.
        if (mInfo.getEnableState() == TimerInfo.VALUE_STATE_ACTIVATED) {
            startCountdown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCountdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPausingAnim();
        mUnbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the Timer's thread; onCreate makes a new Timer if the fragment is created again.
        mTimer.cancel();
    }

    private void setupView() {
        // Asks the presenter to sync first, then draws from the argument copy of mInfo; whatever
        // the presenter later passes to updateTimer redraws the screen.
        mTimerCountdownPresenter.syncTimerFromKVS(mDeviceId, mDeviceTimeZone);

        mTvOperation.setText(mInfo.getOperation() == TimerInfo.VALUE_OPERATION_ON ?
                R.string.turn_on_after : R.string.turn_off_after);

        // States other than activated and paused draw no digits here.
        switch (mInfo.getEnableState()) {
            case TimerInfo.VALUE_STATE_ACTIVATED:
                mBtnResumePause.setText(R.string.pause);
                startCountdown();
                break;

            case TimerInfo.VALUE_STATE_PAUSE:
                mBtnResumePause.setText(R.string.resume);
                Calendar calendar = Calendar.getInstance();

                // The paused view shows getPauseTime read as a time of day in the device zone;
                // these digits stay fixed until resume.
                calendar.setTimeInMillis(mInfo.getPauseTime());
                mFormatHour.setTimeZone(mDeviceTimeZone);
                mFormatMin.setTimeZone(mDeviceTimeZone);
                mFormatSec.setTimeZone(mDeviceTimeZone);
                mTvHour.setText(mFormatHour.format(calendar.getTime()));
                mTvMin.setText(mFormatMin.format(calendar.getTime()));
                mTvSec.setText(mFormatSec.format(calendar.getTime()));
                startPausingAnim();
                break;
        }
    }

    private void startCountdown() {
        stopCountdown();

        // The task runs on the Timer's thread, which may not touch views, so it only computes
        // values and posts the view update to the UI thread.
        mTaskCountdown = new TimerTask() {
            @Override
            public void run() {
                final Calendar aCurrentTime = Calendar.getInstance();
                final Calendar aActualTime = Calendar.getInstance();

                aCurrentTime.setTimeZone(mDeviceTimeZone);
                aActualTime.setTimeZone(mDeviceTimeZone);
                mFormatHour.setTimeZone(mDeviceTimeZone);
                mFormatMin.setTimeZone(mDeviceTimeZone);
                mFormatSec.setTimeZone(mDeviceTimeZone);
                aActualTime.setTimeInMillis(mInfo.getActualTime());
                // Subtracts the current time of day from the target time, field by field. For a
                // target of 14:30:00 at 13:45:20: minus 13 hours gives 01:30:00, minus 45 minutes
                // gives 00:45:00, and minus 20 seconds gives 00:44:40 left.
                aActualTime.add(Calendar.HOUR_OF_DAY, -aCurrentTime.get(Calendar.HOUR_OF_DAY));
                aActualTime.add(Calendar.MINUTE, -aCurrentTime.get(Calendar.MINUTE));
                aActualTime.add(Calendar.SECOND, -aCurrentTime.get(Calendar.SECOND));

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvHour.setText(mFormatHour.format(aActualTime.getTime()));
                        mTvMin.setText(mFormatMin.format(aActualTime.getTime()));
                        mTvSec.setText(mFormatSec.format(aActualTime.getTime()));
                        // The adjusted calendar's HH:mm:ss in the device zone is the time left;
                        // the paused branches format getPauseTime the same way.
                        mRemainingTime = aActualTime.getTimeInMillis();

                        // At 00:00:00, or on the first tick at or after the target time, the
                        // ticking stops and the timer is disabled through the presenter.
                        if ((aActualTime.get(Calendar.HOUR_OF_DAY) == 0 &&
                                aActualTime.get(Calendar.MINUTE) == 0 &&
                                aActualTime.get(Calendar.SECOND) == 0)
                                || aCurrentTime.getTimeInMillis() >= mInfo.getActualTime()) {
                            stopCountdown();
                            mTimerCountdownPresenter.disableTimer(mDeviceId, mInfo);
                        }
                    }
                });
            }
        };

        // Delay 0 draws the first value at once instead of one period later.
        mTimer.schedule(mTaskCountdown, 0, COUNTDOWN_PERIOD);
    }

    /**
     * Cancels only the task, leaving mTimer able to take the next one. Zeroing mRemainingTime
     * means a pause sent while stopped carries 0.
     */
    private void stopCountdown() {
        if (mTaskCountdown != null) {
            mTaskCountdown.cancel();
        }

        mRemainingTime = 0L;
    }

    private void startPausingAnim() {
        stopPausingAnim();
        // Fades the overlay from opaque to clear and back, restarting forever. stopPausingAnim
        // runs first, so a second call does not leave two animators on the same view.
        mPausingAnimation =
                ObjectAnimator.ofFloat(mLayoutPause, ANIM_ALPHA, 1.0f, 0.0f, 1.0f);
        mPausingAnimation.setDuration(ANIM_DURATION);
        mPausingAnimation.setRepeatMode(ObjectAnimator.RESTART);
        mPausingAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        mPausingAnimation.start();
    }

    private void stopPausingAnim() {
        if (mPausingAnimation != null && mPausingAnimation.isRunning()) {
            mPausingAnimation.cancel();
        }

        // Restores full opacity, so cancelling mid-fade does not leave the overlay dim.
        // onDestroyView calls this before unbinding, while mLayoutPause is still bound.
        mLayoutPause.setAlpha(1.0f);
    }

    @OnClick(R.id.timer_counting_down_button_reset)
    public void clickReset() {
        // The screen changes only when the presenter answers through updateTimer.
        mTimerCountdownPresenter.resetTimer(mDeviceId, mInfo, mDeviceTimeZone);
    }

    @OnClick(R.id.timer_counting_down_button_pause_resume)
    public void clickResumePause() {
        // Pausing sends the last tick's mRemainingTime; any other state ignores the click.
        switch (mInfo.getEnableState()) {
            case TimerInfo.VALUE_STATE_ACTIVATED:
                mTimerCountdownPresenter.pauseTimer(mDeviceId, mInfo, mRemainingTime, mDeviceTimeZone);
                break;

            case TimerInfo.VALUE_STATE_PAUSE:
                mTimerCountdownPresenter.resumeTimer(mDeviceId, mInfo, mDeviceTimeZone);
                break;
        }
    }

    @Override
    public void updateTimer(TimerInfo aInfo) {
        // Presenter callbacks can arrive after the fragment is detached or after onDestroyView,
        // when ButterKnife has cleared the bound views, so both cases return without drawing.
        if (isAdded()) {
            if (mBtnResumePause == null || mTvHour == null || mTvMin == null || mTvSec == null) {
                return;
            }

            // With no timer, or a disabled one, all motion stops and the host switches to the edit
            // page; this cast requires the host to be a ScheduleTimerActivity.
            if (aInfo == null || aInfo.getEnableState() == TimerInfo.VALUE_STATE_DISABLE) {
                stopPausingAnim();
                stopCountdown();
                ((ScheduleTimerActivity) getActivity()).showTimerEditPage(new Bundle());
                return;
            }

            // Later ticks and clicks use the new info, such as its target time and state.
            mInfo = aInfo;

            switch (mInfo.getEnableState()) {
                case TimerInfo.VALUE_STATE_ACTIVATED:
                    // Coming from pause, the blinking stops before the countdown restarts.
                    stopPausingAnim();
                    mBtnResumePause.setText(R.string.pause);
                    startCountdown();
                    break;

                case TimerInfo.VALUE_STATE_PAUSE:
                    stopCountdown();
                    mBtnResumePause.setText(R.string.resume);
                    Calendar calendar = Calendar.getInstance();

                    calendar.setTimeInMillis(mInfo.getPauseTime());
                    mFormatHour.setTimeZone(mDeviceTimeZone);
                    mFormatMin.setTimeZone(mDeviceTimeZone);
                    mFormatSec.setTimeZone(mDeviceTimeZone);
                    mTvHour.setText(mFormatHour.format(calendar.getTime()));
                    mTvMin.setText(mFormatMin.format(calendar.getTime()));
                    mTvSec.setText(mFormatSec.format(calendar.getTime()));
                    startPausingAnim();
                    break;
            }
        }
    }

    @Override
    public void showProgressDialog() {
        // When detached there is no activity to show the dialog on, so nothing is done.
        if (isAdded()) {
            DialogUtils.dismissWaitingDialog();
            DialogUtils.showWaitingDialog(getActivity());
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (isAdded()) {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showNoNetworkDialog() {
        if (isAdded()) {
            // The dialog can't be dismissed by touching outside it. OK only closes it, while
            // Settings opens the system Wi-Fi settings screen.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_network_title)
                    .setMessage(R.string.no_network_desc)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    })
                    .show();
        }
    }
}
