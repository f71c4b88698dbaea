// Stand-in for MPAndroidChart's AxisBase (served by JitPack only, so not reachable here): the
// settings an axis is drawn with, the range it covers and where its labels go.
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase {

    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;
    private float mTextSize = dpToPx(10f);
    private boolean mDrawLabels = true;
    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private int mGridColor = Color.GRAY;
    private float mGranularity = 0f;
    private int mLabelCount = 6;
    private float mCustomMinimum = Float.NaN;
    private float mCustomMaximum = Float.NaN;
    private IAxisValueFormatter mValueFormatter;

    /** The range of the last {@link #calculate} and the values that get a label there. */
    public float mAxisMinimum;
    public float mAxisMaximum;
    public float[] mEntries = new float[0];

    private static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** The size is given in dp. */
    public void setTextSize(float size) {
        mTextSize = dpToPx(size);
    }

    /** The size in pixels. */
    public float getTextSize() {
        return mTextSize;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    /** About how many labels the axis shows. */
    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public void setAxisMinimum(float min) {
        mCustomMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMaximum = max;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** The label text for a value: the formatter's, or the value with up to two decimals. */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        return new DecimalFormat("0.##").format(value);
    }

    /**
     * Takes the data's range where no minimum or maximum was set, and puts labels on multiples of
     * a round step (1, 2 or 5 times a power of ten) near range / label count. With roundUp, a
     * maximum taken from the data grows to the next label.
     */
    public void calculate(float dataMin, float dataMax, boolean roundUp) {
        float min = Float.isNaN(mCustomMinimum) ? dataMin : mCustomMinimum;
        float max = Float.isNaN(mCustomMaximum) ? dataMax : mCustomMaximum;
        if (max <= min) {
            max = min + 1f;
        }
        double raw = (max - min) / Math.max(1, mLabelCount);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        double step = magnitude * (ratio <= 1.0001 ? 1 : ratio <= 2 ? 2 : ratio <= 5 ? 5 : 10);
        step = Math.max(step, mGranularity);
        if (roundUp && Float.isNaN(mCustomMaximum)) {
            max = (float) (Math.ceil(max / step - 0.0001) * step);
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        double first = Math.ceil(min / step - 0.0001) * step;
        int count = (int) Math.floor((max - first) / step + 0.0001) + 1;
        mEntries = new float[Math.max(count, 0)];
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i] = (float) (first + i * step);
        }
    }
}
