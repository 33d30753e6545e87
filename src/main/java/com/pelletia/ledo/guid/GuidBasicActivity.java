/*
 * Shows a one-time guide picture over an activity's screen. In onStart, or when
 * startGuideImageForSetting is called, addGuideImage finds the view with rootResourceId in the
 * window. If that view's parent is a FrameLayout, it adds a dimmed layer holding guideResourceId,
 * stretched to fill it. Tapping the picture removes the layer and records in MyPreferences that
 * the subclass's class name has been guided, so later starts skip it. Subclasses must set both
 * ids, through setGuideResIdAndRootId before onStart or through startGuideImageForSetting, or
 * nothing is shown.
 */
package com.pelletia.ledo.guid;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GuidBasicActivity extends Activity {

	private int guideResourceId = 0;
	private int rootResourceId = 0;

	private FrameLayout frameLayout = null;
	private LinearLayout linearLayoutl;
	private ImageView guideImage = null;
	/**
	 * True while the overlay is showing or an attempt has been made. It is set before
	 * addGuideImage runs, so it stays true even when that call returns early, and later start
	 * calls then do nothing.
	 */
	private boolean haveShowGuideView = false;

	@Override
	protected void onStart() {
		super.onStart();
		if (!haveShowGuideView) {
			haveShowGuideView = true;
			addGuideImage();
		}
	}

	public void startGuideImageForSetting(int mGuideResourceId,
			int mRootResourceId) {
		if (!haveShowGuideView) {
			guideResourceId = mGuideResourceId;
			rootResourceId = mRootResourceId;
			haveShowGuideView = true;
			addGuideImage();
		}
	}

	public void addGuideImage() {
		View view = this.getWindow().getDecorView().findViewById(rootResourceId);
		if (view == null) {
			return;
		}
		// The key is the runtime class name, so each subclass keeps its own "already guided"
		// record.
		if (MyPreferences.activityIsGuided(this, this.getClass().getName())) {
			return;
		}
		ViewParent vp = view.getParent();
		// The overlay is added as a sibling of the root view, so it needs a FrameLayout parent to
		// stack on top; any other parent type shows nothing.
		if (vp instanceof FrameLayout) {
			frameLayout = (FrameLayout) vp;
			if(guideResourceId != 0){
				// Semi-transparent black overlay holding the guide image
				linearLayoutl = new LinearLayout(this);
				linearLayoutl.setBackgroundColor(Color.BLACK);
				// Alpha is on a 0–255 scale, so 80 gives a black layer about 31% opaque.
				linearLayoutl.getBackground().setAlpha(80);
				FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				guideImage = new ImageView(this);
				guideImage.setLayoutParams(params);
				guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
				guideImage.setImageResource(guideResourceId);
				guideImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						frameLayout.removeView(linearLayoutl);
						// Nulling the image makes updateGuideView a no-op once the guide is
						// dismissed, and clearing the flag lets a start call run again.
						guideImage = null;
						haveShowGuideView = false;
						MyPreferences.setIsGuided(getApplicationContext(),
								GuidBasicActivity.this.getClass().getName());
					}
				});
				
				linearLayoutl.addView(guideImage);
				linearLayoutl.setLayoutParams(params1);
				frameLayout.addView(linearLayoutl);
			}
		}
	}

	/**
	 * Swaps the picture only while an overlay is on screen; before the first show or after
	 * dismissal it does nothing.
	 */
	public void updateGuideView(int imgId) {
		if (frameLayout != null && guideImage != null) {
			guideImage.setImageResource(imgId);
		}
	}

	protected void setGuideResIdAndRootId(int resId, int rootViewId) {
		guideResourceId = resId;
		rootResourceId = rootViewId;
	}

}
