/*
 * Holds one aggregated energy-history record and converts it between a database row, a cloud
 * time-series point and ContentValues for writing back. parseCloudData locates a JSON reading
 * (preferring one whose unit is "J"), fills the fields only for hourly or daily types, and
 * converts joules to kWh. parseDbData reads the same fields by column position, and
 * getContentValues writes them out under named columns.
 */
package com.galdador.smartplug.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galdador.aopiot.sdk.AopIotTsApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryData {

    private final String JSON_POWER_KEY = "power";

    public static final int TYPE_NONE = 0;
    public static final int TYPE_DAILY = 1;
    public static final int TYPE_HOURLY = 2;
    public static final int TYPE_MONTHLY = 3;

    public static final String DATE_TIME_FORMAT_DAILY = "yyyyMMdd";
    public static final String DATE_TIME_FORMAT_HOURLY = "yyyyMMddHH";
    public static final String DATE_TIME_FORMAT_MONTHLY = "yyyyMM";

    public long timestamp = 0;
    public long dateTime = 0;
    public float valueTotal = 0;
    public int dataCount = 0;
    public int type = TYPE_NONE;

    public HistoryData() {

    }

    public void parseDbData(Cursor cursor) {
        if (cursor != null) {
            // Reads by fixed column index (1 is date_time, 2 timestamp, 3 value_total, 4
            // data_count, 5 type), so the query's column order must match; column 0 is not read.
            timestamp = cursor.getLong(2);
            dateTime = cursor.getLong(1);
            valueTotal = cursor.getFloat(3);
            dataCount = cursor.getInt(4);
            type = cursor.getInt(5);
        }
    }

    /**
     * Returns the first array element whose "u" field equals "J" in any case, or null if none
     * does; an element that is not an object throws inside the loop and is only skipped.
     */
    private JSONObject findJsonObjectWithUnitJ(JSONArray jsonArray) {
        JSONObject result = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj != null && obj.has("u")) {
                    String unit = obj.getString("u");
                    if (unit != null && unit.toUpperCase().equals("J")) {
                        result = obj;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * For TYPE_MONTHLY or TYPE_NONE no format is chosen and every field keeps its old value.
     */
    public void parseCloudData(AopIotTsApi.TsdPoint data, int type) {
        JSONObject jsonObject = null;
        if (data.value instanceof JSONArray) {
            JSONArray valueArray = (JSONArray)data.value;
            jsonObject = findJsonObjectWithUnitJ(valueArray);
        } else if (data.value instanceof JSONObject) {
            jsonObject = (JSONObject)data.value;
        } else if (data.value instanceof String) {
            // A string is parsed only if "power" occurs after its first character; it is tried as
            // an object first, then as an array.
            if (((String) data.value).indexOf(JSON_POWER_KEY) > 0) {
                try {
                    jsonObject = new JSONObject((String) data.value);
                } catch (JSONException e) {
                    try {
                        JSONArray valueArray = new JSONArray((String) data.value);
                        jsonObject = findJsonObjectWithUnitJ(valueArray);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        if (jsonObject != null) {
            String formatString = null;
            switch (type){
                case TYPE_HOURLY:
                    formatString = DATE_TIME_FORMAT_HOURLY;
                    break;
                case TYPE_DAILY:
                    formatString = DATE_TIME_FORMAT_DAILY;
                    // Shifts the caller's point back 1 ms, so a point stamped exactly at midnight
                    // is formatted as the previous day.
                    data.timeStamp -= 1;
                    break;
            }
            if (!TextUtils.isEmpty(formatString)) {
                this.timestamp = data.timeStamp;
                SimpleDateFormat sdf = new SimpleDateFormat(
                        formatString, Locale.getDefault());
                // Turns the timestamp into a local-time number, such as a ten-digit yyyyMMddHH
                // value for hourly data.
                dateTime = Long.valueOf(sdf.format(new Date(timestamp)));
                valueTotal = (float)(jsonObject.optDouble("v"));
                String unit = jsonObject.optString("u");
                if (unit.toUpperCase().equals("J")) {
                    // Joules to kWh
                    valueTotal /= 3600000;
                }
                if (jsonObject.has("dataPointCount")) {
                    dataCount = jsonObject.optInt("dataPointCount");
                } else {
                    // A point without a count is counted as a single sample.
                    dataCount = 1;
                }
                this.type = type;
            }
        }
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Zero-valued fields are left out so the row keeps its existing column values or defaults;
        // type is always written.
        if (timestamp != 0) {
            cv.put("timestamp", timestamp);
        }
        if (dateTime != 0) {
            cv.put("date_time", dateTime);
        }
        if (valueTotal != 0) {
            cv.put("value_total", valueTotal);
        }
        if (dataCount != 0) {
            cv.put("data_count", dataCount);
        }
        cv.put("type", type);
        return cv;
    }

    @Override
    public String toString() {
        return "timestamp: " + timestamp +
               ", dateTime: " + dateTime +
               ", valueTotal: " + valueTotal +
               ", dataCount: " + dataCount +
                ", type: " + type;
    }
}
