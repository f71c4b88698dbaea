// Stand-in for MPAndroidChart's BarEntry (served by JitPack only, so not reachable here): one bar,
// either a single value or a stack of values drawn one on top of the other.
package com.github.mikephil.charting.data;

public class BarEntry {

    private final float mX;
    private final float mY;
    private final float[] mYVals;

    public BarEntry(float x, float y) {
        mX = x;
        mY = y;
        mYVals = null;
    }

    /** A stacked bar; its height is the sum of the values. */
    public BarEntry(float x, float[] vals) {
        float sum = 0f;
        for (float val : vals) {
            sum += val;
        }
        mX = x;
        mY = sum;
        mYVals = vals;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /** The stacked values, or null for a single value. */
    public float[] getYVals() {
        return mYVals;
    }
}
