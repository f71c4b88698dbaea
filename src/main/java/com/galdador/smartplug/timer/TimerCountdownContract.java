/*
 * Defines the countdown screen's display callbacks (View) and the timer operations keyed by device
 * id (ActionsListener); TimerCountdownFragment implements View and calls operations of these names
 * on its presenter.
 */
package com.galdador.smartplug.timer;

import com.galdador.smartplug.data.TimerInfo;

import java.util.TimeZone;

public interface TimerCountdownContract {

    interface View {
        void updateTimer(final TimerInfo aInfo);
        void showProgressDialog();
        void dismissProgressDialog();
        void showNoNetworkDialog();
    }

    interface ActionsListener {
        void syncTimerFromKVS(String aDeviceId, TimeZone aTimeZone);
        void disableTimer(String aDeviceId, TimerInfo aInfo);
        /**
         * The fragment passes its last tick's value as aRemainingTime, or 0 when no countdown is
         * running.
         */
        void pauseTimer(String aDeviceId, TimerInfo aInfo, long aRemainingTime, TimeZone aTimeZone);
        void resetTimer(String aDeviceId, TimerInfo aInfo, final TimeZone aTimeZone);
        void resumeTimer(String aDeviceId, TimerInfo aInfo, final TimeZone aTimeZone);
    }
}
