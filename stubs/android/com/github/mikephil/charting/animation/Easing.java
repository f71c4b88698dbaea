// Stand-in for MPAndroidChart's Easing (served by JitPack only, so not reachable here): the one
// easing curve the app passes to BarChart.animateY.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        /** Runs a little past the end and settles back. */
        EaseOutBack;

        /** Maps elapsed time (0 to 1) to how far the animation has got. */
        public float getInterpolation(float t) {
            final float overshoot = 1.70158f;
            float u = t - 1f;
            return u * u * ((overshoot + 1f) * u + overshoot) + 1f;
        }
    }
}
