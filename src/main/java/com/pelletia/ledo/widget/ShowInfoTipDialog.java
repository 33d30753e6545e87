/*
 * Shows a tip dialog whose title and message come from string resource ids. createDilaog must run
 * before show, because it inflates the layout and sets the dialog's content. When the dialog is
 * built with close set to true, an ACTION_DOWN that reaches the dialog's onTouchEvent also
 * finishes the context, which must then be an Activity.
 */
package com.pelletia.ledo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;

public class ShowInfoTipDialog extends Dialog {

	private TextView msgTxv;
	private TextView titleTxv;
	private boolean closeParent = false;

	private Context context;

	public ShowInfoTipDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ShowInfoTipDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public ShowInfoTipDialog(Context context, boolean close) {
		super(context);
		this.context = context;
		closeParent = close;
	}

	protected ShowInfoTipDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	/**
	 * Takes resource ids, not strings; each call inflates a fresh layout and replaces the content,
	 * and enables both back-press and touch-outside cancelling.
	 */
	public void createDilaog(int titleID, int msgID) {

		View mView = LayoutInflater.from(getContext()).inflate(
				R.layout.update_tip_dialog, null);

		titleTxv = (TextView) mView.findViewById(R.id.title);
		titleTxv.setText(titleID);

		msgTxv = (TextView) mView.findViewById(R.id.message);
		msgTxv.setText(msgID);
		super.setContentView(mView);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The cast needs an Activity context, or it throws ClassCastException. After finish, super
		// still runs, so a touch outside can also cancel the dialog because createDilaog enabled
		// that.
		if(closeParent){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				((Activity)context).finish();
			}
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
	}
}
