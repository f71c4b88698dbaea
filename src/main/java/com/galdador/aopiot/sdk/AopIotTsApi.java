package com.galdador.aopiot.sdk;

import java.util.ArrayList;

/**
 * The AoP IoT SDK time series Application Program interface.
 */
public interface AopIotTsApi {

    /**
     * A time series of a being.
     */
    class TsInfo {
        public String beingId;
        public String timeSeriesName;
        public long segmentSizeSec;
        public long ttlSec;
    }

    /**
     * One page of time series data; position is in milliseconds.
     */
    class TsdData {
        public int count;
        public long position;
        public boolean has_more;
        public ArrayList<TsdPoint> dataList;
    }

    /**
     * One point of time series data; timeStamp is in milliseconds, value is as the cloud sent it
     * (a JSONObject, JSONArray, String or number).
     */
    class TsdPoint {
        public long timeStamp;
        public Object value;
    }

    /**
     * Filter of a time series data query; times are in seconds, -1 leaves a field out.
     */
    class TsParams {
        public int limit;
        public long endTime;
        public long startTime;
        public String direction;

        public TsParams(int limit, long endTime, long startTime, String direction) {
            this.limit = limit;
            this.endTime = endTime;
            this.startTime = startTime;
            this.direction = direction;
        }
    }

    ArrayList<TsInfo> aopIotTsGetTimeSeriesInfoList(String beingId);

    TsInfo aopIotTsGetTimeSeriesInfo(String beingId, String timeSeriesName);

    TsdData aopIotTsGetTimeSeriesData(String beingId, String timeSeriesName, TsParams tsParams);

    boolean aopIotTsDeleteTimeSeries(String beingId, String timeSeriesName);
}
