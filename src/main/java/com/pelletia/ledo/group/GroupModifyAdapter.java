/*
 * Backs a checkbox list of devices for editing a group. setAdapter collects the IDs of devices of
 * one type from a live device list plus the group's stored members, and getView builds each row
 * once, caching it by position. Check state lives in allListChoose, keyed by device ID: rows write
 * it when first built, checkbox changes overwrite it, and getAllChooseItem fills it for rows never
 * built before returning every checked ID. selectAllStatus forces all on or all off over stored
 * membership. On later setAdapter calls the current selection becomes the new dbList, so choices
 * survive a reload.
 */
package com.pelletia.ledo.group;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("UseSparseArrays")
public class GroupModifyAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Highest position getView has been asked for, -1 when none; getAllChooseItem starts after it
	 * so rows already built keep the state they recorded.
	 */
	private int loadMaxCount = -1;
	/**
	 * IDs that get the master marker in their row.
	 */
	private ArrayList<String> masterLampList;
	private ArrayList<String> allList;//所有添加
	/**
	 * Live devices of the chosen type; a stored member missing from it is shown offline.
	 */
	private ArrayList<String> lampList;
	private ArrayList<String> dbList;//已存在的
	private Context context;
	private int selectAllStatus = 0; //0:no update  1:clean all   2:fill all
	private CustomInterface.ICallBack callBack;
	private HashMap<String, Boolean> allListChoose;
	private int viwaType = 26; //21：扩展模块，25：白灯，26:彩灯,27:暖白灯
	/**
	 * True only until the first getAllList, which decides whether dbList is filled from the caller
	 * or taken from the current selection.
	 */
	private boolean initFirstTime = true;
	/**
	 * Rows cached per position and rebuilt only after setAdapter replaces this map; convertView is
	 * never reused.
	 */
	private HashMap<Integer, View> talk_rowViewHm;
	/**
	 * Order matters: getAllChooseItem runs while allList and allListChoose still hold the previous
	 * data, so it returns the selection as it stood before the reload.
	 */
	public void setAdapter(Context context,CustomInterface.ICallBack callBack,ArrayList<ViwaInfo> mLampList,
			ArrayList<String> dbList,int checkStatus,int type, ArrayList<String> masterList){
		talk_rowViewHm = new HashMap<Integer, View>();
		lampList = new ArrayList<String>();
		if(initFirstTime)
			this.dbList = new ArrayList<String>();
		else{
			this.dbList = getAllChooseItem();
		}
		// Reset so getAllChooseItem computes every new row until getView draws it.
		loadMaxCount = -1;
		allList = new ArrayList<String>();
		allListChoose = new HashMap<String, Boolean>();
		this.callBack = callBack;
		this.context = context;
		this.viwaType = type;
		this.selectAllStatus = checkStatus;
		this.masterLampList = masterList;
		if(masterLampList == null){
			masterLampList = new ArrayList<String>();
		}
		getAllList(mLampList,dbList);
	}
	/**
	 * Example: type 26, live list A (type 26) and B (type 25), stored [C] gives lampList [A] and
	 * allList [A,C]; live IDs come first, and stored IDs already present are not added twice.
	 */
	private void getAllList(ArrayList<ViwaInfo> mLampList,ArrayList<String> mdbList){
		if(mLampList!=null){
			for (ViwaInfo item : mLampList) {
				if (viwaType == 26) {
					if (26 == item.getViwaType()) {
						lampList.add(item.getViwaID());
						allList.add(item.getViwaID());
					}
				} else if(viwaType == 27){
					if(27 == item.getViwaType()) {
						lampList.add(item.getViwaID());
						allList.add(item.getViwaID());
					}
				}else if(viwaType == 25){
					if(25 == item.getViwaType()){
						lampList.add(item.getViwaID());
						allList.add(item.getViwaID());
					}
				}else if(viwaType == 21){
					if(item.getViwaType() == 21){
						lampList.add(item.getViwaID());
						allList.add(item.getViwaID());
					}
				}
			}
		}if(mdbList!=null){
			for (String item : mdbList) {
				// After the first call dbList already holds the chosen IDs, so a stored member the
				// user unchecked stays out.
				if(initFirstTime){
					dbList.add(item);
				}
				// Stored members absent from the live list still get a row, so they can be
				// unchecked and removed from the group.
				if(!allList.contains(item))
					allList.add(item);
			}
		}
		if(initFirstTime)
			initFirstTime = false;
	}
	
	static class LightItem{
		CheckBox mCheck;
		TextView mName;
		TextView mLightID;
		TextView mOnline;
		ImageView mMaster;
		ImageView mImage;
		ImageView statusImg;
	}
	/**
	 * 获取上一次的结果
	 */
	public ArrayList<String> getAllChooseItem(){		
		// Example: five IDs with rows 0 to 2 drawn (loadMaxCount 2): only positions 3 and 4 are
		// set here from dbList or selectAllStatus, while 0 to 2 keep what getView or
		// onCheckedChanged recorded.
		for(int i=loadMaxCount+1;i<allList.size();i++){
			boolean ischeck = false;
			if(dbList.indexOf(allList.get(i)) != -1){
				ischeck = true;
			}
			if(allListChoose.containsKey(allList.get(i))){
				allListChoose.remove(allList.get(i));
			}
			if(selectAllStatus == 2){
				allListChoose.put(allList.get(i), true);
			}else if(selectAllStatus == 1){
				allListChoose.put(allList.get(i), false);
			}else{
				allListChoose.put(allList.get(i), ischeck);
			}			
		}		
		// The result follows HashMap iteration order, not list order.
		return getDevListFormSelectData(allListChoose);
	}
	
	/**
	 * Returns false only when every listed device is checked; it also fills state for rows not yet
	 * drawn.
	 */
	public boolean isNeedFlicker(){
		if(getAllChooseItem().size() == allList.size()){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 		Get selected dev_list from HashMap
	 * @param mhash
	 * @return ArrayList<String>
	 */
	private ArrayList<String> getDevListFormSelectData(HashMap<String,Boolean> mhash) {
		ArrayList<String> lampList = new ArrayList<String>();
		Iterator<String> iter = mhash.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			if(mhash.get(key).booleanValue())
				lampList.add(key);
		}
		return lampList;
	}

	@Override
	public int getCount() {
		// allList is null until setAdapter has been called once.
		if(allList!=null){
			return allList.size();
		}else{
			return 0;
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(loadMaxCount < position){
			loadMaxCount = position;
		}
		LightItem lightItem2 = new LightItem();
		// Each position keeps its own row, so every checkbox keeps its listener and position tag.
		View rowView = talk_rowViewHm.get(position);
		if(rowView == null){
			rowView = (View)LayoutInflater.from(context).inflate(R.layout.group_modify_adapter, null);
			lightItem2.mCheck = (CheckBox)rowView.findViewById(R.id.group_modify_light_check);
			lightItem2.mCheck.setOnCheckedChangeListener(GroupModifyAdapter.this);
			// onCheckedChanged reads this tag to find the row's device ID.
			lightItem2.mCheck.setTag(position);
			lightItem2.mImage = (ImageView)rowView.findViewById(R.id.group_modify_light_logo);
			lightItem2.mMaster = (ImageView)rowView.findViewById(R.id.group_modify_light_master_logo);
			lightItem2.mName =  (TextView)rowView.findViewById(R.id.group_modify_light_name);
            SysTool.setTextFontStyle(context, lightItem2.mName, "AvenirNextLTPro-Regular.otf");
			lightItem2.mOnline =  (TextView)rowView.findViewById(R.id.group_modify_light_online);
            SysTool.setTextFontStyle(context, lightItem2.mOnline, "AvenirNextLTPro-Regular.otf");
			lightItem2.statusImg = (ImageView)rowView.findViewById(R.id.group_modify_light_status_icon);
			lightItem2.mLightID=  (TextView)rowView.findViewById(R.id.group_modify_light_id);
            SysTool.setTextFontStyle(context, lightItem2.mLightID, "AvenirNextLTPro-Regular.otf");
			rowView.setTag(lightItem2);
			talk_rowViewHm.put(position, rowView);
			
			// Check and online state are worked out only when the row is first built; later calls
			// refresh only the name and ID text.
			boolean isCheck = false;
			// With stored members, a stored row is online only if it is in the live list, and an
			// unstored row came from the live list, so it is online; with none stored, every row
			// came from the live list.
			if(dbList!=null&&dbList.size()!=0){
				if(dbList.indexOf(allList.get(position)) != -1){
					isCheck = true;					
					if(lampList!=null&&lampList.size()!=0){
						if(!lampList.contains(allList.get(position))){
							lightItem2.mOnline.setText(R.string.outline);
							lightItem2.statusImg.setImageResource(R.drawable.un_online);
						}else{
							lightItem2.statusImg.setImageResource(R.drawable.online);
							lightItem2.mOnline.setText(R.string.online);
						}										
					}else{
						lightItem2.mOnline.setText(R.string.outline);
						lightItem2.statusImg.setImageResource(R.drawable.un_online);
					}
				}else{
					isCheck = false;					
					lightItem2.statusImg.setImageResource(R.drawable.online);
					lightItem2.mOnline.setText(R.string.online);			
				}
				if(allListChoose.containsKey(allList.get(position))){
					allListChoose.remove(allList.get(position));
				}
				// The listener is attached above, so setChecked fires onCheckedChanged when the
				// state changes, which also calls callBack; the put records the value whether or
				// not it fired.
				if(selectAllStatus == 2){					
					lightItem2.mCheck.setChecked(true);
					allListChoose.put(allList.get(position), true);								
				}else if(selectAllStatus == 1){
					lightItem2.mCheck.setChecked(false);
					allListChoose.put(allList.get(position), false);
				}else{
					lightItem2.mCheck.setChecked(isCheck);	
					allListChoose.put(allList.get(position), isCheck);
				}				
			}else{
				if(allListChoose.containsKey(allList.get(position))){
					allListChoose.remove(allList.get(position));
				}
				if(selectAllStatus == 2){					
					lightItem2.mCheck.setChecked(true);
					allListChoose.put(allList.get(position), true);								
				}else if(selectAllStatus == 1){
					lightItem2.mCheck.setChecked(false);
					allListChoose.put(allList.get(position), false);
				}else{
					lightItem2.mCheck.setChecked(isCheck);	
					allListChoose.put(allList.get(position), isCheck);
				}				
				lightItem2.mOnline.setText(R.string.online);	
				lightItem2.statusImg.setImageResource(R.drawable.online);
			}
			// Icon chosen by ID prefix; for the 25, 26 and 27 prefixes the master marker shows
			// only for IDs in masterLampList, and for other prefixes the marker is left as
			// inflated.
			if(allList.get(position).startsWith("25")){
				if(masterLampList.contains(allList.get(position))){
					lightItem2.mMaster.setVisibility(View.VISIBLE);
				}else{
					lightItem2.mMaster.setVisibility(View.GONE);
				}
				lightItem2.mImage.setBackgroundResource(R.drawable.light_white);
			}else if(allList.get(position).startsWith("26")){
				if(masterLampList.contains(allList.get(position))){
					lightItem2.mMaster.setVisibility(View.VISIBLE);
				}else{
					lightItem2.mMaster.setVisibility(View.GONE);
				}
				lightItem2.mImage.setBackgroundResource(R.drawable.light_color);
			}else if(allList.get(position).startsWith("21")){
				lightItem2.mImage.setBackgroundResource(R.drawable.plug_icon);
			}else if(allList.get(position).startsWith("27")){
				if (masterLampList.contains(allList.get(position))) {
					lightItem2.mMaster.setVisibility(View.VISIBLE);
				} else {
					lightItem2.mMaster.setVisibility(View.GONE);
				}
				lightItem2.mImage.setBackgroundResource(R.drawable.warm_lamp);
			}
			else{
				lightItem2.mImage.setBackgroundResource(R.drawable.light_color);
			}
		}else{
			lightItem2 = (LightItem) rowView.getTag();
		}
		// A blank stored name falls back to showing the ID.
		String name = ViwaManager.getViwaNameWithID(context, allList.get(position)).trim();
		lightItem2.mName.setText(name.equals("")?allList.get(position):name);
		lightItem2.mLightID.setText(allList.get(position));

		return rowView;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both branches leave allListChoose holding the new state for this row's ID; the owner is
		// then told through callBack with a null argument.
		int pos = (Integer) buttonView.getTag();
		if(allListChoose.containsKey(allList.get(pos))){
			allListChoose.remove(allList.get(pos));
			allListChoose.put(allList.get(pos), isChecked);
		}else{
			allListChoose.put(allList.get(pos), isChecked);
		}
		callBack.CallBack(null);
	}

	/**
	 * Because rows are cached by position, this refreshes only the name and ID text; check state
	 * changes only after setAdapter rebuilds the cache.
	 */
	public void mNotifyDataSetChanged() {
		notifyDataSetChanged();
	}
}
