// Stand-in for MPAndroidChart's IAxisValueFormatter (served by JitPack only, so not reachable
// here): the chart asks it for the text of each axis label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
