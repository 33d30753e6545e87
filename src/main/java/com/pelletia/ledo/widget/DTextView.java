/*
 * Text view that, once laid out, samples a color from a shared bitmap at its own center and pushes
 * that color into a ColorDoubleBuffer. SetBitmap and setColorBuffer must be called before
 * SetPickerViewLayout or getCurrentColor read pixels, and the view needs a background, whose size
 * locates its center.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TextView;

public class DTextView extends TextView {
	private int mGlobalX = 0;
	private int mGlobalY = 0;
	private Bitmap mBitmap;
	private ColorDoubleBuffer mColorBuffer;
	private String CurrentColor = null;
	private int[] mCurrentLayout = new int[4];

	public DTextView(Context context, AttributeSet attribute, int style) {
		super(context, attribute, style);
	}

	public int[] getCurrentLayout() {
		return mCurrentLayout;
	}

	public DTextView(Context context, AttributeSet attribute) {
		this(context, attribute, 0);
	}

	public void SetBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * After recycling, mBitmap is null, so a new bitmap must be set before colors are read again.
	 */
	public void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * posArray holds left, top, right and bottom, in that order.
	 */
	public void testLayout(int[] posArray) {
		layout(posArray[0], posArray[1], posArray[2], posArray[3]);
	}

	public void setColorBuffer(ColorDoubleBuffer buffer) {
		mColorBuffer = buffer;
	}

	public int getGlobalX() {
		return mGlobalX;
	}

	public void setGlobalX(int layout_x) {
		mGlobalX = layout_x;
	}

	public int getGlobalY() {
		return mGlobalY;
	}

	public void setGlobalY(int layout_y) {
		mGlobalY = layout_y;
	}

	public String getCurrentColor()
	{
		// A pixel with its alpha byte set formats as eight hex digits, and substring(2) leaves the
		// RGB; e.g. 0xff00ff00 gives "00ff00".
		CurrentColor = String.format("%02x", mBitmap.getPixel(mGlobalX,mGlobalY)).substring(2);
		return CurrentColor;
	}

	public void SetPickerViewLayout(int left, int top, int right, int bottom, boolean setColor){
		layout(left, top, right, bottom);
		// The center of the background at the new left/top is used as a pixel position in mBitmap,
		// so it must fall within the bitmap's bounds.
		mGlobalX = getBackground().getBounds().width() / 2 + left;
		mGlobalY = getBackground().getBounds().height() / 2 + top;
		if(setColor){
			CurrentColor = String.format("%02x", mBitmap.getPixel(mGlobalX,mGlobalY)).substring(2);
			mColorBuffer.put(CurrentColor);
		}
	}
	
	public int viewGetLeft(){
		return getLeft();
	}
	
	public int viewGetTop(){
		return getTop();
	}
	
	public int viewGetRight(){
		return getRight();
	}
	
	public int viewGetBottom(){
		return getBottom();
	}
}
