/*
 * Builds a loading dialog: the create overloads resolve a message, inflate a layout holding a text
 * view, set that text and place the layout in a LampAlertDialog, optionally moving the window down
 * by a screen-scaled offset. Only the newest inflated layout is kept, weakly, so getTextView can
 * change the text later. The touch and back-key overrides apply to directly constructed instances,
 * since create returns LampAlertDialog objects.
 */
package com.pelletia.ledo.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;

import java.lang.ref.WeakReference;

public class LampProgressDialog extends ProgressDialog {

	/**
	 * Static fields, so only the view of the most recently created dialog is referenced (weakly),
	 * and each create call overwrites it.
	 */
	private static WeakReference<View> myView;
	private static boolean isShowDown = false;
	private static final int defaultPosY = 140;
	private static int posY = 140;
	private static int phoneHeight = 0 ;
	private static final int debugHeightOfPhone = 845;
	
	public LampProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public LampProgressDialog(Context context) {
		super(context);
	}
	
	// Scales the vertical offset from the reference screen height to the current one
	@SuppressWarnings("static-access")
	private static void calcPosy(Context context){
		phoneHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Keeps the offset proportional to screen height: a 1690-pixel-tall display gives
		// 140*1690/845 = 280, and an 845-pixel one stays at 140.
		posY = (int) (1.0F*defaultPosY*phoneHeight/debugHeightOfPhone);
	}
	
	public static AlertDialog create(Context context ,int strID,boolean isShowDown)
	{
		Resources mRes = context.getResources();
		String msgString = mRes.getString(strID);
		return create(context,msgString,isShowDown);
	}
	
	public static AlertDialog create(Context context ,int strID)
	{
		Resources mRes = context.getResources();
		String msgString = mRes.getString(strID);
		return create(context,msgString,false);
	}
	
	@SuppressLint("InflateParams")
	public static AlertDialog create(Context context, String message,boolean isShowDown) 
	{
		LampProgressDialog.isShowDown = isShowDown; 
		AlertDialog dialog = LampAlertDialog.create(context);
		dialog.setInverseBackgroundForced(true);
		View view = LayoutInflater.from(context).inflate(R.layout.splash_progress_dialog, null);
		// Replaces the previous reference, so getTextView reaches only the most recent dialog's
		// text.
		myView = new WeakReference<View>(view);
		TextView tt = (TextView)view.findViewById(R.id.tv_loading);
		tt.setText(message.toString());	
		
		if (isShowDown) 
		{
			// lp is the window's own attributes object, so setting x and y below edits it in
			// place.
			Window w = dialog.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			dialog.onWindowAttributesChanged(lp);
			lp.x = 0;
			calcPosy(context);
			lp.y = posY;
		}
		// Zero spacing on all four sides lets the layout fill the content area without the
		// dialog's default padding.
		dialog.setView(view, 0, 0, 0, 0);
		return dialog;
	}
	
	public static AlertDialog create(Context context, String message) {
		return create(context,message,false);
	}

	/**
	 * Returns null until some create call has inflated a view, or once that view has been freed.
	 */
	public static TextView getTextView() {
		View view = (null != myView) ? myView.get() : null;
		if (null != view) {
			TextView tt = (TextView) view.findViewById(R.id.tv_loading);
			return tt;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Consuming the back key stops it from dismissing the dialog; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
		    return true;	
		}
		return super.onKeyDown(keyCode, event);
	}
}
