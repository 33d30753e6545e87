/*
 * Starts a Umeng feedback sync once, when the application process is created.
 */
package com.pelletia.ledo;

import android.app.Application;

import com.umeng.fb.FeedbackAgent;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		FeedbackAgent mFeedbackAgent = new FeedbackAgent(this);
		mFeedbackAgent.sync();
	}
}
