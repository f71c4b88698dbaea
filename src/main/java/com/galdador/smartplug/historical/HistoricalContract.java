/*
 * Pairs the requests a presenter accepts, each keyed by a date type and a millisecond timestamp,
 * with the view methods that receive the chosen period's data, the previous period's data and the
 * list of selectable period timestamps.
 */
package com.galdador.smartplug.historical;

import com.galdador.smartplug.data.HistoryData;

import java.util.List;

class HistoricalContract {
    interface View {
        void showHistoricalData(long timestamp, List<HistoryData> historyDataList);

        void setPreviousHistoricalData(long timestamp, List<HistoryData> historyDataList);

        void setTimestampList(List<Long> timestampList);
    }

    interface ActionsListener {
        void loadHistoricalData(int dateType, long timestamp);

        void loadTimestampList(int dateType);

        long getPreviousTimestamp(int dateType, long timestamp);
    }
}
