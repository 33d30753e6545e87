/*
 * Shows the lamp groups stored for the current gateway in a list, and opens the control screen
 * that fits the device kinds in a tapped group. Each onResume reloads the gateway ID and the group
 * list and registers a receiver for "lightserver.viwa.update". It also starts FressThread, which
 * fetches devices off the main thread and then binds groups and devices into GroupMainAdapter on
 * the UI thread. The receiver repeats that reload when the broadcast arrives, and onPause
 * unregisters it. The scroll position saved when scrolling stops is restored after each background
 * rebind, and a feedback reply count decides whether the circle marker shows.
 */
package com.pelletia.ledo.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.DragTextActivity;
import com.pelletia.ledo.setting.SettingActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.viwa.lamp.WarmLampActivity;
import com.pelletia.ledo.viwa.lamp.WhiteLampActivity;
import com.pelletia.ledo.viwa.plug.PlugActivity;
import com.pelletia.ledo.widget.CustomCircle;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampGroup;
import com.pelletia.viwa.provider.LampGroupManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;

import java.util.ArrayList;

/**
 * 分组主页面
 * 
 */

public class GroupMainView extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private ListView listView;// 列表
	private GroupMainAdapter groupAdapter;// 列表适配器
	private ImageButton btnAdd;// 添加分组按钮
	private ImageButton settingBtn;
	private ArrayList<ViwaInfo> viwas;
	private ArrayList<LampGroup> lampGroupList;// 组灯信息
	private BroadcastReceiver viwaReceiver;
	private IntentFilter intentFilter;
	/**
	 * Empty until onResume reads the current gateway; the background fetch, the receiver and the
	 * item click all read it.
	 */
	private String mGatewayID = "";// 网关地址
	private FeedbackAgent agent;
	private Conversation conversation;
	private CustomCircle circle;

	/**
	 * First visible row index and that row's pixel offset, kept so FressThread can put the list
	 * back where it was after it rebinds the adapter.
	 */
	private int scrollPos = 0;
	private int scrollTop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_main_view);
		SysTool.setTextFontStyle(this, (TextView) findViewById(R.id.group_title),
				"AvenirNextLTPro-Bold.otf");

		btnAdd = (ImageButton) findViewById(R.id.group_add_btn);
		settingBtn = (ImageButton) findViewById(R.id.group_setting_btn);
		settingBtn.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.group_main_list);
		listView.setOnScrollListener(this);

		// 消息提醒小圆点
		circle = (CustomCircle) findViewById(R.id.circle);
		// Created empty here and filled only when FressThread posts its result, so the list shows
		// nothing until then.
		groupAdapter = new GroupMainAdapter();

		btnAdd.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		// conversation must exist before onResume, which reads its reply list to count new
		// replies.
		agent = new FeedbackAgent(this);
		conversation = agent.getDefaultConversation();
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.group_add_btn:
			intent.setClass(this, GroupModifyView.class);
			Bundle bundle = new Bundle();
			bundle.putString("group model", Parameter.GROUP_ADD);
			// viwas stays null until the first FressThread result is applied, so the add screen
			// gets whatever device list is current at tap time.
			bundle.putSerializable(Parameter.GROUP_LAMP, viwas);
			intent.putExtras(bundle);
			// Whatever the add screen changes, this screen reloads its groups in onResume when it
			// comes back to the front.
			startActivityForResult(intent, 20);
			break;
		case R.id.group_setting_btn:
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();		
		// The checks are tried in the order plug, white, colour, warm, and the first true one
		// picks the screen; a group mixing kinds matches none and the tap is ignored.
		boolean isAllPlug = SysTool.isAllPlug(lampGroupList.get(position).getLamp_list());
		boolean isAllWhiteLamp = SysTool.isAllWhiteLamp(lampGroupList.get(position).getLamp_list());
		boolean isAllColorLamp = SysTool.isAllColorLamp(lampGroupList.get(position).getLamp_list());
		boolean isAllWarmLamp = SysTool.isAllWarmLamp(lampGroupList.get(position).getLamp_list());
		if (isAllPlug) {
			// 分组中所有设备都是扩展模块时候，跳转到 PlugActivity 界面
			bundle.putString(Parameter.GROUP_NAME, lampGroupList.get(position).getGroup_name());
			intent.setClass(this, PlugActivity.class);
		} else if (isAllWhiteLamp) {
			// 分组中所有设备都是白灯时候，跳转到 WhiteLampActivity 界面
			intent.setClass(this, WhiteLampActivity.class);
			bundle.putString(Parameter.GROUP_NAME,lampGroupList.get(position).getGroup_name());
		} else if (isAllColorLamp) {
			// 分组中所有设备都是色灯时候，跳转到 DragTextActivity 界面
			intent.setClass(this, DragTextActivity.class);
			bundle.putString(Parameter.DRAG_TITLE,
					lampGroupList.get(position).getGroup_name());
		} else if (isAllWarmLamp) {
			// 分组中所有设备都是暖白灯时候，跳转到 WarmLampActivity 界面
            bundle.putString(Parameter.GROUP_NAME, lampGroupList.get(position).getGroup_name());
			intent.setClass(this, WarmLampActivity.class);
		} else {
			return;
		}
		// These extras are shared by all four target screens.
		bundle.putString(Parameter.DRAG_MODEL, "group model");
		bundle.putInt(Parameter.GROUP_ID,
				lampGroupList.get(position).getGroud_id());
		// The device type used to load group data comes from the first ID in the lamp list, which
		// is sound only because the checks above found the group to be a single kind.
		bundle.putSerializable(Parameter.LAMP_DATA_INFO, LampGroupManager
				.getGroupDataWithID(this, lampGroupList.get(position)
						.getGroud_id(), SysTool.getViwaTypeWithID(lampGroupList
						.get(position).getLamp_list().get(0))));

		// Passes the members that are online now, or every stored member if none is online.
		bundle.putStringArrayList("viwaid_list", getViwaListOnline(mGatewayID,
				lampGroupList.get(position).getLamp_list()));
		bundle.putString("GATEWAY_ID", mGatewayID);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/**
	 * 		get real online list: dbList ∩ onlineList,
	 * 		or the whole dbList when none of it is online
	 * 
	 * @param gatewayID
	 * @param allDbViwaList
	 */
	private ArrayList<String> getViwaListOnline(String gatewayID,
			ArrayList<String> allDbViwaList) {		
		ArrayList<String> partOnlineViwaList = new ArrayList<String>();
		ArrayList<String> allOnlineViwaList = new ArrayList<String>();
		
		// The online set always comes from getLampInfoWithGateWayID, whatever the net mode, unlike
		// FressThread and the receiver.
		ArrayList<ViwaInfo> ViwaInfoList = SysTool
				.orderViwaInfoList(ViwaHandle
						.getLampInfoWithGateWayID(gatewayID));
		for (ViwaInfo viwaInfo : ViwaInfoList) {
			allOnlineViwaList.add(viwaInfo.getViwaID());
		}
		
		// Keeps the stored order: stored [A,B,C] with online [B,D] gives [B]; stored [A] with
		// online [D] gives an empty list, so [A] is returned.
		for (String item : allDbViwaList) {			
			if (allOnlineViwaList.contains(item)) {
				partOnlineViwaList.add(item);
			}
		}
		
		if (partOnlineViwaList.size() != 0)
			return partOnlineViwaList;
		else
			return allDbViwaList;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// 接收新的消息回复的数量，大于0时显示小圆点，反之隐藏小圆点
		int count = SysTool.feedBackNewReplyCount(this,
				conversation.getReplyList());
		if (count > 0) {
			circle.setVisibility(View.VISIBLE);
		} else {
			circle.setVisibility(View.GONE);
		}

		// 获取网关地址
		mGatewayID = SysTool.getCurrentGatewayID(this);

		// If loading fails, lampGroupList keeps its previous value, which is null on the first
		// resume.
		try {
			lampGroupList = LampGroupManager.getLampGroupWithVGID(this,
					mGatewayID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A fresh receiver is registered on every resume and removed in onPause, so exactly one is
		// active while the screen is in front.
		viwaReceiver = new ViwaReceiver();// 设备数据库监听
		intentFilter = new IntentFilter();
		intentFilter.addAction("lightserver.viwa.update");
		registerReceiver(viwaReceiver, intentFilter);
		// The device fetch runs off the main thread; its result is applied to the views only
		// inside runOnUiThread.
		new FressThread().start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (viwaReceiver != null) {
			unregisterReceiver(viwaReceiver);
			// Clearing the field keeps a second onPause from unregistering the same receiver
			// twice.
			viwaReceiver = null;
		}
	}

	class FressThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Held in a final local so the Runnable can capture it; the viwas field itself is
			// assigned only on the UI thread.
			final ArrayList<ViwaInfo> fetched;
			// The net mode chooses where the device list comes from: the gateway lookup or the
			// direct list.
			if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
				fetched = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
			} else {
				fetched = ViwaHandle.getViwaListDirect(mGatewayID);
			}
			runOnUiThread(new Runnable() {
				public void run() {
					viwas = fetched;
					groupAdapter.setAdapter(GroupMainView.this, mGatewayID,
							lampGroupList, viwas);
					listView.setAdapter(groupAdapter);
					groupAdapter.notifyDataSetChanged();
					// Restores the row and offset saved by onScrollStateChanged.
					listView.setSelectionFromTop(scrollPos, scrollTop);
				}
			});
		}
	}

	class ViwaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// onReceive runs on the main thread, so here the fetch happens synchronously and no
			// scroll position is restored after rebinding.
			if (intent.getAction().equals("lightserver.viwa.update")) {
				try {
					lampGroupList = LampGroupManager.getLampGroupWithVGID(
							GroupMainView.this, mGatewayID);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
					viwas = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
				} else {
					viwas = ViwaHandle.getViwaListDirect(mGatewayID);
				}

				groupAdapter.setAdapter(GroupMainView.this, mGatewayID,
						lampGroupList, viwas);
				listView.setAdapter(groupAdapter);
				groupAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		SysTool.wantToExit(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The position is saved only when scrolling stops; getTop is negative when the first row
		// is partly scrolled off, e.g. -30 keeps that row shifted 30 pixels up.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			scrollPos = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			scrollTop = (v == null) ? 0 : v.getTop();
			listView.setSelectionFromTop(scrollPos, scrollTop);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
