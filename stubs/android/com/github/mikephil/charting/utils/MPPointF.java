// Stand-in for MPAndroidChart's MPPointF (served by JitPack only, so not reachable here): the
// anchor of an axis label, as fractions of the label's width (x) and height (y).
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
