/*
 * Lets the user bind lamps of the same type as a chosen master lamp on the current gateway as its
 * affiliates, or remove the master binding, through ViwaHandle calls. On resume a background
 * thread loads the device list, filters it into candidate IDs and feeds MyAdapter, and the update
 * broadcast does the same again later. A one-second timer polls affiliation to switch between the
 * delete button and the tip, and dismisses the opening progress dialog after ten ticks. Checking
 * rows triggers a debounced flash of the selected lamps. The OK and delete buttons post messages
 * to the handler, whose confirmation dialogs start worker threads that post result messages back.
 * isMaster, viwaInfos, oldViwas, isSetAffi and selectLamps are written from these background
 * threads and read on the UI thread.
 */
package com.pelletia.ledo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.provider.LampMasterManager;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MasterLightActivity extends Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener{
	
	private TextView title;
	private TextView setLampTip;
	private CheckBox allCheck;
	private Button deleteBtn;
	private ListView listview;
	
	/**
	 * Snapshot of the device list that flickerThread restores lamp states from; once haveSetAffa
	 * is set, the broadcast stops replacing it, so later restores keep the states from before
	 * binding began.
	 */
	private ArrayList<ViwaInfo> oldViwas;
	private ArrayList<ViwaInfo> viwaInfos;
	
	private CustomInterface.ICallBack inter;
	
	private ArrayList<String> viwaList;
	private MyAdapter myAdapter;
	private IntentFilter filter;
	private ArrayList<String> dbList;
	/**
	 * Selection that was last flashed; flickerThread compares against it so an unchanged selection
	 * does not flash again, and setting it to null forces the next flash.
	 */
	private ArrayList<String> selectLamps;
	private AlertDialog tipDialog;
	/**
	 * Progress dialog; the timer swaps it for a second, unshown dialog, which the set and delete
	 * flows later show and the result messages dismiss.
	 */
	private AlertDialog mDialog;
	/**
	 * Device type that candidate lamps must match; 26 when the intent carries no LAMP_TYPE extra.
	 */
	private int type;
	private String gwID;
	private Timer myTimer;
	private TimerTask myTask;
	private String masterLamp = "";
	
	private boolean isMaster = false;
	/**
	 * Number of timer ticks before the first progress dialog is replaced; countTime counts ticks
	 * up to it and then stops at showDialogTime + 1.
	 */
	private int showDialogTime = 10;
	private int countTime = 0;
	
	/**
	 * These codes serve both as handler message codes and as the mType argument of showTipDialog,
	 * which picks buttons and actions from them.
	 */
	private final int DELETE_MASTER = 0;
	private final int DELETE_MASTER_FAIL = 1;
	private final int DELETE_MASTER_SUCCESS = 2;
	private final int SET_MASTER = 3;
	private final int SET_MASTER_SUCCESS = 4;
	private final int SET_MASTER_FAIL = 5;
	private final int NO_AFFI_LAMP = 6;
	
	private boolean checkAll = false;
	/**
	 * True while setMasterThread is binding lamps; myRun reads it and starts no flash in that
	 * time.
	 */
	private boolean isSetAffi = false;
	
	/**
	 * Base delay in milliseconds: setMasterThread waits 6 × 500 = 3000 ms before opening the
	 * master and 2 × 500 = 1000 ms after.
	 */
	private final int affiSleepTime = 500;
	
	private boolean haveSetAffa = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_light_view);
		
		gwID = SysTool.getCurrentGatewayID(this);
		// Auto detection stays on while the screen is open; setMasterThread turns it off during
		// binding and turns it back on at every exit.
		ViwaHandle.SetViwaAutoDetect(gwID, true);
		
		title = (TextView) findViewById(R.id.master_light_view_title);
		setLampTip = (TextView) findViewById(R.id.master_light_view_set_lamp_tip);
		allCheck = (CheckBox) findViewById(R.id.master_light_view_check_all);
		allCheck.setOnCheckedChangeListener(this);
		
		mDialog = SysTool.CreateDialog(this, getString(R.string.get_affi_info));
		// Shown at once; on the tenth timer tick, about 9 s in because the first tick runs with no
		// delay, timeTask dismisses it.
		mDialog.show();
		
		masterLamp = getIntent().getStringExtra("MASTER_LAMP");
		
		title.setText(ViwaManager.getViwaNameWithID(this, masterLamp));
		type = getIntent().getIntExtra("LAMP_TYPE", 26);
		
		ImageButton returnButton = (ImageButton) findViewById(R.id.master_light_view_return);
		returnButton.setOnClickListener(this);
		
		ImageButton ok = (ImageButton) findViewById(R.id.master_light_view_modify_ok);
		ok.setOnClickListener(this);
		
		deleteBtn = (Button) findViewById(R.id.master_light_view_delete);
		deleteBtn.setOnClickListener(this);
		
		listview = (ListView) findViewById(R.id.master_light_view_list);
		listview.setOnItemClickListener(this);
		
		// Checkbox changes in the adapter call this callback, which schedules the flash of the
		// selected lamps.
		inter = new setLampFlickerInterface();
		myAdapter = new MyAdapter(this, inter);
		
		filter = new IntentFilter();
		filter.addAction("lightserver.viwa.update");
		registerReceiver(lightReceiver, filter);
		
		startTimer();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is reloaded on each resume; initThread waits 5 s before reading, so rows appear
		// only after that.
		new initThread().start();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		checkAll = isChecked;
		// setData clears the adapter's cached rows, so every row is inflated again and reads the
		// new check state.
		myAdapter.setData(viwaList, null, checkAll);
		listview.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
		// Runs after setData because setData rebuilds selectList from the earlier selection; this
		// then overwrites every listed ID with the new state before the rows are drawn.
		myAdapter.selectOrCancelAll(isChecked);
		selectLamps = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Toggling the row's checkbox fires MyAdapter.onCheckedChanged, so a tap anywhere on the
		// row updates the selection and schedules a flash.
		CheckBox check = (CheckBox) view.findViewById(R.id.master_light_item_check);
		if(check.isChecked()){
			check.setChecked(false);
		}else{
			check.setChecked(true);
		}
	}
	
	/**
	 * True only when the entry whose ID equals masterLamp reports LampMaster "01"; the LampInfo
	 * cast is reached only for that entry because of the short-circuit &&.
	 */
	private boolean isMasterLamp(ArrayList<ViwaInfo> infos){
		if(infos != null){
			for(ViwaInfo viwaInfo : infos){
				if(viwaInfo.getViwaID().equals(masterLamp) && ((LampInfo)viwaInfo).getLampMaster().equals("01")){
					return true;
				}
			}
		}else{
			return false;
		}
		return false;
	}
	
	/**
	 * Keeps IDs of entries with the wanted type that are neither the master lamp itself nor
	 * already a master ("01"); returns null for null input, which the adapter treats as an empty
	 * list.
	 */
	private ArrayList<String> getLampList(ArrayList<ViwaInfo> infos){
		if(infos != null){
			ArrayList<String> list = new ArrayList<String>();
			for(ViwaInfo viwaInfo : infos){
				if(viwaInfo.getViwaType() == type && !masterLamp.equals(viwaInfo.getViwaID()) && !((LampInfo)viwaInfo).getLampMaster().equals("01"))
					list.add(viwaInfo.getViwaID());
			}
			return list;
		}else{
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.master_light_view_return:
			finish();
			break;
		case R.id.master_light_view_modify_ok:
			handler.sendEmptyMessage(SET_MASTER);
			break;
		case R.id.master_light_view_delete:
			handler.sendEmptyMessage(DELETE_MASTER);
			break;
		default:
			break;
		}
	}
	
	private void startTimer(){
		myTimer = new Timer();
		myTask = new timeTask();
		// First run fires immediately, then every 1000 ms on the Timer's own thread, so timeTask
		// must use runOnUiThread for view changes.
		myTimer.scheduleAtFixedRate(myTask, 0, 1000);
	}
	
	/**
	 * Null checks let this run both from timeTask after the tenth tick and again from onDestroy
	 * without failing.
	 */
	private void stopTimer(){
		if(myTimer != null){
			myTimer.cancel();
			myTimer = null;
		}
		
		if(myTask != null){
			myTask.cancel();
			myTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(lightReceiver);
		stopTimer();
	}
	
	private BroadcastReceiver lightReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("lightserver.viwa.update")){
				viwaInfos = ViwaHandle.getViwaListDirect(gwID);
				// While a binding is in progress or done, oldViwas keeps its earlier snapshot so
				// flashes restore pre-binding states.
				if(!haveSetAffa){
					oldViwas = viwaInfos;
				}
				
				isMaster = isMasterLamp(viwaInfos);
				if(isMaster){
					deleteBtn.setVisibility(View.VISIBLE);
					setLampTip.setVisibility(View.GONE);
				}else{
					deleteBtn.setVisibility(View.GONE);
					setLampTip.setVisibility(View.VISIBLE);
				}
				
				viwaList = getLampList(viwaInfos);
				dbList = LampMasterManager.getAffiliatedLampList(MasterLightActivity.this, masterLamp);
				myAdapter.setData(viwaList, null, checkAll);
				listview.setAdapter(myAdapter);
				myAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Created during construction of the activity on the main thread, so messages sent from worker
	 * threads are handled on the UI thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_MASTER:
				tipDialog = showTipDialog(String.format(getString(R.string.delete_master_lamp_tip), ViwaManager.getViwaNameWithID(MasterLightActivity.this, masterLamp)), DELETE_MASTER);
				tipDialog.show();
				break;
			case DELETE_MASTER_FAIL:
				// setCancelable(true) is restored before dismissing because the progress dialog
				// may have been created non-cancelable.
				if(mDialog !=null && mDialog.isShowing()){
					mDialog.setCancelable(true);
					mDialog.dismiss();
				}
				tipDialog = showTipDialog(getString(R.string.delete_master_lamp_fail_tip), DELETE_MASTER_FAIL);
				tipDialog.show();
				break;
			case DELETE_MASTER_SUCCESS:
				if(mDialog !=null && mDialog.isShowing()){
					mDialog.setCancelable(true);
					mDialog.dismiss();
				}
				tipDialog = showTipDialog(getString(R.string.delete_master_lamp_success_tip), DELETE_MASTER_SUCCESS);
				tipDialog.show();
				break;
			case SET_MASTER:
				tipDialog = showTipDialog(String.format(getString(R.string.set_master_lamp_tip), ViwaManager.getViwaNameWithID(MasterLightActivity.this, masterLamp)), SET_MASTER);
				tipDialog.show();
				break;
			case SET_MASTER_SUCCESS:
				if(mDialog !=null && mDialog.isShowing()){
					mDialog.setCancelable(true);
					mDialog.dismiss();
				}
				
				tipDialog = showTipDialog(getString(R.string.set_master_lamp_success_tip), SET_MASTER_SUCCESS);
				tipDialog.show();
				break;
			case SET_MASTER_FAIL:
				if(mDialog !=null && mDialog.isShowing()){
					mDialog.setCancelable(true);
					mDialog.dismiss();
				}
				
				tipDialog = showTipDialog(getString(R.string.set_master_lamp_fail_tip), SET_MASTER_FAIL);
				tipDialog.show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Tries up to five times to bind affiLamp to masterLamp, using the two IDs joined as the key,
	 * waiting 500 ms after each try; success means the call returned affiLamp's ID as a number.
	 * Worst case is 5 × 500 = 2500 ms per lamp, and Long.parseLong throws NumberFormatException
	 * for a non-decimal ID.
	 */
	private boolean setMutilTime(String gwID, String masterLamp, String affiLamp){
		boolean result = false;
		for(int i=0; i<5; i++){
			long lampID = ViwaHandle.ViwaOpenAffiliate(gwID, affiLamp, masterLamp + affiLamp);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(lampID == Long.parseLong(affiLamp)){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds a non-cancelable dialog; only the two confirmation types get a cancel button, whose
	 * empty listener just lets the dialog close.
	 */
	private AlertDialog showTipDialog(String msg, int mType){
		final int type = mType;
		AlertDialog.Builder builder = new AlertDialog.Builder(MasterLightActivity.this);
		builder.setTitle(R.string.tips);
		builder.setMessage(msg);
		builder.setCancelable(false);
		if(type == DELETE_MASTER || type == SET_MASTER){
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		}
		
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (type) {
				case DELETE_MASTER:
					// A current master is unbound on the gateway in a background thread and the
					// stored list is removed only when the call returns 0; otherwise only the
					// stored list is removed.
					if(isMaster){
						if(mDialog != null && !mDialog.isShowing()){
							mDialog.show();
						}
						dialog.dismiss();
						new Thread(){
							@Override
							public void run() {
								int result = ViwaHandle.ViwaCloseAffiliate(gwID, masterLamp);
								if(result==0){
									LampMasterManager.deleteAffiliatedLampList(MasterLightActivity.this, masterLamp);
									handler.sendEmptyMessage(DELETE_MASTER_SUCCESS);
								}else{
									handler.sendEmptyMessage(DELETE_MASTER_FAIL);
								}
							}
						}.start();
					}else{
						dialog.dismiss();
						LampMasterManager.deleteAffiliatedLampList(MasterLightActivity.this, masterLamp);
						handler.sendEmptyMessage(DELETE_MASTER_SUCCESS);
					}
					break;
				case SET_MASTER:
					if(mDialog != null){
						mDialog.show();
					}
					ArrayList<String> viwas = myAdapter.getAllSelectList();
					// && binds tighter than ||, so a lamp that is not yet a master proceeds even
					// with nothing selected, which only makes it a master; an existing master
					// needs at least one selected lamp.
					if(viwas != null && viwas.size() != 0 || !isMaster){
						haveSetAffa = true;
						new setMasterThread().start();
					}else{
						if(mDialog != null && mDialog.isShowing()){
							mDialog.dismiss();
						}
						tipDialog = showTipDialog(getString(R.string.select_one_more_affi_lamp), NO_AFFI_LAMP);
						tipDialog.show();
					}
					break;
				// Both success results close the screen when confirmed; the fail and NO_AFFI_LAMP
				// dialogs only close themselves.
				case SET_MASTER_SUCCESS:
				case DELETE_MASTER_SUCCESS:
					finish();
					break;
				default:
					break;
				}
			}
		});
		
		return builder.create();
	}
	
	/**
	 * Rows come from allList; checkbox states live in selectList keyed by lamp ID, and each change
	 * is reported through callBack.
	 */
	static class MyAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
		
		private ArrayList<String> allList;
		
		private Context context;
		private ArrayList<String> childLamp;
		private ArrayList<String> dbChildLamp;
		private boolean isAllCheck = false;
		private CustomInterface.ICallBack callBack;
		/**
		 * Row views cached by position; getView ignores convertView and reuses these until setData
		 * replaces the map.
		 */
		private HashMap<Integer, View> hashMap;
		
		/**
		 * Static, so the selection is shared by every adapter instance in the process and survives
		 * recreating this screen.
		 */
		private static HashMap<String, Boolean> selectList;
		
		public MyAdapter(Context context, CustomInterface.ICallBack callBack){
			this.context = context;
			this.callBack = callBack;
		}
		
		public void setData(ArrayList<String> childLamp, ArrayList<String> dbChildLamp, boolean isCheck){
			hashMap = new HashMap<Integer, View>();
			this.childLamp = childLamp;
			selectList = initSelector(this.childLamp);
			
			this.dbChildLamp = dbChildLamp;
			isAllCheck = isCheck;
			this.allList = getAllList(this.childLamp, this.dbChildLamp);
		}
		
		/**
		 * Carries over earlier check states only for IDs still present; for example old {A=true,
		 * C=true} and new list [A, B] give {A=true}. An empty or null side yields an empty map.
		 */
		private HashMap<String, Boolean> initSelector(ArrayList<String> viwas){
			HashMap<String, Boolean> hash = new HashMap<String, Boolean>();
			if(selectList != null && selectList.size() > 0 && viwas != null && viwas.size() > 0){
				for(String item : viwas){
					if(selectList.keySet().contains(item)){
						hash.put(item, selectList.get(item));
					}
				}
				
				return hash;
			}else{
				return hash;
			}
		}
		
		/**
		 * Order is childLamp first, then dbChildLamp entries not already present.
		 */
		private ArrayList<String> getAllList(ArrayList<String> childLamp, ArrayList<String> dbChildLamp){
			ArrayList<String> all = new ArrayList<String>();
			if(childLamp != null){
				for(String item : childLamp){
					all.add(item);
				}
			}
			
			if(dbChildLamp != null){
				for(String item : dbChildLamp){
					if(!childLamp.contains(item)){
						all.add(item);
					}
				}
				return all;
			}
			return all;
		}
		
		@Override
		public int getCount() {
			return allList.size();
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
		public View getView(int pos, View convertView, ViewGroup parent) {
			MasterItem item = null;
			View view = hashMap.get(pos);
			if(view == null){
				item = new MasterItem();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.master_item_view, null);
				item.dbLogo = (ImageView) view.findViewById(R.id.master_light_item_dbcheck);
				item.box = (CheckBox) view.findViewById(R.id.master_light_item_check);
				// The position tag lets onCheckedChanged map the checkbox back to its lamp ID.
				item.box.setTag(pos);
				
				// The listener is attached before setChecked below, so restoring a checked state
				// also fires onCheckedChanged and schedules a flash.
				item.box.setOnCheckedChangeListener(this);
				
				if(isAllCheck){
					if(dbChildLamp != null && dbChildLamp.contains(allList.get(pos))){
						item.dbLogo.setVisibility(View.VISIBLE);
						item.box.setVisibility(View.GONE);
					}else{
						item.dbLogo.setVisibility(View.GONE);
						item.box.setVisibility(View.VISIBLE);
						if(selectList.keySet().contains(allList.get(pos))){
							item.box.setChecked(selectList.get(allList.get(pos)));
						}else{
							item.box.setChecked(false);
						}
					}
				}else{
					if(dbChildLamp != null){
						if(dbChildLamp.contains(allList.get(pos))){
							item.dbLogo.setVisibility(View.VISIBLE);
							item.box.setVisibility(View.GONE);
						}else{
							item.dbLogo.setVisibility(View.GONE);
							item.box.setVisibility(View.VISIBLE);
							item.box.setChecked(false);
						}
					}else{
						item.box.setVisibility(View.VISIBLE);
						item.dbLogo.setVisibility(View.GONE);
						if(selectList.keySet().contains(allList.get(pos))){
							item.box.setChecked(selectList.get(allList.get(pos)));
						}else{
							item.box.setChecked(false);
						}
					}
				}
				
				item.logo = (ImageView) view.findViewById(R.id.master_light_item_logo);
				// The icon is picked from the ID prefix: "26", "25", else the warm lamp icon.
				if(allList.get(pos).startsWith("26")){
					item.logo.setBackgroundResource(R.drawable.light_color);
				}else if(allList.get(pos).startsWith("25")){
					item.logo.setBackgroundResource(R.drawable.light_white);
				}else{
					item.logo.setBackgroundResource(R.drawable.warm_lamp);
				}
				item.name = (TextView) view.findViewById(R.id.master_light_item_name);
				item.name.setText(ViwaManager.getViwaNameWithID(context, allList.get(pos)));
				view.setTag(item);
			}else{
				item = (MasterItem) view.getTag();
			}
			
			return view;
		}

		class MasterItem{
			ImageView logo;
			TextView name;
			CheckBox box;
			ImageView dbLogo;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int pos = (Integer)buttonView.getTag();
			selectList.put(allList.get(pos), isChecked);
			
			// Every change, including ones made while rows are built, restarts the one-second
			// flash delay.
			callBack.CallBack((Object)null);
		}
		
		public void selectOrCancelAll(boolean actionSelectAll){
			selectList.clear();
			if(allList != null){
				for(String item : allList){
					selectList.put(item, actionSelectAll);
				}
			}
		}
		
		/**
		 * The order follows HashMap iteration, not the list order.
		 */
		public ArrayList<String> getAllSelectList(){
			ArrayList<String> selectID = new ArrayList<String>();

			Iterator<Map.Entry<String, Boolean>> iter = selectList.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>) iter.next();
				String id = (String) entry.getKey();
				boolean ischeck = (Boolean) entry.getValue();
				if(ischeck){
					selectID.add(id);
				}
			}
			
			return selectID;
		}
	}
	
	class timeTask extends TimerTask{

		@Override
		public void run() {
			if(countTime < showDialogTime){
				countTime++;
			}
			
			// Runs once: countTime moves past showDialogTime, so later ticks skip this branch; the
			// new dialog is created but not shown here.
			if(countTime == showDialogTime){
				countTime++;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mDialog.dismiss();
						mDialog = SysTool.CreateDialog(MasterLightActivity.this, getString(R.string.setting_affi));
						stopTimer();
					}
				});
			}
			
			// Polls affiliation every tick until stopTimer; the list read right after may not yet
			// reflect this request.
			ViwaHandle.ViwaGetAffiliate(gwID);
			ArrayList<ViwaInfo> viwas = ViwaHandle.getViwaListDirect(gwID);
			isMaster = isMasterLamp(viwas);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(isMaster){
						deleteBtn.setVisibility(View.VISIBLE);
						setLampTip.setVisibility(View.GONE);
					}else{
						deleteBtn.setVisibility(View.GONE);
						setLampTip.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	class initThread extends Thread{

		@Override
		public void run() {
			super.run();
			
			// Requests affiliation and signal data, then waits 5 s so the later list read can
			// include the replies.
			ViwaHandle.ViwaGetAffiliate(gwID);
			ViwaHandle.updateViwaRssi(gwID);
			
			try {
				Thread.sleep(5*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			viwaInfos = ViwaHandle.getViwaListDirect(gwID);
			// A separate read rather than a copy of viwaInfos, so later changes to one list object
			// do not touch the other.
			oldViwas = ViwaHandle.getViwaListDirect(gwID);
			isMaster = isMasterLamp(viwaInfos);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(isMaster){
						deleteBtn.setVisibility(View.VISIBLE);
						setLampTip.setVisibility(View.GONE);
					}else{
						deleteBtn.setVisibility(View.GONE);
						setLampTip.setVisibility(View.VISIBLE);
					}
					
					viwaList = getLampList(viwaInfos);
					dbList = LampMasterManager.getAffiliatedLampList(MasterLightActivity.this, masterLamp);
					myAdapter.setData(viwaList, null, checkAll);
					listview.setAdapter(myAdapter);
					myAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	class setMasterThread extends Thread{

		@Override
		public void run() {
			super.run();
			
			
			// Suppresses flashes for the whole binding and is cleared at every exit.
			isSetAffi = true;
			
			ViwaHandle.SetViwaAutoDetect(gwID, false);
			
			if(!isMaster){
				try {
					Thread.sleep(affiSleepTime * 6);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// A lamp that is not yet a master is first bound to itself, with its ID doubled as
				// the key; the call must return its own ID or binding stops with SET_MASTER_FAIL.
				long lampID = ViwaHandle.ViwaOpenAffiliate(gwID, masterLamp, masterLamp + masterLamp);
				
				if(lampID != Long.parseLong(masterLamp)){
					isSetAffi = false;
					ViwaHandle.SetViwaAutoDetect(gwID, true);
					handler.sendEmptyMessage(SET_MASTER_FAIL);
					return;
				}
				
				try {
					Thread.sleep(2 * affiSleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			ArrayList<String> viwas = myAdapter.getAllSelectList();
			if(viwas != null){
				for(String item : viwas){
					// Stops at the first lamp that fails after its five tries; the stored
					// affiliate list is written only when every lamp succeeded.
					if(!setMutilTime(gwID, masterLamp, item)){
						isSetAffi = false;
						handler.sendEmptyMessage(SET_MASTER_FAIL);
						ViwaHandle.SetViwaAutoDetect(gwID, true);
						return;
					}
				}
			}
			
			LampMasterManager.updateOrAddAffiliatedLampList(MasterLightActivity.this, masterLamp, viwas);
			isSetAffi = false;
			ViwaHandle.SetViwaAutoDetect(gwID, true);
			handler.sendEmptyMessage(SET_MASTER_SUCCESS);
		}
	}
	
	private Handler myhHandler = new Handler();
	/**
	 * Debounce target: CallBack removes and reposts this with a 1000 ms delay, so one flash runs a
	 * second after the last checkbox change.
	 */
	private Runnable myRun = new Runnable() {
		
		@Override
		public void run() {
			if(!isSetAffi){
				new flickerThread().start();
			}
		}
	};
	
	class flickerThread extends Thread{

		@Override
		public void run() {
			super.run();
			
			ArrayList<String> viwaList = myAdapter.getAllSelectList();
			// Flashes only for a nonempty selection that differs from the last flashed one by size
			// or content; for example {A, B} after {A, B} is skipped, {A, C} is flashed.
			if((viwaList.size()!=0)&&((selectLamps == null || selectLamps.size() == 0 || viwaList.size() != selectLamps.size() || !viwaList.containsAll(selectLamps)))){
				selectLamps = viwaList;
				
				// Sets the selected lamps to one state, then to another 300 ms later, so they
				// visibly blink.
				ViwaHandle.SetLampState(gwID, viwaList, "000000", "00");
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ViwaHandle.SetLampState(gwID, viwaList, "ffffff", "ff");
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Afterwards puts every candidate lamp back to the state held in the oldViwas
				// snapshot.
				ArrayList<String> ids = getLampList(oldViwas);
				ArrayList<LampInfo> lamps = new ArrayList<LampInfo>();
				for(ViwaInfo info : oldViwas){
					if(ids.indexOf(info.getViwaID()) != -1){
						lamps.add((LampInfo) info);
					}
				}
				ViwaHandle.SetLampState(gwID, lamps);
			}
		}
	}
	
	class setLampFlickerInterface implements CustomInterface.ICallBack{
		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			// Always posts to the UI thread, so myhHandler is touched only there whichever thread
			// calls.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					myhHandler.removeCallbacks(myRun);
					myhHandler.postDelayed(myRun, 1000);
				}
			});
		}
	}
}
