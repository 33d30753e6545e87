package com.pelletia.ledo.viwa.lamp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selmemex.nikkeiluxxus.R;

/**
 * The circular brightness control of the timer's lamp screen. The arc, the pointer and the lamp
 * switch in the centre are WhiteLampSeekBar's; this class reports the brightness on its own
 * 0..max scale and can show that value as text.
 * <p>
 * Of the HoloCircleSeekBar attributes it reads max (default 255), init_position, show_text,
 * text_size and text_color. The arc and pointer look is fixed by WhiteLampSeekBar.
 */
public class HoloCircleSeekBar extends WhiteLampSeekBar {

	/** The scale of WhiteLampSeekBar's own values. */
	private static final int BAR_MAX = 255;

	private int max = BAR_MAX;

	/** The value last set or reported, on the 0..max scale. */
	private int progress;

	private boolean showText;

	private Paint textPaint;

	private OnCircleSeekBarChangeListener mOnCircleSeekBarChangeListener;

	public interface OnCircleSeekBarChangeListener {

		void onProgressChanged(HoloCircleSeekBar seekBar, int progress, boolean fromUser);

	}

	public HoloCircleSeekBar(Context context) {
		super(context);
		initAttributes(null);
	}

	public HoloCircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	private void initAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HoloCircleSeekBar);
		max = a.getInteger(R.styleable.HoloCircleSeekBar_max, BAR_MAX);
		int initPosition = a.getInteger(R.styleable.HoloCircleSeekBar_init_position, 0);
		showText = a.getBoolean(R.styleable.HoloCircleSeekBar_show_text, false);
		float textSize = a.getDimension(R.styleable.HoloCircleSeekBar_text_size,
				getResources().getDisplayMetrics().scaledDensity * 24);
		int textColor = a.getColor(R.styleable.HoloCircleSeekBar_text_color, 0xFFFFFFFF);
		a.recycle();

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);

		// The bar's own listener converts its 0..255 values to this scale.
		super.setOnSeekBarChangeListener(new WhiteLampSeekBar.OnCircleSeekBarChangeListener() {
			@Override
			public void onProgressChanged(WhiteLampSeekBar circularSeekBar, int value,
					boolean fromUser) {
				progress = value * max / BAR_MAX;
				if (showText) {
					invalidate();
				}
				if (mOnCircleSeekBarChangeListener != null) {
					mOnCircleSeekBarChangeListener.onProgressChanged(HoloCircleSeekBar.this,
							progress, fromUser);
				}
			}
		});

		setCurrentValue(initPosition);
	}

	/**
	 * Moves the pointer to the given value on the 0..max scale, without telling the listener.
	 */
	@Override
	public void setCurrentValue(int value) {
		progress = value;
		super.setCurrentValue(value * BAR_MAX / max);
	}

	public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
		mOnCircleSeekBarChangeListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);

		if (showText) {
			float centre = getViewWidth() / 2f;
			float baseline = centre - (textPaint.ascent() + textPaint.descent()) / 2;
			canvas.drawText(String.valueOf(progress), centre, baseline, textPaint);
		}
	}
}
