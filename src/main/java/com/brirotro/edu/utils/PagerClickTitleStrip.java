/*
 * Makes the previous and next titles of a pager title strip clickable, moving the enclosing
 * ViewPager one page back or forward. The pager is captured in onAttachedToWindow. Clicks before
 * that do nothing, because viewPager is still null.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public class PagerClickTitleStrip extends PagerTitleStrip {
    private TextView prevTitle, nextTitle;
    private ViewPager viewPager;
    public PagerClickTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This expects the children at indices 0 and 2 to be TextViews, and the casts throw
        // otherwise.
        prevTitle = (TextView) getChildAt(0);
        nextTitle = (TextView) getChildAt(2);
        prevTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    // On the first page the click does nothing.
                    if (viewPager.getCurrentItem() != 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    }
                }
            }

        });
        nextTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    // With 5 pages and the current item at 4, the click does nothing; the pager
                    // needs an adapter by the time this runs.
                    if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                }
            }

        });

        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Attaching the strip anywhere but directly inside a ViewPager throws here.
        if (!(parent instanceof ViewPager)) {
            throw new IllegalStateException("PagerTitleStrip must be a direct child of a ViewPager.");
        }
        final ViewPager pager = (ViewPager) parent;
        this.viewPager = pager;
    }
}
