/*
 * Presents a dialog with a grid of picture thumbnails; tapping one loads that picture at reduced
 * size, scales it to the given width, passes it to the HuePickView, shows its name in the TextView
 * and closes. The chosen name is also stored in SysTool.currentImagePathNameString and restored if
 * decoding runs out of memory. Names in SysTool.defaultImage load as drawable resources by name,
 * others as files under SysTool.IMAGE_PATH.
 */
package com.pelletia.ledo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.viwa.ViwaLib;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class SelectImageGrid extends AlertDialog {

	private ArrayList<String> allImg;
	private GridView gridview;
	private HuePickView mPickerView;
	private TextView nameView;
	private int mWidth = 0;
	private Context mContext;

	public SelectImageGrid(Context context, Window window) {
		super(context);
	}

	public SelectImageGrid(Context context, HuePickView picker,
			TextView textview, int width) {
		super(context);
		mPickerView = picker;
		nameView = textview;
		mContext = context;
		mWidth = width;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image_grid);

		// Both branches load the same list; the mounted branch only adds creating the image folder
		// when it is missing.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File mFile = new File(SysTool.IMAGE_PATH);
			if (!mFile.exists()) {
				mFile.mkdirs();
			}
			allImg = SysTool.getDefaultNativePic();
		} else {
			allImg = SysTool.getDefaultNativePic();
		}

		gridview = (GridView) findViewById(R.id.grid);

		myAdapter adp = new myAdapter(getContext(), allImg,
				R.layout.select_image_item);
		gridview.setAdapter(adp);


		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Analytics events are sent only outside debug mode, named by whether the library
				// reports the intranet mode.
				if (!UserEvent.EVENT_DEBUG_MODE) {
					if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
						MobclickAgent.onEvent(mContext,
								"colorlamp_lan_select_pic");
					} else {
						MobclickAgent.onEvent(mContext,
								"colorlamp_wlan_select_pic");
					}
				}

				// Saved so the global selection can be put back if decoding below fails with
				// OutOfMemoryError.
				String oldName = SysTool.currentImagePathNameString;
				try {
					SysTool.currentImagePathNameString = allImg.get(position);

					Bitmap bmap;
					if (SysTool.defaultImage
							.contains(SysTool.currentImagePathNameString)) {
						// Resources are found by name among this package's drawables; both paths
						// request a sampled bitmap near 200x200 to limit memory.
						bmap = SysTool.decodeSampledBitmapFromResource(
								mContext.getResources(), mContext
										.getResources().getIdentifier(
												SysTool.currentImagePathNameString,
												"drawable",
												mContext.getPackageName()),
								200, 200);
					} else {

						bmap = SysTool.decodeSampledBitmapFromExternalResource(
								mContext.getResources(),
								SysTool.IMAGE_PATH
										+ SysTool.currentImagePathNameString,
								200, 200);
					}

					// Fits the bitmap to mWidth while keeping its aspect ratio: a 200x150 bitmap
					// with mWidth 600 gives scale 3.0 and a 600x450 result.
					float Scale = (float) ((mWidth - 0.0) / bmap.getWidth());

					int mWidth_new = (int) (bmap.getWidth() * Scale);

					int mHeight_new = (int) (bmap.getHeight() * Scale);

					// The picker receives this mutable ARGB_8888 copy, so the decoded bmap can be
					// recycled afterwards.
					Bitmap mScaleBitmap = Bitmap.createScaledBitmap(bmap,
							mWidth_new, mHeight_new, true).copy(
							Bitmap.Config.ARGB_8888, true);

					mPickerView.setBitmap(mScaleBitmap);
					bmap.recycle();
				} catch (OutOfMemoryError e) {
					// Returns before the name is updated or the dialog dismissed, so the dialog
					// stays open on the previous selection.
					e.printStackTrace();
					SysTool.currentImagePathNameString = oldName;
					return;
				}

				nameView.setText(allImg.get(position));

				SelectImageGrid.this.dismiss();

			}
		});

	}

	/**
	 * Adapter over picture names; each row inflates the given layout and shows a 60x60 thumbnail
	 * as the ImageView background.
	 */
	public class myAdapter extends BaseAdapter {
		private ArrayList<String> list = null;
		private Context context;
		private LayoutInflater mInflater;
		private int layout;

		public myAdapter() {
		}

		public myAdapter(Context context, ArrayList<String> mList, int Layout) {
			super();
			this.context = context;
			list = mList;
			layout = Layout;
			mInflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call instead of reusing convertView, and decodes its
			// thumbnail again.
			View view = mInflater.inflate(layout, null);
			ImageView img = (ImageView) view.findViewById(R.id.wp);

			img.setBackgroundDrawable(zoomShowImage(list.get(position), img));
			return view;
		}

		private Drawable zoomShowImage(String fileName, ImageView img) {
			Drawable drawable = null;
			// Names in the default list load from drawables by resource name, any other from a
			// file under IMAGE_PATH; mContext is the dialog's field, reachable because this
			// adapter is an inner class.
			if (SysTool.getDefaultNativePic().contains(fileName)) {
				drawable = context.getResources().getDrawable(
						context.getResources().getIdentifier(fileName,
								"drawable", mContext.getPackageName()));
				return SysTool.zoomDrawable(drawable, 60, 60);
			} else {
				drawable = Drawable.createFromPath(SysTool.IMAGE_PATH
						+ fileName);
				return SysTool.zoomDrawable(drawable, 60, 60);
			}
		}
	}
}
