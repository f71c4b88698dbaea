/*
 * Holds one month's energy figures. type selects which of three comparisons with last month the
 * page shows.
 */
package com.galdador.smartplug.energysaving;

class EnergySavingData {
    public static int TYPE_NO_LAST_MONTH = 0;
    public static int TYPE_LESS_THAN_LAST_MONTH = 1;
    public static int TYPE_MORE_THAN_LAST_MONTH = 2;

    public long timestamp;
    public float power;
    public float money;
    public float co2;
    public float target;
    public int type = TYPE_NO_LAST_MONTH;
}
