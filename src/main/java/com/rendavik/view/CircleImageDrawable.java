/*
 * Draws a bitmap clipped to a circle by painting a circle with a BitmapShader, so only the pixels
 * inside the circle show.
 */
package com.rendavik.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 圆形头像
 */
public class CircleImageDrawable extends Drawable {
	private Paint mPaint;
	private int mWidth;

	public CircleImageDrawable(Bitmap bitmap) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// CLAMP repeats the edge pixels wherever the drawn shape goes past the bitmap.
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The diameter is the shorter side: a 200×120 bitmap gives a circle 120 wide taken from
		// its top-left part, and the intrinsic size is that square.
		mWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public void draw(Canvas canvas) {
		// The circle is drawn at fixed coordinates from the top-left and does not use getBounds,
		// so it keeps the bitmap's size whatever bounds are set.
		canvas.drawCircle(mWidth / 2f, mWidth / 2f, mWidth / 2f, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mWidth;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT because the corners outside the circle are transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
