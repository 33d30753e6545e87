/*
 * Shows one wifi plug, or a group of plugs, as a lamp image that the user taps to switch the plug
 * on or off, and opens the time task list for it. The intent extras supply the model, the plug ID
 * list and the starting state. A tap sets stateBuf and starts SetWifiPlugStateThread, which sends
 * the state to every ID through ViwaHandle. Any non-zero result code goes to handler, which shows
 * a toast on the main thread. A registered broadcast receiver re-reads the socket list and redraws
 * the lamp from the first ID's reported state.
 */
package com.pelletia.ledo.wifiplug;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.timetask.TimeTaskListActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WifiPlugInfo;

import java.util.ArrayList;

public class WifiPlugActivity extends Activity implements View.OnClickListener{

	/**
	 * wifi plug layout 
	 */
	
	
	private TextView plugTitle;
	private ImageButton renameBtn;
	
	private ImageView plugStatuView;
	
	
	
	/**
	 * Set from the extras: "group model", "light model" or another value. It chooses the title and
	 * which buttons stay visible, and is passed on to the time task list.
	 */
	private String model ;
	/**
	 * Parsed from the "viwaid_list" extra; the first entry gives the title and is the only ID
	 * checked when a broadcast arrives.
	 */
	private ArrayList<Long> wifiIdList;

	/**
	 * True while a SetWifiPlugStateThread is inside its loop; a thread started then finds it set
	 * and returns without sending.
	 */
	private boolean isLockThread = false;
	
	private final int DO_NOTHING = 0;
	private final int SET_PLUG_ON = 1;
	private final int SET_PLUG_OFF = 2;
	/**
	 * Pending request read by the worker thread, which resets it to DO_NOTHING after each send.
	 */
	private int stateBuf = DO_NOTHING;
	
	/**
	 * Message code that handler turns into a "don't click so fast" toast.
	 */
	private final int NOT_CLICK_SO_FAST = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
 
		setContentView(R.layout.wifi_plug_layout);
		
		plugTitle = (TextView) findViewById(R.id.wifi_plug_title);
		renameBtn = (ImageButton )findViewById(R.id.wifi_plug_rename);
		renameBtn.setOnClickListener(this);
		
		((ImageButton)findViewById(R.id.wifi_plug_return)).setOnClickListener(this);
		ImageButton mTimeSet = ((ImageButton)findViewById(R.id.wifi_plug_timer_button));
		mTimeSet.setOnClickListener(this);
		
		
		plugStatuView = (ImageView)findViewById(R.id.wifi_plug_status_view);
		plugStatuView.setOnClickListener(this);
		
		
		
		//get bundle for model to init plug model
		Bundle bundle = getIntent().getExtras();
		// Must be present, because equals is called on it below.
		model = bundle.getString(Parameter.DRAG_MODEL);
		// Each string must parse as a long, or Long.parseLong throws NumberFormatException and
		// onCreate fails.
		wifiIdList = getWifiIDList(bundle.getStringArrayList("viwaid_list"));
		isWifiPlugOn = bundle.getBoolean("wifi_plug_is_on");
		
		//init status view 
		if(isWifiPlugOn){
			plugStatuView.setBackgroundResource(R.drawable.white_lamp_on);
		}else {
			plugStatuView.setBackgroundResource(R.drawable.white_lamp_off);
		}
		
		
		// Group model hides rename and uses the group name as title; light model uses the first
		// ID; any other model also hides the timer button.
		if(model.equals("group model")){
			renameBtn.setVisibility(View.GONE);
			String gNmae = bundle.getString(Parameter.GROUP_NAME);			
			plugTitle.setText(gNmae);
		}else if(model.equals("light model")){
			plugTitle.setText(""+ wifiIdList.get(0));

		}else{
			mTimeSet.setVisibility(View.GONE);
			plugTitle.setText(""+ wifiIdList.get(0));
		}
		
		
		filter = new IntentFilter();
		filter.addAction("lightserver.get.wifi.socket.update");
		// Registered here and unregistered in onDestroy.
		this.registerReceiver(myReceiver, filter);
	
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean isWifiPlugOn = true;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wifi_plug_rename:
			CustomToast.showToast(this, "it not support now", 3000);
			break;
		case R.id.wifi_plug_return:
			this.finish();
			break;

		case R.id.wifi_plug_status_view:

			//use to switch lamp status view 
			if(isWifiPlugOn){
				// The image changes at once, before the device answers; isWifiPlugOn itself flips
				// only when the thread gets result 0.
				plugStatuView.setBackgroundResource(R.drawable.white_lamp_off);
				stateBuf = SET_PLUG_OFF;
			}else {
				plugStatuView.setBackgroundResource(R.drawable.white_lamp_on);
				stateBuf = SET_PLUG_ON;
			}
			//apply the requested state on a background thread
			SetWifiPlugStateThread thread = new SetWifiPlugStateThread();
			// A tap during an existing thread's one-second pause leaves a new stateBuf, which that
			// running loop sends on its next pass.
			thread.start();
			
			break;
			
		case R.id.wifi_plug_timer_button:
			//open the time task list in wifi plug mode
			Intent mintent = new Intent();
			mintent.putExtra(Parameter.TIME_TASK_MODE, model);
			
			if(model.equals("group model")){
				mintent.putExtra(Parameter.GROUP_NAME, plugTitle.getText().toString());
			}
			//viwa list
			mintent.putExtra("wifi_plug_mode", true);
			// IDs go back to strings for the intent, e.g. [12, 34] becomes ["12", "34"].
			mintent.putExtra("VIWA_LIST", transformStringList(wifiIdList));
			mintent.setClass(this, TimeTaskListActivity.class);
			startActivity(mintent);
			break;
		default:
			break;
		}
	}
	
	
	
	private ArrayList<String> transformStringList(ArrayList<Long> list){
		ArrayList<String> newList = new ArrayList<String>();
		for (Long id : list) {
			newList.add(""+id);
		}
		return newList;
	}
	
	private ArrayList<Long> getWifiIDList(ArrayList<String> list) {
		ArrayList<Long> newList = new ArrayList<Long>();
		for (String item : list) {
			newList.add(Long.parseLong(item));
		}
		return newList;
	}

	
	private IntentFilter filter = null;
	private LightReciver myReceiver = new LightReciver() {

		// Only the first ID is matched. State "00000000" means off, and any other string means on.
		// An empty or null list shows the offline toast.
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			
			if (wifiIdList != null && wifiIdList.size() > 0) {
				
			
				ArrayList<WifiPlugInfo> wifiPlugList = ViwaHandle
						.ViwaGetWifiSocketList(ViwaLib.ViwaGetNetMode());
				if (wifiPlugList != null && wifiPlugList.size() != 0) {
					for (WifiPlugInfo item : wifiPlugList) {
						if (item.getWifiPlugID() == wifiIdList.get(0)) {
							if (item.getWifiPlugState().equals("00000000")) {
								isWifiPlugOn = false;
								plugStatuView.setBackgroundResource(R.drawable.white_lamp_off);
							}else{
								isWifiPlugOn = true;
								plugStatuView.setBackgroundResource(R.drawable.white_lamp_on);

							}
						}
					}

				} else {
					CustomToast.showToast(WifiPlugActivity.this, R.string.wifi_socket_offline, 3000);
				}
			}
		};
	};

	@Override
	protected void onDestroy() {
		
		if(filter != null && myReceiver !=null){
			this.unregisterReceiver(myReceiver);
			// Nulled so that a later check skips unregistering again.
			myReceiver = null;
		}
	
		super.onDestroy();
	}

	class SetWifiPlugStateThread extends Thread{
		
		@Override
		public void run() {
			super.run();
			if(isLockThread == false){
				isLockThread = true;
				// Repeats while a request is pending: send, handle the result, clear stateBuf,
				// then sleep 1 s to space out commands.
				while(stateBuf != DO_NOTHING){
					// "00000001" requests on and "00000000" off, for all IDs in the list; a return
					// of 0 counts as success.
					int statusBuf = ViwaHandle.ViwaSetAllWifiSocketState(wifiIdList, stateBuf == SET_PLUG_ON?"00000001":"00000000");
					switch (statusBuf) {
					//if success change plug status 
					case 0:
						isWifiPlugOn = !isWifiPlugOn;
						break;
					//other status tip the user 
					default:
						// Posted to handler, which runs handleMessage on the thread that created
						// it, so the toast is shown from there.
						handler.sendEmptyMessage(statusBuf);
						break;
					}
					
					stateBuf = DO_NOTHING;
					//use to limit the action
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				isLockThread = false;
			}
			

		}
	};
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			// Codes 1 to 4 re-query the sockets: an empty or null list shows offline, otherwise a
			// network-exception toast; other codes show nothing.
			switch (msg.what) {
			
			case NOT_CLICK_SO_FAST:
				CustomToast.showToast(WifiPlugActivity.this, R.string.wifi_socket_not_click_fast, 3000);
				break;
				
			case 1:
			case 2:
			case 3:
			case 4:
				 ArrayList<WifiPlugInfo> wifiPlugList = ViwaHandle.ViwaGetWifiSocketList(ViwaLib.ViwaGetNetMode());
				 if(wifiPlugList == null || wifiPlugList.size()==0){
					 CustomToast.showToast(WifiPlugActivity.this, getString(R.string.wifi_socket_offline), 3000);
				 }else{
					 CustomToast.showToast(WifiPlugActivity.this, getString(R.string.net_exception), 3000);
				 }
			
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
		
		
	};
	
}
