package com.pelletia.ledo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selmemex.nikkeiluxxus.R;

/**
 * An ImageView drawn with rounded corners. The rounding covers the whole view, background
 * included, because the callers set their pictures as the background. roundWidth and
 * roundHeight are the corner radii along x and y; either one at 0 draws square corners.
 */
public class RoundImageView extends ImageView {

	/** Corner radius in dp when the layout gives none. */
	private static final int DEFAULT_ROUND = 5;

	private int roundWidth;
	private int roundHeight;

	private Paint clearPaint;
	private Path cornerPath = new Path();
	private RectF viewRect = new RectF();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int defaultRound = (int) (DEFAULT_ROUND * getResources().getDisplayMetrics().density);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		roundWidth = a.getDimensionPixelSize(R.styleable.RoundImageView_roundWidth, defaultRound);
		roundHeight = a.getDimensionPixelSize(R.styleable.RoundImageView_roundHeight, defaultRound);
		a.recycle();

		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Sets the corner radii in pixels.
	 */
	public void setRoundWidthHeight(int roundWidth, int roundHeight) {
		this.roundWidth = roundWidth;
		this.roundHeight = roundHeight;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		if (roundWidth <= 0 || roundHeight <= 0) {
			super.draw(canvas);
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// Draws into a layer of its own, then clears the four corners outside the rounded
		// rectangle so what lies behind the view shows through.
		int saveCount = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
		super.draw(canvas);
		viewRect.set(0, 0, width, height);
		cornerPath.reset();
		cornerPath.setFillType(Path.FillType.EVEN_ODD);
		cornerPath.addRect(viewRect, Path.Direction.CW);
		cornerPath.addRoundRect(viewRect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.drawPath(cornerPath, clearPaint);
		canvas.restoreToCount(saveCount);
	}
}
