/*
 * Drives the device list of a scene editing screen: each row is a device ID with a selection check
 * box, icons for type, master badge and online state, and an edit button that opens the matching
 * device settings screen. SetAdapter must run before the list is shown; it rebuilds the row IDs
 * and, through getListFromData, the selection. The selection lives in three structures kept in
 * step: dbList of selected IDs, lampDataInfo of their data in the same order, and lampDataInfoMap
 * keyed by ID with a select flag. Check box changes update all three and call the flicker
 * callback, while getAllChooseItem and isNeedFlicker read the map back.
 */
package com.pelletia.ledo.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.DragTextActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SceneModifyItemData;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.viwa.lamp.WarmLampActivity;
import com.pelletia.ledo.viwa.lamp.WhiteLampActivity;
import com.pelletia.ledo.viwa.plug.PlugActivity;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lint suppression covers rowViewMap, a HashMap with Integer keys.
 */
@SuppressLint("UseSparseArrays")
public class SceneModifyAdapter extends BaseAdapter implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Holder of the row most recently built or fetched in getView; it is shared across calls, so
	 * it only describes a row right after getView sets it.
	 */
	private ItemClass itemClass;
	/**
	 * Copy of the lampList given to SetAdapter, in the same order as viwaList, so getConfigInfo
	 * can fetch an entry by viwaList.indexOf(id).
	 */
	public ArrayList<ViwaDataInfo> allLampList;
	/**
	 * Row IDs in display order: the IDs of lampList first, then any selected or stored IDs not
	 * among them; getCount and every position lookup use it.
	 */
	private ArrayList<String> allList;
	/**
	 * IDs from lampList; rows whose ID is here get the online icon.
	 */
	private ArrayList<String> viwaList;
	/**
	 * Selected IDs, kept in the same order as lampDataInfo so an index found in one is used on the
	 * other in onClick.
	 */
	private ArrayList<String> dbList;
	public ArrayList<ViwaDataInfo> lampDataInfo;
	/**
	 * Maps ID to selection entry; unchecking a row keeps the entry with its flag cleared, and
	 * getAllChooseItem and isNeedFlicker count only entries whose flag is set.
	 */
	private ConcurrentHashMap<String, SceneModifyItemData> lampDataInfoMap;
	/**
	 * IDs that get the master badge in getView.
	 */
	private ArrayList<String> masterList;
	/**
	 * Built rows by position; replaced on every SetAdapter call.
	 */
	private HashMap<Integer, View> rowViewMap;
	/**
	 * Largest position getView has been asked for.
	 */
	private int MaxLoadItemCount = 0;
	private Context context;
	private boolean editModel = false;
	private CustomInterface.ICallBack flickerBack;
	/**
	 * On rebuilds after the first: 0 keeps the current selection, 1 clears it, any other value
	 * selects every row.
	 */
	private int isAllCheck = 0;
	/**
	 * 1 takes the scene's own members from mLampDataInfo and keeps them as rows even when lampList
	 * lacks them; other values build the selection from lampList.
	 */
	private int sceneIsEdit = 0;
	private String mGatewayID = "";
	/**
	 * The first getListFromData seeds the selection from the given lists and skips the isAllCheck
	 * handling and resetCheckStatus.
	 */
	private boolean firstInit = true;
	/**
	 * Stored scene configs, searched first by getConfigInfo and getConfigDataforDatabase.
	 */
	private ArrayList<ViwaDataInfo> recordInfo;

	/**
	 * A plain flag, not a lock: while it is set, SetAdapter returns without doing anything, so a
	 * call made during getAllChooseItem or isNeedFlicker is dropped rather than delayed.
	 */
	private boolean isLockData = false;

	/**
	 * dbList, lampDataInfo and lampDataInfoMap are created only here and survive SetAdapter, which
	 * is how a selection carries over between rebuilds. The context must be both an Activity
	 * (onClick starts activities on it) and a SceneModifyView (resetCheckStatus), or the casts
	 * throw ClassCastException.
	 */
	public SceneModifyAdapter(Context mcontext) {
		context = mcontext;
		dbList = new ArrayList<String>();
		lampDataInfo = new ArrayList<ViwaDataInfo>();
		lampDataInfoMap = new ConcurrentHashMap<String, SceneModifyItemData>();
	}

	/**
	 * Rebuilds all row data; it must run before the list is drawn, since getView uses rowViewMap
	 * and onCheckedChanged calls flickerBack, both set only here. Replacing rowViewMap makes every
	 * row inflate again with fresh check and status state. A null masterLampList or record becomes
	 * an empty list.
	 */
	public void SetAdapter(ArrayList<ViwaDataInfo> lampList,
			ArrayList<ViwaDataInfo> mLampDataInfo,
			ArrayList<ViwaDataInfo> record, boolean isEdit, int allCheck,
			int modify, CustomInterface.ICallBack flickerBack, ArrayList<String> masterLampList) {
		// Skipped entirely while the flag is held; the flag is cleared at the end so later calls
		// go through.
		if (!isLockData) {
			isLockData = true;
			masterList = masterLampList;
			if (masterList == null) {
				masterList = new ArrayList<String>();
			}
			mGatewayID = SysTool.getCurrentGatewayID(context);
			isAllCheck = allCheck;
			sceneIsEdit = modify;
			recordInfo = record;
			if (recordInfo == null) {
				recordInfo = new ArrayList<ViwaDataInfo>();
			}
			allLampList = new ArrayList<ViwaDataInfo>();
			viwaList = new ArrayList<String>();
			allList = new ArrayList<String>();
			rowViewMap = new HashMap<Integer, View>();
			if (lampList != null) {
				allLampList = new ArrayList<ViwaDataInfo>(lampList);
			}
			editModel = isEdit;
			this.flickerBack = flickerBack;
			getListFromData(lampList, mLampDataInfo);
			isLockData = false;
		}
	}

	/**
	 * Fills viwaList and allList from lampList, then sets dbList, lampDataInfo and
	 * lampDataInfoMap. The first call seeds from mLampDataInfo, or from lampList, with every entry
	 * selected. Later calls branch on isAllCheck and sceneIsEdit and finish by asking the
	 * SceneModifyView to reset its check state.
	 */
	private void getListFromData(ArrayList<ViwaDataInfo> lampList,
			ArrayList<ViwaDataInfo> mLampDataInfo) {
		// Get ViwaList Data
		if (lampList != null) {
			for (ViwaDataInfo item : lampList) {
				viwaList.add(item.getViwaid());
				allList.add(item.getViwaid());
			}
		}
		if (!firstInit) {
			if (isAllCheck == 0) {
				// Keeps the user's selection: the map, which outlives SetAdapter, is read back,
				// and dbList and lampDataInfo are rebuilt from its selected entries.
				lampDataInfoMap = getSceneModifyItemsData();
				if (lampDataInfoMap.size() != 0) {
					dbList.clear();
					lampDataInfo.clear();
					// In edit mode a selected ID missing from lampList is still added to allList,
					// so it stays a row.
					if (sceneIsEdit == 1) {
						for (Iterator<String> iter = lampDataInfoMap.keySet()
								.iterator(); iter.hasNext();) {
							String key = iter.next();
							SceneModifyItemData itemData = lampDataInfoMap
									.get(key);
							if (itemData != null && itemData.getSelectStatus()) {
								dbList.add(key);
								if (!allList.contains(key)) {
									allList.add(key);
								}
								lampDataInfo.add(itemData.getViwaDataInfo());
							}
						}
					} else {
						ArrayList<String> selectRecord = new ArrayList<String>();
						for (Iterator<String> iter = lampDataInfoMap.keySet()
								.iterator(); iter.hasNext();) {
							String key = iter.next();
							SceneModifyItemData itemData = lampDataInfoMap
									.get(key);
							if (itemData != null && itemData.getSelectStatus()) {
								selectRecord.add(key);
							}
						}
						// Selected IDs no longer in lampList are dropped from the map before
						// rebuilding; with A and B selected and lampList now holding only A, just
						// A stays selected.
						for (int i = 0; i < selectRecord.size(); i++) {
							if (!viwaList.contains(selectRecord.get(i))) {
								lampDataInfoMap.remove(selectRecord.get(i));
							}
						}
						for (Iterator<String> iter = lampDataInfoMap.keySet()
								.iterator(); iter.hasNext();) {
							String key = iter.next();
							SceneModifyItemData itemData = lampDataInfoMap
									.get(key);
							if (itemData != null && itemData.getSelectStatus()) {
								dbList.add(key);
								if (!allList.contains(key)) {
									allList.add(key);
								}
								lampDataInfo.add(itemData.getViwaDataInfo());
							}
						}
					}
				} else {
					// An empty map means nothing has been recorded yet: outside edit mode every
					// lampList entry becomes selected.
					dbList.clear();
					lampDataInfo.clear();
					if (sceneIsEdit != 1) {
						if (lampList != null && lampList.size() > 0) {
							// A copy, so that adds and removes on lampDataInfo, as in
							// onCheckedChanged, leave the caller's lampList alone.
							lampDataInfo = new ArrayList<ViwaDataInfo>(lampList);
							for (int i = 0; i < lampList.size(); i++) {
								dbList.add(lampList.get(i).getViwaid());
								if (!allList.contains(lampList.get(i)
										.getViwaid())) {
									allList.add(lampList.get(i).getViwaid());
								}
								lampDataInfoMap.put(lampList.get(i)
										.getViwaid(),
										getLampDataInfo(true, lampList.get(i)));
							}
						}
					}
				}
			} else if (isAllCheck == 1) {
					// The entries stay, unselected: an empty map would be taken as a scene not yet
					// seeded, and the next rebuild would select every row again.
					for (SceneModifyItemData item : lampDataInfoMap.values()) {
						item.setSelectStatus(false);
					}
					dbList.clear();
					lampDataInfo.clear();
					// The scene's own members stay listed as rows even though none is selected.
					if (sceneIsEdit == 1) {
						if (mLampDataInfo != null && mLampDataInfo.size() > 0) {
							for (int i = 0; i < mLampDataInfo.size(); i++) {
								if (!allList.contains(mLampDataInfo.get(i)
										.getViwaid())) {
									allList.add(mLampDataInfo.get(i)
											.getViwaid());
								}
							}
						}
					}
			} else {
				
							
						// Select-all: the map is rebuilt from scratch with every entry selected.
						lampDataInfoMap.clear();
						dbList.clear();
						lampDataInfo.clear();
						if (sceneIsEdit == 1) {
							int i;
							if (mLampDataInfo != null && mLampDataInfo.size() > 0) {
								for (i = 0; i < mLampDataInfo.size(); i++) {
									dbList.add(mLampDataInfo.get(i).getViwaid());
									if (!allList.contains(mLampDataInfo.get(i).getViwaid()))
										allList.add(mLampDataInfo.get(i).getViwaid());
									lampDataInfo.add(mLampDataInfo.get(i));
									lampDataInfoMap.put(mLampDataInfo.get(i).getViwaid(),
											getLampDataInfo(true, mLampDataInfo.get(i)));
								}
							}
							// lampList is non-null here, since viwaList is filled only from it;
							// devices already added from mLampDataInfo are skipped by the dbList
							// check.
							if (viwaList.size() > 0) {
								for (i = 0; i < lampList.size(); i++) {
									if (!dbList.contains(lampList.get(i).getViwaid
											())) {
										dbList.add(lampList.get(i).getViwaid());
										lampDataInfo.add(lampList.get(i));
										lampDataInfoMap.put(lampList.get(i).getViwaid(),
												getLampDataInfo(true, lampList.get(i)));
									}
								}
							}
						} else {
							if (viwaList.size() > 0) {
								// dbList and lampDataInfo are filled from viwaList and lampList,
								// which share order, so the two stay aligned.
								dbList.addAll(viwaList);
								for (int i = 0; i < lampList.size(); i++) {
									lampDataInfo.add(lampList.get(i));
									lampDataInfoMap.put(
											lampList.get(i).getViwaid(),
											getLampDataInfo(true, lampList.get(i)));
								}
							}
						}
					}
			((SceneModifyView)context).resetCheckStatus();
		} else {
			// First build outside edit mode: a non-empty mLampDataInfo becomes lampDataInfo
			// itself, the same list object, so later check changes act on that list; otherwise a
			// copy of lampList is used.
			if (sceneIsEdit != 1) {
				if (mLampDataInfo != null && mLampDataInfo.size() > 0) {
					lampDataInfo = mLampDataInfo;
					lampDataInfoMap.clear();
					for (int i = 0; i < mLampDataInfo.size(); i++) {
						lampDataInfoMap.put(lampDataInfo.get(i).getViwaid(),
								getLampDataInfo(true, lampDataInfo.get(i)));
						dbList.add(mLampDataInfo.get(i).getViwaid());
						if (!allList.contains(mLampDataInfo.get(i).getViwaid())) {
							allList.add(mLampDataInfo.get(i).getViwaid());
						}
					}
				} else if (lampList != null && lampList.size() > 0) {
					lampDataInfo = new ArrayList<ViwaDataInfo>(lampList);
					lampDataInfoMap.clear();
					dbList.clear();
					for (int i = 0; i < lampList.size(); i++) {
						dbList.add(lampList.get(i).getViwaid());
						if (!allList.contains(lampList.get(i).getViwaid())) {
							allList.add(lampList.get(i).getViwaid());
						}
						lampDataInfoMap.put(lampList.get(i).getViwaid(),
								getLampDataInfo(true, lampList.get(i)));
					}
				}
			} else {
				// First build in edit mode: only mLampDataInfo seeds the selection; if it is
				// empty, nothing is selected and the rows are just lampList.
				if (mLampDataInfo != null && mLampDataInfo.size() > 0) {
					lampDataInfo = new ArrayList<ViwaDataInfo>(mLampDataInfo);
					lampDataInfoMap.clear();
					dbList.clear();
					for (int i = 0; i < mLampDataInfo.size(); i++) {
						dbList.add(mLampDataInfo.get(i).getViwaid());
						if (!allList.contains(mLampDataInfo.get(i).getViwaid())) {
							allList.add(mLampDataInfo.get(i).getViwaid());
						}
						lampDataInfoMap.put(mLampDataInfo.get(i).getViwaid(),getLampDataInfo(true, mLampDataInfo.get(i)));
					}
					
				}
			}
		}
		if (firstInit) {
			firstInit = false;
		}
	}

	@Override
	public int getCount() {
		// Returns 0 until SetAdapter has built allList, so the list asks for no rows before then.
		return allList == null ? 0 : allList.size();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public Object getItem(int position) {
		// Rows are addressed by position through allList, so no item object or stable ID is
		// offered.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (MaxLoadItemCount < position)
			MaxLoadItemCount = position;
		// Rows are cached per position and convertView is ignored; a cached row is returned as is,
		// so its box, name and icons change only after SetAdapter replaces rowViewMap.
		View rowView = rowViewMap.get(position);
		if (rowView == null) {
			itemClass = new ItemClass();
			rowView = LayoutInflater.from(context).inflate(
					R.layout.scene_modify_adapter, null);
			itemClass.mCheckBox = (CheckBox) rowView
					.findViewById(R.id.scene_modify_light_select);
			// The listener is set before setChecked below, so checking a fresh row fires
			// onCheckedChanged, which finds the ID in dbList, sets its map flag again and calls
			// flickerBack.
			itemClass.mCheckBox.setOnCheckedChangeListener(this);
			// Position tags let onCheckedChanged and onClick map the widget back to allList.
			itemClass.mCheckBox.setTag(position);
			itemClass.mImageView = (ImageView) rowView
					.findViewById(R.id.scene_modify_light_logo);
			itemClass.mMasterView = (ImageView) rowView
					.findViewById(R.id.scene_modify_light_master_logo);
			
			itemClass.lightName = (TextView) rowView
					.findViewById(R.id.scene_modify_light_name);
			SysTool.setTextFontStyle(context, itemClass.lightName, "AvenirNextLTPro-Regular.otf");
			itemClass.mStatus = (ImageView) rowView
					.findViewById(R.id.scene_modify_online_logo);
			itemClass.mButton = (ImageView) rowView
					.findViewById(R.id.scene_modify_light_edit);
			itemClass.mButton.setOnClickListener(this);
			itemClass.mButton.setTag(position);
			rowView.setTag(itemClass);
			rowViewMap.put(position, rowView);
			// Type codes pick the icon; the master badge is set only for the three light types, by
			// masterList, and left as laid out for plugs and other codes.
			switch (SysTool.getViwaTypeWithID(allList.get(position))) {
			case 21: // Plug
				itemClass.mImageView.setImageResource(R.drawable.plug_icon);
				break;
			case 25: // Mono Light
				if (masterList.contains(allList.get(position))) {
					itemClass.mMasterView.setVisibility(View.VISIBLE);// master 
					// logo								
				}else{
					itemClass.mMasterView.setVisibility(View.GONE);// master
					// logo
				}														
				itemClass.mImageView.setImageResource(R.drawable.light_white);
				break;
			case 26: // RGB Light
				if (masterList.contains(allList.get(position))) {
					itemClass.mMasterView.setVisibility(View.VISIBLE);// master
					// logo									
				}else{
					itemClass.mMasterView.setVisibility(View.GONE);// master
					// logo
				}							
				itemClass.mImageView.setImageResource(R.drawable.light_color);
				break;
			case 27: // Warm Lamp
				if (masterList.contains(allList.get(position))) {
					itemClass.mMasterView.setVisibility(View.VISIBLE);// master
					// logo								
				}else{
					itemClass.mMasterView.setVisibility(View.GONE);// master
					// logo
				}							
				itemClass.mImageView.setImageResource(R.drawable.warm_lamp);
				break;
			default:
				itemClass.mImageView.setImageResource(R.drawable.light_color);
				break;
			}
			String tmp = ViwaManager.getViwaNameWithID(context,
					allList.get(position));
			// A blank stored name falls back to showing the raw ID.
			if (tmp.trim().equals("")) {
				itemClass.lightName.setText(allList.get(position));
			} else {
				itemClass.lightName.setText(tmp);
			}

			// Check state comes from dbList and the online icon from viwaList, both read only when
			// the row is first built.
			if (dbList.contains(allList.get(position))) {
				itemClass.mCheckBox.setChecked(true);
			} else {
				itemClass.mCheckBox.setChecked(false);
			}
			if (viwaList.contains(allList.get(position))) {
				itemClass.mStatus
						.setBackgroundResource(R.drawable.online);
			} else {
				itemClass.mStatus
						.setBackgroundResource(R.drawable.un_online);
			}

		} else {
			itemClass = (ItemClass) rowView.getTag();
		}
		return rowView;
	}

	/**
	 * Views of one row, stored as the row's tag.
	 */
	class ItemClass {
		CheckBox mCheckBox;
		ImageView mImageView;
		ImageView mMasterView;
		TextView lightName;
		ImageView mStatus;
		ImageView mButton;
	}

	/**
	 * Returns the stored record with the same ID, else the passed object itself; unlike
	 * getConfigInfo it never falls back to the lamp lists.
	 */
	private ViwaDataInfo getConfigDataforDatabase(ViwaDataInfo dataInfo) {
		for (ViwaDataInfo item : recordInfo) {
			if (item.getViwaid().equals(dataInfo.getViwaid())) {
				return item;
			}
		}
		return dataInfo;
	}

	// Looks up the config in the records first, then in the selected lamps, then in all lamps
	private ViwaDataInfo getConfigInfo(String id) {
		if (recordInfo.size() != 0) {
			for (ViwaDataInfo item : recordInfo) {
				if (item.getViwaid().equals(id)) {
					return item;
				}
			}
		}
		if (lampDataInfo != null && lampDataInfo.size() != 0) {
			for (ViwaDataInfo item : lampDataInfo) {
				if (item.getViwaid().equals(id)) {
					return item;
				}
			}
		}
		// This last step relies on allLampList and viwaList sharing order; an ID found in none of
		// the three lists gives indexOf -1, and get throws IndexOutOfBoundsException.
		return allLampList.get(viwaList.indexOf(id));
	}

	/**
	 * Only the row edit button is handled: it fills a bundle for the device at the tagged position
	 * and starts that type's settings activity. setImagePath is called on the element returned by
	 * getConfigInfo or getConfigDataforDatabase, which is the adapter's own list entry, so the
	 * path stays on the adapter's data.
	 */
	@Override
	public void onClick(View v) {
		// The local viwaList below shadows the field, so the field is reached through mviwaList;
		// the m-prefixed variables refer to the same lists and are not copies.
		ArrayList<String> mviwaList = viwaList;
		ArrayList<String> mdbList = dbList;
		ArrayList<String> mallList = allList;
		Intent intent;
		Bundle bundle;
		int index = 0, index1 = 0, index2 = 0, position = 0;
		ArrayList<String> viwaList;
		switch (v.getId()) {
		case R.id.scene_modify_light_edit:
			position = (Integer) v.getTag();
			viwaList = new ArrayList<String>();
			ArrayList<String> mlist = new ArrayList<String>();
			intent = new Intent();
			bundle = new Bundle();
			bundle.putString(Parameter.DRAG_MODEL, "scene model");
			bundle.putString("GatewayID", mGatewayID);
			// Outside edit mode the config comes from getConfigInfo; plugs and mono lights put the
			// ID list in the bundle, while RGB and warm lamps put it on the intent, which
			// putExtras later merges with the bundle.
			if (!editModel) {
				if (allLampList.size() != 0) {
					viwaList.add(allList.get(position));
					switch (SysTool.getViwaTypeWithID(allList.get(position))) {
					case 21: // Plug
						bundle.putStringArrayList("viwaid_list", viwaList);
						bundle.putSerializable(Parameter.LAMP_DATA_INFO,
								getConfigInfo(allList.get(position)));
						break;
					case 25: // Mono Light
						LampDataInfo mLampData = (LampDataInfo) getConfigInfo(allList
								.get(position));
						mLampData
								.setImagePath(SysTool.currentImagePathNameString);
						bundle.putStringArrayList("viwaid_list", viwaList);
						bundle.putSerializable(Parameter.LAMP_DATA_INFO, mLampData);
						break;
					case 26: // RGB Light
						intent.putStringArrayListExtra("viwaid_list", viwaList);
						LampDataInfo dataBuf = (LampDataInfo) getConfigInfo(allList
								.get(position));
						dataBuf.setImagePath(SysTool.currentImagePathNameString);
						bundle.putSerializable(Parameter.LAMP_DATA_INFO, dataBuf);
						bundle.putString(Parameter.DRAG_TITLE, ViwaManager
								.getViwaNameWithID(context, allList.get(position)));
						break;
					case 27: // Warm Lamp
						intent.putStringArrayListExtra("viwaid_list", viwaList);
						ViwaDataInfo warmLampData = getConfigInfo(allList
								.get(position));
						bundle.putSerializable(Parameter.LAMP_DATA_INFO, warmLampData);
						bundle.putString(Parameter.DRAG_TITLE, ViwaManager
								.getViwaNameWithID(context, allList.get(position)));
						break;
					}
				}
			} else {
				if (lampDataInfo.size() != 0) {
					// Selected row: the dbList index is used on lampDataInfo too, relying on the
					// two lists sharing order, and the map entry is swapped for a stored record
					// when one exists.
					index = mdbList.indexOf(mallList.get(position));
					if (index != -1) {
						// Mono lights send only the one-ID list and the config, without the config
						// flag or title.
						if(allList.get(position).startsWith("25")){
							mlist.add(allList.get(position));
							bundle.putStringArrayList("viwaid_list", mlist);
							LampDataInfo dataBuf = (LampDataInfo) getConfigDataforDatabase(lampDataInfoMap
									.get(mdbList.get(index)).getViwaDataInfo());
							dataBuf.setImagePath(SysTool.currentImagePathNameString);
							bundle.putSerializable(
									Parameter.LAMP_DATA_INFO,getConfigDataforDatabase(lampDataInfoMap
											.get(mdbList.get(index))
											.getViwaDataInfo()));
						}else{
						// Other types are marked as having a stored config and get the device name
						// as title.
						bundle.putString(Parameter.SCENE_CONFIG_FLAG,
								Parameter.SCENE_HAVE_CONFIG);
						viwaList.add(lampDataInfo.get(index).getViwaid());
						bundle.putSerializable("viwaid_list", viwaList);
						if (viwaList.get(0).startsWith("25")
								|| viwaList.get(0).startsWith("26")
								|| viwaList.get(0).startsWith("27")) {
							LampDataInfo dataBuf = (LampDataInfo) getConfigDataforDatabase(lampDataInfoMap
									.get(mdbList.get(index))
									.getViwaDataInfo());
							dataBuf.setImagePath(SysTool.currentImagePathNameString);
							bundle.putSerializable(
									Parameter.LAMP_DATA_INFO,
									dataBuf
									);
						} else {
							bundle.putSerializable(
									Parameter.LAMP_DATA_INFO,
									getConfigDataforDatabase(lampDataInfoMap
											.get(mdbList.get(index))
											.getViwaDataInfo()));
						}
						bundle.putString(
								Parameter.DRAG_TITLE,
								ViwaManager.getViwaNameWithID(context,
										lampDataInfo.get(index).getViwaid()));
						}
					} else {
						// Row not selected: only IDs in viwaList get a config, marked as having
						// none stored, and plugs get no LAMP_DATA_INFO here; a row neither
						// selected nor in viwaList opens with just the model and gateway ID.
						if (allLampList.size() != 0) {
							index1 = mviwaList.indexOf(mallList.get(position));
							if (index1 != -1) {
								if(allList.get(position).startsWith("25")){
									mlist.add(allList.get(position));
									bundle.putStringArrayList("viwaid_list", mlist);
								}else{
								bundle.putString(Parameter.SCENE_CONFIG_FLAG,
										Parameter.SCENE_HAVE_NO_CONFIG);
								viwaList.add(allLampList.get(index1).getViwaid());
								bundle.putSerializable("viwaid_list", viwaList);
								bundle.putString(Parameter.DRAG_TITLE,
										ViwaManager.getViwaNameWithID(context,
												allLampList.get(index1).getViwaid()));
								}
								if (allList.get(position).startsWith("25")
										|| allList.get(position).startsWith("26")
										|| allList.get(position).startsWith("27")) {
									LampDataInfo mData = (LampDataInfo) getConfigInfo(allList
											.get(position));
									mData.setImagePath(SysTool.currentImagePathNameString);
									bundle.putSerializable(Parameter.LAMP_DATA_INFO,
											mData);
								}
							}
						}
					}
				} else {
					// Nothing selected at all: same as the unselected case above, except plugs
					// also get their config from getConfigInfo.
					if (allLampList.size() != 0) {
						index2 = mviwaList.indexOf(mallList.get(position));
						if (index2 != -1) {
							if(allList.get(position).startsWith("25")){
								mlist.add(allList.get(position));
								bundle.putStringArrayList("viwaid_list", mlist);
							}else{
							bundle.putString(Parameter.SCENE_CONFIG_FLAG,
									Parameter.SCENE_HAVE_NO_CONFIG);
							viwaList.add(allLampList.get(index2).getViwaid());
							bundle.putSerializable("viwaid_list", viwaList);
							bundle.putString(Parameter.DRAG_TITLE,
									ViwaManager.getViwaNameWithID(context,
											allLampList.get(index2).getViwaid()));
							}
							if (allList.get(position).startsWith("25")
									|| allList.get(position).startsWith("26")
									|| allList.get(position).startsWith("27")) {
								LampDataInfo tmp = (LampDataInfo) getConfigInfo(allList
										.get(position));
								tmp.setImagePath(SysTool.currentImagePathNameString);
								bundle.putSerializable(Parameter.LAMP_DATA_INFO, tmp);
							} else {
								bundle.putSerializable(Parameter.LAMP_DATA_INFO,
										getConfigInfo(allList.get(position)));
							}
						}
					}
				}
			}
			intent.putExtras(bundle);
			switch (SysTool.getViwaTypeWithID(allList.get(position))) {
			case 21: // Plug
				intent.setClass(context, PlugActivity.class);
				break;
			case 25: // Mono Light
				intent.setClass(context, WhiteLampActivity.class);
				break;
			case 26: // RGB Light
				intent.setClass(context, DragTextActivity.class);
				break;
			case 27: // Warm Lamp
				intent.setClass(context, WarmLampActivity.class);
				break;
			}
			// The request code is 11 outside edit mode and 10 inside it, so the host's result
			// handling can tell the two apart.
			if (!editModel) {
				((Activity) context).startActivityForResult(intent, 11);
			} else {
				((Activity) context).startActivityForResult(intent, 10);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isCheck) {
		// Keeps dbList, lampDataInfo and the map in step with a row's box, then always calls
		// flickerBack with null, so SetAdapter must have set it first.
		int position = (Integer) view.getTag();
		if (!isCheck) {
			// Unchecking removes the ID from dbList and its first lampDataInfo entry but only
			// clears the map flag, so a later rebuild with isAllCheck 0 still finds the entry.
			dbList.remove(allList.get(position));
			int pos = -1;
			for (int i = 0; i < lampDataInfo.size(); i++) {
				if (lampDataInfo.get(i).getViwaid().equals(allList.get(position))) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				lampDataInfo.remove(pos);
			}
			SceneModifyItemData removeTmp = lampDataInfoMap
					.get(allList.get(position));
			if (removeTmp != null) {
				removeTmp.setSelectStatus(false);
			}
		} else {
			// Checking a new ID takes its data from allLampList; an ID not there, such as a row
			// kept only from stored data, records nothing, though the box stays checked.
			if (!dbList.contains(allList.get(position))) {
				ViwaDataInfo buf = null;
				for (int i = 0; i < allLampList.size(); i++) {
					if (allLampList.get(i).getViwaid()
							.equals(allList.get(position))) {
						buf = allLampList.get(i);
						break;
					}
				}
				if (buf != null) {
					lampDataInfoMap.put(allList.get(position),
							getLampDataInfo(isCheck, buf));
					lampDataInfo.add(buf);
					dbList.add(allList.get(position));
				}
			} else {
				// Already in dbList, as with the setChecked call in getView: only the map flag is
				// set.
				SceneModifyItemData buf = lampDataInfoMap.get(allList
						.get(position));
				if (buf != null) {
					buf.setSelectStatus(isCheck);
				}
			}
		}
		Object obj = null;
		flickerBack.CallBack(obj);
	}
	
	/**
	 * Returns the map field itself, so callers see and can change the adapter's selection.
	 */
	public ConcurrentHashMap<String, SceneModifyItemData> getSceneModifyItemsData() {
		return lampDataInfoMap;
	}

	/**
	 * Collects IDs whose entry is selected, in map iteration order rather than row order; the flag
	 * is held during the loop so SetAdapter cannot rebuild meanwhile.
	 */
	public ArrayList<String> getAllChooseItem() {
		ArrayList<String> list = new ArrayList<String>();
		isLockData = true;
		for (Iterator<String> iter = lampDataInfoMap.keySet().iterator(); iter
				.hasNext();) {
			String key = iter.next();
			SceneModifyItemData itemData = lampDataInfoMap.get(key);
			if (itemData != null && itemData.getSelectStatus()) {
				list.add(key);
			}
		}
		isLockData = false;
		return list;
	}

	/**
	 * True unless the selected count equals the row count: with 3 rows and 2 flagged entries, 2 !=
	 * 3 gives true; with all 3 flagged it gives false.
	 */
	public boolean isNeedFlicker() {
		boolean flag = false;
		int selectCount = 0;
		ConcurrentHashMap<String, SceneModifyItemData> hashData = getSceneModifyItemsData();
		isLockData = true;
		for (Iterator<String> iter = hashData.keySet().iterator(); iter
				.hasNext();) {
			String key = iter.next();
			SceneModifyItemData itemData = hashData.get(key);
			if (itemData != null && itemData.getSelectStatus()) {
				selectCount++;
			}
		}
		isLockData = false;
		flag = selectCount == allList.size() ? false : true;
		return flag;
	}

	/**
	 * Wraps a device with its select flag, as stored in lampDataInfoMap.
	 */
	private SceneModifyItemData getLampDataInfo(boolean status,
			ViwaDataInfo dataInfo) {
		SceneModifyItemData itemDataInfo = new SceneModifyItemData(status,
				dataInfo);
		return itemDataInfo;
	}

	/**
	 * Only triggers a redraw; rows cached in rowViewMap keep their state until SetAdapter runs
	 * again.
	 */
	public void mNotifyDataSetChanged() {
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces the records searched first by getConfigInfo and getConfigDataforDatabase; unlike
	 * SetAdapter it keeps a null as is, after which getConfigInfo and updateImagePath throw
	 * NullPointerException.
	 */
	public void updateConfigDataInfo(ArrayList<ViwaDataInfo> record) {
		recordInfo = record;
	}

	/**
	 * Sets the image path on every entry with a light type code in all three lists and skips
	 * plugs; an object held by more than one list is simply set again.
	 */
	public void updateImagePath(String imgPath) {
		for (ViwaDataInfo item : allLampList) {
			switch (SysTool.getViwaTypeWithID(item.getViwaid())) {
			case 25: // Mono Light
			case 26: // RGB Light
			case 27:// Warm Lamp
				((LampDataInfo) item).setImagePath(imgPath);
				break;
			}
		}
		for (ViwaDataInfo item : lampDataInfo) {
			switch (SysTool.getViwaTypeWithID(item.getViwaid())) {
			case 25: // Mono Light
			case 26: // RGB Light
			case 27:// Warm Lamp
				((LampDataInfo) item).setImagePath(imgPath);
				break;
			}
		}
		for (ViwaDataInfo item : recordInfo) {
			switch (SysTool.getViwaTypeWithID(item.getViwaid())) {
			case 25: // Mono Light
			case 26: // RGB Light
			case 27:// Warm Lamp
				((LampDataInfo) item).setImagePath(imgPath);
				break;
			}
		}
	}

}
