package com.brirotro.edu.utils.myFont;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts, which it keeps under assets/fonts by their file names.
 */
public class TypefaceLoader {

    public static Typeface load(String fontName, Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
    }
}
