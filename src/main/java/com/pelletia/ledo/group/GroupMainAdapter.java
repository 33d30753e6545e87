/*
 * Fills a list of device groups, each row with a name, an edit button and an on/off button, and
 * sends on/off commands for whole groups to a gateway. setAdapter stores the gateway ID, groups
 * and device states and builds lampMap, one LampSwitch per plug or lamp group keyed by list
 * position. A tap on a status button flips that entry, marks it pending and starts LooperThread
 * unless one is flagged as running. The thread sends pending entries, stores successful states
 * through LampGroupManager and reports failure codes to the handler. The edit button opens
 * GroupModifyView for result with request code 22.
 */
package com.pelletia.ledo.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampGroup;
import com.pelletia.viwa.provider.LampGroupManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 功能：群组主页面的适配器
 * 
 */
public class GroupMainAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private ArrayList<LampGroup> groupList;
	/**
	 * Shared by the UI thread and LooperThread: set before a thread starts and cleared when it
	 * ends, so taps during a run only mark entries pending.
	 */
	private volatile boolean isRuningThead = false;
	/**
	 * Keys are groupList indices; a group whose first member is not of type 21, 25, 26 or 27 gets
	 * no entry.
	 */
	private HashMap<Integer, LampSwitch> lampMap;
	private String gwID;
	private ArrayList<ViwaInfo> viwas;

	/**
	 * Must be called before the list is shown or tapped; each call rebuilds lampMap and drops any
	 * pending taps.
	 */
	public void setAdapter(Context context, String gatewayID,
			ArrayList<LampGroup> groupList, ArrayList<ViwaInfo> Line) {
		this.context = context;
		this.groupList = groupList;
		this.isRuningThead = false;
		this.gwID = gatewayID;
		this.viwas = Line;

		initHash(this.viwas);
	}

	/**
	 * Takes state from the group's stored data when present, otherwise from matching entries of
	 * Line. A plug group reads the device equal to its first member; a lamp group reads any
	 * member, the last match winning. Plug state 0 maps to 0 and any other value to 1, e.g. 2
	 * gives 1; a plug group with no data and no match keeps -1.
	 */
	private void initHash(ArrayList<ViwaInfo> Line) {
		lampMap = new HashMap<Integer, LampSwitch>();
		if (groupList == null || groupList.size() == 0) {
			return;
		}

		int pos = 0;
		for (LampGroup item : groupList) {
			LampSwitch info = new LampSwitch();
			info.devList = item.getLamp_list();
			info.groupID = item.getGroud_id();

			// 根据群组的第一个设备来判断群组类型
			switch (SysTool.getViwaTypeWithID(item.getLamp_list().get(0))) {
			case 21:
				if (item.getGroupViwaDataInfo() == null) {
					if (Line != null) {
						for (ViwaInfo viwaInfo : Line) {
							if (viwaInfo.getViwaID().equals(
									item.getLamp_list().get(0))) {
								info.switchStatus = (((PlugInfo) viwaInfo)
										.getPlugState() == 0) ? 0 : 1;
							}
						}
					}
				} else {
					info.switchStatus = (((PlugDataInfo) item
							.getGroupViwaDataInfo()).getPstate() == 0) ? 0 : 1;
				}
				lampMap.put(pos, info);

				break;

			case 25:
			case 26:
			case 27:
				LampDataInfo data = (LampDataInfo) item.getGroupViwaDataInfo();
				if (data == null) {
					if (Line != null) {
						for (ViwaInfo viwaInfo : Line) {
							if (item.getLamp_list().contains(
									viwaInfo.getViwaID())) {
								info.color = ((LampInfo) viwaInfo)
										.getLampColor();
								info.bright = ((LampInfo) viwaInfo)
										.getLampBright();
							}
						}
					}
				} else {
					info.color = ((LampDataInfo) item.getGroupViwaDataInfo())
							.getLampColor();
					info.bright = ((LampDataInfo) item.getGroupViwaDataInfo())
							.getLampBright();
				}

				// Lamp on/off follows brightness alone: LAMP_OFF means off, anything else on.
				if (info.bright.equals(Parameter.LAMP_OFF)) {
					info.switchStatus = 0;
				} else {
					info.switchStatus = 1;
				}
				lampMap.put(pos, info);

				break;

			}
			// pos advances for every group, including those with no entry, so keys stay aligned
			// with groupList.
			pos++;
		}
	}

	public int getCount() {
		return (groupList != null) ? groupList.size() : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Rows are recycled through the groupItem holder kept in the view tag. The status button's
	 * look is taken from viwas, not from lampMap; a group with no members or no matching device
	 * shows off.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		groupItem group = new groupItem();

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.group_adapter_view, null);
			group.logo = (ImageView) convertView
					.findViewById(R.id.group_main_light_logo);

			group.edit = (ImageButton) convertView
					.findViewById(R.id.group_main_light_edit);
			group.status = (Button) convertView
					.findViewById(R.id.group_main_light_status);
			group.name = (TextView) convertView
					.findViewById(R.id.group_main_light_name);

			SysTool.setTextFontStyle(context, group.name, "AvenirNextLTPro-Regular.otf");

			convertView.setTag(group);
		} else {
			group = (groupItem) convertView.getTag();
		}

		if (SysTool.isAllWhiteLamp(groupList.get(position).getLamp_list())) {
			group.logo.setBackgroundResource(R.drawable.group_tab);
		} else {
			group.logo.setBackgroundResource(R.drawable.group_tab);
		}

		switch (groupList.get(position).getGroud_type()) {
		case 21:
			ArrayList<String> mList1 = groupList.get(position).getLamp_list();
			if (mList1 != null && mList1.size() > 0) {
				// 开关状态为首个匹配设备的状态
				if (viwas != null) {
					boolean isSet = false;
					for (ViwaInfo item : viwas) {
						if (!mList1.contains(item.getViwaID())) {
							continue;
						}

						if (((PlugInfo) item).getPlugState() == 0) {
							group.status
									.setBackgroundResource(R.drawable.plug_state_off);
						} else {
							group.status
									.setBackgroundResource(R.drawable.plug_state_on);
						}

						isSet = true;
						break;
					}
					if (!isSet) {
						group.status
								.setBackgroundResource(R.drawable.plug_state_off);
					}
				} else {
					group.status
							.setBackgroundResource(R.drawable.plug_state_off);
				}
			} else {
				group.status.setBackgroundResource(R.drawable.plug_state_off);
			}

			break;

		case 25:
		case 26:
		case 27:
			ArrayList<String> mList = groupList.get(position).getLamp_list();
			if (mList != null && mList.size() > 0) {
				boolean isSet = false;
				// 开关状态为首个匹配灯泡的状态
				if (viwas != null) {
					for (ViwaInfo item : viwas) {
						if (!mList.contains(item.getViwaID())) {
							continue;
						}

						if (((LampInfo) item).getLampBright().equals(
								Parameter.LAMP_OFF)) {
							group.status
									.setBackgroundResource(R.drawable.plug_state_off);
						} else {
							group.status
									.setBackgroundResource(R.drawable.plug_state_on);
						}

						isSet = true;
						break;
					}

					if (!isSet) {
						group.status
								.setBackgroundResource(R.drawable.plug_state_off);
					}
				} else {
					group.status
							.setBackgroundResource(R.drawable.plug_state_off);
				}
			} else {
				group.status.setBackgroundResource(R.drawable.plug_state_off);
			}

			break;

		}
		group.name.setText(groupList.get(position).getGroup_name());
		group.edit.setOnClickListener(this);
		// Tags are reset on every bind because recycled views move between rows; onClick uses them
		// to find the group and its lampMap entry.
		group.edit.setTag(position);
		group.status.setOnClickListener(this);
		group.status.setTag(position);

		return convertView;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_main_light_edit:
			int pos1 = (Integer) v.getTag();
			Intent intent = new Intent();
			intent.setClass(context, GroupModifyView.class);

			Bundle bundle = new Bundle();

			bundle.putStringArrayList(Parameter.GROUP_DB_LAMP,
					groupList.get(pos1).getLamp_list());
			bundle.putString(Parameter.GROUP_NAME, groupList.get(pos1)
					.getGroup_name());
			bundle.putString("group model", Parameter.GROUP_EDIT);
			bundle.putInt(Parameter.GROUP_ID, groupList.get(pos1).getGroud_id());
			intent.putExtras(bundle);
			((Activity) context).startActivityForResult(intent, 22);
			break;
		case R.id.group_main_light_status:
			int pos = (Integer) v.getTag();
			LampSwitch mSwitch = lampMap.get(pos);

			// Toggles 0 and 1; an unknown -1 becomes 0, since only 0 maps to 1.
			mSwitch.switchStatus = (mSwitch.switchStatus == 0) ? 1 : 0;

			// Any non-null first_buf marks this entry as pending for LooperThread, which clears it
			// before sending.
			mSwitch.first_buf = "qjp";

			if (mSwitch.switchStatus == 1) {
				v.setBackgroundResource(R.drawable.plug_state_on);
			} else {
				v.setBackgroundResource(R.drawable.plug_state_off);
			}

			// Only one sender thread is started at a time; taps during a run are picked up by its
			// loop.
			if (!isRuningThead) {
				isRuningThead = true;
				LooperThread mThread = new LooperThread();
				mThread.start();
			}
			break;
		}
	}

	class groupItem {
		ImageView logo;
		TextView name;
		ImageButton edit;
		Button status;
	}

	/**
	 * switchStatus is -1 until known, 0 off, 1 on; a non-null first_buf means a send is pending.
	 */
	class LampSwitch {
		ArrayList<String> devList;
		int groupID;
		int position = 0;
		int switchStatus = -1;
		String color = "ffffff";
		String bright = "ff";

		String first_buf;
	}

	class LooperThread extends Thread {

		/**
		 * Fetches the gateway's device list once and addresses only members found in it. The map
		 * is walked twice so entries marked during the first pass are still sent. Each pending
		 * entry gets up to two attempts, and the first success stores the new state through
		 * LampGroupManager. A plug entry with state -1, a plug group with no online member, or a
		 * lamp entry with no colour ends the whole run.
		 */
		@Override
		public void run() {
			try {
				isRuningThead = true;

				ArrayList<ViwaInfo> devs = ViwaHandle
						.getLampInfoWithGateWayID(gwID);
				ArrayList<String> onlineDevs = new ArrayList<String>();

				if (devs != null) {
					for (int i = 0; i < devs.size(); i++) {
						onlineDevs.add(devs.get(i).getViwaID());
					}
				}

				final int doubleCheck = 2;
				for (int i = 0; i < doubleCheck; i++) {
					Iterator<Integer> iter = lampMap.keySet().iterator();
					while (iter.hasNext()) {
						int key = iter.next();
						LampSwitch lampSwitch = lampMap.get(key);
						// The loop body starts by clearing first_buf. An entry is therefore
						// sent again only if it is re-tapped while it is being sent.
						while (lampSwitch.first_buf != null) {
							lampSwitch.first_buf = null;
							int ret_code = -1;

							switch (SysTool.getViwaTypeWithID(lampSwitch.devList
									.get(0))) {
							case 21:
								if (lampSwitch.switchStatus == -1) {
									lampSwitch.first_buf = null;
									isRuningThead = false;
									return;
								}

								for (int j = 0; j < doubleCheck; j++) {
									ArrayList<ViwaInfo> plugs = getPlugDataInfo(
											onlineDevs, lampSwitch);
									if (plugs == null || plugs.size() <= 0) {
										lampSwitch.first_buf = null;
										isRuningThead = false;
										return;
									}
									ret_code = ViwaHandle.setViwaState(gwID,
											plugs);

									if (ret_code == 0) {
										LampGroupManager.updataLampGroup(
												context,
												lampSwitch.groupID,
												getViwaDataByLampSwitch(key,
														lampSwitch),
												SysTool.getViwaTypeWithID(lampSwitch.devList.get(0)));
										break;
									}
								}

								break;

							case 25:
							case 26:
							case 27:
								if (lampSwitch.color == null) {
									lampSwitch.first_buf = null;
									isRuningThead = false;
									return;
								}

								for (int j = 0; j < doubleCheck; j++) {
									ArrayList<String> setDevs = new ArrayList<String>();
									for (String item : lampSwitch.devList) {
										if (onlineDevs.contains(item)) {
											setDevs.add(item);
										}
									}
									// Black is sent as white, and switching on a lamp whose
									// brightness is LAMP_OFF sends LAMP_ON; switching off always
									// sends LAMP_OFF. E.g. colour ff0000, brightness 80: status 1
									// sends ff0000 and 80, status 0 sends ff0000 and LAMP_OFF.
									ret_code = ViwaHandle
											.SetLampState(
													gwID,
													setDevs,
													(lampSwitch.color
															.equals("000000")) ? "ffffff"
															: lampSwitch.color,
													(lampSwitch.switchStatus == 1) ? ((lampSwitch.bright
															.equals(Parameter.LAMP_OFF)) ? Parameter.LAMP_ON
															: lampSwitch.bright)
															: Parameter.LAMP_OFF);
									if (ret_code == 0) {
										LampGroupManager
												.updataLampGroup(
														context,
														lampSwitch.groupID,
														getViwaDataByLampSwitch(
																key, lampSwitch),
														SysTool.getViwaTypeWithID(lampSwitch.devList
																.get(0)));
										break;
									}
								}
								break;
							}

							// Codes 1 and 2 go straight to the handler; code 3 re-applies the key
							// of the default gateway and, only if that returns nonzero, logs an
							// analytics event outside debug mode and sends 3.
							switch (ret_code) {
							case 1:
								handler.sendEmptyMessage(1);
								break;

							case 2:
								handler.sendEmptyMessage(2);
								break;

							case 3:
								long mKey = SysTool.getKeyFromDefaultGateway(
										context, gwID); // 0:表示无密码
								int ret = SysTool.setKeyForGateway(context,
										gwID, String.valueOf(mKey));
								if (ret != 0) {

									// 统计已设置密码：0表示无密码
									if (!UserEvent.EVENT_DEBUG_MODE) {
										if (mKey == 0) {
											MobclickAgent
													.onEvent(
															context,
															"PWDDEBUG_SetLampState_NOPWD");
										} else {
											MobclickAgent
													.onEvent(
															context,
															"PWDDEBUG_SetLampState_HASPWD");
										}
									}
									handler.sendEmptyMessage(3);
								}
								break;

							case 4:
								if ((Parameter.IntraNetModel == ViwaLib
										.ViwaGetNetMode())
										&& SysTool.isWifiConnected(context)) // 局域网内
								{
									handler.sendEmptyMessage(4);
									break;
								}

								boolean isNetworkReady = SysTool
										.isNetworkConnecting(context);
								boolean isOpenWLan = SysTool
										.isOpenWLanMode(gwID);

								// Intranet with Wi-Fi, no network, or network with open WLAN mode
								// all give 4; only a connected network without open WLAN mode
								// gives 5.
								if (isNetworkReady && isOpenWLan) {
									handler.sendEmptyMessage(4);
								} else if (!isNetworkReady) {
									handler.sendEmptyMessage(4);
								} else if (!isOpenWLan) {
									handler.sendEmptyMessage(5);
								}
								break;
							}

							// A 300 ms pause follows each send before the entry is checked again.
							Thread.sleep(300);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, an interrupted sleep included, ends the run; the flag is cleared so
				// a later tap can start a new thread.
				e.printStackTrace();
				isRuningThead = false;
			}

			isRuningThead = false;
		}
	}

	/**
	 * Builds a record from the first device in viwas that belongs to the group, typed by the
	 * group's first member; returns null when viwas is null, no member matches or the type is not
	 * 21, 25, 26 or 27.
	 */
	private ViwaDataInfo createViwaDataInfo(LampSwitch mSwitch) {
		if (viwas != null) {
			for (ViwaInfo viwaInfo : viwas) {
				if (mSwitch.devList.contains(viwaInfo.getViwaID())) {
					switch (SysTool.getViwaTypeWithID(mSwitch.devList.get(0))) {
					case 21:
						PlugDataInfo pInfo = new PlugDataInfo();
						pInfo.setDelay(((PlugInfo) viwaInfo).getPlugDelay());
						pInfo.setPstate(((PlugInfo) viwaInfo).getPlugState());
						pInfo.setViwaGateway(gwID);
						pInfo.setViwatype(SysTool.getViwaTypeWithID(mSwitch.devList
								.get(0)));
						pInfo.setViwaid(viwaInfo.getViwaID());

						return pInfo;
					case 25:
					case 26:
					case 27:
						LampDataInfo info = new LampDataInfo();
						info.setLampBright(((LampInfo) viwaInfo).getLampBright());
						info.setLampColor(((LampInfo) viwaInfo).getLampColor());
						info.setViwaGateway(gwID);
						info.setViwatype(SysTool.getViwaTypeWithID(mSwitch.devList
								.get(0)));
						info.setViwaid(viwaInfo.getViwaID());

						return info;
					}

					break;
				}
			}
		}

		return null;
	}

	/**
	 * Uses the group's stored record, falling back to one built from viwas, then sets its on/off
	 * part: a plug gets state 0 or 1 with delay 0, a lamp gets LAMP_OFF or its brightness, with
	 * LAMP_OFF raised to LAMP_ON. Returns null when neither source exists.
	 */
	private ViwaDataInfo getViwaDataByLampSwitch(int pos, LampSwitch mSwitch) {
		ViwaDataInfo viwaDataInfo = groupList.get(pos).getGroupViwaDataInfo();

		if (viwaDataInfo == null) {
			viwaDataInfo = createViwaDataInfo(mSwitch);
		}

		if (viwaDataInfo == null) {
			return null;
		}

		switch (groupList.get(pos).getGroud_type()) {
		case 21:
			if (mSwitch.switchStatus == 0) {
				((PlugDataInfo) viwaDataInfo).setPstate(0L);
			} else {
				((PlugDataInfo) viwaDataInfo).setPstate(1L);
			}

			((PlugDataInfo) viwaDataInfo).setDelay(0L);

			break;

		case 25:
		case 26:
		case 27:
			if (mSwitch.switchStatus == 0) {
				((LampDataInfo) viwaDataInfo).setLampBright(Parameter.LAMP_OFF);
			} else {
				((LampDataInfo) viwaDataInfo)
						.setLampBright((mSwitch.bright.equals(Parameter.LAMP_OFF)) ? Parameter.LAMP_ON
								: mSwitch.bright);
			}
			break;

		}

		return viwaDataInfo;
	}

	/**
	 * One PlugInfo per member listed as online, with delay 0 and the switch's state; empty when no
	 * member is online.
	 */
	private ArrayList<ViwaInfo> getPlugDataInfo(ArrayList<String> onlineDevs,
			LampSwitch mSwitch) {
		ArrayList<ViwaInfo> plugs = new ArrayList<ViwaInfo>();

		for (String item : mSwitch.devList) {
			if (onlineDevs.contains(item)) {
				PlugInfo info = new PlugInfo();
				info.setViwaID(item);
				info.setGateWayID(gwID);
				info.setViwaType(21);
				info.setPlugDelay(0L);
				info.setPlugState(mSwitch.switchStatus);
				plugs.add(info);
			}
		}

		return plugs;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
	 * LooperThread's messages are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 3 opens the gateway key dialog unless one is already showing; code 5 shows a
			// toast asking to open WLAN mode for 3000 ms.
			switch (msg.what) {
			case 3: // 密码错误
				if (!SysTool.showPwdDialog)
					SysTool.showSetKeyDialog(context, gwID, false, false,
							false, false);
				break;
			case 5:
				CustomToast.showToast(context,
						R.string.need_open_wlan_mode, 3000);
				break;
			}
		}
	};
}
