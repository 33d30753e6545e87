/*
 * Shows the firmware update list for a gateway and its devices, built from Serializable extras
 * passed in the Intent. onCreate reads the master ID list, the device update records and the
 * gateway update record, then hands the records to UpdateViwaAdapter. The adapter keeps only
 * entries flagged as needing an update and builds a flat ID list, with the gateway, when present,
 * at row 0. Each row shows the device ID, current and new version, log and a status text derived
 * from the update status code. ViwaHandle's wake lock is acquired in onResume and released in
 * onPause.
 */
package com.pelletia.ledo.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.ViwaHandle;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class UpdateDetailList extends Activity implements View.OnClickListener {
	private TextView mTitle;
	private ImageButton mButton;
	
	private UpdateGatewayInfo mUpdateGatewayInfo = null;
	private ArrayList<UpdateViwaInfo> mUpdateViwaInfoList = null;
	private ArrayList<String> masterList;
	private ListView listview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_list_view);

		mTitle = (TextView) findViewById(R.id.update_detail_title);
		SysTool.setTextFontStyle(this, mTitle, "AvenirNextLTPro-Bold.otf");
		mTitle.setText(R.string.firmware_upgrade);

		mButton = (ImageButton) findViewById(R.id.update_detail_return);
		mButton.setOnClickListener(this);
		
		listview = (ListView) findViewById(R.id.update_listview);

		Bundle data = getIntent().getExtras();
		// Device IDs in this list get the master marker on their row, but only for lamp IDs
		// starting with 26, 25 or 27.
		masterList = data.getStringArrayList("masterlist");

		// Both update records arrive as Serializable extras; the list cast is unchecked, so a
		// wrong element type would surface only when the adapter reads the elements.
		mUpdateViwaInfoList = (ArrayList<UpdateViwaInfo>) data.getSerializable("UpdateViwaInfo");
		
		mUpdateGatewayInfo = (UpdateGatewayInfo) data.getSerializable("UpdateGatewayInfo");
		 
		UpdateViwaAdapter adapter = new UpdateViwaAdapter();
		// setData filters and indexes the records before the adapter is attached, so getCount is
		// already valid on the first layout pass.
		adapter.setData(mUpdateGatewayInfo,mUpdateViwaInfoList);
		adapter.notifyDataSetChanged();
		listview.setAdapter(adapter);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Acquired on every resume and paired with the release in onPause.
		ViwaHandle.acquireWakeLock(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		ViwaHandle.releaseWakeLock();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_detail_return:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Rows come from devList. Index 0 is the gateway when haveGateway is true, and device rows
	 * then read mUpdateViwaInfoList at position - 1; without a gateway, positions map directly.
	 * Its fields shadow the activity's fields of the same name, so getView sees only the filtered
	 * copies.
	 */
	class UpdateViwaAdapter extends BaseAdapter{
    	
    	/**
    	 * Set only in dealWithData; when true, every device row moves down by one.
    	 */
    	private boolean haveGateway = false;

    	private ArrayList<String> devList = null;
    	/**
    	 * Caches each inflated row by position; getView ignores convertView and returns the cached
    	 * view, so each row is inflated and filled only once, on its first request.
    	 */
    	private HashMap<Integer, View> allView = null;
    	private UpdateGatewayInfo mUpdateGatewayInfo = null;
    	private ArrayList<UpdateViwaInfo> mUpdateViwaInfoList = null;

		public void setData(UpdateGatewayInfo gatewayinfo, ArrayList<UpdateViwaInfo> viwainfolist)
		{
			// Fresh containers on each call, so a repeated setData starts with an empty ID list
			// and an empty row cache.
			devList = new ArrayList<String>();
			allView = new HashMap<Integer, View>();

			getallNeedUpdateViwa(gatewayinfo, viwainfolist);
			dealWithData();
		}
		
		/**
		 * Only entries needing an update are kept. The gateway copy takes id, versions, log and
		 * updateStatus.
		 */
		private void getallNeedUpdateViwa(UpdateGatewayInfo gatewayinfo, ArrayList<UpdateViwaInfo> viwainfolist)
		{
			// A gateway that does not need an update leaves mUpdateGatewayInfo null, so no gateway
			// row is shown.
			if(gatewayinfo != null &&
				gatewayinfo.needUpdate){
				mUpdateGatewayInfo = new UpdateGatewayInfo();
				mUpdateGatewayInfo.setGateWayID(gatewayinfo.getGateWayID());
				mUpdateGatewayInfo.setOldVersion(gatewayinfo.getOldVersion());
				mUpdateGatewayInfo.setNewFirstVersion(gatewayinfo.getNewFirstVersion());
				mUpdateGatewayInfo.setNewSecondVersion(gatewayinfo.getNewSecondVersion());
				mUpdateGatewayInfo.setLog(gatewayinfo.getLog());
				mUpdateGatewayInfo.setUpdateStatus(gatewayinfo.getUpdateStatus());
			}
			// A null input list keeps the device list null, so only a gateway row, if any, is
			// counted; an input with no flagged entries gives an empty list and adds no rows.
			if(viwainfolist != null){
				mUpdateViwaInfoList = new ArrayList<UpdateViwaInfo>();
				for(UpdateViwaInfo viwainfo : viwainfolist)
				{
					if(viwainfo.getNeedUpdate())
					{
						mUpdateViwaInfoList.add(viwainfo);
					}
				}
			}
		}

		private void dealWithData() 
		{
			// A gateway with a null ID is dropped even when it needs an update. Example: gateway G
			// plus devices A and B gives devList [G, A, B], and row 2 then reads device index 1,
			// which is B.
			if(mUpdateGatewayInfo != null &&
				mUpdateGatewayInfo.getGateWayID() != null) {
				haveGateway = true;
				devList.add(mUpdateGatewayInfo.getGateWayID());
			}

			if(mUpdateViwaInfoList != null){
				for(UpdateViwaInfo viwainfo : mUpdateViwaInfoList){
					devList.add(viwainfo.getViwaID());
				}
			}
		}
		
		@Override
		public int getCount() {
			// Row count equals the number of IDs collected, e.g. 3 for a gateway and two devices.
			return devList.size();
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
			ViwaDetail mDetail;

			View view = null;

			// Keyed by position, so a cached row is returned as is on later calls for that
			// position.
			view = allView.get(position);
			if (view == null) {
				mDetail = new ViwaDetail();
				view = LayoutInflater.from(UpdateDetailList.this)
								.inflate(R.layout.update_list_item, null);
				mDetail.viwaUpdateLogo = (ImageView) view.findViewById(R.id.update_list_item_logo);
				mDetail.viwaUpdateMasterLogo = (ImageView)view.findViewById(R.id.update_list_item_master);
				mDetail.viwaUpdateID = (TextView) view.findViewById(R.id.update_list_item_id);
				SysTool.setTextFontStyle(UpdateDetailList.this, mDetail.viwaUpdateID, "AvenirNextLTPro-Regular.otf");
				mDetail.viwaUpdateOldVer = (TextView) view.findViewById(R.id.update_list_item_old_version);
				SysTool.setTextFontStyle(UpdateDetailList.this, mDetail.viwaUpdateOldVer, "AvenirNextLTPro-Regular.otf");
				mDetail.viwaUpdateNewVer = (TextView) view.findViewById(R.id.update_list_item_new_version);
				SysTool.setTextFontStyle(UpdateDetailList.this, mDetail.viwaUpdateNewVer, "AvenirNextLTPro-Regular.otf");
				mDetail.viwaUpdateLog = (TextView) view.findViewById(R.id.update_list_item_log);
				SysTool.setTextFontStyle(UpdateDetailList.this, mDetail.viwaUpdateLog, "AvenirNextLTPro-Regular.otf");
				mDetail.viwaUpdateStatus = (TextView) view.findViewById(R.id.update_list_item_status);
				SysTool.setTextFontStyle(UpdateDetailList.this, mDetail.viwaUpdateStatus, "AvenirNextLTPro-Regular.otf");

				// The gateway row shows newSecondVersion as its new version, while device rows
				// show newVersion.
				if(haveGateway)	{
					if(position == 0)
					{
						mDetail.viwaUpdateLogo.setImageResource(R.drawable.gateway);
						mDetail.viwaUpdateLog.setText(mUpdateGatewayInfo.getLog());
						mDetail.viwaUpdateID.setText(getString(R.string.device_id) +
													 mUpdateGatewayInfo.getGateWayID());
						mDetail.viwaUpdateOldVer.setText(getString(R.string.current_version) +
														 mUpdateGatewayInfo.getOldVersion());
						mDetail.viwaUpdateNewVer.setText(getString(R.string.new_version) +
														 mUpdateGatewayInfo.getNewSecondVersion());
						getUpdateStatus(mUpdateGatewayInfo, null, mDetail.viwaUpdateStatus);
					}
					else
					{
						// The ID prefix picks the icon: 26, 25 and 27 get lamp icons and show the
						// master marker when the ID is in masterList; 21 and 22 get the plug icon;
						// any other prefix keeps the layout's default image.
						if(mUpdateViwaInfoList.get(position-1).getViwaID().startsWith("26")){
							if(masterList.contains(mUpdateViwaInfoList.get(position-1).getViwaID()))
							{
								mDetail.viwaUpdateMasterLogo.setVisibility(View.VISIBLE);
							}
							mDetail.viwaUpdateLogo.setImageResource(R.drawable.light_color);
						}
						else if(mUpdateViwaInfoList.get(position-1).getViwaID().startsWith("25")){
							if(masterList.contains(mUpdateViwaInfoList.get(position-1).getViwaID()))
							{
								mDetail.viwaUpdateMasterLogo.setVisibility(View.VISIBLE);
							}
							mDetail.viwaUpdateLogo.setImageResource(R.drawable.light_white);
						}
						else if(mUpdateViwaInfoList.get(position-1).getViwaID().startsWith("21")){
							mDetail.viwaUpdateLogo.setImageResource(R.drawable.plug_icon);
						}
						else if(mUpdateViwaInfoList.get(position-1).getViwaID().startsWith("27")){
							if(masterList.contains(mUpdateViwaInfoList.get(position-1).getViwaID()))
							{
								mDetail.viwaUpdateMasterLogo.setVisibility(View.VISIBLE);
							}
							mDetail.viwaUpdateLogo.setImageResource(R.drawable.warm_lamp);
						}
						else if(mUpdateViwaInfoList.get(position-1).getViwaID().startsWith("22")){
							mDetail.viwaUpdateLogo.setImageResource(R.drawable.plug_icon);
						}
						mDetail.viwaUpdateLog.setText(mUpdateViwaInfoList.get(position-1).getLog());
						mDetail.viwaUpdateID.setText(getString(R.string.device_id) +
								 					 mUpdateViwaInfoList.get(position-1).getViwaID());
						mDetail.viwaUpdateOldVer.setText(getString(R.string.current_version) +
								 						 mUpdateViwaInfoList.get(position-1).getOldVersion());
						mDetail.viwaUpdateNewVer.setText(getString(R.string.new_version) +
								 						 mUpdateViwaInfoList.get(position-1).getNewVersion());
						getUpdateStatus(null, mUpdateViwaInfoList.get(position-1), mDetail.viwaUpdateStatus);
					}
				}
				else {
					// Without a gateway, the row position indexes mUpdateViwaInfoList directly,
					// with the same prefix rules as the gateway case.
					if(mUpdateViwaInfoList.get(position).getViwaID().startsWith("26")){
						if(masterList.contains(mUpdateViwaInfoList.get(position).getViwaID()))
						{
							mDetail.viwaUpdateMasterLogo.setVisibility(View.VISIBLE);
						}
						mDetail.viwaUpdateLogo.setImageResource(R.drawable.light_color);
					}
					else if(mUpdateViwaInfoList.get(position).getViwaID().startsWith("25")){
						if(masterList.contains(mUpdateViwaInfoList.get(position).getViwaID()))
						{
							mDetail.viwaUpdateMasterLogo.setVisibility(View.VISIBLE);
						}
						mDetail.viwaUpdateLogo.setImageResource(R.drawable.light_white);
					}
					else if(mUpdateViwaInfoList.get(position).getViwaID().startsWith("21")){
						mDetail.viwaUpdateLogo.setImageResource(R.drawable.plug_icon);
					}
					else if(mUpdateViwaInfoList.get(position).getViwaID().startsWith("27")){
						if(masterList.contains(mUpdateViwaInfoList.get(position).getViwaID()))
						{
							mDetail.viwaUpdateMasterLogo.setVisibility(View.VISIBLE);
						}
						mDetail.viwaUpdateLogo.setImageResource(R.drawable.warm_lamp);
					}
					else if(mUpdateViwaInfoList.get(position).getViwaID().startsWith("22")){
						mDetail.viwaUpdateLogo.setImageResource(R.drawable.plug_icon);
					}
					mDetail.viwaUpdateLog.setText(mUpdateViwaInfoList.get(position).getLog());
					mDetail.viwaUpdateID.setText(getString(R.string.device_id) +
											     mUpdateViwaInfoList.get(position).getViwaID());
					mDetail.viwaUpdateOldVer.setText(getString(R.string.current_version) +
											 		 mUpdateViwaInfoList.get(position).getOldVersion());
					mDetail.viwaUpdateNewVer.setText(getString(R.string.new_version) +
											 		 mUpdateViwaInfoList.get(position).getNewVersion());
					getUpdateStatus(null, mUpdateViwaInfoList.get(position), mDetail.viwaUpdateStatus);
				}
				// The holder is stored as the tag and the view is cached, so a later call for this
				// position skips inflation and filling.
				view.setTag(mDetail);
				allView.put(position, view);
			} else {
				mDetail = (UpdateDetailList.UpdateViwaAdapter.ViwaDetail) view.getTag();
			}
			return view;
		}
		
		/**
		 * The gateway record wins when non-null; otherwise viwainfo is read and must be non-null.
		 * Status 0 to 3 maps to the ready, downloading, updating and finished texts. Any other
		 * value only writes a debug log and leaves the text as the layout set it.
		 */
		private void getUpdateStatus(UpdateGatewayInfo gatewayinfo, UpdateViwaInfo viwainfo, TextView View)
		{
			UpdateGatewayInfo mUpdateGatewayInfo;
			UpdateViwaInfo mUpdateViwaInfo;
			int result = 0;
			if(gatewayinfo != null)
			{
				mUpdateGatewayInfo = gatewayinfo;
				result = mUpdateGatewayInfo.getUpdateStatus();
			}
			else
			{
				mUpdateViwaInfo = viwainfo;
				result = mUpdateViwaInfo.getUpdateStatus();
			}
			if(result == 0)
			{
				View.setText(R.string.update_ready);
			}
			else if(result == 1)
			{
				View.setText(R.string.update_download);
			}
			else if(result == 2)
			{
				View.setText(R.string.update_updating);
			}
			else if(result == 3)
			{
				View.setText(R.string.update_finish);
			}
			else
			{
				Log.d("qjp", "--------------other");
			}
		}

		/**
		 * Holds a row's child views and is stored as that row's tag.
		 */
		class ViwaDetail {
			TextView viwaUpdateID;
			TextView viwaUpdateOldVer;
			TextView viwaUpdateNewVer;
			TextView viwaUpdateLog;
			TextView viwaUpdateStatus;
			ImageView viwaUpdateLogo;
			ImageView viwaUpdateMasterLogo;
		}
	}
}
