/*
 * Declares an injectable wrapper around the SDK's app update check, which returns update
 * availability information.
 */
package com.galdador.smartplug.utils;

import android.content.Context;

import com.galdador.aopiot.sdk.AopIotCheckUpdateApi;

public interface AopIotCheckUpdateApiHelper {

    AopIotCheckUpdateApi.AopIotUpdateAvailabilityInfo aopIotUpdateCheck(Context context, String appId, String appVersionName);
}
