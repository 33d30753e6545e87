/*
 * Shows a full-width bottom sheet for choosing a repeat period: once, daily, Monday to Friday or
 * custom. The four rows forward clicks to the caller's single listener, and a release above the
 * pop_layout panel dismisses the window. setCurrentPeriod marks one row's image with the
 * period_select background; call it after construction, because it uses the image views that the
 * constructor looks up.
 */
package com.pelletia.ledo.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selmemex.nikkeiluxxus.R;

public class SelectPopupWindow extends PopupWindow {

	private LinearLayout periodOnce, periodDaily,periodMonToFri, periodCustom;
	private View mMenuView;
	private ImageView onceView,dailyView,monToFriView,customView;
	
	public SelectPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		periodOnce = (LinearLayout) mMenuView.findViewById(R.id.period_once);
		periodDaily = (LinearLayout) mMenuView
				.findViewById(R.id.period_daily);
		periodMonToFri = (LinearLayout) mMenuView
				.findViewById(R.id.period_mon_to_fri);
		periodCustom = (LinearLayout) mMenuView
				.findViewById(R.id.period_custom);

		periodOnce.setOnClickListener(itemsOnClick);
		periodDaily.setOnClickListener(itemsOnClick);
		periodMonToFri.setOnClickListener(itemsOnClick);
		periodCustom.setOnClickListener(itemsOnClick);
		// These images carry the selection mark, separate from the clickable rows above them.
		onceView = (ImageView)mMenuView.findViewById(R.id.period_once_img);
		dailyView = (ImageView)mMenuView.findViewById(R.id.period_daily_img);
		monToFriView = (ImageView)mMenuView.findViewById(R.id.period_mon_to_fri_img);
		customView = (ImageView)mMenuView.findViewById(R.id.period_custom_img);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The panel's top, in mMenuView's coordinates, is where the backdrop ends; a
				// release with a smaller y is outside the sheet and dismisses it.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}			
				// Returning true consumes each event that reaches the root view.
				return true;
			}
		});

	}
	
	/**
	 * period codes are 0 once, 1 daily, 2 Monday to Friday and 3 custom; for example, 2 gives
	 * monToFriView the period_select background. Each call only sets a background; it never clears
	 * a mark from an earlier call.
	 */
	public void setCurrentPeriod(int period){
		switch (period) {
		case 0:
			Log.d("qjp","------------PERIOD_ONCE");
			onceView.setBackgroundResource(R.drawable.period_select);
			break;
		case 1:
			Log.d("qjp","------------PERIOD_DAILY");
			dailyView.setBackgroundResource(R.drawable.period_select);
			break;
		case 2:
			Log.d("qjp","------------PERIOD_MON_FRI");
			monToFriView.setBackgroundResource(R.drawable.period_select);
			break;
		case 3:
			Log.d("qjp","------------PERIOD_CUSTOM");
			customView.setBackgroundResource(R.drawable.period_select);
			break;

		// Any other code changes no view.
		default:
			break;
		}
	}

}
