// Stand-in for MPAndroidChart's YAxis (served by JitPack only, so not reachable here): the value
// axes left and right of the bars.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The axis a transformer maps values against; both sides share one range here. */
    public enum AxisDependency {
        LEFT
    }

    /** Labels are drawn outside the bar area, the only place the app asks for. */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean mDrawZeroLine = false;

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }
}
