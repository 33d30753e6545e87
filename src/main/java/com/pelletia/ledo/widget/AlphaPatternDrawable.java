/*
 * Draws its bounds square by square, row by row, switching between the white and grey paint after
 * each square and at each new row; alpha and colour filter go to both paints, and opacity follows
 * their alpha.
 */
package com.pelletia.ledo.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A checkerboard of white and grey squares over the whole bounds, the usual backdrop that makes
 * transparency visible.
 */
public class AlphaPatternDrawable extends Drawable {

	private int mRectangleSize;

	private Paint mPaintWhite = new Paint();
	private Paint mPaintGray = new Paint();

	private Rect mSquare = new Rect();

	/**
	 * @param rectangleSize the side of one square in pixels
	 */
	public AlphaPatternDrawable(int rectangleSize) {
		mRectangleSize = rectangleSize;
		mPaintWhite.setColor(0xFFFFFFFF);
		mPaintGray.setColor(0xFFCBCBCB);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		boolean rowStartsWhite = true;
		// Needs a square size above 0, or top never advances and the loop does not end.
		for (int top = bounds.top; top < bounds.bottom; top += mRectangleSize) {
			boolean white = rowStartsWhite;
			for (int left = bounds.left; left < bounds.right; left += mRectangleSize) {
				// Edge squares are cut to the bounds: 25 pixels wide with size 10 gives squares
				// 10, 10 and 5 wide.
				mSquare.set(left, top, Math.min(left + mRectangleSize, bounds.right),
						Math.min(top + mRectangleSize, bounds.bottom));
				canvas.drawRect(mSquare, white ? mPaintWhite : mPaintGray);
				white = !white;
			}
			// Alternating each row's first colour offsets the rows, so colours alternate down the
			// columns too.
			rowStartsWhite = !rowStartsWhite;
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaintWhite.setAlpha(alpha);
		mPaintGray.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaintWhite.setColorFilter(cf);
		mPaintGray.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return mPaintWhite.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}
}
