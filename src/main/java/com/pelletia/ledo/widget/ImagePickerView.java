/*
 * Shows a bitmap as its own background and moves a DTextView picker child over it, centred on the
 * touch point and kept within the bitmap's bounds. initPickerView inflates the picker and must run
 * before setBitmap, which hands the bitmap to the picker as well, and the picker then supplies the
 * current colour. Each down, move and up event places the picker, stores its rectangle in a static
 * array and runs the callback. setViewPosition and testLayout both read that array.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;

public class ImagePickerView extends LinearLayout{
	
	private Bitmap mBitmap = null;
	private Paint mPaint;
	private Canvas mCanvas;
	/**
	 * Holds the last picker rectangle as left, top, right, bottom. Because it is static, every
	 * instance shares it.
	 */
	private static int [] viewLayout = new int[4];
	
	private CustomInterface.ICallBack runInter;
	
 	public DTextView mView;

	public ImagePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void testLayout()
	{
		// Applies the stored rectangle to this view itself, not to the picker.
		layout(viewLayout[0],viewLayout[1],viewLayout[2],viewLayout[3]);
	}
	
	public void initPickerView(ColorDoubleBuffer colorDoubleBuffer, CustomInterface.ICallBack inter)
	{
		runInter = inter;
		mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		setBackgroundColor(Color.WHITE);		
		mView = (DTextView)LayoutInflater.from(getContext()).inflate(R.layout.picker_view,null);
		mView.setColorBuffer(colorDoubleBuffer);
		addView(mView);
	}


	
	/**
	 * Canvas needs a mutable bitmap. The canvas lets DrawCurrentPicker write onto the same bitmap
	 * that the picker is given.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
		if(mCanvas==null)
			mCanvas=new Canvas(mBitmap);
		else
			mCanvas.setBitmap(mBitmap);
		
		mView.SetBitmap(mBitmap);
		invalidate();
	}
	
	/**
	 * setBitmap must run again before the next draw or touch, since both read mBitmap.
	 */
	public void recycleBitmap()
	{
		if(mBitmap!=null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if(mView != null)
		    mView.recycleBitmap();
	}
	
	public String getCurrentColor()
	{
		return mView.getCurrentColor();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

    public void DrawCurrentPicker() {
        // Writes the text into the bitmap's pixels, so the mark remains on later redraws.
        mCanvas.drawText("1", mView.getGlobalX(), mView.getGlobalY(), mPaint);
    }
    
    public void setViewPosition(int layout_x, int layout_y) {
       
        if(mView != null) {
            mView.testLayout(viewLayout);
            Log.d("","-----------"+"SetPickerViewLayout "+"left:"+viewLayout[0]+"right:"+viewLayout[1]+"top:"+viewLayout[2]+"bottom:"+viewLayout[3]);
        }
        
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int dx=0, dy=0, dw=0, dh=0;
		int action=event.getAction();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
		{
				dy=mView.viewGetTop();
				dx=mView.viewGetRight();
				dy=mView.viewGetTop();
				dw=mView.viewGetBottom();
				int x=(int)event.getX();
				int y=(int)event.getY();
				// pickx and picky are half the picker size, so subtracting them puts the picker's
				// centre on the touch point.
				int pickx=mView.getWidth()/2;
				int picky=mView.getHeight()/2;
				int sx=mBitmap.getWidth();
				int sy=mBitmap.getHeight();
				// Off-bitmap touches are clamped so the centre stays between pixel 0 and the last
				// column or row. With a 40-pixel picker on a 300-pixel bitmap, x 150 gives 130 to
				// 170, x -5 gives -20 to 20, and x 320 gives 279 to 319.
				if(x<0)
				{
					dx=-pickx;
					dw=dx+mView.getWidth();
				}
				else if(x >= sx)
				{
					dx=sx-pickx-1;
					dw=dx+mView.getWidth();
				}
				else
				{
					dx=x-pickx;
					dw=dx+mView.getWidth();
				}
					
				if(y<0)
				{
					dy=-picky;
					dh=dy+mView.getHeight();
				}
				else if(y >= sy)
				{
					dy=sy-picky-1;
					dh=dy+mView.getHeight();
				}
				else
				{
					dy=y-picky;
					dh=dy+mView.getHeight();
				}
				
				// The rectangle is saved after the picker is placed, and the callback then runs
				// with null.
				mView.SetPickerViewLayout(dx,dy,dw,dh,true);
				viewLayout[0]=dx;
				viewLayout[1]=dy;
				viewLayout[2]=dw;
				viewLayout[3]=dh;
				Log.d("","----------- "+"SetPickerViewLayout"+"left:"+dx+"right:"+dw+"top:"+dy+"bottom:"+dh);

			runInter.CallBack(null);
		}
		break;
		// Up and move repeat the down handling step for step.
		case MotionEvent.ACTION_UP:
		{
			dy=mView.viewGetTop();
			dx=mView.viewGetRight();
			dy=mView.viewGetTop();
			dw=mView.viewGetBottom();
			int x=(int)event.getX();
			int y=(int)event.getY();
			int pickx=mView.getWidth()/2;
			int picky=mView.getHeight()/2;
			int sx=mBitmap.getWidth();
			int sy=mBitmap.getHeight();
			if(x<0)
			{
				dx=-pickx;
				dw=dx+mView.getWidth();
			}
			else if(x >= sx)
			{
				dx=sx-pickx-1;
				dw=dx+mView.getWidth();
			}
			else
			{
				dx=x-pickx;
				dw=dx+mView.getWidth();
			}
				
			if(y<0)
			{
				dy=-picky;
				dh=dy+mView.getHeight();
			}
			else if(y >= sy)
			{
				dy=sy-picky-1;
				dh=dy+mView.getHeight();
			}
			else
			{
				dy=y-picky;
				dh=dy+mView.getHeight();
			}
			
			mView.SetPickerViewLayout(dx,dy,dw,dh,true);
			viewLayout[0]=dx;
			viewLayout[1]=dy;
			viewLayout[2]=dw;
			viewLayout[3]=dh;
			Log.d("","----------- "+"SetPickerViewLayout"+"left:"+dx+"right:"+dw+"top:"+dy+"bottom:"+dh);
			runInter.CallBack(null);
		}
		break;
		case MotionEvent.ACTION_MOVE:
		{
			dy=mView.viewGetTop();
			dx=mView.viewGetRight();
			dy=mView.viewGetTop();
			dw=mView.viewGetBottom();
			
			int x=(int)event.getX();
			int y=(int)event.getY();
			int pickx=mView.getWidth()/2;
			int picky=mView.getHeight()/2;
			int sx=mBitmap.getWidth();
			int sy=mBitmap.getHeight();
			if(x<0)
			{
				dx=-pickx;
				dw=dx+mView.getWidth();
			}
			else if(x >= sx)
			{
				dx=sx-pickx-1;
				dw=dx+mView.getWidth();
			}
			else
			{
				dx=x-pickx;
				dw=dx+mView.getWidth();
			}
				
			if(y<0)
			{
				dy=-picky;
				dh=dy+mView.getHeight();
			}
			else if(y >= sy)
			{
				dy=sy-picky-1;
				dh=dy+mView.getHeight();
			}
			else
			{
				dy=y-picky;
				dh=dy+mView.getHeight();
			}
			
			mView.SetPickerViewLayout(dx,dy,dw,dh,true);
			viewLayout[0]=dx;
			viewLayout[1]=dy;
			viewLayout[2]=dw;
			viewLayout[3]=dh;
			Log.d("","----------- "+"SetPickerViewLayout"+"left:"+dx+"right:"+dw+"top:"+dy+"bottom:"+dh);
			runInter.CallBack(null);
		}
		}
		// Returns true for every action, including ones with no case, so the whole gesture keeps
		// arriving here.
		return true;
	}
}
