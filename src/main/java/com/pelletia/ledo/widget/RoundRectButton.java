/*
 * Draws a rounded rectangle filled with a settable color inside a gray border, sized from the
 * dimensions stored in onMeasure; setColor stores the color and repaints. It only paints and adds
 * no click handling of its own.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundRectButton extends View
{

	private int mWidth;

	private int mHeight;

	private Paint mPaint;
	private Paint mOutPaint;

	private RectF mRect;
	private RectF mOutRect;

	private int mColor = Color.BLACK;

	/**
	 * Border stroke width; the fill is inset by half of it on each side.
	 */
	private int margin = 4;

	private final int outColor = Color.parseColor("#a9a9a9");

	public RoundRectButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RoundRectButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void setColor(int color)
	{
		mColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		mOutPaint = new Paint();
		mOutPaint.setStrokeWidth(margin);
		mOutPaint.setStyle(Style.STROKE);
		mOutPaint.setAntiAlias(true);
		mOutPaint.setColor(outColor);

		mOutRect = new RectF();
		mOutRect.left = 0;
		mOutRect.top = 0;
		mOutRect.right = mWidth;
		mOutRect.bottom = mHeight;

		// A stroke straddles its path, so half the border falls outside the view and is clipped;
		// with margin 4 and width 100 the visible border spans 0 to 2 and the fill below spans 2
		// to 98.
		canvas.drawRoundRect(mOutRect, 10, 10, mOutPaint);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(mColor);
		mPaint.setStyle(Style.FILL);

		mRect = new RectF();
		mRect.left = margin / 2;
		mRect.top = margin / 2;
		mRect.right = mWidth - margin / 2;
		mRect.bottom = mHeight - margin / 2;

		canvas.drawRoundRect(mRect, 10, 10, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

	}

}
