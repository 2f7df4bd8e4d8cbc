/*
 * Shows an image that zooms with a pinch between 1x and 4x and pans with a drag while zoomed.
 * Scale and translation live in one Matrix applied as the image matrix, and the scale field
 * mirrors the product of the factors applied to it. After every scale or pan, fixTranslation
 * clamps the offsets so the image edges never move inward past the view edges.
 * canScrollHorizontallyBy reads the same matrix to tell a parent pager whether a drag should pan
 * the image or turn the page.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.support.v7.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch (1x to 4x) and pans with a drag while zoomed.
 * ExtendedViewPager asks canScrollHorizontallyBy before it takes a drag for paging.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    /**
     * Current zoom, kept between 1 and MAX_SCALE by onScale.
     */
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that scale times factor stays within 1 to 4. At scale 3, a
                // step of 2 becomes min(2, 4/3), about 1.33, landing on 4. At scale 1.5, a step of
                // 0.5 becomes max(0.67, 0.5), landing on 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so that it can recognise a pinch in the same stream
        // as drags.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // When zoomed, the parent is told not to intercept, so a drag pans the image. At
                // 1x the parent may take it for paging.
                getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning while a pinch is in progress, so the image does not jump with the
                // moving fingers.
                if (!scaleDetector.isInProgress() && scale > 1f) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fixTranslation();
                }
                // The last position updates even when not panning, so the next pan starts from
                // where the finger is now.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Consuming every event keeps the following MOVE events coming to this view.
        return true;
    }

    /**
     * Whether the zoomed image still has content to show in the direction of dx: a negative dx
     * asks for the left edge, a positive one for the right edge.
     */
    public boolean canScrollHorizontallyBy(int dx) {
        if (scale <= 1f) {
            return false;
        }
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float width = imageWidth() * scale;
        if (dx < 0) {
            return x < 0;
        }
        // The right edge counts as reached once it is within one pixel of the view's. With a 1000
        // px view and 2000 px scaled width at x = -1000, 1000 > 1001 is false.
        return x + width > getWidth() + 1;
    }

    private float imageWidth() {
        Drawable drawable = getDrawable();
        // Without a drawable the view's own size stands in, so the clamping still has bounds.
        return drawable == null ? getWidth() : drawable.getIntrinsicWidth();
    }

    private float imageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? getHeight() : drawable.getIntrinsicHeight();
    }

    /**
     * Keeps x within [min(0, viewWidth - scaledWidth), 0], and y the same way. With a 1000 px view
     * and a 2000 px scaled width, x stays in [-1000, 0]. An image narrower than the view gets x =
     * 0 and stays pinned to the left.
     */
    private void fixTranslation() {
        matrix.getValues(values);
        float width = imageWidth() * scale;
        float minX = Math.min(0, getWidth() - width);
        float x = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_X] = x;
        float height = imageHeight() * scale;
        float minY = Math.min(0, getHeight() - height);
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        matrix.setValues(values);
        setImageMatrix(matrix);
    }
}
