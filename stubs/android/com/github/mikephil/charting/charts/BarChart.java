// Stand-in for MPAndroidChart's BarChart (served by JitPack only, so not reachable here): a View
// that draws the bars of its BarData scaled to its size, the y axes' labels and grid lines, the
// x axis labels (through an XAxisRenderer) and an optional growing animation. Axis and zero lines,
// x grid lines, legend, description, drag and zoom, which the app all turns off, are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {

    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer mXAxisRenderer =
            new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);

    /**
     * Empty by default, so nothing shows without data until setNoDataText is called;
     * MPAndroidChart shows a default message instead.
     */
    private String mNoDataText = "";
    private final Paint mNoDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint();
    private final float mPadding;

    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoomEnabled = true;

    private Easing.EasingOption mEasing;
    private long mAnimationStart;
    private int mAnimationDuration;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mPadding = 4f * density;
        mNoDataPaint.setColor(Color.BLACK);
        mNoDataPaint.setTextSize(12f * density);
        mNoDataPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setStrokeWidth(density);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /** The data, or null after clear(). */
    public BarData getData() {
        return mData;
    }

    public BarData getBarData() {
        return mData;
    }

    /** Removes the data, so the no-data text shows. */
    public void clear() {
        mData = null;
        invalidate();
    }

    /** Redraws after the data changed; the range is worked out again on every draw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Both y axes share one range, so there is one transformer. */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        // The argument is ignored; MPAndroidChart keeps a separate transformer for the left and
        // right axes.
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataPaint.setColor(color);
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    /** Lets the bars grow from 0 to their values over durationMillis. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        mEasing = easing;
        mAnimationDuration = durationMillis;
        mAnimationStart = AnimationUtils.currentAnimationTimeMillis();
        invalidate();
    }

    /** How far the bars have grown: 1 once no animation runs. */
    private float animationPhase() {
        if (mEasing == null) {
            return 1f;
        }
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - mAnimationStart;
        if (elapsed >= mAnimationDuration) {
            mEasing = null;
            return 1f;
        }
        postInvalidateOnAnimation();
        return mEasing.getInterpolation((float) elapsed / mAnimationDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mNoDataPaint);
            }
            return;
        }
        float halfBar = mData.getBarWidth() / 2f;
        mXAxis.calculate(mData.getXMin() - halfBar, mData.getXMax() + halfBar, false);
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax(), true);
        // The right axis copies the left axis's computed range. MPAndroidChart works out each
        // axis's range from the data sets that depend on that axis.
        mAxisRight.calculate(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, false);

        float bottom = mPadding;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mLabelPaint.setTextSize(mXAxis.getTextSize());
            bottom += mLabelPaint.getFontSpacing() + mXAxis.getTextSize() / 4f;
        }
        mLabelPaint.setTextSize(Math.max(mAxisLeft.getTextSize(), mAxisRight.getTextSize()));
        float top = mPadding + mLabelPaint.getFontSpacing() / 2f;
        mViewPortHandler.setContentRect(mPadding + labelWidth(mAxisLeft), top,
                getWidth() - mPadding - labelWidth(mAxisRight), getHeight() - bottom);
        mTransformer.setRanges(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum,
                mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);

        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawBars(canvas, animationPhase());
        mXAxisRenderer.renderAxisLabels(canvas);
    }

    /** The room an axis's labels need beside the bars. */
    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        mLabelPaint.setTextSize(axis.getTextSize());
        float width = 0f;
        for (float value : axis.mEntries) {
            width = Math.max(width, mLabelPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width + mPadding;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
        if (!axis.isEnabled()) {
            return;
        }
        ViewPortHandler port = mViewPortHandler;
        mLinePaint.setColor(axis.getGridColor());
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics metrics = mLabelPaint.getFontMetrics();
        float labelX = leftSide ? port.contentLeft() - mPadding : port.contentRight() + mPadding;
        for (float value : axis.mEntries) {
            float y = mTransformer.getPixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(port.contentLeft(), y, port.contentRight(), y, mLinePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.getFormattedLabel(value), labelX,
                        y - (metrics.ascent + metrics.descent) / 2f, mLabelPaint);
            }
        }
    }

    /** Draws each bar from 0 up, a stacked bar part on part, each part in its set's colour. */
    private void drawBars(Canvas canvas, float phase) {
        float halfBar = mData.getBarWidth() / 2f;
        canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getValues()) {
                float left = mTransformer.getPixelX(entry.getX() - halfBar);
                float right = mTransformer.getPixelX(entry.getX() + halfBar);
                float[] parts = entry.getYVals() != null
                        ? entry.getYVals() : new float[] {entry.getY()};
                float base = 0f;
                for (int i = 0; i < parts.length; i++) {
                    float from = mTransformer.getPixelY(base * phase);
                    float to = mTransformer.getPixelY((base + parts[i]) * phase);
                    mBarPaint.setColor(set.getColor(i));
                    canvas.drawRect(left, Math.min(from, to), right, Math.max(from, to), mBarPaint);
                    base += parts[i];
                }
            }
        }
        canvas.restore();
    }
}
