/*
 * Implements the update-check wrapper by passing its arguments straight to the static
 * AopIotCheckUpdateApi call and returning its result unchanged, keeping no state.
 */
package com.galdador.smartplug.utils;

import android.content.Context;

import com.galdador.aopiot.sdk.AopIotCheckUpdateApi;

public class AopIotCheckUpdateApiHelperImpl implements AopIotCheckUpdateApiHelper {

    @Override
    public AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo aopIotUpdateCheck(Context context, String appId, String appVersionName) {

        return AopIotCheckUpdateApi.aopIotUpdateCheck(context, appId, appVersionName);
    }
}
