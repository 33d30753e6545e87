/*
 * Shows one shared Toast for a requested duration by re-showing the short toast every 2000 ms
 * until enough periods have passed, then cancelling it. All state is static, so a new call
 * replaces the text and restarts the count of any toast already running.
 */
package com.pelletia.ledo.widget;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class CustomToast {
	private static final int SHOW_TIME = 2000;
	private static Toast mToast;
	private static int loopCount = 1;
	/**
	 * Created at class initialization, so it posts to the looper of the thread that first loads
	 * this class.
	 */
	private static Handler mHandler = new Handler();
	private static int count = 0;
	private static String content = "";
	private static Runnable r = new Runnable() {

		@Override
		public void run() {
			if (++count >= loopCount) {
				count = 0;
				mToast.cancel();
				mHandler.removeCallbacks(r);
			} else {
				mToast.setText(content);
				mToast.setDuration(Toast.LENGTH_SHORT);
				mToast.show();
				mHandler.postDelayed(r, SHOW_TIME);
			}
		}
	};

	public static void showToast(Context mContext, int resId, int duration) {
		showToast(mContext, mContext.getResources().getString(resId), duration);
	}

	public static void showToast(Context mContext, String text, int duration) {
		content = text;
		loopCount = getLoopCount(duration);
		count = 0;
		// Drops any pending re-show so that only one timer chain runs at a time.
		mHandler.removeCallbacks(r);
		if (mToast != null) {

			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_SHORT);
		}
		mHandler.postDelayed(r, SHOW_TIME);
		mToast.show();
	}

	/**
	 * A duration of 5000 gives ceil(2.5) = 3 periods: the runnable re-shows the toast at 2000 and
	 * 4000 and cancels it at 6000; anything under 2000 gives 1.
	 */
	private static int getLoopCount(int duration) {
		int c;
		if (duration < SHOW_TIME) {
			c = 1;
		} else {
			c = (int) Math.ceil(1.0f * duration / SHOW_TIME);
		}
		return c;
	}
}
