/*
 * Draws a circular dial over a lamp on/off picture and turns taps and drags into values sent
 * through OnplugSeekBarChangeListener. onMeasure sets the square size, the centre offset and the
 * ring rectangle that onDraw and onTouchEvent both rely on, so measuring must happen before the
 * first draw. The pointer is kept as a degree value in arc_finish_radians, where 20 to 340 maps to
 * 0 to 100. calculateAngleFromRadians and calculateRadiansFromAngle convert between that scale and
 * the trigonometric angle in mAngle. A tap in the centre toggles LAMP_ON, and drags on the ring
 * are honoured only when delayEnable is true.
 */
package com.pelletia.ledo.viwa.plug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selmemex.nikkeiluxxus.R;

public class PlugCircleSeekBar extends View {
	// default to be off
	private boolean delayEnable = false;
	private Bitmap plugOnBitmap = null;
	private Bitmap plugOffBitmap = null;
	private Paint CirclePaint1, CirclePaint2, BitmapPaint;
	private RectF mColorWheelRectangle = new RectF();
	private RectF mColorCenterHaloRectangle = new RectF();
	public boolean LAMP_ON = true;
	private int max = 100;
	/**
	 * start_arc and end_wheel bound the usable dial in degrees; the 320 degrees between them map
	 * to 0..max, and values below start_arc fall in the 40-degree gap that onDraw places at the
	 * bottom.
	 */
	private int start_arc = 20;
	private int end_wheel = 340;
	private int arc_finish_radians = start_arc;
	/**
	 * Degree value of the previous accepted ACTION_MOVE sample, compared with the new one to
	 * detect a drag across the gap.
	 */
	private int last_radians = 0;

	Paint SelectPaint, UnSelectPaint;

	private static final String STATE_PARENT = "parent";
	private static final String STATE_ANGLE = "angle";

	private float mColorWheelRadius;
	private float mPointerRadius = 10;

	private float mAngle;
	private float[] pointerPosition;

	private float mTranslationOffset;

	/**
	 * Latches used while dragging: block_end pins the pointer at the end of the dial and
	 * block_start at its start, until a later move clears them.
	 */
	private boolean block_end = false;
	private boolean block_start = false;
	private boolean mUserIsMovingPointer = false;
	private String text;

	private float lastX;// 记录上次的X位置

	public PlugCircleSeekBar(Context context, boolean enableDelay) {
		super(context);
		delayEnable = enableDelay;
		initPlugSeekBar();
	}

	private void initPlugSeekBar() {
		BitmapPaint = new Paint();
		BitmapPaint.setAntiAlias(true);

		// 画圆弧选择部分
		SelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		SelectPaint.setStyle(Paint.Style.STROKE);
		SelectPaint.setColor(Color.CYAN);
		SelectPaint.setStrokeWidth(10);
		// 画圆弧未选择部分
		UnSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		UnSelectPaint.setStyle(Paint.Style.STROKE);
		UnSelectPaint.setColor(Color.GRAY);
		UnSelectPaint.setStrokeWidth(10);

		// 画圆点1
		CirclePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		CirclePaint1.setStyle(Paint.Style.STROKE);
		CirclePaint1.setStrokeWidth(mPointerRadius);
		CirclePaint1.setColor(Color.parseColor("#6000D2FF"));

		// 画圆点2
		CirclePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		CirclePaint2.setStyle(Paint.Style.STROKE);
		CirclePaint2.setStrokeWidth(mPointerRadius);
		CirclePaint2.setColor(Color.parseColor("#FF00D2FF"));
	}

	/**
	 * Only values above 100 are clamped. Example: 50 gives 50*320/100+20 = 180 degrees, and mAngle
	 * = (180+270)*2π/360 ≈ 7.85 rad.
	 */
	public void setCurrentValue(long value) {
		long currentValue = (value > 100 ? 100 : value);
		arc_finish_radians = (int) currentValue * 320 / 100 + start_arc;
		mAngle = calculateAngleFromRadians(arc_finish_radians);
		invalidate();
	}

	public void setPlugState(boolean isOpen) {
		this.LAMP_ON = isOpen;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("qjp", "-------------onDraw");
		canvas.translate(mTranslationOffset, mTranslationOffset);
		if (plugOnBitmap == null) {// 开的状态
			Bitmap b = BitmapFactory.decodeResource(getResources(),
					R.drawable.lamp_on);
			// Scaled to twice the rectangle's right and bottom, which is the ring diameter, and
			// drawn from its left/top corner so it is centred on the dial; the size is taken from
			// the first draw only.
			plugOnBitmap = Bitmap.createScaledBitmap(b,
					(int) mColorWheelRectangle.right * 2,
					(int) mColorWheelRectangle.bottom * 2, true);
			plugOnBitmap = plugOnBitmap.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
		}
		if (plugOffBitmap == null) {// 关的状态
			Bitmap b = BitmapFactory.decodeResource(getResources(),
					R.drawable.lamp_off);
			plugOffBitmap = Bitmap.createScaledBitmap(b,
					(int) mColorWheelRectangle.right * 2,
					(int) mColorWheelRectangle.bottom * 2, true);
			plugOffBitmap = plugOffBitmap.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
		}
		if (LAMP_ON) {
			canvas.drawBitmap(plugOnBitmap, mColorWheelRectangle.left,
					mColorWheelRectangle.top, BitmapPaint);
		} else {
			canvas.drawBitmap(plugOffBitmap, mColorWheelRectangle.left,
					mColorWheelRectangle.top, BitmapPaint);
		}
		canvas.save();
		// The half turn moves the arcs' start of 290 degrees to 110, so the ring runs clockwise to
		// 70 and its gap is centred at the bottom.
		canvas.rotate(180);
		// 画圆弧
		canvas.drawArc(mColorWheelRectangle, start_arc + 270, end_wheel
				- start_arc, false, UnSelectPaint);
		canvas.drawArc(mColorWheelRectangle, start_arc + 270,
				arc_finish_radians > end_wheel ? (end_wheel - start_arc)
						: (arc_finish_radians - start_arc), false, SelectPaint);
		// The pointer uses the same +270 offset as the arcs, so at arc_finish_radians 20 it sits
		// on the start of the ring.
		pointerPosition = calculatePointerPosition(calculateAngleFromRadians(arc_finish_radians));
		// 画最底层的光点
		canvas.drawCircle(pointerPosition[0], pointerPosition[1],
				mPointerRadius, CirclePaint1);
		// 画中间层的光点
		canvas.drawCircle(pointerPosition[0], pointerPosition[1],
				mPointerRadius / 2, CirclePaint2);
		canvas.save();
		canvas.rotate(180);

	}

	private float calculateAngleFromRadians(int radians) {
		return (float) (((radians + 270) * (2 * Math.PI)) / 360);
	}

	/**
	 * 根据角度算出下面的度数 角度换成弧度， 求出度数
	 * 
	 * @param angle
	 * @return radians
	 */
	private int calculateRadiansFromAngle(float angle) {
		int radians;
		float unit = (float) (angle / (2 * Math.PI));
		if (unit < 0) {
			unit += 1;
		}
		Log.d("qjp", "----x:" + lastX + "-----unit:" + unit + "----angle:"
				+ angle);
		// Maps back to 0..359, inverting calculateAngleFromRadians modulo 360. With atan2(-y,-x),
		// a finger below the centre gives 0, left 90, above 180 and right 270.
		radians = (int) ((360 * unit) - 270);
		if (radians < 0)
			radians += 360;
		return radians;
	}

	/**
	 * 根据角度算出点的位置
	 * 
	 * @param angle
	 * @return bux[0]-x bux[1]-y
	 */
	private float[] calculatePointerPosition(float angle) {
		float x = (float) (mColorWheelRadius * Math.cos(angle));
		float y = (float) (mColorWheelRadius * Math.sin(angle));
		return new float[] { x, y };
	}

	/**
	 * 根据度数算出值 [20,340]的度数对应[0,100]的值
	 * 
	 * @param rad
	 */
	private int calculateTextFromAngle(float rad) {
		// Maps 20..340 linearly to 0..max. Example: 180 gives m = 160, f = 2, result 50. Values
		// below 20 give a negative result, which callers treat as the gap; exactly 20 makes f
		// infinite and the result 0.
		float m = rad - start_arc;
		float f = (end_wheel - start_arc) / m;
		return (int) (max / f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("qjp", "-------------onMeasure");
		int height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The view is forced square on the smaller side, with the centre at 45% of it and the ring
		// inset by the pointer radius. Example: 400 px gives offset 180 and radius 170.
		int min = Math.min(width, height);
		setMeasuredDimension(min, min);
		mTranslationOffset = min * 0.45f;
		Log.d("qjp", "mTranslationOffset:" + mTranslationOffset);

		mColorWheelRadius = mTranslationOffset - mPointerRadius;

		mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius,
				mColorWheelRadius, mColorWheelRadius);
		mColorCenterHaloRectangle.set(-mColorWheelRadius / 2,
				-mColorWheelRadius / 2, mColorWheelRadius / 2,
				mColorWheelRadius / 2);

		pointerPosition = calculatePointerPosition(mAngle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;

		switch (event.getAction()) {
		// down事件
		case MotionEvent.ACTION_DOWN:
			// 按在中心地方来开关
			if (Math.pow(x, 2) + Math.pow(y, 2) <= Math.pow(
					mColorWheelRectangle.left + 64, 2)) {
				int curState;
				// 当前开着，关灯
				if (LAMP_ON) {
					// The listener gets -2 for off and -1 for on before LAMP_ON flips, and the
					// pointer returns to start_arc in both cases.
					curState = -2;// 灯熄
					arc_finish_radians = start_arc;
					if (mOnCircleSeekBarChangeListener != null) {
						mOnCircleSeekBarChangeListener.onProgressChanged(this,
								curState, true);
					}
					LAMP_ON = false;
				} else {
					// 当前关着，开灯
					curState = -1;
					arc_finish_radians = start_arc;
					if (mOnCircleSeekBarChangeListener != null) {
						mOnCircleSeekBarChangeListener.onProgressChanged(this,
								curState, true);
					}
					LAMP_ON = true;
				}
				invalidate();
				// This break leaves the switch, so a centre tap never starts a drag.
				break;
			}

			if (delayEnable) {// 开启延时才允许滑动
				// 确定角度
				mAngle = (float) Math.atan2(-y, -x);
				// 是否进入到到END处理
				block_end = false;
				// 是否进入到到Start处理
				block_start = false;

				mUserIsMovingPointer = true;
				int previous_radians = arc_finish_radians;
				// 移动用的弧度时间
				arc_finish_radians = calculateRadiansFromAngle(mAngle);
				// A press in the bottom gap keeps the previous position; one past end_wheel is
				// clamped and latched, and is not redrawn here.
				if (calculateTextFromAngle(arc_finish_radians) < 0) {
					// 如果时间是负数 保持原来的位置
					arc_finish_radians = previous_radians;
					mAngle = calculateAngleFromRadians(arc_finish_radians);
				} else {
					if (arc_finish_radians > end_wheel) {
						// 超过终点则停在终点
						arc_finish_radians = end_wheel;
						block_end = true;
					}
					if (!block_end && !block_start) {
						// 重新设置绘图文件
						pointerPosition = calculatePointerPosition(mAngle);
						invalidate();
					}
				}
			}
			break;
		// up事件
		case MotionEvent.ACTION_UP:
			boolean wasMoving = mUserIsMovingPointer;
			mUserIsMovingPointer = false;
			
			// Only a drag reports on release, and a final position of exactly start_arc is not
			// reported. When latched at the end, the pointer sits at 339, which would compute to
			// 99, so max is sent instead.
			if (wasMoving && arc_finish_radians != start_arc) {
				text = block_end ? String.valueOf(max)
						: String.valueOf(calculateTextFromAngle(arc_finish_radians));
				if (mOnCircleSeekBarChangeListener != null) {
					mOnCircleSeekBarChangeListener.onProgressChanged(this,
							Integer.parseInt(text), true);
				}
			}
			break;
		// move
		case MotionEvent.ACTION_MOVE:
			// 确保down发生了，确保开启了滑动设置
			if (delayEnable && mUserIsMovingPointer) {
				mAngle = (float) Math.atan2(-y, -x);

				int radians = calculateRadiansFromAngle(mAngle);
				Log.d("qjp", "*******************radians:" + radians);
				if (calculateTextFromAngle(radians) < 0) {
					// 如果时间是负数 啥也不干
				} else {
					// Each branch compares the previous and new degree values, some also the
					// horizontal direction, to set or clear a latch; only the first match applies.
					// Example: 335 to 345 with no start latch sets block_end, and a later 350 to
					// 330 clears it.
					if (last_radians > radians && radians < 60 && x > lastX
							&& last_radians > 60) {
						// 从前往后走,已经到最後,並且在開始點在偏右邊
						if (!block_end && !block_start) {
							block_end = true;
						}
					} else if (last_radians >= start_arc && last_radians <= 90
							&& radians <= 359 && radians >= 270
							&& x < lastX) {
						// 位於灯光打开前面并且往前走
						if (!block_start && !block_end) {
							block_start = true;
						}
					} else if (radians >= end_wheel && !block_start
							&& last_radians < radians) {
						// 从后往前走过来的
						block_end = true;
					} else if (radians < end_wheel && block_end
							&& last_radians > end_wheel) {
						// 由前面往后面走
						block_end = false;
					} else if (radians < start_arc && last_radians > radians
							&& !block_end) {
						// 往前走越界
						block_start = true;
					} else if (block_start && last_radians < radians
							&& radians > start_arc && radians < end_wheel) {
						// 减完时间，从左往右走
						block_start = false;
					}

					// While latched, the pointer is held one degree short of end_wheel or at
					// start_arc, with text max or 0; otherwise it follows the finger.
					if (block_end) {
						arc_finish_radians = end_wheel - 1;
						text = String.valueOf(max);
						mAngle = calculateAngleFromRadians(arc_finish_radians);
						pointerPosition = calculatePointerPosition(mAngle);
					} else if (block_start) {

						arc_finish_radians = start_arc;
						mAngle = calculateAngleFromRadians(arc_finish_radians);
						text = String.valueOf(0);
						pointerPosition = calculatePointerPosition(mAngle);
					} else {

						arc_finish_radians = calculateRadiansFromAngle(mAngle);
						text = String.valueOf(calculateTextFromAngle(arc_finish_radians));
						pointerPosition = calculatePointerPosition(mAngle);
					}


					invalidate();
					// Stored even while latched, so the raw finger position decides when a latch
					// is released.
					last_radians = radians;
				}
			}
			break;
		}
		// During a drag the parent is asked not to intercept, so an enclosing scrolling view does
		// not take over the gesture.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (getParent() != null) {
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		lastX = x;
		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Log.d("qjp", "----------------onSaveInstanceState");
		Parcelable superState = super.onSaveInstanceState();

		Bundle state = new Bundle();
		state.putParcelable(STATE_PARENT, superState);
		// Only the pointer angle is kept, not LAMP_ON. setCurrentValue also updates mAngle, so
		// a restore reflects the last value set or dragged.
		state.putFloat(STATE_ANGLE, mAngle);

		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Log.d("qjp", "----------------onRestoreInstanceState");
		Bundle savedState = (Bundle) state;

		Parcelable superState = savedState.getParcelable(STATE_PARENT);
		super.onRestoreInstanceState(superState);

		mAngle = savedState.getFloat(STATE_ANGLE);

		// Rebuilds the degree value from the saved angle; a saved 7.85 rad, value 50, gives 180
		// and text 50.
		arc_finish_radians = calculateRadiansFromAngle(mAngle);
		text = String.valueOf(calculateTextFromAngle(arc_finish_radians));

		pointerPosition = calculatePointerPosition(mAngle);
	}

	/**
	 * progress is -2 or -1 for centre taps, or the dial value when a drag ends; every call made
	 * here passes fromUser as true.
	 */
	public interface OnplugSeekBarChangeListener {
		public void onProgressChanged(PlugCircleSeekBar seekBar, int progress,
				boolean fromUser);
	}

	private OnplugSeekBarChangeListener mOnCircleSeekBarChangeListener;

	public void setOnSeekBarChangeListener(
			OnplugSeekBarChangeListener listener) {
		mOnCircleSeekBarChangeListener = listener;
	}
}
