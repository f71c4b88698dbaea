/*
 * Formats numbers into strings whose precision shrinks as the magnitude grows.
 */
package com.galdador.smartplug.utils;

import android.content.Context;

public class Utils {

    public static String getNumberFormatString(float number, Context context) {
        String valString = "";
        // Examples: 123.6 gives "124", 12.34 gives "12.3", 0.5 gives "0.50", 0.005 gives "0.01",
        // and zero or negative gives "0.00". Exactly 0.01 falls to "0.01".
        if (number > 99) {
            valString = String.valueOf(Math.round(number));
        } else if (number > 10) {
            valString = String.format("%.1f", Float.valueOf(Math.round(number * 10) / 10.0f));
        } else if (number > 0.01) {
            valString = String.format("%.2f", Float.valueOf(Math.round(number * 100) / 100.0f));
        } else if (number > 0) {
            valString = "0.01";
        } else {
            valString = "0.00";
        }

        return valString;
    }

    public static String getAvgKwhFormatString(float number) {
        String valString = "";
        if (number > 99) {
            valString = String.valueOf(Math.round(number));
        } else if (number > 10) {
            valString = String.format("%.1f", Float.valueOf(Math.round(number * 10) / 10.0f));
        } else {
            // Values of 10 or less, including negatives, get three decimals: 2.3456 gives "2.346".
            valString = String.format("%.3f", Float.valueOf(Math.round(number * 1000) / 1000.0f));
        }

        return valString;
    }
}
