/*
 * Draws a fixed-size circular lamp control made of a lamp bitmap in the centre and a 120-degree
 * brightness arc, with a pointer at the arc's end. A touch near the centre toggles the lamp on or
 * off. Touches and drags on the ring set the arc end, which is mapped to a brightness from 0 to
 * 255 and reported to the registered listener. The arc end is kept in whole degrees in
 * arc_finish_radians, and last_radians remembers it so that switching the lamp back on restores
 * the earlier brightness. onMeasure sizes the rectangle that the arc, the pointer and the lazily
 * scaled bitmaps all use.
 */
package com.pelletia.ledo.viwa.lamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selmemex.nikkeiluxxus.R;

/**
 * Angles held as ints are degrees in the canvas convention, where 0 is three o'clock and angles
 * grow clockwise, so 270 points straight up.
 */
public class WhiteLampSeekBar extends View {

  /**
   * Keys of the Bundle written by onSaveInstanceState and read back by onRestoreInstanceState.
   */
  private static final String STATE_PARENT = "parent";

  private static final String STATE_ANGLE = "angle";

  /**
   * The arc starts at 210 degrees and ends at 330, spanning 120 degrees over the top of the wheel.
   */
  private final int start_arc = 210;

  private int end_wheel = 330;

  /**
   * Current arc end in degrees; the touch and restore paths clamp it to 210..330.
   */
  private int arc_finish_radians;

  /**
   * Arc end to return to when the lamp is switched back on.
   */
  private int last_radians;

  /**
   * Touch angle in radians as returned by atan2, from -π to π.
   */
  private float mAngle = 0;

  private int max = 255;

  private float[] pointerPosition;

  private SweepGradient colorWheelGradient;

  private RectF mColorWheelRectangle;

  private boolean mUserIsMovingPointer;

  private Paint mColorWheelPaint;
  private Paint bigPointPaint;
  private Paint smallPointPaint;
  private Paint switchPaint;
  private Paint mArcColor;
  private Paint mArcGreyColor;

  private float bigPointerRadius;
  private float smallPointerRadius = 10;
  private float arcColorRadius = 180;
  private float mColorWheelStrokeWidth;
  /**
   * Half the fixed side of the view; arcColorRadius is recomputed from it in onMeasure.
   */
  private float surfaceViewRadius = 200;

  private Bitmap lampOnBitmap = null;
  private Bitmap lampOffBitmap = null;
  private boolean LAMP_ON = true;
  /**
   * Set by a down event in the switch area so that the matching up event does not report a second
   * time.
   */
  private boolean isPressSwitchArea = false;

  /**
   * Paint for the progress arc, chosen on each draw from the lamp state.
   */
  private Paint mLampPaint;

  private int [] mColors = { 0xFF00FF00, 0xFF0000FF };
  
  /**
   * Centred on 0,0, which becomes the wheel centre once onDraw translates the canvas.
   */
  private Shader arcGradient = new SweepGradient(0, 0, mColors, null);

  private OnCircleSeekBarChangeListener mOnCircleSeekBarChangeListener;

  public interface OnCircleSeekBarChangeListener {

    /**
     * Progress is a brightness from 0 to 255, and 0 when the lamp is switched off; every call in
     * this class passes true for fromUser.
     */
    void onProgressChanged(WhiteLampSeekBar circularSeekBar, int progress, boolean fromUser);

  }

  public WhiteLampSeekBar(Context context) {
    super(context);

    mColorWheelRectangle = new RectF();

    // These are set before init because init copies them into the paints, giving a big pointer
    // radius of 12 and a stroke width of 8.
    bigPointerRadius = smallPointerRadius * 1.2f; // Default value
    mColorWheelStrokeWidth = smallPointerRadius * 0.8f;

    init(null, 0);
  }

  public WhiteLampSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    mColorWheelRectangle = new RectF();

    bigPointerRadius = smallPointerRadius * 1.2f;; // Default value
    mColorWheelStrokeWidth = smallPointerRadius * 0.8f;

    init(attrs, 0);
  }

  public WhiteLampSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    mColorWheelRectangle = new RectF();

    bigPointerRadius = smallPointerRadius * 1.2f;; // Default value
    mColorWheelStrokeWidth = smallPointerRadius * 0.8f;

    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {
    mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mColorWheelPaint.setShader(colorWheelGradient);
    mColorWheelPaint.setColor(Color.parseColor("#ff00b7ee"));
    mColorWheelPaint.setStyle(Paint.Style.STROKE);
    mColorWheelPaint.setStrokeWidth(mColorWheelStrokeWidth);

    bigPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bigPointPaint.setColor(Color.parseColor("#fff3f5f4"));
    bigPointPaint.setStrokeWidth(bigPointerRadius);

    smallPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    smallPointPaint.setColor(Color.parseColor("#fff005f4"));
    smallPointPaint.setStrokeWidth(bigPointerRadius);

    switchPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    switchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    switchPaint.setTextAlign(Paint.Align.LEFT);

    mArcColor = new Paint(Paint.ANTI_ALIAS_FLAG);
    mArcColor.setStyle(Paint.Style.STROKE);
    mArcColor.setShader(arcGradient);
    mArcColor.setStrokeWidth(mColorWheelStrokeWidth);

    mArcGreyColor = new Paint(Paint.ANTI_ALIAS_FLAG);
    mArcGreyColor.setColor(Color.GREEN);
    mArcGreyColor.setStyle(Paint.Style.STROKE);
    mArcGreyColor.setStrokeWidth(mColorWheelStrokeWidth);

    arc_finish_radians = start_arc;
    
    if(arc_finish_radians > end_wheel) {
      arc_finish_radians = end_wheel;
    }
    
    // Places the pointer angle at the arc start, in radians, before the first touch.
    mAngle = calculateAngleFromRadians(arc_finish_radians > end_wheel ? end_wheel
        : arc_finish_radians);

    invalidate();
  }

  /**
   * Expects a brightness from 0 to 255 and does not notify the listener. For example, 128 gives
   * 120*128/255 = 60 by integer division, plus 210, for 270 degrees.
   */
  public void setCurrentValue(int bright) {
    arc_finish_radians = (end_wheel - start_arc) * bright / 255 + start_arc;
    last_radians = arc_finish_radians;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // Moves the origin to the centre, so the rectangle around 0,0 and the pointer coordinates need
    // no offset.
    canvas.translate(surfaceViewRadius, surfaceViewRadius);

    // The bitmap is decoded lazily because the rectangle is sized in onMeasure: with a radius of
    // 188 it is scaled to 376 square, and the unscaled copy is recycled.
    if (lampOnBitmap == null) {
      Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.lamp_on);
      lampOnBitmap = Bitmap.createScaledBitmap(temp, (int) mColorWheelRectangle.right * 2,
          (int) mColorWheelRectangle.bottom * 2, true);
      temp.recycle();
    }

    if (lampOffBitmap == null) {
      Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.lamp_off);
      lampOffBitmap = Bitmap.createScaledBitmap(temp, (int) mColorWheelRectangle.right * 2,
          (int) mColorWheelRectangle.bottom * 2, true);
      temp.recycle();
    }

    if (LAMP_ON) {
      canvas.drawBitmap(lampOnBitmap, mColorWheelRectangle.left, mColorWheelRectangle.top,
          switchPaint);
      mLampPaint = mColorWheelPaint;
    } else {
      canvas.drawBitmap(lampOffBitmap, mColorWheelRectangle.left, mColorWheelRectangle.top,
          switchPaint);
      // When the lamp is off, the progress arc uses the track paint, so it blends into the track.
      mLampPaint = mArcColor;
    }
    // Draws the full 120-degree track.
    canvas.drawArc(mColorWheelRectangle, start_arc, end_wheel - start_arc, false, mArcColor);
    // The sweep is clamped to 0..120; for example, an arc end of 270 gives a sweep of 60.
    canvas.drawArc(
        mColorWheelRectangle,
        start_arc,
        arc_finish_radians >= end_wheel ? end_wheel - start_arc
            : (arc_finish_radians > start_arc ? arc_finish_radians - start_arc : 0), false,
        mLampPaint);

    Log.d("Holo", "arc_finish_radians:" + arc_finish_radians);

    // The pointer is recomputed from the clamped arc end rather than from the raw touch angle.
    pointerPosition = calculatePointerPosition(calculateAngleFromRadians(arc_finish_radians));

    Log.d("Holo", "left:" + pointerPosition[0] + " right:" + pointerPosition[1]);
    if (LAMP_ON) {
      canvas.drawCircle(pointerPosition[0], pointerPosition[1], bigPointerRadius, bigPointPaint);
      canvas.drawCircle(pointerPosition[0], pointerPosition[1], smallPointerRadius, smallPointPaint);
    } else {
      // Lamp off: the pointer rests at the start of the arc
      float[] pointer = calculatePointerPosition(calculateAngleFromRadians(start_arc));
      canvas.drawCircle(pointer[0], pointer[1], bigPointerRadius, bigPointPaint);
      canvas.drawCircle(pointer[0], pointer[1], smallPointerRadius, smallPointPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the measure specs and always takes 400 by 400.
    setMeasuredDimension((int) surfaceViewRadius * 2, (int) surfaceViewRadius * 2);

    // The ring is inset by the big pointer radius so the pointer stays inside the view: 200 - 12 =
    // 188.
    arcColorRadius = surfaceViewRadius - bigPointerRadius;
    mColorWheelRectangle.set(-arcColorRadius, -arcColorRadius, arcColorRadius, arcColorRadius);
    pointerPosition = calculatePointerPosition(mAngle);

  }

  public int getViewWidth() {
    return (int) (surfaceViewRadius * 2);
  }

  // angle to bright
  private int calculateBrightFromAngle(float angle) {
    float temp = (angle - start_arc);

    float k = (end_wheel - start_arc) / temp;

    int r = (int) (max / k);

    return r;
  }

  // angle to radians
  private int calculateRadiansFromAngle(float angle) {
    float unit = (float) (angle / (2 * Math.PI));
    if (unit < 0) {
      unit += 1;
    }
    return (int) (360 * unit);
  }

  // radians to angle
  private float calculateAngleFromRadians(int radians) {
    return (float) (radians * (2 * Math.PI) / 360);
  }

  /**
   * The value is still derived from the stored arc end while the lamp is off.
   */
  public int getValue() {
    return calculateBrightFromAngle(arc_finish_radians);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Coordinates are made relative to the centre, matching the translation in onDraw.
    float x = event.getX() - surfaceViewRadius;
    float y = event.getY() - surfaceViewRadius;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // The switch area is a circle whose radius is |left + 64|: with left at -188 that is 124,
        // inside the ring.
        if ((Math.pow(x, 2) + Math.pow(y, 2)) <= (Math.pow((mColorWheelRectangle.left + 64), 2))) {

          isPressSwitchArea = true;
          // Switching off reports 0 but keeps arc_finish_radians for the redraw when the lamp
          // comes back on.
          if (LAMP_ON) {
            if (mOnCircleSeekBarChangeListener != null) {
              mOnCircleSeekBarChangeListener.onProgressChanged(this, 0, true);
            }
            LAMP_ON = false;
          } else {
            arc_finish_radians = last_radians;
            if (mOnCircleSeekBarChangeListener != null) {
              mOnCircleSeekBarChangeListener.onProgressChanged(this,
                  calculateBrightFromAngle(arc_finish_radians), true);
            }
            LAMP_ON = true;
          }
          invalidate();
          break;
        }

        // A down event on the ring jumps the pointer there. Angles outside 210..330 clamp, so a
        // touch at three o'clock (0 degrees) lands at the start.
        if (LAMP_ON) {
          mAngle = (float) Math.atan2(y, x);
          // This is the only place the flag is set, so drags that begin in the switch area or
          // while the lamp is off are ignored.
          mUserIsMovingPointer = true;
          arc_finish_radians = calculateRadiansFromAngle(mAngle);

          if (arc_finish_radians > end_wheel) {
            arc_finish_radians = end_wheel;
          }
          if (arc_finish_radians < start_arc) {
            arc_finish_radians = start_arc;
          }

          last_radians = arc_finish_radians;

          if (mOnCircleSeekBarChangeListener != null) {
            mOnCircleSeekBarChangeListener.onProgressChanged(this,
                calculateBrightFromAngle(arc_finish_radians), true);
          }
          pointerPosition = calculatePointerPosition(mAngle);
          invalidate();
        }

        break;

      case MotionEvent.ACTION_MOVE:
        if (LAMP_ON) {
          if (mUserIsMovingPointer) {

            mAngle = (float) Math.atan2(y, x);
            int radians = calculateRadiansFromAngle(mAngle);
            // Drags in the lower half, below 179 degrees, leave the value unchanged.
            if (radians >= 179 && radians <= 359) {
              // Fix the Position
              if (radians < start_arc) {
                if (last_radians == start_arc) {
                  // The break leaves the switch, skipping the redraw and report when the pointer
                  // is already pinned, but the parent request below still runs.
                  break;
                }
                radians = start_arc;
              } else if (radians > end_wheel) {
                if (last_radians == end_wheel) {
                  break;
                }
                radians = end_wheel;
              }

              arc_finish_radians = radians;
              last_radians = arc_finish_radians;

              invalidate();

              if (mOnCircleSeekBarChangeListener != null) {
                mOnCircleSeekBarChangeListener.onProgressChanged(this,
                    calculateBrightFromAngle(arc_finish_radians), true);
              }
            }
          }
        }
        break;

      case MotionEvent.ACTION_UP:
        if (LAMP_ON) {
          mUserIsMovingPointer = false;
          if (mOnCircleSeekBarChangeListener != null) {
            // After a toggle, the flag suppresses the final report; it is cleared only when a
            // listener is set.
            if (!isPressSwitchArea) {
              mOnCircleSeekBarChangeListener.onProgressChanged(this,
                  calculateBrightFromAngle(arc_finish_radians), true);
            } else {
              isPressSwitchArea = false;
            }
          }
        } else {
          // While the lamp is off, only a release inside the switch area is handled.
          if ((Math.pow(x, 2) + Math.pow(y, 2)) <= (Math.pow((mColorWheelRectangle.left + 64), 2))) {
            mUserIsMovingPointer = false;
            if (mOnCircleSeekBarChangeListener != null) {
              if (!isPressSwitchArea) {
                mOnCircleSeekBarChangeListener.onProgressChanged(this,
                    calculateBrightFromAngle(arc_finish_radians), true);
              } else {
                isPressSwitchArea = false;
              }
            }
            break;
          }
        }
        break;
    }

    // During a drag, the parent is asked not to intercept, so an enclosing scroll container cannot
    // take the gesture.
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // Disallow Container's touch events.
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
    }

    // Consumes every event so that the rest of the gesture is delivered here.
    return true;
  }

  /**
   * Gives a point on the ring for an angle in radians; 270 degrees gives (0, -188).
   */
  private float[] calculatePointerPosition(float angle) {
    float x = (float) (arcColorRadius * Math.cos(angle));
    float y = (float) (arcColorRadius * Math.sin(angle));

    return new float[] {x, y};
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    Bundle bundle = new Bundle();
    bundle.putParcelable(STATE_PARENT, superState);
    // Stored as radians; the lamp state and last_radians are not saved.
    bundle.putFloat(STATE_ANGLE, calculateAngleFromRadians(arc_finish_radians));

    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Assumes the state is the Bundle built by onSaveInstanceState.
    Bundle bundle = (Bundle) state;
    Parcelable superState = bundle.getParcelable(STATE_PARENT);
    super.onRestoreInstanceState(superState);
    mAngle = bundle.getFloat(STATE_ANGLE);
    // Only the arc end angle is saved, and the arc end is derived from it again here.
    int radians = Math.round((float) Math.toDegrees(mAngle));
    if (radians < 0) {
      radians += 360;
    }
    arc_finish_radians = Math.max(start_arc, Math.min(end_wheel, radians));
    last_radians = arc_finish_radians;
    mAngle = calculateAngleFromRadians(arc_finish_radians);
    pointerPosition = calculatePointerPosition(mAngle);
  }

  /**
   * Replaces any earlier listener; passing null stops the reports.
   */
  public void setOnSeekBarChangeListener(
      OnCircleSeekBarChangeListener onCircleSeekBarChangeListener) {
    this.mOnCircleSeekBarChangeListener = onCircleSeekBarChangeListener;
  }

}
