package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The small badge dot that marks something new: a filled red circle as large as the view allows,
 * centred in it.
 */
public class CustomCircle extends View {

	private Paint mPaint;

	public CustomCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFFFF0000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius,
				mPaint);
	}
}
