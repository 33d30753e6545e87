/*
 * Lets the user pick a colour by touching a drawn panel, marks the point with rings and reports
 * the colour as six hex digits. In normal mode a gradient strip sits at the top and the image
 * below it, offset by the strip height plus PADDING. In warning-lamp mode only the image is drawn,
 * at the top. The first onDraw fixes the width, scales the image and builds the panel rectangles,
 * so initHuePickView and setBitmap must run before the first draw. Touches move the point, read
 * the pixel under it into mCurrentColor and notify the listener.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaLib;

public class HuePickView extends View {
	// color select view has three panel, white panel ,image panel, alpha panel

	private final int PANEL_WHITE = 1;
	private final int PANEL_IMAGE = 2;
	private final int PANEL_ALPHA = 3;
	/**
	 * PANEL_ALPHA means the point lies in neither panel, and then no colour is read.
	 */
	private int mLastTouchedPanel = PANEL_WHITE;

	private final int WHITE_HEIGHT = 47;
	private final int PADDING = 10;
	private final int RADIUS = 12;
	private final int FACTOR = 4;

	private Rect imageRect, whiteRect;

	private Point mStartTouchPoint;
	/**
	 * userAction stays -100 until the first touch, then becomes 0 for down, 2 for move and 1 for
	 * up, and it is passed to the listener.
	 */
	private int mX = PADDING, mY = PADDING,userAction = -100;
	/**
	 * Stays 0 until the first draw, and setBitmap checks it to decide whether it can scale yet.
	 */
	private int mWidth = 0;// view width

	private boolean isWarnLamp = false;// The input WarnLamp Image
	private boolean haveInit = false;

	private Paint mWhitePaint, mImagePaint, mPointPaint;
	private OnColorChangedListener mListener;
	private Bitmap mWhiteBitmap, mImageBitmap , mGreenBlueBitmap ;
	private Context context;
	private String mCurrentColor;// such as 0000ff
	/**
	 * Asks the next onDraw to reclassify the point and read its colour, since the rectangles may
	 * not exist yet when setBitmap runs.
	 */
	private boolean isSetImage = false;

	/**
	 * Draws into mWhiteBitmap so that the strip's pixels can be read back with getPixel.
	 */
	private Canvas mCanvas;

	public HuePickView(Context context, AttributeSet atrr) {
		super(context, atrr);

		mWhitePaint = new Paint();
		mImagePaint = new Paint();
		mPointPaint = new Paint();

		mPointPaint.setStyle(Paint.Style.STROKE);
		mPointPaint.setStrokeWidth(2);
		mPointPaint.setAntiAlias(true);
	}

	/**
	 * Only context and the mode are kept. Context must be set before drawing because every dp
	 * conversion uses it.
	 */
	public void initHuePickView(Context context, int componentType, int canvasWidth, int canvasHeight, int imagID) {
		this.context = context;

		// 27 is the warning lamp component type
		if (componentType == 27) {
			isWarnLamp = true;
		} else {
			isWarnLamp = false;
		}
	}

	public boolean isImageReady() {
		return (mImageBitmap != null);
	}

	public int getViewHeight() {
		if (isWarnLamp) {
			return PADDING + mImageBitmap.getHeight();
		} else {
			return PADDING + SysTool.dipTopx(context, WHITE_HEIGHT)
					+ mImageBitmap.getHeight();
		}
	}

	public void setDefaultColor(String selectedColor) {
		mCurrentColor = selectedColor;
	}

	public void setCurrentPoint(int x, int y) {
		mX = x;
		mY = y;
	}

	/**
	 * Classifies a point set from outside, such as through setCurrentPoint, so its colour can be
	 * computed without a touch.
	 */
	private void judgePointArea() {
		if (isWarnLamp) {
			if (imageRect.contains(mX, mY)) {
				mLastTouchedPanel = PANEL_IMAGE;
			} else {
				mLastTouchedPanel = PANEL_ALPHA;
			}
		} else {

			if (imageRect.contains(mX, mY)) {
				mLastTouchedPanel = PANEL_IMAGE;
			} else if (whiteRect.contains(mX, mY)) {
				mLastTouchedPanel = PANEL_WHITE;
			} else {

				mLastTouchedPanel = PANEL_ALPHA;
			}
		}
	}

	/**
	 * Recycles the previous image. Once the width is known, it scales bt to exactly that width and
	 * keeps its aspect: with mWidth 640 and a 320x200 bitmap the scale is 2.0, giving 640x400 as a
	 * mutable ARGB_8888 copy. Before the first draw bt is kept unchanged, and onDraw does the
	 * scaling.
	 */
	public void setBitmap(Bitmap bt) {
		if (mImageBitmap != null) {
			mImageBitmap.recycle();
		}

		if (mWidth != 0) {
			float scale = (float) ((mWidth - 0.0) / bt.getWidth());
			mImageBitmap = Bitmap.createScaledBitmap(bt, mWidth,
					(int) (bt.getHeight() * scale), true).copy(
					Bitmap.Config.ARGB_8888, true);
		} else {
			mImageBitmap = bt;
		}
		if (imageRect != null) {
			imageRect.set(imageRect.left, imageRect.top, imageRect.left
					+ mImageBitmap.getWidth(), imageRect.top
					+ mImageBitmap.getHeight());
		}

		isSetImage = true;
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (haveInit == false) {
			// Runs once only, so later size changes neither rescale the images nor rebuild the
			// rectangles.
			mWidth = this.getWidth();
			if (isWarnLamp == false) {
				if (mImageBitmap != null) {
					float scale = (float) ((mWidth - 0.0) / mImageBitmap
							.getWidth());
					Bitmap temp = Bitmap.createScaledBitmap(mImageBitmap,
							(int) (mImageBitmap.getWidth() * scale),
							(int) (mImageBitmap.getHeight() * scale), true)
							.copy(Bitmap.Config.ARGB_8888, true);
					mImageBitmap.recycle();
					mImageBitmap = null;
					mImageBitmap = temp;
				}
				whiteRect = new Rect(0, 0, mWidth,
						SysTool.dipTopx(context, WHITE_HEIGHT));
				// The image panel starts PADDING below the strip, the same offset
				// updateStatusValue subtracts when it reads a pixel.
				imageRect = new Rect(0,
						SysTool.dipTopx(context, WHITE_HEIGHT) + PADDING,
						mImageBitmap.getWidth(), mImageBitmap
								.getHeight()
								+ SysTool.dipTopx(context, WHITE_HEIGHT)
								+ PADDING);
			} else {
				// Warning-lamp colours are read from this resource bitmap scaled to the view
				// width, while the drawn image is the one passed to setBitmap.
				Bitmap mGreenBitmap = BitmapFactory.decodeResource(
						this.getResources(), R.drawable.green_blue);
				float greenScale = (float) ((mWidth - 0.0) / mGreenBitmap
						.getWidth());
				mGreenBlueBitmap = Bitmap.createScaledBitmap(mGreenBitmap,
						(int) (mGreenBitmap.getWidth() * greenScale),
						(int) (mGreenBitmap.getHeight() * greenScale), true)
						.copy(Bitmap.Config.ARGB_8888, true);
				mGreenBitmap.recycle();
				imageRect = new Rect(0, 0, mImageBitmap.getWidth(),
						mImageBitmap.getHeight());

			}
			float r = (float) (((float) mWidth) / 320.0);
			mWhiteBitmap = Bitmap.createBitmap(mWidth,
					SysTool.dipTopx(context, WHITE_HEIGHT),
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mWhiteBitmap);
			haveInit = true;
		}
		if (isWarnLamp == false) {
			drawWhitePanel(canvas);
		}
		drawImagePanel(canvas);
		drawPointPanel(canvas);
		// After a new image, the current point is reclassified and its colour read without
		// notifying the listener.
		if (isSetImage) {
			isSetImage = false;
			judgePointArea();
			updateStatusValue(true, false);
		}
	}

	private void drawWhitePanel(Canvas canvas) {
		// The gradient runs diagonally across the strip through three opaque colours. It is
		// redrawn into mWhiteBitmap on every pass before that bitmap is copied to the screen.
		int[] mHueSatAlphas = new int[] { 0xFFFCD688, Color.WHITE, 0xFFCDEFF2 };
		Shader mHueShader = new LinearGradient(whiteRect.left, whiteRect.top,
				whiteRect.right, whiteRect.bottom, mHueSatAlphas, null,
				Shader.TileMode.CLAMP);
		mWhitePaint.setShader(mHueShader);

		mCanvas.drawRect(whiteRect, mWhitePaint);

		canvas.drawBitmap(mWhiteBitmap, whiteRect.left, whiteRect.top,
				mWhitePaint);
	}

	private void drawImagePanel(Canvas canvas) {
		canvas.drawBitmap(mImageBitmap, imageRect.left, imageRect.top,
				mImagePaint);
	}

	/**
	 * Draws rings of RADIUS - 4 and 4 dp and an outer white ring of RADIUS dp, all centred on the
	 * current point.
	 */
	private void drawPointPanel(Canvas canvas) {
		int left = mX;
		int top = mY;

		mPointPaint.setColor(0xFF00FF7F);
		canvas.drawCircle(left, top, SysTool.dipTopx(context, RADIUS - 4),
				mPointPaint);
		mPointPaint.setColor(0xFF00FF7F);
		canvas.drawCircle(left, top, SysTool.dipTopx(context, 4),
				mPointPaint);
		canvas.drawPoint(left, top, mPointPaint);

		mPointPaint.setColor(Color.WHITE);
		canvas.drawCircle(left, top, SysTool.dipTopx(context, RADIUS),
				mPointPaint);
		canvas.drawPoint(left, top, mPointPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());
		boolean haveUpdate = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			userAction = 0;
			haveUpdate = moveTrackersIfNeeded(event);
			// In IntraNetModel mode down and move events also reach the listener; otherwise only
			// the up event does.
			if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
				updateStatusValue(haveUpdate, true);
			} else {
				updateStatusValue(haveUpdate, false);
			}

			break;

		case MotionEvent.ACTION_MOVE:
			userAction = 2;
			haveUpdate = moveTrackersIfNeeded(event);
			if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
				updateStatusValue(haveUpdate, true);
			} else {
				updateStatusValue(haveUpdate, false);

			}
			break;

		case MotionEvent.ACTION_UP:
			userAction = 1;
			haveUpdate = moveTrackersIfNeeded(event);
			updateStatusValue(haveUpdate, true);
			mStartTouchPoint = null;
			break;

		default:
			break;
		}

		// Consumes every event so that the later move and up events of the gesture are still
		// delivered here.
		return true;
	}

	private void updateStatusValue(boolean haveUpdate, boolean IsActionUp) {
		if (haveUpdate) {
			if (isWarnLamp == false) {
				if (mLastTouchedPanel == PANEL_IMAGE) {
					// %08x of an ARGB int always prints eight digits, and
					// substring(2) drops the alpha: 0xFF3366CC gives "ff3366cc", then "3366cc".
					// The y shift maps view coordinates into the image, which sits below the strip
					// and PADDING.
					mCurrentColor = String.format(
							"%08x",
							mImageBitmap.getPixel(mX, mY
									- SysTool.dipTopx(context, WHITE_HEIGHT)
									- PADDING)).substring(2);
				} else if (mLastTouchedPanel == PANEL_WHITE) {
					// For an opaque pixel %02x still prints all eight digits, so substring(2)
					// leaves six: 0xFFFFFFFF gives "ffffff". The strip needs no coordinate shift
					// because it starts at 0,0.
					mCurrentColor = String.format("%02x",
							mWhiteBitmap.getPixel(mX, mY))
							.substring(2);
				}
			} else {
				if (mLastTouchedPanel == PANEL_IMAGE) {
					mCurrentColor = String.format(
							"%02x",
							mGreenBlueBitmap.getPixel(mX, mY)).substring(2);
				}
			}

			// The boolean tells the listener whether the strip, rather than the image, was
			// touched.
			if (mListener != null && IsActionUp) {
				mListener.onColorChanged(
						userAction,
						(mLastTouchedPanel == PANEL_WHITE) ? true : false,
						mCurrentColor);
			}
			invalidate();
		}
	}

	/**
	 * Moves the point only when the touch lands inside a panel. A touch outside both leaves mX and
	 * mY unchanged, sets PANEL_ALPHA and returns false, so no colour is read.
	 */
	private boolean moveTrackersIfNeeded(MotionEvent event) {
		if (mStartTouchPoint == null) {
			return false;
		}

		if (imageRect != null && imageRect.contains(mStartTouchPoint.x, mStartTouchPoint.y)) {
			mX = mStartTouchPoint.x;

			if (mX >= mImageBitmap.getWidth()) {
				mX = mImageBitmap.getWidth();
			}
			mY = mStartTouchPoint.y;
			mLastTouchedPanel = PANEL_IMAGE;
			return true;
		} else if (isWarnLamp == false && whiteRect != null && whiteRect.contains(mStartTouchPoint.x,mStartTouchPoint.y)) {
			mX = mStartTouchPoint.x;

			if (mX > whiteRect.width()) {
				mX = whiteRect.width();
			}
			mY = mStartTouchPoint.y;
			mLastTouchedPanel = PANEL_WHITE;
			return true;
		}

		mLastTouchedPanel = PANEL_ALPHA;
		return false;
	}

	public Point getLocation() {
		return new Point(mX, mY);
	}

	public String getCurrentColor() {
		return mCurrentColor;
	}

	public void setOnColorChangedListener(OnColorChangedListener mListener) {
		this.mListener = mListener;
	}

	public interface OnColorChangedListener {
		void onColorChanged(int userAction, boolean isPresetColor, String color);
	}

}
