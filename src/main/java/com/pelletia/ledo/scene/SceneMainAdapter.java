/*
 * Feeds a list with three fixed tiles (add, all on, all off) followed by one tile per lamp scene,
 * each a square 88dp view. setData supplies the scenes and the edit flag and starts a fresh
 * per-position view cache, so it must run before getView. getView builds each position once and
 * afterwards returns the cached view. In edit mode, scene tiles show a delete icon tagged with its
 * list position; onClick asks for confirmation, then deletes the scene through LampScenesManager
 * and reports its id to the DelSceneInterface given at construction.
 */
package com.pelletia.ledo.scene;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.RoundImageView;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lint's sparse-array hint is suppressed because the view cache is a HashMap keyed by Integer
 * position.
 */
@SuppressLint("UseSparseArrays")
public class SceneMainAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<LampScene> lampSceneList;
	private Context context;
	/**
	 * Scratch holder reused across getView calls; it only points at the tile being built or
	 * fetched at that moment.
	 */
	private SceneViewItem itemClass;
	private boolean editModel = false;
	private DelSceneInterface delSceneInterface;
	/**
	 * Position-to-view cache; it is replaced only in setData, so views built under an older list
	 * or edit flag survive until setData runs again.
	 */
	private HashMap<Integer,View> mHash;

	class SceneViewItem {
		RoundImageView pic;
		TextView imgtext;
		ImageView mEditImage;
		RelativeLayout mSceneBackground;
	}

	public SceneMainAdapter(Context mContext,DelSceneInterface delInter) {
		this.context = mContext;
		delSceneInterface = delInter;
	}

	public void setData(ArrayList<LampScene> lampSceneList, boolean editModel) {
		this.lampSceneList = lampSceneList;
		this.editModel = editModel;
		mHash = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		// The three head tiles always come first, e.g. two scenes give a count of 5, and a null
		// list still gives 3.
		return lampSceneList == null ? 3 : (lampSceneList.size() + 3);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertViewx, ViewGroup parent) {
		// Views are cached per position; the first three are fixed head items
		View mView = mHash.get(position);
		// convertView is not used: each position's view is inflated once, and later calls return
		// it from mHash unchanged.
		if(mView == null){
			itemClass = new SceneViewItem();
			LayoutInflater mInflater = LayoutInflater.from(context);
			if(position == 0 || position == 1 || position == 2){
				mView = mInflater.inflate(R.layout.scene_item_head_view, null);
			}else{
				mView = mInflater.inflate(R.layout.scene_item_view, null);
			}
			mView.setLayoutParams(new AbsListView.LayoutParams(SysTool.dipTopx(context, 88), SysTool.dipTopx(context, 88)));
			
			itemClass.mSceneBackground = (RelativeLayout) mView.findViewById(R.id.scene_main_item_background);
			itemClass.mEditImage = (ImageView) mView
					.findViewById(R.id.scene_main_edit);
			// The tag carries the adapter position, which onClick turns back into a scene index by
			// subtracting 3.
			itemClass.mEditImage.setTag(position);
			itemClass.mEditImage.setOnClickListener(this);
			itemClass.pic = (RoundImageView) mView
					.findViewById(R.id.scene_main_item_pic);
			itemClass.imgtext = (TextView) mView
					.findViewById(R.id.scene_main_text);
			mView.setTag(itemClass);
			mHash.put(position, mView);
	
			if (position == 0) {// 添加
				SysTool.setTextFontStyle(context, itemClass.imgtext, "AvenirNextLTPro-Bold.otf");
				itemClass.mEditImage.setVisibility(View.GONE);
				itemClass.mSceneBackground
						.setBackgroundResource(R.drawable.scene_conner_up_down_selector);
				itemClass.imgtext.setText(R.string.add);

				itemClass.pic.setRoundWidthHeight(0, 0);
				itemClass
						.pic.setBackgroundResource(context.getResources()
								.getIdentifier("add_icon", "drawable",
										context.getPackageName()));
				
			} else if (position == 1) {// 开灯
				SysTool.setTextFontStyle(context, itemClass.imgtext, "AvenirNextLTPro-Bold.otf");
				itemClass.mEditImage.setVisibility(View.GONE);
				itemClass.pic.setRoundWidthHeight(0, 0);
				itemClass
						.pic.setBackgroundResource(context.getResources()
								.getIdentifier("scene_light_on", "drawable",
										context.getPackageName()));
				itemClass.mSceneBackground
						.setBackgroundResource(R.drawable.scene_conner_up_down_selector);
				itemClass.imgtext.setText(R.string.all_on);
			} else if (position == 2) {// 关灯
				SysTool.setTextFontStyle(context, itemClass.imgtext, "AvenirNextLTPro-Bold.otf");
				itemClass.mEditImage.setVisibility(View.GONE);
				itemClass.pic.setRoundWidthHeight(0, 0);
				itemClass
						.pic.setBackgroundResource(context.getResources()
								.getIdentifier("scene_light_off", "drawable",
										context.getPackageName()));
				itemClass.mSceneBackground
						.setBackgroundResource(R.drawable.scene_conner_up_down_selector);
				itemClass.imgtext.setText(R.string.all_off);
			} else {
				SysTool.setTextFontStyle(context, itemClass.imgtext, "AvenirNextLTPro-Regular.otf");
				itemClass.mSceneBackground.setBackgroundResource(context
						.getResources().getIdentifier(
								"scene_conner_up_down_selector", "drawable",
								context.getPackageName()));
				// Scene tiles map to list entries offset by the three head tiles, so position 3
				// shows scene 0.
				String imagePath = lampSceneList.get(position - 3).getSceneImage();
				// A missing path or the literal text "null" falls back to the default image below.
				if (imagePath != null && !imagePath.equals("null")) {
					// Paths with an extension are cut at the first dot unless they mention jpg,
					// e.g. "lamp.png" becomes "lamp" while "lamp.jpg" is kept whole.
					if (imagePath.contains(".") && !imagePath.contains("jpg")) {
						imagePath = imagePath.substring(0,
								imagePath.indexOf("."));
					}
					itemClass.pic.setBackgroundDrawable(SysTool.zoomDrawable(SysTool.getCurrentDrawable(context, imagePath), SysTool.dipTopx(context, 60), SysTool.dipTopx(context, 40)));
					
				} else {
					itemClass.pic.setBackgroundDrawable(SysTool.zoomDrawable(context.getResources()
							.getDrawable(context.getResources()
									.getIdentifier(SysTool.FIRST_IMAGE, "drawable",
											context.getPackageName())), SysTool.dipTopx(context, 60), SysTool.dipTopx(context, 40)));
				}
				// State 0 routes the stored name through getRealSceneName; any other state shows
				// the name as stored.
				if (lampSceneList.get(position - 3).getSceneState() == 0) {
					itemClass.imgtext.setText(SysTool.getRealSceneName(
							context,
							lampSceneList.get(position - 3).getSceneName()));
				} else {
					itemClass.imgtext.setText(lampSceneList.get(position - 3)
							.getSceneName());
				}
				// Only scene tiles can show the delete icon; the head tiles hide it above.
				if (editModel) {
					itemClass.mEditImage.setVisibility(View.VISIBLE);
				} else {
					itemClass.mEditImage.setVisibility(View.GONE);
				}
			}
		}else{
			// The holder is fetched only to keep itemClass current; nothing on the cached view is
			// rebound.
			itemClass = (SceneViewItem) mView.getTag();
		}
		return mView;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.scene_main_edit:
			int pos = (Integer) arg0.getTag();
			// Deletion happens only inside the dialog callback, after the user confirms.
			SysTool.createDialogTip(context,
					context.getString(R.string.want_to_del_scene),
					new CustomInterface.ICallBack() {
						private static final long serialVersionUID = 1L;

						@Override
						public void CallBack(Object... result) {
							 LampScenesManager.deleteLampScene(context,
							 lampSceneList.get(pos-3).getSceneID());
							 // The listener is optional; the scene is deleted from storage whether
							 // or not one was given.
							 if(delSceneInterface != null){
								 delSceneInterface.onDelSceneCb(lampSceneList.get(pos-3).getSceneID());
							 }
						}
					}).show();
			break;

		default:
			break;
		}
	}

	/**
	 * This is only a redraw request: because the cache is kept, existing positions return their
	 * old views, so fresh content needs setData first.
	 */
	public void mNotifyDataSetChanged() {
		notifyDataSetChanged();
	}
	
	public interface DelSceneInterface{
		public void onDelSceneCb(int sceneId);
	}
	
	

}
