/*
 * A ViewPager that asks a TouchImageView child, through canScrollHorizontallyBy, whether it can
 * still scroll. Such a child keeps the drag instead of the pager.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx is the drag delta, so its sign is flipped to ask about scrolling in the content's
            // direction.
            return ((TouchImageView)v).canScrollHorizontallyBy(-dx);
        }
        else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
