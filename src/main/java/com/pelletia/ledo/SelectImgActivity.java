/*
 * Shows the default native pictures from SysTool in a grid inside a dialog and lets the user pick
 * one. A click stores the picked name in SysTool.currentImagePathNameString, dismisses the dialog
 * and invokes the caller's callback. The caller therefore reads the choice from that static field,
 * not from the callback argument. The adapter renders each name as a 60 by 60 drawable, loaded
 * either from resources or from a file under SysTool.IMAGE_PATH.
 */
package com.pelletia.ledo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;

import java.util.ArrayList;

public class SelectImgActivity extends AlertDialog {
	private GridView gridview;
	private ArrayList<String> allImg;
	private CustomInterface.ICallBack inter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_image_grid);
		gridview = (GridView) findViewById(R.id.grid);

		allImg = SysTool.getDefaultNativePic();

		myAdapter adp = new myAdapter(this.getContext(), allImg,
				R.layout.select_image_item);
		gridview.setAdapter(adp);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				SysTool.currentImagePathNameString = allImg.get(arg2);
				SelectImgActivity.this.dismiss();
				// Passing a variable typed Object makes the varargs array hold one null element,
				// so the callback receives arg0 of length one with arg0[0] null.
				Object obj = null;
				inter.CallBack(obj);
			}
		});
	}

	/**
	 * The callback must be non-null because every grid click calls it.
	 */
	public SelectImgActivity(Context paramContext, CustomInterface.ICallBack interface1) {
		super(paramContext);
		this.inter = interface1;
	}

	public class myAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<String> imageList;
		private int layout;
		private LayoutInflater mInflater;

		public myAdapter() {
			super();
		}

		public myAdapter(Context context, ArrayList<String> imageList,
				int layout) {
			super();
			this.context = context;
			this.imageList = imageList;
			this.layout = layout;
			this.mInflater = LayoutInflater.from(this.context);
		}

		public int getCount() {
			return imageList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call without reusing convertView.
			View view = this.mInflater.inflate(this.layout, null);
			ImageView img = (ImageView) view.findViewById(R.id.wp);
			img.setBackgroundDrawable(zoomShowImage(this.imageList
					.get(position)));

			return view;
		}

		private Drawable zoomShowImage(String fileName) {
			Drawable drawableRel = null;
			// Names found in the default list are resolved as drawable resources by name;
			// getIdentifier returns 0 for an unknown name, and getDrawable then throws
			// Resources.NotFoundException. All other names are read as files under IMAGE_PATH.
			if (SysTool.getDefaultNativePic().contains(fileName)) {
				// 加载默认资源图片名
				drawableRel = SysTool.zoomDrawable(this.context.getResources()
						.getDrawable(
								this.context.getResources().getIdentifier(
										fileName, "drawable",
										this.context.getPackageName())), 60, 60);

			} else {
				drawableRel = SysTool.zoomDrawable(Drawable
						.createFromPath(SysTool.IMAGE_PATH + fileName), 60, 60);
			}
			return drawableRel;
		}

	}
}
