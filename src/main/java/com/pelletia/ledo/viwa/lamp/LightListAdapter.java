/*
 * Shows a list of lamps, plugs and Wi-Fi plugs, each row with an on/off button, and sends each
 * toggle to its device from a background thread. Rows for listLights come first, and Wi-Fi plugs
 * follow at positions offset by listLights.size(). setLightAdater must be called before rows are
 * drawn, because it creates the row cache and builds lampMap, the per-device state that onClick
 * and the sender thread share. A tap flips the button, stores a pending command in that device's
 * LampSwitch and starts a LooperThread if none is running. The thread sends the command and
 * reports each result, either through the ICallBack on success or through the Handler as a toast.
 */
package com.pelletia.ledo.viwa.lamp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WifiPlugInfo;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Handler is an anonymous inner class and the row cache is keyed by Integer, which these lint
 * suppressions cover.
 */
@SuppressLint({"UseSparseArrays", "HandlerLeak"})
public class LightListAdapter extends BaseAdapter implements
		View.OnClickListener {

	private Context mContext;
	// Holds one inflated row per adapter position; getView ignores convertView, so a row keeps its
	// first-built content until setLightAdater replaces this map.
	private HashMap<Integer, View> talk_rowViewHm;
	// These devices take positions 0 to size-1; Wi-Fi plugs take the positions after them.
	private ArrayList<ViwaInfo> listLights;
	private ArrayList<WifiPlugInfo> wifiPlugInfos;
	// IDs that get the master badge whatever the lamp's own master flag says.
	private ArrayList<String> masterList;
	// Called from the sender thread, not the UI thread, when a command succeeds.
	private CustomInterface.ICallBack inter;
	private String mGatewayID = "";
	// Set and cleared under synchronized(this) in onClick and at the end of LooperThread; true
	// while a sender thread exists.
	private volatile boolean isRuningThead = false;
	// Number of full passes the sender thread makes over lampMap per run.
	private int doubleCheck = 2;
	// Keyed by device ID string, with Wi-Fi plug IDs turned into strings; each value holds one
	// device's switch state and pending command.
	private HashMap<String, LampSwitch> lampMap = new HashMap<String, LampSwitch>();

	// Tied to the Looper of the thread that builds the adapter, so the sender thread can show
	// toasts through it; what values 1 to 5 are the result codes LooperThread forwards.
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CustomToast.showToast(mContext, R.string.set_scene_busy, 3000);
				break;
			case 2:
				CustomToast.showToast(mContext, R.string.set_scene_error, 3000);
				break;
			case 3:
				CustomToast.showToast(mContext, R.string.set_scene_auth_error,
						3000);
				// The key dialog opens only when SysTool.showPwdDialog says none is showing.
				if (!SysTool.showPwdDialog) {
					SysTool.showSetKeyDialog(mContext, mGatewayID, false,
							false, false, false);
				}
				break;
			case 4:
				CustomToast.showToast(mContext, R.string.net_exception, 3000);
				// Besides the toast, it broadcasts "switch.net.mode" for whichever receiver
				// handles network switching.
				Intent intent = new Intent("switch.net.mode");
				mContext.sendBroadcast(intent);
				break;
			case 5:
				CustomToast.showToast(mContext, R.string.need_open_wlan_mode,
						3000);
				break;
			}
		}
	};

	// The lists stay null until setLightAdater runs, so getCount returns 0 until then.
	public LightListAdapter(Context mContent, CustomInterface.ICallBack inter) {
		this.mContext = mContent;
		this.inter = inter;
	}

	// Stores the given list references, rereads the current gateway ID, and discards both the row
	// cache and the old lampMap.
	public void setLightAdater(ArrayList<ViwaInfo> mlistLights,
			ArrayList<WifiPlugInfo> wifiPlugInfos, ArrayList<String> masterList) {
		mGatewayID = SysTool.getCurrentGatewayID(mContext);
		listLights = mlistLights;
		this.wifiPlugInfos = wifiPlugInfos;
		this.masterList = masterList;
		talk_rowViewHm = new HashMap<Integer, View>();
		initHashMap();
	}

	private void initHashMap() {
		lampMap = new HashMap<String, LampSwitch>();

		// i advances for every entry, even those of types with no map entry, so position always
		// equals the adapter position; with [type 26, type 30, type 21] and one Wi-Fi plug,
		// entries get positions 0 and 2, and the plug gets 3.
		int i = 0;
		if (listLights != null) {
			for (ViwaInfo item : listLights) {
				if ((item.getViwaType() == 26)
						|| (item.getViwaType() == 25)
						|| (item.getViwaType() == 27)) {
					LampSwitch ls = new LampSwitch();
					// A lamp that is off keeps recordBright at LAMP_OFF; otherwise its current
					// brightness is kept so turning it back on can restore it.
					if (((LampInfo) listLights.get(i)).getLampBright().equals(
							Parameter.LAMP_OFF)) {
						ls.switchStatus = 0;
						ls.recordBright = Parameter.LAMP_OFF;
					} else {
						ls.switchStatus = 1;
						ls.recordBright = ((LampInfo) listLights.get(i))
								.getLampBright();
					}
					ls.position = i;
					lampMap.put(item.getViwaID(), ls);
				} else if (item.getViwaType() == 21) {
					LampSwitch ls = new LampSwitch();
					if (((PlugInfo) listLights.get(i)).getPlugState() == 1) {
						ls.switchStatus = 1;
					} else {
						ls.switchStatus = 0;
					}
					ls.position = i;
					lampMap.put(item.getViwaID(), ls);
				}
				i++;
			}
		}
		if (wifiPlugInfos != null) {
			for (WifiPlugInfo info : wifiPlugInfos) {
				LampSwitch ls = new LampSwitch();
				// A Wi-Fi plug counts as off only for the exact state "00000000"; any other string
				// is on.
				if (info.getWifiPlugState().equals("00000000")) {
					ls.switchStatus = 0;
				} else {
					ls.switchStatus = 1;
				}
				ls.position = i;
				lampMap.put(info.getWifiPlugID() + "", ls);
				i++;
			}
		}
	}

	@Override
	public int getCount() {
		// Either list being null counts as zero rows.
		return (listLights == null ? 0 : listLights.size())
				+ (wifiPlugInfos == null ? 0 : wifiPlugInfos.size());
	}

	@Override
	public Object getItem(int position) {
		// No item objects or IDs are exposed; rows are reached only by position, through view
		// tags.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold mHolder;
		// A cached row is returned as is, so the data shown is the data present when that position
		// was first built.
		View rowView = talk_rowViewHm.get(position);
		if (rowView == null) {
			mHolder = new ViewHold();
			rowView = LayoutInflater.from(mContext).inflate(
					R.layout.light_item_layout, null);
			mHolder.mStatus = (Button) rowView
					.findViewById(R.id.light_view_item_slip_switch);
			mHolder.mImageView = (ImageView) rowView
					.findViewById(R.id.light_view_item_logo);
			// The adapter position is stored in each tag so onClick can find the device behind the
			// button.
			mHolder.mImageView.setTag(position);
			mHolder.master = (ImageView) rowView
					.findViewById(R.id.light_view_item_master);
			mHolder.mTextView = (TextView) rowView
					.findViewById(R.id.light_view_Item_name);
			SysTool.setTextFontStyle(mContext, mHolder.mTextView,
					"AvenirNextLTPro-Regular.otf");
			mHolder.mTextView.setTag(position);
			mHolder.mStatus.setTag(position);
			mHolder.mStatus.setOnClickListener(this);

			// A device row needs a non-empty listLights and a position inside it; otherwise the
			// Wi-Fi plug index is position minus listLights.size(), or position itself when
			// listLights is null or empty.
			if (listLights != null && listLights.size() != 0) {
				if (position <= listLights.size() - 1) {
					
					switch (listLights.get(position).getViwaType()) {
					case 26:
						mHolder.mImageView.setImageResource(R.drawable.light_color);
						// The badge shows if masterList names the lamp or the lamp's own master
						// flag is "01".
						if (masterList != null&&masterList.contains(listLights.get(position).getViwaID()))
							mHolder.master.setVisibility(View.VISIBLE);
						else{
							if(((LampInfo) listLights.get(position)).getLampMaster().equals("01")){
								mHolder.master.setVisibility(View.VISIBLE);
							}else{
								mHolder.master.setVisibility(View.GONE);
							}
						}
							
						break;
					case 27:
						mHolder.mImageView
								.setImageResource(R.drawable.warm_lamp);
						if (masterList != null&&masterList.contains(listLights.get(position).getViwaID()))
							mHolder.master.setVisibility(View.VISIBLE);
						else{
							if(((LampInfo) listLights.get(position)).getLampMaster().equals("01")){
								mHolder.master.setVisibility(View.VISIBLE);
							}else{
								mHolder.master.setVisibility(View.GONE);
							}
						}
						break;
					case 25:
						mHolder.mImageView
								.setImageResource(R.drawable.light_white);
						if (masterList != null&&masterList.contains(listLights.get(position).getViwaID()))
							mHolder.master.setVisibility(View.VISIBLE);
						else{
							if(((LampInfo) listLights.get(position)).getLampMaster().equals("01")){
								mHolder.master.setVisibility(View.VISIBLE);
							}else{
								mHolder.master.setVisibility(View.GONE);
							}
						}
						break;
					case 21:
						setIconFromPlugType(listLights.get(position).getViwaID(),mHolder.mImageView);
						break;
					default:
						mHolder.mImageView.setImageResource(R.drawable.light_color);
						break;
					}
					
					mHolder.mTextView.setText(ViwaManager.getViwaNameWithID(mContext, listLights.get(position).getViwaID()));
					if ((listLights.get(position).getViwaType() == 26)
							|| (listLights.get(position).getViwaType() == 27)
							|| (listLights.get(position).getViwaType() == 25)) {
						// Only the first two characters of the brightness string are compared with
						// LAMP_OFF here.
						if (((LampInfo) listLights.get(position))
								.getLampBright()
								.subSequence(0, 2)
								.equals(Parameter.LAMP_OFF)) {
							mHolder.mStatus
									.setBackgroundResource(R.drawable.plug_state_off);
						} else {
							mHolder.mStatus
									.setBackgroundResource(R.drawable.plug_state_on);
						}
					} else if (listLights.get(position).getViwaType() == 21) {
						if (((PlugInfo) listLights.get(position)).getPlugState() == 1) {
							mHolder.mStatus
									.setBackgroundResource(R.drawable.plug_state_on);
						} else {
							mHolder.mStatus
									.setBackgroundResource(R.drawable.plug_state_off);
						}
					}
				} else {// wifiplug
					mHolder.mImageView.setImageResource(R.drawable.wifi_socket_logo);
					// A Wi-Fi plug row shows its numeric ID as its name.
					mHolder.mTextView.setText(wifiPlugInfos.get(
							position - listLights.size()).getWifiPlugID() + "");
					if ((wifiPlugInfos.get(position - listLights.size())
							.getWifiPlugState()).equals("00000000")) {
						mHolder.mStatus
								.setBackgroundResource(R.drawable.plug_state_off);
					} else {
						mHolder.mStatus
								.setBackgroundResource(R.drawable.plug_state_on);
					}
				}
			} else {// wifiplug
				mHolder.mImageView.setImageResource(R.drawable.wifi_socket_logo);
				mHolder.mTextView
						.setText(wifiPlugInfos.get(position).getWifiPlugID()
								+ "");
				if ((wifiPlugInfos.get(position).getWifiPlugState()).equals("00000000")) {
					mHolder.mStatus
							.setBackgroundResource(R.drawable.plug_state_off);
				} else {
					mHolder.mStatus
							.setBackgroundResource(R.drawable.plug_state_on);
				}
			}
			rowView.setTag(mHolder);
			talk_rowViewHm.put(position, rowView);
		} else {
			mHolder = (ViewHold) rowView.getTag();
		}
		return rowView;
	}

	class ViewHold {
		TextView mTextView;
		Button mStatus;
		ImageView mImageView;
		ImageView master;
	}

	// Picks the icon from the plug's stored electric type; -1, 0 and any unlisted value all give
	// the generic plug icon, and -1 is what the sender thread stores for a plug with no saved
	// data.
	private void setIconFromPlugType(String mPlugID,ImageView mView){
		int mPlugType = ViwaManager.getPlugElectricTypeWithID(mContext, mPlugID);
		switch (mPlugType) {
		case -1:
		case 0:
			mView.setImageResource(R.drawable.plug_icon);
			break;
		case 1:
			mView.setImageResource(R.drawable.lamp_list_fridge);
			break;
		case 2:
			mView.setImageResource(R.drawable.lamp_list_fan);
			break;
		case 3:
			mView.setImageResource(R.drawable.lamp_list_lamp);
			break;
		case 4:
			mView.setImageResource(R.drawable.lamp_list_air_conditioner);
			break;
		case 5:
			mView.setImageResource(R.drawable.lamp_list_dispenser);
			break;
		case 6:
			mView.setImageResource(R.drawable.lamp_list_water_heater);
			break;
		case 7:
			mView.setImageResource(R.drawable.lamp_list_kettle_heater);
			break;
		case 8:
			mView.setImageResource(R.drawable.lamp_list_electric_cook);
			break;
		case 9:
			mView.setImageResource(R.drawable.lamp_list_microwave);
			break;
		case 10:
			mView.setImageResource(R.drawable.lamp_list_television);
			break;
		case 11:
			mView.setImageResource(R.drawable.lamp_list_game_machine);
			break;
		case 12:
			mView.setImageResource(R.drawable.lamp_list_iron);
			break;
		case 13:
			mView.setImageResource(R.drawable.lamp_list_wash_machine);
			break;
		default:
			mView.setImageResource(R.drawable.plug_icon);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.light_view_item_slip_switch:
			int pos = (Integer) v.getTag();
			String mbright = null;
			LampSwitch lampSw;

			if (listLights != null && listLights.size() != 0) {
				if (pos <= listLights.size() - 1) {
					lampSw = lampMap.get(listLights.get(pos).getViwaID());
					// Turning a lamp on restores recordBright, or LAMP_ON if none was kept; since
					// turning off never touches recordBright, a lamp loaded at brightness X sends
					// LAMP_OFF, then X again.
					if (lampSw.switchStatus == 0) {
						v.setBackgroundResource(R.drawable.plug_state_on);
						if ((listLights.get(pos).getViwaType() == 26)
								|| (listLights.get(pos).getViwaType() == 27)
								|| (listLights.get(pos).getViwaType() == 25)) {
							if(lampSw.recordBright.equals(Parameter.LAMP_OFF)){
								mbright = Parameter.LAMP_ON;
								lampSw.recordBright = Parameter.LAMP_ON;
							}else{
								mbright = lampSw.recordBright;
							}
						} else {
							mbright = Parameter.LAMP_ON;
						}

						lampSw.switchStatus = 1;
					} else {
						v.setBackgroundResource(R.drawable.plug_state_off);
						mbright = Parameter.LAMP_OFF;
						lampSw.switchStatus = 0;
					}
					// Written under the adapter lock, the same lock as the sender's
					// compare-and-clear, so a tap made while its previous command is in flight is
					// not wiped out.
					synchronized (this) {
						lampSw.first_buf = mbright;
					}
				} else {
					// Wi-Fi plugs sit after the device rows, so the offset is taken off before
					// looking up the plug ID.
					lampSw = lampMap.get(wifiPlugInfos.get(
							pos - listLights.size()).getWifiPlugID()
							+ "");
					if (lampSw.switchStatus == 0) {
						v.setBackgroundResource(R.drawable.plug_state_on);
						lampSw.switchStatus = 1;
						mbright = Parameter.LAMP_ON;
					} else {
						v.setBackgroundResource(R.drawable.plug_state_off);
						lampSw.switchStatus = 0;
						mbright = Parameter.LAMP_OFF;
					}
					synchronized (this) {
						lampSw.first_buf = mbright;
					}
				}
			} else {
				// With no device list, the position is already the Wi-Fi plug index.
				lampSw = lampMap.get(wifiPlugInfos.get(pos)
						.getWifiPlugID() + "");
				if (lampSw.switchStatus == 0) {
					v.setBackgroundResource(R.drawable.plug_state_on);
					lampSw.switchStatus = 1;
					mbright = Parameter.LAMP_ON;
				} else {
					v.setBackgroundResource(R.drawable.plug_state_off);
					lampSw.switchStatus = 0;
					mbright = Parameter.LAMP_OFF;
				}
				synchronized (this) {
					lampSw.first_buf = mbright;
				}
			}

			// Only one sender thread is started; a command queued while it runs is picked up
			// before it stops.
			synchronized (this) {
				if (!isRuningThead) {
					isRuningThead = true;
					LooperThread mThread = new LooperThread();
					mThread.start();
				}
			}
			break;
		}

	}

	// Per-device state: position is the adapter position, switchStatus is 0 off or 1 on, first_buf
	// is the pending command or null, and recordBright is the lamp brightness to restore on
	// switching on.
	class LampSwitch {
		int position = 0;
		int switchStatus = 0;
		volatile String first_buf;
		String recordBright = Parameter.LAMP_OFF;
	}

	// Sends every pending switch command to its device, passing over the map doubleCheck times
	class LooperThread extends Thread {

		/**
		 * Any exception ends the run; it clears isRuningThead and starts no further thread.
		 */
		@Override
		public void run() {
			try {
				isRuningThead = true;
				// A command queued after its key was passed is sent on the next pass, or by the
				// restart check once all passes end.
				for (int i = 0; i < doubleCheck; i++) {
					Iterator<String> ite = lampMap.keySet().iterator();
					while (ite.hasNext()) {
						String key = ite.next();
						LampSwitch lampSw = lampMap.get(key);
						// Each pending command is sent once per visit. first_buf is cleared after
						// the result is handled unless a newer one replaced it, then 300 ms pass.
						while (lampSw.first_buf != null) {
							// The snapshot is used after sending to tell whether a newer tap has
							// replaced this command.
							String sentBuf = lampSw.first_buf;
							int result = -1;
							if (listLights != null && listLights.size() > 0) {
								if (lampSw.position <= listLights.size() - 1) {
									switch (listLights.get(lampSw.position)
											.getViwaType()) {
									case 21:
										// Plugs get up to two attempts with switchStatus; on
										// success the stored plug record gets pstate and delay 0,
										// or a new record with electric type -1 is made, and is
										// saved under its current name.
										for (int j = 0; j < 2; j++) {

											result = ViwaHandle.setPlugState(
													mGatewayID,
													listLights
															.get(lampSw.position)
															.getViwaID(),
													0, lampSw.switchStatus);

											if (result == 0) {
												PlugDataInfo mPlugDataInfo = (PlugDataInfo) ViwaManager
														.getViwaDataWithID(
																mContext,
																listLights
																		.get(lampSw.position)
																		.getViwaID(),
																21);
												if (mPlugDataInfo == null) {
													mPlugDataInfo = new PlugDataInfo();
													mPlugDataInfo
															.setElectricType(-1);
													mPlugDataInfo
															.setViwaid(listLights
																	.get(lampSw.position)
																	.getViwaID());
													mPlugDataInfo
															.setViwatype(21);
												}
												mPlugDataInfo
														.setDelay(0L);
												mPlugDataInfo
														.setPstate(lampSw.switchStatus);
												ViwaManager
														.updateViwaNameOrAdd(
																mContext,
																mGatewayID,
																listLights
																		.get(lampSw.position)
																		.getViwaID(),
																ViwaManager
																		.getViwaNameWithID(
																				mContext,
																				listLights
																						.get(lampSw.position)
																						.getViwaID()),
																mPlugDataInfo,
																21);
											}
											if (result == 0)
												break;
										}
										break;
									case 25:
									case 26:
									case 27:
										// Lamps get up to two attempts; a colour of "000000" is
										// sent as "ffffff", and the brightness is read from
										// first_buf at call time, so a tap made since the snapshot
										// sends the newer value.
										for (int j = 0; j < 2; j++) {
											result = ViwaHandle
													.SetLampState(
															mGatewayID,
															listLights.get(
																	lampSw.position)
																	.getViwaID(),
															((LampInfo) listLights
																	.get(lampSw.position))
																	.getLampColor()
																	.equals("000000") ? "ffffff"
																	: ((LampInfo) listLights
																			.get(lampSw.position))
																			.getLampColor(),
															lampSw.first_buf);
											if (result == 0) {
												break;
											}
										}
										break;
									}
								} else {

									// A Wi-Fi plug gets a single attempt, with state "00000001" or
									// "00000000" taken from switchStatus.
									long id = wifiPlugInfos.get(
											lampSw.position - listLights.size())
											.getWifiPlugID();
									ArrayList<Long> idList = new ArrayList<Long>();
									idList.add(id);
									result = ViwaHandle.ViwaSetAllWifiSocketState(
											idList,
											lampSw.switchStatus == 1 ? "00000001"
													: "00000000");
									Log.d("qjp", "------wifiplug result1:"
											+ result);
								}
							} else {
								long id = wifiPlugInfos.get(lampSw.position)
										.getWifiPlugID();
								ArrayList<Long> idList = new ArrayList<Long>();
								idList.add(id);
									
								result = ViwaHandle.ViwaSetAllWifiSocketState(
										idList,
										lampSw.switchStatus == 1 ? "00000001"
												: "00000000");
								Log.d("qjp", "------wifiplug result2:"
										+ result);
							}

							// 0 updates the model and calls back, and 1 to 4 go to the Handler;
							// any other value, such as -1 when no branch sent anything, is
							// ignored.
							switch (result) {
							case 0:
								if (listLights != null && listLights.size() > 0) {
									if (lampSw.position <= listLights.size() - 1) {
										// The type is read again through SysTool by ID, not from
										// the list entry; a successful Wi-Fi plug send updates
										// nothing here.
										switch (SysTool
												.getViwaTypeWithID(listLights
														.get(lampSw.position)
														.getViwaID())) {
										case 21:
											// Plugs report switchStatus, while all three lamp
											// types report type 26 with the brightness string; the
											// list entry is also updated so later reads see the
											// new state.
											inter.CallBack(21,
													lampSw.position,
													lampSw.switchStatus);
											((PlugInfo) listLights
													.get(lampSw.position))
													.setPlugState((lampSw.first_buf
															.equals(Parameter.LAMP_ON)) ? 1
															: 0);
											break;
										case 25:
										case 26:
										case 27:
											inter.CallBack(
													26,
													lampSw.position,
													lampSw.first_buf);
											((LampInfo) listLights
													.get(lampSw.position))
													.setLampBright(lampSw.first_buf);
											break;
										}
									}
								}
								break;
							case 1:
								handler.sendEmptyMessage(1);
								break;
							case 2:
								handler.sendEmptyMessage(2);
								break;
							case 3:
								Log.d("qjp", "=======lamp===auth error");
								// On an auth error the key from the default gateway is set again;
								// only if that fails is an analytics event logged (outside debug
								// mode) and the key prompt shown.
								long mKey = SysTool
										.getKeyFromDefaultGateway(mContext,mGatewayID);
								int ret = SysTool.setKeyForGateway(mContext, mGatewayID,String.valueOf(mKey));
								if (ret!=0) {
									if (!UserEvent.EVENT_DEBUG_MODE) {
										if (mKey == 0) {
											MobclickAgent
													.onEvent(
															mContext,
															"PWDDEBUG_SetLampState_NOPWD");
										} else {
											MobclickAgent
													.onEvent(
															mContext,
															"PWDDEBUG_SetLampState_HASPWD");
										}
									}
									handler.sendEmptyMessage(3);
								}
								break;
							case 4:
								// In intranet mode with Wi-Fi connected the result is message 4;
								// otherwise a lost network, or network plus open WLAN, gives 4,
								// and only network up with WLAN mode closed gives 5.
								if (Parameter.IntraNetModel == ViwaLib
										.ViwaGetNetMode()
										&& SysTool.isWifiConnected(mContext)) {
									handler.sendEmptyMessage(4);
								} else {
									boolean isNetworkReady = SysTool
											.isNetworkConnecting(mContext);
									boolean isOpenWLan = SysTool
											.isOpenWLanMode(mGatewayID);
									if (isNetworkReady && isOpenWLan) {
										handler.sendEmptyMessage(4);
									} else if (!isNetworkReady) {
										handler.sendEmptyMessage(4);
									} else if (!isOpenWLan) {
										handler.sendEmptyMessage(5);
									}
								}
								break;
							}

							// Clears the command only if it is still the one sent; if a tap
							// replaced it, the loop sends the newer one on the next turn.
							synchronized (LightListAdapter.this) {
								if (sentBuf.equals(lampSw.first_buf)) {
									lampSw.first_buf = null;
								}
							}
							// Waits 300 ms after every send, including before resending a newer
							// command for the same key; InterruptedException here ends the run
							// through the catch.
							Thread.sleep(300L);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				isRuningThead = false;
				return;
			}
			// Done under the same lock as onClick's start check, so no second thread starts
			// alongside; commands queued after the last pass went by start a fresh thread.
			synchronized (LightListAdapter.this) {
				isRuningThead = false;
				if (hasPendingCommand()) {
					isRuningThead = true;
					new LooperThread().start();
				}
			}
		}
	}

	public void mNotifyDataSetChanged() {
		notifyDataSetChanged();
	}

	// Any exception during the scan, for example from the map changing, is printed and treated as
	// nothing pending.
	private boolean hasPendingCommand() {
		try {
			for (LampSwitch ls : lampMap.values()) {
				if (ls.first_buf != null) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
