/*
 * Shows a full-width bottom sheet with take-photo, album, default and cancel rows over a
 * translucent dark backdrop. All four rows report to the one click listener the caller passes in,
 * so the caller tells them apart by view id. A release above the pop_layout panel dismisses the
 * window.
 */
package com.pelletia.ledo.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;

public class SelectPicPopupWindow extends PopupWindow {

	private LinearLayout selectTakePhoto, selectAlbum,selectDefault, selectCancel;
	private View mMenuView;

	@SuppressWarnings("deprecation")
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's layout params are ignored; the window's width
		// and height are set below.
		mMenuView = inflater.inflate(R.layout.alert_select_pic_dialog, null);
		selectCancel = (LinearLayout) mMenuView.findViewById(R.id.select_cancel);
		selectTakePhoto = (LinearLayout) mMenuView
				.findViewById(R.id.select_take_pic);
		selectAlbum = (LinearLayout) mMenuView
				.findViewById(R.id.select_album);
		selectDefault = (LinearLayout) mMenuView
				.findViewById(R.id.select_default);
		
		SysTool.setTextFontStyle(context, (TextView)mMenuView.findViewById(R.id.txt_album), "AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(context, (TextView)mMenuView.findViewById(R.id.txt_select), "AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(context, (TextView)mMenuView.findViewById(R.id.txt_cancel), "AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(context, (TextView)mMenuView.findViewById(R.id.txt_default), "AvenirNextLTPro-Regular.otf");
		SysTool.setTextFontStyle(context, (TextView)mMenuView.findViewById(R.id.txt_take_photo), "AvenirNextLTPro-Regular.otf");

		// 设置按钮监听
		selectCancel.setOnClickListener(itemsOnClick);
		// The same listener serves every row; nothing here dismisses the window on a click, so the
		// listener must do that itself if it should close.
		selectTakePhoto.setOnClickListener(itemsOnClick);
		selectAlbum.setOnClickListener(itemsOnClick);
		selectDefault.setOnClickListener(itemsOnClick);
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

				// pop_layout's top is measured in mMenuView's coordinates, the same space as
				// event.getY(). With a top of 600, a release at y 400 falls on the dimmed area and
				// dismisses the window, while a release at y 700 does not.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}			
				// Every event that reaches the root is consumed, including the down and move
				// events before the ACTION_UP that is tested.
				return true;
			}
		});

	}

}
