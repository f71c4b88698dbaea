/*
 * Declares both sides of the timer edit page: what the presenter can tell the view to show,
 * including a switch to the countdown page, and the actions the view asks for, namely loading,
 * syncing and starting a timer.
 */
package com.galdador.smartplug.timer;

import com.galdador.smartplug.data.TimerInfo;

import java.util.TimeZone;

/**
 * To reply the view and actions conveyed from other classes.
 */
public interface TimerEditContract{

    interface View {

        void updateTimerView(TimerInfo timerInfo);

        void showCountdownPage(TimerInfo timerInfo);

        void showProgressDialog();

        void dismissProgressDialog();

        void showNoNetworkDialog();

    }

    interface ActionsListener {

        void getTimerInfo(String deviceId);

        void syncTimerFromKVS(String deviceId, TimeZone deviceTimeZone);

        void startTimer(String deviceId, long selectTime, int operation, TimeZone deviceTimeZone);

    }
}
