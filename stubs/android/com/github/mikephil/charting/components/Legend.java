// Stand-in for MPAndroidChart's Legend (served by JitPack only, so not reachable here): the app
// only turns it off, and this chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
