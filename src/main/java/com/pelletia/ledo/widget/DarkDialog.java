/*
 * Dialog subclass whose factory builds a waiting dialog: it inflates the dark layout, sets the
 * message text, and sizes the window to the full display width and to the height below the top of
 * the visible frame. The constructors only pass through to Dialog.
 */
package com.pelletia.ledo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;

public class DarkDialog extends Dialog {

	public DarkDialog(Context context, int theme) {
		super(context, theme);
	}

	public DarkDialog(Context context) {
		super(context);
	}

	protected DarkDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * context must be an Activity, since setParams casts it to read the display and window.
	 */
	public static Dialog createWaitDialog(Context context,
			String msg) {
		DarkDialog mDialog = new DarkDialog(context,
				R.style.darkdialog);
		View mView = LayoutInflater.from(context).inflate(
				R.layout.dark_dialog_layout, null);
		TextView txt = (TextView) mView.findViewById(R.id.wait_text);
		txt.setText(msg);
		mDialog.setContentView(mView);
    	WindowManager.LayoutParams lay = mDialog.getWindow().getAttributes();
    	setParams(lay, context);
		return mDialog;
	}

	private static void setParams(WindowManager.LayoutParams lay, Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		Rect rect = new Rect();
		View view = ((Activity) context).getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		// rect.top is where the visible area begins, so a 1920-pixel display whose visible frame
		// starts at 63 gives a window 1857 pixels tall.
		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;
	}

}
