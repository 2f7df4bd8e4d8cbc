/*
 * Draws a progress arc with a gap at the bottom. A full background arc is drawn in the unfinished
 * colour, then a finished segment whose sweep is progress over max of the arc angle. Values come
 * from the ArcProgress styleable at construction and can be changed through setters that call
 * invalidate, and invalidate rebuilds the Paint. The arc fills the measured size inset by half the
 * stroke width, and the configuration is saved to a Bundle across instance state.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.brirotro.edu.R;

public class ArcProgressBar extends View {

    /**
     * 0.8 of the circle, which is 288 degrees, leaving a 72-degree gap centred at the bottom.
     */
    private final float defaultArcAngle = 360.0f * 0.8f;
    private final float defaultStrokeWidth;
    private final int suggestedMinSize;
    private final int defaultMax = 100;
    private final int defaultFinishedColor = Color.WHITE;
    private final int defaultUnfinishedColor = Color.rgb(72, 106, 176);

    // for paint
    private int finishedStrokeColor;
    private int unfinishedStrokeColor;
    private float arcAngle;
    private int max;
    private int progress = 0;
    private float strokeWidth;
    private float textSize = ImageUtils.spToPx(getResources(), 18);

    // paint
    private Paint arcPaint;

    // size
    private RectF arcBounds = new RectF();
    private float arcOffset;

    public ArcProgressBar(Context context) {
        this(context, null);
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 100dp is reported as both the suggested minimum width and the suggested minimum height.
        suggestedMinSize = (int) ImageUtils.dpToPixelsFloat(getResources(), 100);
        textSize = ImageUtils.spToPx(getResources(), 40);
        defaultStrokeWidth = ImageUtils.dpToPixelsFloat(getResources(), 4); // 4 by default

        // ProgressBar-specific attributes
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ArcProgress, defStyleAttr, 0);
        // setMax and setProgress inside initAttributes already rebuild the Paint, but before
        // strokeWidth is read. The final initPaint below is what applies the styled stroke width.
        initAttributes(attributes);
        attributes.recycle();

        initPaint();

    }

    protected void initAttributes(TypedArray attributes) {

        finishedStrokeColor = attributes.getColor(R.styleable.ArcProgress_arc_finished_color, defaultFinishedColor);
        unfinishedStrokeColor = attributes.getColor(R.styleable.ArcProgress_arc_unfinished_color, defaultUnfinishedColor);
        arcAngle = attributes.getFloat(R.styleable.ArcProgress_arc_angle, defaultArcAngle);
        // setMax must run before setProgress. max starts at 0, and a positive progress would
        // otherwise be taken modulo 0 and throw ArithmeticException.
        setMax(attributes.getInt(R.styleable.ArcProgress_arc_max, defaultMax));
        setProgress(attributes.getInt(R.styleable.ArcProgress_arc_progress, 0));
        strokeWidth = attributes.getDimension(R.styleable.ArcProgress_arc_stroke_width, defaultStrokeWidth);
    }

    protected void initPaint() {
        arcPaint = new Paint();
        // This starting colour has no effect, because onDraw sets the colour before each arc.
        arcPaint.setColor(defaultUnfinishedColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void invalidate() {
        initPaint();
        super.invalidate();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Keep
    public void setProgress(int progress) {
        this.progress = progress;
        if (this.progress > getMax()) {
            // Progress above max wraps instead of being clamped. With max 100, 150 becomes 50 and
            // 200 becomes 0, while exactly 100 stays a full arc.
            this.progress %= getMax();
        }
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // Values of zero or less are ignored and max keeps its old value. The current progress is
        // not wrapped again against the new max.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    /*
     * get the color that shown on finished arc.
     */
    public int getFinishedStrokeColor() {
        return finishedStrokeColor;
    }

    /**
     * set the color that shown on finished arc.
     */
    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public int getUnfinishedStrokeColor() {
        return unfinishedStrokeColor;
    }

    /**
     * set the color that shown on unfinished arc.
     */
    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    public float getArcAngle() {
        return arcAngle;
    }

    /**
     * set the angle of the arc.
     */
    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return suggestedMinSize;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return suggestedMinSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // view. For example, a width of 200 with a 4px stroke gives left 2 and right 198.
        arcBounds.set(strokeWidth / 2f, strokeWidth / 2f, width - strokeWidth / 2f, MeasureSpec.getSize(heightMeasureSpec) - (strokeWidth / 2f));

        // setting offset of the arc so that the progress bar fits into width
        float sweep = (360f - arcAngle) / 2f;
        double angle = sweep / 180f * Math.PI;
        double cos = Math.cos(angle);
        // Half the gap is 36 degrees for the default 288-degree arc, so a width of 200 gives 100 ×
        // (1 − cos 36°) ≈ 19.1.
        arcOffset = width / 2f * (float) (1 - cos);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas angles run clockwise from 3 o'clock, so 270 is the top, and the default arc spans
        // 126 to 414 degrees. finishedAngle is progress over max of the sweep; for example, 25 of
        // 100 gives 72 degrees.
        final float startAngle = 270 - arcAngle / 2f;
        final float finishedAngle = (float) progress / getMax() * arcAngle;
        float finishedStart = startAngle;
        // With zero progress the zero-sweep finished arc is moved from startAngle to 0.01 degrees.
        if (progress == 0) {
            finishedStart = 0.01f;
        }

        // draw the unfinished arc (whole arc region)
        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcBounds, startAngle, arcAngle, false, arcPaint);

        // draw the finished arc (progress completed- only the progress portion should be colored)
        arcPaint.setColor(finishedStrokeColor);
        canvas.drawArc(arcBounds, finishedStart, finishedAngle, false, arcPaint);

        // This recomputes arcOffset from the laid-out width only when it is still 0, as happens
        // when onMeasure saw a width of 0.
        if (arcOffset == 0) {
            // setting offset of the arc so that the progress bar fits into width
            float sweep = (360f - arcAngle) / 2f;
            double angle = sweep / 180f * Math.PI;
            double cos = Math.cos(angle);
            arcOffset = (getWidth() / 2f * (float) (1 - cos));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        // The super state is stored under saved_instance, beside the keys that
        // onRestoreInstanceState reads back.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putFloat("stroke_width", this.getStrokeWidth());
        bundle.putInt("progress", this.getProgress());
        bundle.putInt("max", this.getMax());
        bundle.putInt("finished_stroke_color", this.getFinishedStrokeColor());
        bundle.putInt("unfinished_stroke_color", this.getUnfinishedStrokeColor());
        bundle.putFloat("arc_angle", this.getArcAngle());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            strokeWidth = bundle.getFloat("stroke_width");
            // setMax runs before setProgress for the same modulo reason as in initAttributes.
            // strokeWidth and the colours are assigned directly and take effect through the
            // explicit initPaint.
            this.setMax(bundle.getInt("max"));
            this.setProgress(bundle.getInt("progress"));
            finishedStrokeColor = bundle.getInt("finished_stroke_color");
            unfinishedStrokeColor = bundle.getInt("unfinished_stroke_color");
            arcAngle = bundle.getFloat("arc_angle");
            initPaint();
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
