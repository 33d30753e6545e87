/*
 * Supplies an AlertDialog subclass reachable only through static factories, since every
 * constructor is private; the nested Builder follows the same pattern.
 */
package com.pelletia.ledo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;

public class LampAlertDialog extends AlertDialog {

	public static AlertDialog create(Context context) {
		return new LampAlertDialog(context);
	}

	private LampAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	private LampAlertDialog(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Super is never called, so Dialog's default touch handling, such as cancelling on an
		// outside touch, does not run.
		return false;
	}

	public static class Builder extends AlertDialog.Builder {

		public static Builder create(Context context) {
			return new Builder(context);
		}

		private Builder(Context context, int theme) {
			super(context);
		}

		private Builder(Context context) {
			super(context);
		}

	}

}
