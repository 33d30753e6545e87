/*
 * Draws a circular colour picker: a ring swept through five stop colours, a centre disc filled
 * with the colour under the chosen angle, and a marker ring on the ring's middle. onMeasure
 * derives the centre, ring width and disc size from the width spec. A touch becomes an angle
 * through atan2, the angle becomes a unit in [0,1), and that unit yields a display colour from the
 * five surface stops and a "real" colour from three other stops, each kept as six hex digits.
 * onDraw then places the marker at that angle and reports both colours to the listener.
 * initColorPickerView must run before any touch or setPoitViewPosition, because it creates the
 * colour arrays they read.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaLib;

public class WarmPickerView extends View {

	/**
	 * action uses this view's own codes 0, 1 and 2, not MotionEvent's; both colours are six hex
	 * digits without '#'; x and y are relative to the centre.
	 */
	public interface OnColorPositionChangeListener {
		public void onColorPositionChanged(int action, String currentRealColor,
				String currentFakeColor, float x, float y);
	}

	private OnColorPositionChangeListener mListener;

	public void setColorPostionChangeListener(
			OnColorPositionChangeListener listener) {
		mListener = listener;
	}

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint surfacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pointView = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float xCoordinate, yCoordinate;
	private String surfaceFakeColor = "ffff66", currentRealColor;
	private int Radius = 10;
	/**
	 * blueLightColor stays the reported real colour until the first touch picks a new one.
	 */
	public void initColorPickerView(String blueLightColor) {
		// The sweep is centred at (0,0) because onDraw translates the canvas to the centre first;
		// these three stops feed interpColor, not the drawn ring.
		mColors = new int[] { 0xFF00FF00, 0xFF0000FF, 0xFF00FF00, };
		Shader s = new SweepGradient(0, 0, mColors, null);
		currentRealColor = blueLightColor;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(s);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strockWidth);

		// The first and last stops match, so the colour at unit 0 equals the colour just below
		// unit 1 and the ring has no seam at angle 0.
		int[] surfaceColors = new int[] { 0xFFFCD688, 0xFFFFFFFF, 0xFFCDEFF2,
		0xFFFFFFFF, 0xFFFCD688 };
		surfaceColor = surfaceColors;
		Shader s1 = new SweepGradient(0, 0, surfaceColors, null);
		surfacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		surfacePaint.setShader(s1);
		surfacePaint.setAntiAlias(true);
		surfacePaint.setStyle(Paint.Style.STROKE);
		surfacePaint.setStrokeWidth(strockWidth + 2);

		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setAntiAlias(true);
		mCenterPaint.setStyle(Paint.Style.FILL);

		pointView = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointView.setAntiAlias(true);
		pointView.setStyle(Paint.Style.STROKE);
		pointView.setStrokeWidth(2);
	}

	private boolean initPointView = false;

	/**
	 * x and y are relative to the centre. The flag makes the next onDraw draw the marker here and
	 * send no listener callback; lastAngle and both colour strings stay unchanged.
	 */
	public void setPoitViewPosition(float x, float y) {
		xCoordinate = x;
		yCoordinate = y;
		float angle = (float) Math.atan2(yCoordinate, xCoordinate);
		initPointView = true;
		// atan2 returns (-π, π]. Dividing by 2π and adding 1 to negatives maps it onto [0,1): -π/2
		// becomes -0.25 and then 0.75.
		float unit = angle / (2 * PI);
		if (unit < 0) {
			unit += 1;
		}
		mCenterPaint.setColor(getColorFromMultiColor(surfaceColor, unit));
		invalidate();
	}

	/**
	 * hexColor is six hex digits without '#'.
	 */
	public void initCenterViewColor(String hexColor) {
		mCenterPaint.setColor(Color.parseColor("#" + hexColor));
	}

	private static final float PI = 3.1415925f;

	private int CENTER_RADIUS = 30;
	private int strockWidth = 100;
	/**
	 * Per instance, written by this view's own onMeasure.
	 */
	private int CENTER_X = 180; // 圆心X坐标
	private int CENTER_Y = CENTER_X; // 圆心Y坐标
	private float circleRadius;

	public WarmPickerView(Context context) {
		super(context);
		this.context = context;
	}

	public WarmPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
	}

	/**
	 * Example: a 446 px wide spec gives CENTER_X 173 and strockWidth 100. The stroke here is then
	 * 120, so r = 173 - 60 = 113, and the 102 px surface ring spans radii 62 to 164. mPaint is
	 * used only for that stroke width; it is never drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStrokeWidth(strockWidth + 20);
		circleRadius = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
		float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
		// From here on, each coordinate and both sweep gradients are relative to the centre.
		canvas.translate(CENTER_X, CENTER_X);
		surfacePaint.setStrokeWidth(strockWidth + 2);
		canvas.drawCircle(0, 0, r, surfacePaint);
		canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

		setPointPosition(canvas);
	}

	// Places the marker on the ring at lastAngle, unless a position was just set explicitly
	private void setPointPosition(Canvas canvas) {
		// This puts the marker at radius circleRadius on lastAngle. r/√(tan²+1) equals r·|cos|, so
		// the sign of x is chosen by quadrant, and y = x·tan then gives r·sin. Angles where tan is
		// zero or undefined are set directly. At π/4 with r 113, x = y ≈ 79.9; at 3π/4, x ≈ -79.9
		// and y ≈ 79.9.
		if (!initPointView) {
			if (lastAngle >= Math.PI / 2) {
				if (lastAngle == Math.PI / 2) {
					xCoordinate = 0;
					yCoordinate = circleRadius;
				} else if (lastAngle == Math.PI) {
					xCoordinate = -circleRadius;
					yCoordinate = 0;
				} else {
					xCoordinate = (float) (-circleRadius / Math.sqrt(Math
							.tan(lastAngle) * Math.tan(lastAngle) + 1));
					yCoordinate = (float) (xCoordinate * Math.tan(lastAngle));
				}

			} else if (lastAngle >= 0) {
				if (lastAngle == 0) {
					yCoordinate = 0;
					xCoordinate = circleRadius;
				} else {
					xCoordinate = (float) (circleRadius / Math.sqrt(Math
							.tan(lastAngle) * Math.tan(lastAngle) + 1));
					yCoordinate = (float) (xCoordinate * Math.tan(lastAngle));
				}
			} else {
				if (lastAngle == -Math.PI / 2) {
					xCoordinate = 0;
					yCoordinate = -circleRadius;
				} else if (lastAngle == -Math.PI) {
					xCoordinate = -circleRadius;
					yCoordinate = 0;
				} else if (lastAngle >= -Math.PI / 2) {
					xCoordinate = (float) (circleRadius / Math.sqrt(Math
							.tan(lastAngle) * Math.tan(lastAngle) + 1));
					yCoordinate = (float) (xCoordinate * Math.tan(lastAngle));
				} else {
					xCoordinate = (float) (-circleRadius / Math.sqrt(Math
							.tan(lastAngle) * Math.tan(lastAngle) + 1));
					yCoordinate = (float) (xCoordinate * Math.tan(lastAngle));
				}
			}
			// This runs on every redraw. In IntraNetModel mode each draw reports, moves included;
			// in any other mode only ACTION_UP reports, and currentAction starts as ACTION_UP, so
			// the first draw reports too.
			if (mListener != null) {
				if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
					mListener.onColorPositionChanged(currentAction, currentRealColor,
							surfaceFakeColor, xCoordinate, yCoordinate);
				} else {
					if (currentAction == ACTION_UP) {
						mListener.onColorPositionChanged(currentAction, currentRealColor,
								surfaceFakeColor, xCoordinate, yCoordinate);
					}
				}

			}

		} else {
			// The explicit position is used for one draw only; later draws go back to lastAngle.
			initPointView = false;
		}
		// The marker is three green rings at Radius-6, -4 and -2 (4, 6 and 8 before
		// SysTool.dipTopx) and a white ring at 10, all around the same point.
		pointView.setColor(Color.argb(0xff, 0x00, 0xff, 0x7f));
		canvas.drawCircle(xCoordinate, yCoordinate,  SysTool.dipTopx(context, Radius-6), pointView);
		pointView.setColor(Color.argb(0xff, 0x00, 0xff, 0x7f));
		canvas.drawCircle(xCoordinate, yCoordinate,  SysTool.dipTopx(context, Radius-4), pointView);
		pointView.setColor(Color.argb(0xff, 0x00, 0xff, 0x7f));
		canvas.drawCircle(xCoordinate, yCoordinate,  SysTool.dipTopx(context, Radius-2), pointView);
		pointView.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		canvas.drawCircle(xCoordinate, yCoordinate, SysTool.dipTopx(context, Radius), pointView);
		canvas.drawPoint(xCoordinate, yCoordinate, pointView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childWidthSize = measureWidth(widthMeasureSpec);

		float border = (float) (childWidthSize * 100 * 1.0 / 446);
		CENTER_X = (childWidthSize - (int) border) / 2;
		CENTER_Y = CENTER_X;
		strockWidth = (int) (CENTER_X * 100 * 1.0 / 173);
		CENTER_RADIUS = (int) (CENTER_X * 30 * 1.0 / 173);
		setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// An UNSPECIFIED spec falls back to 500 px.
			result = 500;
		}

		return result;
	}

	/**
	 * This interpolates linearly and rounds: p 0 gives s, p 1 gives d, and s 0, d 255, p 0.5 gives
	 * 128.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	private int[] mColors;
	private int[] surfaceColor;

	/**
	 * Only colors[0..2] are read, so this handles three stops. With unit 0.75, p is 1.5, so the
	 * second segment is used with p 0.5; blue to green then gives g 128 and b 128, which is
	 * 0xFF008080.
	 */
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int a, r, g, b;
		int i = colors[0];
		int i0 = colors[1];
		int i1 = colors[2];
		if (p > 0 && p <= 1) {
			a = ave(Color.alpha(i), Color.alpha(i0), p);
			r = ave(Color.red(i), Color.red(i0), p);
			g = ave(Color.green(i), Color.green(i0), p);
			b = ave(Color.blue(i), Color.blue(i0), p);
		} else {
			p = p - 1;
			a = ave(Color.alpha(i0), Color.alpha(i1), p);
			r = ave(Color.red(i0), Color.red(i1), p);
			g = ave(Color.green(i0), Color.green(i1), p);
			b = ave(Color.blue(i0), Color.blue(i1), p);
		}

		return Color.argb(a, r, g, b);
	}

	/**
	 * Equal segments of 1/(n-1), which is 0.25 for five colours. unit 0.3 gives m 1 and p 0.2.
	 * unit must stay below 1 to keep m+1 in range. unit 0 returns colors[0].
	 */
	private int getColorFromMultiColor(int[] colors, float unit) {
		int a = 0, r = 0, g = 0, b = 0;
		int colorLength = colors.length - 1;
		float avgUnit = 1f / colorLength;
		float n = unit / avgUnit;
		int m = (int) Math.floor(n);
		int i = colors[m];
		int i1 = colors[m + 1];
		float p = (unit - m * avgUnit) * (colorLength);
		if (unit >= 0 && unit <= 1) {
			a = ave(Color.alpha(i), Color.alpha(i1), p);
			r = ave(Color.red(i), Color.red(i1), p);
			g = ave(Color.green(i), Color.green(i1), p);
			b = ave(Color.blue(i), Color.blue(i1), p);
		}

		return Color.argb(a, r, g, b);
	}

	/**
	 * Radians from the last touch's atan2. It starts at 0, so until a touch the marker sits
	 * directly right of the centre.
	 */
	private float lastAngle;

	public String getCurrentColor() {
		return currentRealColor;
	}

	private boolean mTrackingCenter;
	/**
	 * These action codes differ from MotionEvent's (here up is 2), and they are what the listener
	 * receives.
	 */
	private final int ACTION_DOWN = 0;
	private final int ACTION_MOVE = 1;
	private final int ACTION_UP = 2;
	private int currentAction = 2;
	private Context context;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - CENTER_X;
		float y = event.getY() - CENTER_Y;
		boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;
		switch (event.getAction()) {
		// ACTION_DOWN has no break, so it also runs the MOVE branch: currentAction ends as
		// ACTION_MOVE, and a press outside the disc picks a colour at once.
		case MotionEvent.ACTION_DOWN:
			currentAction = ACTION_DOWN;
			mTrackingCenter = inCenter;

		case MotionEvent.ACTION_MOVE:
			currentAction = ACTION_MOVE;
			if (!mTrackingCenter) {
				getAngleSetColor(x, y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			currentAction = ACTION_UP;
			// A gesture that starts inside the centre disc changes nothing, and its release only
			// clears the tracking flag.
			if (mTrackingCenter) {
				mTrackingCenter = false;
			} else {
				getAngleSetColor(x, y);
				invalidate();
			}
			break;
		}
		// Returning true keeps this view receiving the rest of each gesture.
		return true;
	}

	private void getAngleSetColor(float x, float y) {
		lastAngle = (float) Math.atan2(y, x);
		float unit = lastAngle / (2 * PI);
		if (unit < 0) {
			unit += 1;
		}

		mCenterPaint.setColor(getColorFromMultiColor(surfaceColor, unit));
		// Each stop is opaque, so the ARGB value formats to eight hex digits, and substring(2)
		// drops the "ff" alpha to leave rrggbb.
		surfaceFakeColor = String.format("%02x",
				getColorFromMultiColor(surfaceColor, unit)).substring(2);
		currentRealColor = String.format("%02x", interpColor(mColors, unit))
				.substring(2);
	}

	/**
	 * Truncates the centre-relative marker position to whole pixels.
	 */
	public Point getLocationPoint() {
		return new Point((int) xCoordinate, (int) yCoordinate);
	}
}
