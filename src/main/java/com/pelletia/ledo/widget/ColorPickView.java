/*
 * Draws a square color picker: a scaled picker image, a filled center circle showing the chosen
 * color, an on/off switch image over that circle, and a ring marking the last touch point.
 * onMeasure derives all sizes from the width and must run before onDraw, because drawing reads the
 * rectangles and radii it sets. A touch-down sorts the point into switch, picker or outside and
 * stores that in curArea; move and up events act only when they stay in that same area. Picking a
 * pixel or toggling the switch rewrites circleColor as "#AARRGGBB" with the brightness as the
 * alpha byte, notifies the listener and redraws.
 */
package com.pelletia.ledo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selmemex.nikkeiluxxus.R;

@SuppressLint("ClickableViewAccessibility")
public class ColorPickView extends View{

    /**
     * Brightness is written as the alpha byte of circleColor, so it must stay within 0..255 to
     * format as two hex digits.
     */
    private final static int LIGHT_ON                       = 255;
    private final static int LIGHT_OFF                      = 0;
    private double pickWidth                                = 0f;
    private double screenWidth                              = 0f;
    private Paint pickPaint                                 = null;
    private Paint circlePaint                               = null;
    private Paint switchPaint                               = null;
    private Paint posPaint                                  = null;
    /**
     * Each pick and setter rewrites this as "#AARRGGBB", where AA is bright, so substring(3)
     * yields the six RGB digits.
     */
    private String circleColor                              = "#ffffff";
    private String lampOffColor                             = "#ffa6a8aa";
    /**
     * Inset of pickRect and pickMap from the view's left and top edges; a touch coordinate minus
     * this gives a pixel coordinate in pickMap.
     */
    private int marginLeft                                  = 0;
    private Rect pickRect                                   = null;
    private Rect circleRect                                 = null;
    private Rect switchRect                                 = null;
    /**
     * Source bitmaps are loaded once per view; the draw methods make scaled copies of them lazily.
     */
    private final Bitmap tmpPickBmp                         = 
    		((BitmapDrawable)getResources().getDrawable(R.drawable.pick_bg)).getBitmap();
    private final Bitmap tmpSwitchOnBmp                     = 
    		((BitmapDrawable)getResources().getDrawable(R.drawable.switch_on_bg)).getBitmap();
    private final Bitmap tmpSwitchOffBmp                    = 
    		((BitmapDrawable)getResources().getDrawable(R.drawable.switch_off_bg)).getBitmap();
    
    private int circleRadius                                = 32;
    private int switchRadius                                = 32;
    private int pickRadius                                  = 0;
    private int viewRadius                                  = 0;
    private int size                                        = 8;
    /**
     * Each scaled copy is created on its first draw and then reused, so it keeps the size computed
     * at that time.
     */
    private Bitmap pickMap                                  = null;
    private Bitmap switchOnMap                              = null;
    private Bitmap switchOffMap                             = null;
    /**
     * judgeArea returns these values; curArea holds the area of the latest ACTION_DOWN.
     */
    private final int AREA_OUT                              = 0;
    private final int AREA_PICK                             = 1;
    private final int AREA_SWITCH                           = 2;
    private int curArea                                     = AREA_OUT;
    /**
     * -1 means nothing has been picked yet, and drawPosCircle then skips the ring.
     */
    private float posX                                      = -1;
    private float posY                                      = -1;
    private int bright                                      = LIGHT_ON;
    /**
     * Holds the last brightness set from outside; the switch restores it when turning back on.
     */
    private int brightRecord                                = LIGHT_ON;
    /**
     * Sizes are given for a 480-pixel-wide reference and scaled to the real width; e.g. the
     * 72-pixel switch radius becomes 144 at width 960.
     */
    private final int debugScreenWidth                      = 480;
    private final int debugCircleSwitchRadius               = 72;
    private int posCircleRadius                             = 20;
    private int posCircleStrock                             = 6;
    
    /**
     * type is 2 while dragging over the picker and 1 on release or on a switch toggle; color is
     * six RGB hex digits without '#'.
     */
    public interface PickViewChangeListener {
        public void onPickViewStatusChange(int type, int bright, String color);
    }
    private PickViewChangeListener listener             = null;
    
    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        // Scales the marker ring by display width over 480; width 1080 gives radius 20*1080/480 =
        // 45 and stroke 13.5, truncated to 13.
        int devWidth = context.getResources().getDisplayMetrics().widthPixels;
        posCircleRadius = (int)(1f * devWidth * posCircleRadius / debugScreenWidth);
        posCircleStrock = (int)(1f * devWidth * posCircleStrock / debugScreenWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Forces a square view from the width; all later geometry assumes height equals width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
        
        // initSize must run before initRect, which reads the viewRadius, radii and marginLeft that
        // initSize sets.
        initSize(width);
        initPaint();
        initRect(width);
    }
    
    /**
     * Example width 960: viewRadius 480, switchRadius 960*72/480 = 144 (ceil applies before the
     * integer division), circleRadius 143, marginLeft 960/8 = 120.
     */
    private void initSize(int width) {
        viewRadius = (int)(width / 2);
        switchRadius = (int)Math.ceil(width * debugCircleSwitchRadius * 1.0f) / 
                debugScreenWidth;
        circleRadius = switchRadius - 1;
        screenWidth = width;        
        marginLeft = (int)Math.floor(1f * screenWidth / size);
    }
    
    /**
     * Paints are created only once; posPaint takes the stroke width scaled in the constructor.
     */
    private void initPaint() {
        if(null == pickPaint) {
            pickPaint = new Paint();
            pickPaint.setAntiAlias(true);
            pickPaint.setStyle(Paint.Style.FILL);
        }
        
        if(null == circlePaint) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.FILL);    
            circlePaint.setColor(Color.parseColor(circleColor));
        }
        
        if(null == switchPaint) {
            switchPaint = new Paint();
            switchPaint.setAntiAlias(true);
            switchPaint.setStyle(Paint.Style.FILL);
        }
        
        if(null == posPaint) {
        	posPaint = new Paint();
        	posPaint.setAntiAlias(true);
        	posPaint.setStyle(Paint.Style.STROKE);
        	posPaint.setStrokeWidth(posCircleStrock);
        	posPaint.setColor(Color.WHITE);
        }
    }
    
    private void initRect(int screenWidth) {
        // On zero width it returns early, leaving any rectangles from an earlier measure in place.
        if(screenWidth == 0) {
            return;
        }        
        
        // With width 960 and margin 120, pickRect spans 120..840, pickWidth is 720 and pickRadius
        // 360; the switch and circle rectangles are centered at (480, 480).
        pickRect = new Rect();
        pickRect.left = marginLeft;
        pickRect.top = marginLeft;
        pickRect.right = screenWidth - marginLeft;
        pickRect.bottom = screenWidth - marginLeft;
        pickWidth = pickRect.right - pickRect.left;
        pickRadius = (int) Math.floor(pickWidth / 2);
        
        switchRect = new Rect();
        switchRect.left = viewRadius - switchRadius;
        switchRect.top = viewRadius - switchRadius;
        switchRect.right = viewRadius + switchRadius;
        switchRect.bottom = viewRadius + switchRadius;
        
        circleRect = new Rect();
        circleRect.left = viewRadius - circleRadius;
        circleRect.top = viewRadius - circleRadius;
        circleRect.right = viewRadius + circleRadius;
        circleRect.bottom = viewRadius + circleRadius;
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The layers go picker image, center circle, switch image, then the marker ring last so it
        // stays visible on top.
        drawPick(canvas);
        drawCircle(canvas);
        drawSwitch(canvas);
        drawPosCircle(canvas);
    }
    
    private void drawPick(Canvas canvas) {
        if(null == pickMap) {
            // Scaled to a 2*pickRadius square and drawn at pickRect's top-left, so pickMap pixel
            // (x, y) sits at view point (x + marginLeft, y + marginLeft).
            pickMap = Bitmap.createScaledBitmap(tmpPickBmp, 
                    pickRadius * 2, pickRadius * 2, true);
        }
        
        canvas.drawBitmap(pickMap, pickRect.left, pickRect.top, pickPaint); 
    }
    
    private void drawCircle(Canvas canvas) {
        // When off, the circle shows the fixed gray lampOffColor instead of the chosen color.
        if(bright == LIGHT_OFF){
        	circlePaint.setColor(Color.parseColor(lampOffColor));
		}else{
			circlePaint.setColor(Color.parseColor(circleColor));
		}
        canvas.drawCircle(viewRadius, viewRadius, circleRadius, circlePaint);
    }
    
    private void drawSwitch(Canvas canvas) {
        if(bright == LIGHT_OFF){
            // Each state's bitmap is scaled to a 2*switchRadius square the first time that state
            // is drawn.
            if(null == switchOffMap) {
                switchOffMap = Bitmap.createScaledBitmap(tmpSwitchOffBmp, 
                        switchRadius * 2, switchRadius * 2, true);
            }
            canvas.drawBitmap(switchOffMap, switchRect.left, switchRect.top, switchPaint);
        } else {
            if(null == switchOnMap) {
                switchOnMap = Bitmap.createScaledBitmap(tmpSwitchOnBmp, 
                        switchRadius * 2, switchRadius * 2, true);
            }
            canvas.drawBitmap(switchOnMap, switchRect.left, switchRect.top, switchPaint);
	    }
    }
    
    private void drawPosCircle(Canvas canvas) {
    	if (posX != -1 && posY != -1) {
			canvas.drawCircle(posX, posY, posCircleRadius, posPaint);
		}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Down only records the area; nothing is picked until the finger moves or lifts.
            judgeArea(event, true);
            break;
        case MotionEvent.ACTION_MOVE:
            int moveArea = -1;
            // Only gestures that began in the picker react to moves; a drag that starts on the
            // switch does nothing until release.
            switch(curArea) {
            case AREA_PICK: 
                moveArea = judgeArea(event, false);
                // The finger must still be inside the pick disk and outside the switch for a
                // sample to be taken.
                if(moveArea == AREA_PICK) {
                	posX = event.getX();
                	posY = event.getY();
                	// The ARGB pixel is formatted as eight hex digits and substring(2) drops its
                	// alpha; e.g. pixel 0xff3366cc with bright 255 gives circleColor "#ff3366cc"
                	// and listener color "3366cc".
                	String color = String.format("%08x", 
                        pickMap.getPixel((int)Math.floor(event.getX()) - marginLeft, 
                                (int)Math.floor(event.getY()) - marginLeft));
                	if(color.equals("00")){
                		color = "000000";
                	}
                    circleColor = "#" + String.format("%02x", bright) + color.substring(2);

                    if(null != listener)
                    	listener.onPickViewStatusChange(2, bright, color.substring(2));
                    invalidate();
                }
                break;
            default:
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
            int upArea = -1;
            switch(curArea) {
            case AREA_PICK:
                upArea = judgeArea(event, false);
                // A release inside the picker reports the final color with type 1; a release
                // outside it leaves the color as it was.
                if(upArea == AREA_PICK) {
                    String color = String.format("%08x", 
                            pickMap.getPixel((int)Math.floor(event.getX()) - marginLeft, 
                                    (int)Math.floor(event.getY()) - marginLeft));
                    circleColor = "#" + String.format("%02x", bright) + color.substring(2);
                    
                    if(null != listener)
                        listener.onPickViewStatusChange(1, bright, color.substring(2));
                    invalidate();
                }
                break;
            case AREA_SWITCH:
                upArea = judgeArea(event, false);
                // The switch toggles only if the finger lifts on the same switch it went down on.
                if(upArea == AREA_SWITCH) {
                    // Turning on restores brightRecord, or full brightness when the recorded level
                    // is itself off; turning off always sets 0.
                    if(bright == LIGHT_OFF){
                        if(brightRecord == LIGHT_OFF) {
                            bright = LIGHT_ON;
                            Log.d("qjp", "============bright1:"+bright);
                        } else {
                            bright = brightRecord;
                            Log.d("qjp", "============bright2:"+bright);
                        }
                    }else{
                    	bright = LIGHT_OFF;
                    	Log.d("qjp", "============bright3:"+bright);
                    }
                    // Keeps the RGB digits and replaces only the alpha byte with the new
                    // brightness.
                    circleColor = "#" + String.format("%02x", bright) + circleColor.substring(3);
                    
                    if(null != listener){
                    	Log.d("qjp", "============bright4:"+bright);
                        listener.onPickViewStatusChange(1, bright, circleColor.substring(3));
                    }
                    invalidate();
                }
                break;
            default:
                break;
            }
            break;
        }
        
        return true;
    }
    
    /**
     * Classifies a point by its distance from the view center: within switchRadius is the switch,
     * otherwise within pickRadius is the picker, otherwise outside. At width 960, (480, 600) lies
     * 120 away and hits the switch, while (480, 700) lies 220 away and hits the picker. With
     * updateArea true it stores the result in curArea and returns it; with false it returns the
     * result and leaves curArea unchanged.
     */
    private int judgeArea(MotionEvent event, boolean updateArea) {
        int tmpArea = -1;
        float posX = event.getX();
        float posY = event.getY();
        
        double distance = Math.sqrt( (posX - viewRadius) * (posX - viewRadius) 
                + (posY - viewRadius) * (posY - viewRadius));
        
        if(distance - switchRadius <= 0){
            if(updateArea) {
                curArea = AREA_SWITCH;
            } else {
                tmpArea = AREA_SWITCH;
            }
        }else{
            distance = Math.sqrt( (posX - viewRadius) * (posX - viewRadius) 
                    + (posY - viewRadius) * (posY - viewRadius));
            if(distance - pickRadius <= 0){
                if(updateArea) {
                    curArea = AREA_PICK;
                } else{
                    tmpArea = AREA_PICK;
                }
            } else {
                if(updateArea) {
                    curArea = AREA_OUT;
                } else{
                    tmpArea = AREA_OUT;
                }
            }
        }
        
        if(updateArea) {
            tmpArea = curArea;
        }
        
        return tmpArea;
    }
    
    /**
     * inColor's RGB is formatted as six hex digits, so 0xff8800 becomes "ff8800"; bright also
     * becomes brightRecord, so the switch restores it after turning off.
     */
    public void setBrightAndColor(int inBright, int inColor){
    	bright = inBright;
        brightRecord = bright;
        circleColor =  "#" + String.format("%02x", bright) + String.format("%06x", inColor);
        
        invalidate();
    }
    
    /**
     * Changes only the alpha byte and keeps the current RGB digits.
     */
    public void setBright(int inBright){
        bright = inBright;
        brightRecord = bright;
        circleColor = "#" + String.format("%02x", bright) + circleColor.substring(3);
        
        invalidate();
    }
    
    /**
     * Returns the six RGB digits, dropping '#' and the brightness byte.
     */
    public String getCurrentColor(){
		return circleColor.substring(3);
    }
    
    /**
     * inColor must be six RGB hex digits without '#', since the alpha comes from bright; otherwise
     * Color.parseColor fails at the next draw.
     */
    public void setDefaultColor(String inColor){
    	circleColor = "#" + String.format("%02x", bright) + inColor;
    	invalidate();
    }
    
    /**
     * Like setDefaultColor, this expects six RGB hex digits without '#'.
     */
    public void setColor(String inColor){
    	circleColor = "#"+String.format("%02x", bright)+inColor;
    	
    	invalidate();
    }
    
    public void setPickViewChangeListener(PickViewChangeListener l){
        listener = l;
    }
}
