package com.brirotro.edu.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Unit conversions for drawing.
 */
public class ImageUtils {

    public static float dpToPixelsFloat(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static float spToPx(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }
}
