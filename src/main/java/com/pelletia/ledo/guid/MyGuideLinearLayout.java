/*
 * Shows a one-time guide picture over a given view instead of a whole activity.
 * startGuideImageForSetting stores the anchor view, context and image id, then calls
 * addGuideImage. If the anchor's parent is a FrameLayout, addGuideImage adds a full-size ImageView
 * to it. Tapping the image removes it and records the fixed key "setting" in MyPreferences, so
 * every instance shares one "already guided" record. The layout itself is never added to the
 * screen; only the image is.
 */
package com.pelletia.ledo.guid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MyGuideLinearLayout extends LinearLayout {

	private int guideResourceId = 0;

	private FrameLayout frameLayout = null;
	private ImageView guideImage = null;
	private boolean haveShowGuideView = false;
	/**
	 * Anchor view whose FrameLayout parent receives the guide image; it is set only by
	 * startGuideImageForSetting.
	 */
	private View myView;
	private Context mContext;

	public MyGuideLinearLayout(Context context) {
		super(context);
		mContext = context;
	}
	/**
	 * The view argument is not stored; the anchor comes only from startGuideImageForSetting.
	 */
	public MyGuideLinearLayout(Context context, View v) {
		super(context);
		mContext = context;
	}
	public MyGuideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void startGuideImageForSetting(Context context, View v,int mGuideResourceId) {
		if (!haveShowGuideView) {
			myView = v;
			mContext=context;
			guideResourceId = mGuideResourceId;
			haveShowGuideView = true;
			addGuideImage();
		}
	}

	public void addGuideImage() {

		// Returns early if startGuideImageForSetting has not supplied an anchor yet.
		if (myView == null) {
			return;
		}
		if (MyPreferences.activityIsGuided(mContext, "setting")) {
			return;
		}
		ViewParent vp = myView.getParent();
		if (vp instanceof FrameLayout) {
			frameLayout = (FrameLayout) vp;
			// An image id of 0 means none was given, so no image is added.
			if(guideResourceId != 0){
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				guideImage = new ImageView(mContext);
				guideImage.setLayoutParams(params);
				guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
				guideImage.setImageResource(guideResourceId);
				guideImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the activity version, there is no dimmed backing layer; the image
						// itself is removed.
						frameLayout.removeView(guideImage);
						guideImage = null;
						haveShowGuideView = false;
						MyPreferences.setIsGuided(mContext,
								"setting");
					}
				});

				frameLayout.addView(guideImage);
			}
		}
	}

	public void updateGuideView(int imgId) {
		if (frameLayout != null && guideImage != null) {
			guideImage.setImageResource(imgId);
		}
	}

	/**
	 * Sets only the image id; the anchor must still come from startGuideImageForSetting.
	 */
	protected void setGuideResIdAndRootId(int resId) {
		guideResourceId = resId;
	}

}
