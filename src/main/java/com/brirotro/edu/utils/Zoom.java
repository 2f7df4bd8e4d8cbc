/*
 * A focusable view that draws an icon centred in itself as a square with half-side zoomRadius.
 * D-pad up and down grow or shrink that size by 10 pixels, and every key press triggers a redraw.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

public class Zoom extends View
{
	private Drawable icon;
	private int zoomRadius = 20;

	public Zoom(Context context)
	{
		super(context);

		// Focus is needed for key events to reach onKeyDown.
		setFocusable(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The icon is never assigned here, so nothing is drawn until it is set.
		if (icon == null)
			return;
		// In a 200x100 view with radius 20, the bounds are (80,30) to (120,70).
		icon.setBounds(getWidth() / 2 - zoomRadius, getHeight() / 2 - zoomRadius, getWidth() / 2 + zoomRadius, getHeight() / 2 + zoomRadius);
		icon.draw(canvas);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
			zoomRadius += 10;

		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			zoomRadius -= 10;

		// The radius has a lower bound of 10: from 20, two down presses give 0, which is raised
		// back to 10.
		if (zoomRadius < 10)
			zoomRadius = 10;

		invalidate();
		// True is returned for every key, so each key press is consumed here and not passed on.
		return(true);
	}
}
