/*
 * Draws a dimmed layer over the image with one clear rectangular window, outlined by an orange
 * stroke. Callers place the window with setTransparentContainerLocation, which triggers a redraw.
 * onDraw fills an offscreen bitmap with translucent black, clears the rectangle with a CLEAR
 * transfer mode, draws that bitmap over the image, then strokes the rectangle's edge. Every
 * constructor calls initPaints, so the paints and the path exist before the first draw.
 */
package com.brirotro.edu.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brirotro.edu.R;

public class MyHighlighterImageView extends ImageView
{
	private final float defaultSize = 100;
	private Paint sparePaint = null;
	private boolean ready = false;
	private Paint overlayPaint;
	private Paint clearPaint;
	private Paint borderPaint;
	private Path highlightPath;
	/**
	 * Black with alpha 220 of 255, so the image stays faintly visible under the overlay.
	 */
	private int overlayColor;
	private Bitmap overlayBitmap;
	private float transparentX;
	private float transparentY;
	private float transparentWidth;
	private float transparentHeight;

	public MyHighlighterImageView(Context context)
	{
		super(context);
		initPaints();
	}

	/**
	 * The coordinates are in this view's pixels, and width and height are added to x and y: (10,
	 * 20, 100, 50) clears from (10,20) to (110,70).
	 */
	public void setTransparentContainerLocation(float x, float y, float width, float height)
	{
		transparentX = x;
		transparentY = y;
		transparentWidth = width;
		transparentHeight = height;
		invalidate();
	}

	private void initPaints()
	{
		overlayColor = Color.BLACK;
		overlayColor = ColorUtils.setAlphaComponent(overlayColor, 220);

		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		overlayPaint.setColor(overlayColor);
		// The paint is reset to full alpha, so the bitmap is drawn with its own pixel alpha and
		// the dimming comes from the bitmap's pixels.
		overlayPaint.setAlpha(255);

		clearPaint = new Paint();
		// CLEAR makes the covered pixels fully transparent, which cuts a hole in the overlay
		// instead of painting over it.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setAlpha(255);
		clearPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(getResources().getColor(R.color.orange));
		borderPaint.setStrokeWidth(5);
		borderPaint.setStyle(Paint.Style.STROKE);

		highlightPath = new Path();
	}

	public MyHighlighterImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public MyHighlighterImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MyHighlighterImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaints();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (overlayBitmap == null)
		{
			// The bitmap is sized to the view on the first draw and reused on later draws.
			overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			overlayBitmap.eraseColor(overlayColor);
		}

		// Refilling on every draw restores the area cleared last time, so moving the window leaves
		// no old hole behind.
		overlayBitmap.eraseColor(overlayColor);

		// cut the highlighted rectangle out of the overlay
		new Canvas(overlayBitmap).drawRect(transparentX, transparentY, transparentX + transparentWidth, transparentY + transparentHeight, clearPaint);

		canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);

		highlightPath.reset();
		highlightPath.moveTo(transparentX, transparentY);
		highlightPath.addRect(transparentX, transparentY, transparentX + transparentWidth, transparentY + transparentHeight, Path.Direction.CW);

		// The 5-pixel stroke is centred on the rectangle's edge, so half of it falls inside the
		// clear window.
		canvas.drawPath(highlightPath, borderPaint);
	}
}
