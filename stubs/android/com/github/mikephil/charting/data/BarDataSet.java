// Stand-in for MPAndroidChart's BarDataSet (served by JitPack only, so not reachable here): a list
// of bars and the colours they are drawn in.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {

    private List<BarEntry> mValues;
    private final String mLabel;
    private int[] mColors = {Color.LTGRAY};
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;

    public BarDataSet(List<BarEntry> values, String label) {
        mValues = values;
        mLabel = label;
    }

    /** Replaces the bars; BarData.notifyDataChanged then updates the data's range. */
    public void setValues(List<BarEntry> values) {
        mValues = values;
    }

    public List<BarEntry> getValues() {
        return mValues;
    }

    /** The n-th part of a stacked bar takes the n-th colour, starting again after the last. */
    public void setColors(int... colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }
}
