/*
 * A relative layout that sets its background to enabledColor or to a fixed light grey when its
 * enabled state changes, and that keeps redrawing while a view animation runs.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout {

    final int disabledColor = Color.parseColor("#E2E2E2");
    /**
     * Not assigned in this class. While it holds its default of 0, enabling paints a fully
     * transparent background.
     */
    int enabledColor;
    boolean animating = false;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setBackgroundColor(enabledColor);
        } else {
            setBackgroundColor(disabledColor);
        }
        invalidate();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        // The animation start and end callbacks set this flag, and onDraw reads it.
        animating = true;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // keep redrawing while an animation is running
        if (animating) {
            invalidate();
        }
    }
}
