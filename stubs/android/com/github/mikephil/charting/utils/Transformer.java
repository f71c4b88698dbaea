// Stand-in for MPAndroidChart's Transformer (served by JitPack only, so not reachable here): turns
// chart values into pixel positions inside the view port.
package com.github.mikephil.charting.utils;

public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private float mXMin;
    private float mXRange = 1f;
    private float mYMin;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges that fill the view port's width and height. */
    public void setRanges(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXRange = xMax - xMin;
        mYMin = yMin;
        mYRange = yMax - yMin;
    }

    public float getPixelX(float x) {
        return mViewPortHandler.contentLeft()
                + (x - mXMin) / mXRange * mViewPortHandler.getContentRect().width();
    }

    /** Larger values sit higher, so they get smaller pixel positions. */
    public float getPixelY(float y) {
        return mViewPortHandler.contentBottom()
                - (y - mYMin) / mYRange * mViewPortHandler.getContentRect().height();
    }
}
