// Stand-in for MPAndroidChart's PieChart (not served by any registry): a plain view that draws its slices as coloured arcs and reports taps on them.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Extends a plain View, while the library's chart classes extend ViewGroup; the description,
 * legend, entry labels and percent values are kept by this stub but never drawn, unlike the
 * library, which draws them.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private final Description description = new Description();
    private final Legend legend = new Legend();

    private PieData data;
    private OnChartValueSelectedListener listener;
    private Highlight[] highlighted;

    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private float rotationAngle = 270f;
    private float phase = 1f;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadius = 55f;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private Typeface centerTextTypeface;
    private boolean highlightPerTap = true;
    private boolean usePercentValues;
    private float dragDecelerationFrictionCoef;
    private boolean rotationEnabled = true;
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void highlightValues(Highlight[] highlights) {
        // Highlights are only stored, while the library draws a highlighted slice shifted out from
        // the centre.
        highlighted = highlights;
        invalidate();
    }

    /**
     * Grows the slices from nothing to their full sweep over the given time.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        // The easing argument is ignored, and the animator keeps ValueAnimator's default
        // interpolator, whereas the library applies the requested easing curve.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Extra space around the circle, in dp.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public void setDrawHoleEnabled(boolean drawHole) {
        this.drawHole = drawHole;
    }

    public void setHoleColor(int holeColor) {
        this.holeColor = holeColor;
    }

    /**
     * In percent of the circle's radius.
     */
    public void setHoleRadius(float holeRadius) {
        this.holeRadius = holeRadius;
    }

    public void setTransparentCircleColor(int transparentCircleColor) {
        this.transparentCircleColor = transparentCircleColor;
    }

    public void setTransparentCircleAlpha(int transparentCircleAlpha) {
        this.transparentCircleAlpha = transparentCircleAlpha;
    }

    public void setTransparentCircleRadius(float transparentCircleRadius) {
        this.transparentCircleRadius = transparentCircleRadius;
    }

    public void setDrawCenterText(boolean drawCenterText) {
        this.drawCenterText = drawCenterText;
    }

    public void setCenterText(CharSequence centerText) {
        this.centerText = centerText;
    }

    public void setCenterTextTypeface(Typeface centerTextTypeface) {
        this.centerTextTypeface = centerTextTypeface;
    }

    public void setHighlightPerTapEnabled(boolean highlightPerTap) {
        this.highlightPerTap = highlightPerTap;
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public void setDragDecelerationFrictionCoef(float dragDecelerationFrictionCoef) {
        this.dragDecelerationFrictionCoef = dragDecelerationFrictionCoef;
    }

    /**
     * Only stored: no drag rotates this chart, whereas the library turns the pie under a drag when
     * rotation is enabled, slowing by the friction coefficient.
     */
    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    public void setDrawEntryLabels(boolean drawEntryLabels) {
        this.drawEntryLabels = drawEntryLabels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + offsetLeft * density;
        float top = getPaddingTop() + offsetTop * density;
        float right = getWidth() - getPaddingRight() - offsetRight * density;
        float bottom = getHeight() - getPaddingBottom() - offsetBottom * density;
        float radius = Math.min(right - left, bottom - top) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        List<PieEntry> entries = data.getDataSet().getEntries();
        List<Integer> colors = data.getDataSet().getColors();
        float total = total(entries);
        float start = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; total > 0 && i < entries.size(); i++) {
            float sweep = entries.get(i).getY() / total * 360f * phase;
            paint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
            canvas.drawArc(circle, start, sweep, true, paint);
            start += sweep;
        }

        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        if (drawCenterText && centerText != null && centerText.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTypeface(centerTextTypeface);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText.toString(), cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    /**
     * A tap on a slice tells the listener which entry it was; a tap elsewhere, that nothing is.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || data == null || circle.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            List<PieEntry> entries = data.getDataSet().getEntries();
            int index = sliceAt(entries, event.getX(), event.getY());
            if (index < 0) {
                highlighted = null;
                listener.onNothingSelected();
            } else {
                highlighted = new Highlight[]{new Highlight(index, 0)};
                listener.onValueSelected(entries.get(index), highlighted[0]);
            }
        }
        return true;
    }

    private int sliceAt(List<PieEntry> entries, float x, float y) {
        float radius = circle.width() / 2f;
        double distance = Math.hypot(x - circle.centerX(), y - circle.centerY());
        float total = total(entries);
        if (distance > radius || (drawHole && distance < radius * holeRadius / 100f) || total <= 0) {
            return -1;
        }
        double angle = Math.toDegrees(Math.atan2(y - circle.centerY(), x - circle.centerX()));
        angle = ((angle - rotationAngle) % 360 + 360) % 360;
        float end = 0;
        for (int i = 0; i < entries.size(); i++) {
            end += entries.get(i).getY() / total * 360f;
            if (angle < end) {
                return i;
            }
        }
        return -1;
    }

    private static float total(List<PieEntry> entries) {
        float total = 0;
        for (PieEntry entry : entries) {
            total += entry.getY();
        }
        return total;
    }
}
