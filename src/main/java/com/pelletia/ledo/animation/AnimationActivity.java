/*
 * Shows a swipeable welcome tutorial and hands over to SplashActivity once it is finished or
 * skipped. onCreate either forwards at once or builds the pages, and initView wires one indicator
 * dot per page of the scroll layout. The layout reports page changes through OnViewChange, which
 * moves the dot, and tapping a dot snaps the layout to that page. Swiping past the last page or
 * pressing a skip or start button saves the tutorial as read, starts SplashActivity and finishes
 * this activity.
 */
package com.pelletia.ledo.animation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.SplashActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;

public class AnimationActivity extends Activity implements View.OnClickListener,
		MyScrollLayout.OnViewChangeListener {

	private MyScrollLayout mScrollLayout;
	private ImageView[] imgs;
	private int count;
	private int currentItem;
	private Button startBtn;
	LinearLayout pointLLayout;
	/**
	 * Set once the hand-over has begun, so later page-change reports past the end do not save and
	 * launch a second time.
	 */
	private boolean startSplashView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tutorial once read, the start goes straight on to SplashActivity.
		if (getSharedPreferences(Parameter.SHARE_PREFERENCES, 0).getBoolean(Parameter.SHARE_ANIMATION, false)) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}

		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.animation);
		initView();

	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);

		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		startBtn = (Button) findViewById(R.id.startMainBtn);
		startBtn.setOnClickListener(this);

		// 设置各页面跳过按钮的事件监听器
		Button escapeBtn1 = (Button) findViewById(R.id.first_escape_btn);
		escapeBtn1.setOnClickListener(this);
		Button escapeBtn2 = (Button) findViewById(R.id.second_escape_btn);
		escapeBtn2.setOnClickListener(this);
		Button escapeBtn3 = (Button) findViewById(R.id.third_escape_btn);
		escapeBtn3.setOnClickListener(this);

		RelativeLayout l1 = (RelativeLayout) findViewById(R.id.layout_welcome1);
		RelativeLayout l2 = (RelativeLayout) findViewById(R.id.layout_welcome2);
		RelativeLayout l3 = (RelativeLayout) findViewById(R.id.layout_welcome3);
		RelativeLayout l4 = (RelativeLayout) findViewById(R.id.layout_welcome4);

		l1.setBackgroundDrawable(SysTool.compressResIDToDrawable(this,
				R.drawable.welcome1));
		l2.setBackgroundDrawable(SysTool.compressResIDToDrawable(this,
				R.drawable.welcome2));
		l3.setBackgroundDrawable(SysTool.compressResIDToDrawable(this,
				R.drawable.welcome3));
		l4.setBackgroundDrawable(SysTool.compressResIDToDrawable(this,
				R.drawable.welcome4));

		// The dot count follows the page count, so the dot container must hold at least that many
		// ImageView children in page order; each dot's tag is its page index, read back in
		// onClick.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setOnClickListener(this);
			imgs[i].setTag(i);
		}

		currentItem = 0;
		// A disabled dot marks the current page, so exactly one dot is disabled at a time.
		imgs[currentItem].setEnabled(false);

		mScrollLayout.SetOnViewChangeListener(this);

	}

	@Override
	public void OnViewChange(int view) {
		// Pages run from 0 to count-1, so an index equal to count means the user swiped beyond the
		// last page; with four pages, index 4 triggers the hand-over.
		if (view == count) {
			if (!startSplashView) {
				startSplashView = true;

				// 已成功阅读过教程，保存到配置文件中。
				SharedPreferences mPreferences = getSharedPreferences(
						"viwalamp", 0);
				SharedPreferences.Editor edit = mPreferences.edit();
				edit.putBoolean("animation", true);
				edit.commit();

				Intent intent = new Intent(AnimationActivity.this,
						SplashActivity.class);
				startActivity(intent);
				AnimationActivity.this.finish();
			}
		} else {
			setcurrentPoint(view);
		}
	}

	/**
	 * Dots and buttons share this listener and are told apart by view ID; the skip and start
	 * buttons take the same save-and-launch path as swiping past the end.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.animation_point_1:
		case R.id.animation_point_2:
		case R.id.animation_point_3:
		case R.id.animation_point_4:
			int cur = (Integer) (v.getTag());
			mScrollLayout.snapToScreen(cur);
			break;
		case R.id.first_escape_btn:
		case R.id.second_escape_btn:
		case R.id.third_escape_btn:
		case R.id.startMainBtn:
			startSplashView = true;

			// 已成功阅读过教程，保存到配置文件中。
			SharedPreferences mPreferences = getSharedPreferences("viwalamp", 0);
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putBoolean("animation", true);
			edit.commit();

			Intent intent = new Intent(AnimationActivity.this,
					SplashActivity.class);
			startActivity(intent);
			AnimationActivity.this.finish();
			break;
		}
	}

	// 设置当前页面指示点
	private void setcurrentPoint(int position) {
		// Negative positions and the page already marked are ignored; otherwise the old dot is
		// re-enabled before the new one is disabled.
		if (position < 0 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;

	}
}
