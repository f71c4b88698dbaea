// Stand-in for MPAndroidChart's Description (served by JitPack only, so not reachable here): the
// app only removes it (setDescription(null)), and this chart draws no description.
package com.github.mikephil.charting.components;

public class Description {
}
