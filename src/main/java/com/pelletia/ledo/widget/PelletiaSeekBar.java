/*
 * Replaces the seek bar's progress drawable with a bitmap that fades one colour from fully
 * transparent to fully opaque, drawn over an AlphaPatternDrawable. initSeekBar must run before
 * drawCanvas, because it creates the paint, the pattern and the off-screen bitmap that each
 * drawCanvas call redraws.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class PelletiaSeekBar extends SeekBar {
	private Paint mPaint;
	private Bitmap mBitmap;
	private int mWidth,mHeight;
	private Canvas mCanvas;
	private AlphaPatternDrawable mAlphaPattern;
	public PelletiaSeekBar(Context context) {
		super(context);
	}
	public PelletiaSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.WHITE);
	}
	
	public void initSeekBar(int width,int height){
		mWidth = width;
		mHeight = height;
		
		mPaint = new Paint();
		mAlphaPattern  = new AlphaPatternDrawable(5);
		mAlphaPattern.setBounds(0, 0, width, height);
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        mCanvas = new Canvas(mBitmap);
	}
	
	public void drawCanvas(String color){
		// color is six hex digits without '#': "ff0000" gives 0xFFFF0000 here and 0x00FF0000
		// below. Color.parseColor throws IllegalArgumentException on text it can't parse.
		int fcolor = Color.parseColor("#ff"+color); 
		int acolor = Color.parseColor("#00"+color); 
		
		Shader mAlphaShader = new LinearGradient(0.f,0.f,mWidth,mHeight,acolor,fcolor,Shader.TileMode.CLAMP);
		mPaint.setShader(mAlphaShader);
		mAlphaPattern.draw(mCanvas);
		mCanvas.drawRect(0, 0, mWidth, mHeight,mPaint);
		BitmapDrawable bd = new BitmapDrawable(getResources(),mBitmap);
		// The new drawable copies the old progress drawable's bounds so the track keeps its place.
		bd.setBounds(this.getProgressDrawable().getBounds());
		this.setProgressDrawable(bd);
	}

}
