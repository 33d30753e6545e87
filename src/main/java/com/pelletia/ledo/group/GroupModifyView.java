/*
 * Lets the user create a group of lamps or plugs on the current gateway, or rename, re-member or
 * delete an existing one. onCreate reads the device list and mode from the Intent extras, fixes a
 * device type, and hands everything to GroupModifyAdapter. onResume then starts FressThread, which
 * reloads the devices and rebuilds the adapter on the UI thread. Each selection change reported
 * through InterCallback reaches myRun after a 500 ms debounce; myRun either records the selection
 * in oldList or starts flickerThread to flash the chosen devices. Saving checks the name and
 * selection and then writes through LampGroupManager.
 */
package com.pelletia.ledo.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.PlugMultiInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampGroupManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 添加和修改群组。
 */
public class GroupModifyView extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	private ImageButton saveBtn;
	private ImageButton retBtn;
	private ImageButton delBtn;
	private RelativeLayout delBackground;
	private TextView titleText;
	private Spinner spinnerTitle;
	private ListView listview;
	private EditText groupNameText;
	private CheckBox selectAll;
	// 原来的数据
	private volatile ArrayList<String> oldList;
	private GroupModifyAdapter adapter;
	private ArrayAdapter<?> spinnerAdapter;
	private String groupNick = "";
	private ArrayList<ViwaInfo> lampInfoList;
	/**
	 * Stored device IDs of the group being edited; stays null in add mode, so every adapter
	 * rebuild then passes null.
	 */
	private ArrayList<String> dbLampList = null;
	private CustomInterface.ICallBack inter;
	/**
	 * True when an existing group was opened; onClick uses it to choose between adding a group and
	 * updating groupID.
	 */
	private boolean editModel = false;
	private int groupID;
	/**
	 * Passed to every setAdapter call; onCheckedChanged sets it to 1 or 2 only for its own
	 * rebuild.
	 */
	private int selectAllStatus = 0;
	private int viwaType = 26;// 默认的灯类型为彩色灯
	/**
	 * Every gateway read and write in this class is scoped by this ID; onCreate and onResume
	 * refresh it.
	 */
	private String mGatewayID = "";
	// 主灯的的list
	private ArrayList<String> mastLampList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_modify_view);
		oldList = new ArrayList<String>();
		inter = new InterCallback();
		listview = (ListView) findViewById(R.id.group_modify_light_list);
		listview.setOnItemClickListener(this);
		saveBtn = (ImageButton) findViewById(R.id.group_modify_ok);
		saveBtn.setOnClickListener(this);
		retBtn = (ImageButton) findViewById(R.id.group_modify_return);
		retBtn.setOnClickListener(this);
		delBtn = (ImageButton) findViewById(R.id.group_modify_delete);
		delBtn.setOnClickListener(this);
		delBackground = (RelativeLayout) findViewById(R.id.group_del_black_background);
		titleText = (TextView) findViewById(R.id.group_modify_title);
		SysTool.setTextFontStyle(this, titleText, "AvenirNextLTPro-Bold.otf");
		spinnerTitle = (Spinner) findViewById(R.id.group_modify_spinner);
		spinnerAdapter = ArrayAdapter.createFromResource(this,
				R.array.viwaType, R.layout.my_spinner);
		spinnerAdapter.setDropDownViewResource(R.layout.myspinner_dropdown);
		spinnerTitle.setAdapter(spinnerAdapter);
		spinnerTitle.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
		groupNameText = (EditText) findViewById(R.id.group_modify_name);
		SysTool.setEditTextFontStyle(this, groupNameText, "AvenirNextLTPro-Bold.otf");
		groupNameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		selectAll = (CheckBox) findViewById(R.id.group_modify_light_check_all);
		selectAll.setOnCheckedChangeListener(this);
		//获取网关ID
		mGatewayID = SysTool.getCurrentGatewayID(this);
		// Any "group model" value other than GROUP_ADD opens edit mode, which also expects the
		// group name, ID and stored device list in the extras.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// copyViwaDataToLampInfoList keeps only the four known device types and clones each entry
		// before the adapter sees it.
		lampInfoList = copyViwaDataToLampInfoList((ArrayList<ViwaInfo>) bundle
				.getSerializable(Parameter.GROUP_LAMP));
		adapter = new GroupModifyAdapter();
		titleText.setVisibility(View.VISIBLE);
		if (bundle.getString("group model").equals(Parameter.GROUP_ADD)) {
			titleText.setText(R.string.add_group);
			// 添加群组不能选择类型
			spinnerTitle.setVisibility(View.GONE);
			delBtn.setVisibility(View.GONE);
			delBackground.setVisibility(View.GONE);
			editModel = false;
			// If the list holds several kinds, a dialog opens and viwaType stays as it is until
			// the user picks; the pick calls spinnerTitle.setSelection, and
			// SpinnerXMLSelectedListener rebuilds the adapter.
			showKindDevice(lampInfoList);
			// mastLampList is still unset at this point because FressThread only fills it after
			// onResume.
			adapter.setAdapter(this, inter, lampInfoList, null, 0, viwaType,
					mastLampList);
		} else {
			titleText.setText(groupNick);
			editModel = true;
			// Edit mode keeps the type fixed; it is derived from the stored IDs just below.
			spinnerTitle.setEnabled(false);
			groupNick = bundle.getString(Parameter.GROUP_NAME);
			groupNameText.setText(groupNick);
			groupNameText.setSelection(groupNick.length());
			groupNameText.clearFocus();
			groupID = bundle.getInt(Parameter.GROUP_ID);
			dbLampList = bundle.getStringArrayList(Parameter.GROUP_DB_LAMP);
			viwaType = getViwaTypeSetSelection(dbLampList);
			// Types outside these four codes leave the title as set above.
			switch (viwaType) {
			case 25:
				titleText.setText(R.string.viwa_white_lamp);
				break;
			case 26:
				titleText.setText(R.string.viwa_color_lamp);
				break;
			case 27:
				titleText.setText(R.string.warm_lamp);
				break;
			case 21:
				titleText.setText(R.string.plug);
				break;
			}
			adapter.setAdapter(this, inter, lampInfoList, dbLampList, 0,
					viwaType, mastLampList);
		}
		listview.setAdapter(adapter);
		adapter.mNotifyDataSetChanged();
	}

	/**
	 * 判断当前选择的list与上次选择的list是否相同，相同则返回true，不相同返回false,并把老数据换成新数据
	 */
	private boolean isSameList() {
		boolean flag = false;
		ArrayList<String> newList = adapter.getAllChooseItem();
		if (newList.size() == oldList.size() && newList.containsAll(oldList)) {
			flag = true;
		} else
			oldList = newList;
		return flag;
	}

	/**
	 * 显示上次选择的当前实时选择的灯的取交集的结果
	 */
	private ArrayList<String> getRealTimeSelect() {
		// Keeps the IDs in oldList that are still ticked, in oldList order. Example: oldList
		// [a,b,c] with [c,a] ticked gives [a,c]. An empty result stops the flash loop.
		ArrayList<String> newList = new ArrayList<String>();
		ArrayList<String> selectList = adapter.getAllChooseItem();
		for (String id : oldList) {
			if (selectList.contains(id)) {
				newList.add(id);
			}
		}
		return newList;
	}

	/**
	 * 获取其他插座的list
	 */
	private ArrayList<ViwaInfo> getMulPlugDevList(String gwID,
			ArrayList<String> devList, boolean isOn) {
		// Fetches the current state of each multi-plug and sets entries 2 and 3 of its state map
		// to 1 or 0, with their delays set to 0. A null or empty input returns null.
		if (devList != null && devList.size() > 0) {
			ArrayList<ViwaInfo> list = new ArrayList<ViwaInfo>();
			PlugMultiInfo mInfo;
			for (String id : devList) {
				mInfo = ViwaHandle.getMultiPlugState(gwID, id);
				if (isOn) {
					// 点亮
					mInfo.getMultiState().put(2, 1);
					mInfo.getMultiDelay()
							.put(2, (long) 0);
					mInfo.getMultiState().put(3, 1);
					mInfo.getMultiDelay().put(3,
							(long) 0);
				} else {
					mInfo.getMultiState().put(2, 0);
					mInfo.getMultiDelay()
							.put(2, (long) 0);
					mInfo.getMultiState().put(3, 0);
					mInfo.getMultiDelay().put(3,
							(long) 0);
				}
				list.add(mInfo);
			}
			return list;
		} else
			return null;
	}

	/**
	 * 获取插座的list
	 */
	private ArrayList<ViwaInfo> getPlugByDevList(String gwID,
			ArrayList<String> devs, boolean isOn) {
		// Builds a new PlugInfo of type 21 for each ID, with state 1 or 0 and a delay of 0. A null
		// or empty input returns null.
		if (devs != null && devs.size() > 0) {
			ArrayList<ViwaInfo> list = new ArrayList<ViwaInfo>();
			PlugInfo plug;
			for (String id : devs) {
				plug = new PlugInfo();
				plug.setViwaID(id);
				plug.setGateWayID(gwID);
				plug.setPlugState(isOn ? 1 : 0);
				plug.setPlugDelay((long) 0);
				plug.setViwaType(21);
				list.add(plug);
			}
			return list;
		} else
			return null;
	}

	/**
	 * 判断是否有多种设备
	 * 
	 * @param mViwainfo
	 */
	private void showKindDevice(ArrayList<ViwaInfo> mViwainfo) {
		boolean havePlug = false;
		boolean haveColorLamp = false;
		boolean haveWarmLamp = false;
		boolean haveWhiteLamp = false;
		// An empty or missing list falls back to the color type (26) at spinner position 0.
		if (mViwainfo == null || mViwainfo.size() == 0) {
			spinnerTitle.setSelection(0);
			viwaType = 26;
			return;
		}
		for (ViwaInfo v : mViwainfo) {
			switch (v.getViwaType()) {
			case 21:// 如果有插座添加
				havePlug = true;
				break;
			case 26:// 如果有彩灯添加
				haveColorLamp = true;
				break;
			case 27:// 如果有暖灯添加
				haveWarmLamp = true;
				break;
			case 25:// 如果有白灯添加
				haveWhiteLamp = true;
				break;
			}
		}
		// The choice dialog appears when several kinds are present. With one kind, that kind is
		// taken, in the order color, warm, white, plug.
		if ((haveColorLamp ? 1 : 0) + (haveWhiteLamp ? 1 : 0) + (havePlug ? 1 : 0) + (haveWarmLamp ? 1 : 0) > 1) {
			final CharSequence[] items = {
					getString(R.string.viwa_color_lamp),
					getString(R.string.viwa_white_lamp),
					getString(R.string.warm_lamp), getString(R.string.plug) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_group_device_type);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// Preselects the dialog row matching the current type. Rows use the spinner order: 0
			// color, 1 white, 2 warm, 3 plug.
			int check = 0;
			if (viwaType == 26)
				check = 0;
			else if (viwaType == 25)
				check = 1;
			else if (viwaType == 27)
				check = 2;
			else if (viwaType == 21)
				check = 3;
			builder.setSingleChoiceItems(items, check,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							spinnerTitle.setSelection(which);
							if (which == 0)
								viwaType = 26;
							else if (which == 1)
								viwaType = 25;
							else if (which == 2)
								viwaType = 27;
							else if (which == 3)
								viwaType = 21;
							dialog.dismiss();
						}
					});
			builder.show();

		} else {
			if (haveColorLamp) {
				spinnerTitle.setSelection(0);
				viwaType = 26;
			} else if (haveWarmLamp) {
				spinnerTitle.setSelection(2);
				viwaType = 27;
			} else if (haveWhiteLamp) {
				spinnerTitle.setSelection(1);
				viwaType = 25;
			} else if (havePlug) {
				spinnerTitle.setSelection(3);
				viwaType = 21;
			} else {
				spinnerTitle.setSelection(0);
				viwaType = 26;
			}
		}
	}

	/**
	 * Only the first stored ID is examined, and the spinner is moved as a side effect. Example:
	 * "27…" selects position 2 and returns 27. Any prefix other than 25, 26 or 27 is taken as a
	 * plug (21).
	 */
	private int getViwaTypeSetSelection(ArrayList<String> dbLampList) {
		int type;
		if (dbLampList == null || dbLampList.size() <= 0) {
			spinnerTitle.setSelection(0);
			type = 26;
			return type;
		}
		if (dbLampList.get(0).startsWith("26")) {
			spinnerTitle.setSelection(0);
			type = 26;
		} else if (dbLampList.get(0).startsWith("27")) {
			spinnerTitle.setSelection(2);
			type = 27;
		} else if (dbLampList.get(0).startsWith("25")) {
			spinnerTitle.setSelection(1);
			type = 25;
		} else
		// 认为是插座
		{
			spinnerTitle.setSelection(3);
			type = 21;
		}
		return type;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// selectAllStatus is 2 when checked and 1 when unchecked for this one rebuild, then 0 again so
		// that later rebuilds keep the single ticks made after it. Unchecking also empties oldList,
		// so the next comparison starts from nothing.
		if (isChecked) {
			selectAllStatus = 2;
		} else {
			selectAllStatus = 1;
			oldList = new ArrayList<String>();
		}
		// The full rebuild reapplies the tick state to all rows, and a new ListView adapter makes
		// the rows redraw.
		adapter.setAdapter(this, inter, lampInfoList, dbLampList,
				selectAllStatus, viwaType, mastLampList);
		selectAllStatus = 0;
		listview.setAdapter(adapter);
		adapter.mNotifyDataSetChanged();
	}

	/**
	 * 回调函数
	 */
	class InterCallback implements CustomInterface.ICallBack {

		private static final long serialVersionUID = 1L;

		@Override
		public void CallBack(Object... result) {
			// Debounces bursts of ticks. Each callback cancels the pending run and schedules a new
			// one, so ticks at 0, 200 and 400 ms give a single run at 900 ms.
			myhHandler.removeCallbacks(myRun);
			myhHandler.postDelayed(myRun, 500);		}

	}

	/**
	 * Flashes the selected devices so they can be found physically, and repeats the flashing while
	 * the selection keeps changing between passes.
	 */
	class flickerThread extends Thread {
		@Override
		public void run() {
			super.run();
			// While this flag is set, myRun starts no second thread. Every exit path below clears
			// it.
			flickerThreadLock = true;
			while (!isSameList()) {
				// 闪灯没有成功或者单灯
				flickerCount = 0;
				// isSameList has just made oldList the latest selection; curList pins that
				// snapshot for this pass.
				ArrayList<String> curList = oldList;
				ArrayList<String> lineDevs = new ArrayList<String>();
				// Only selected devices that the gateway currently lists are flashed. A null
				// device list, an empty selection or no reachable selected device ends the thread.
				ArrayList<ViwaInfo> devs = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
				if (null == devs) {
					flickerThreadLock = false;
					return;
				}
				for (int i = 0; i < devs.size(); i++) {
					lineDevs.add(devs.get(i).getViwaID());
				}
				ArrayList<String> setDevs = new ArrayList<String>();
				if (null != curList && curList.size() > 0) {
					for(String id:curList){
						if(lineDevs.contains(id)){
							setDevs.add(id);
						}
					}
				}else{
					flickerThreadLock = false;
					return;
				}
				if(setDevs.size()==0){
					flickerThreadLock = false;
					return;
				}
				// With flickerMaxCount at 3, one pass does up to three half-cycles of 400 ms off
				// and 400 ms on, about 2.4 s in all.
				while (flickerCount < flickerMaxCount) {
					ArrayList<String> realTimeList = getRealTimeSelect();
					// Rechecked before each half-cycle, so unticking everything mid-flash stops at
					// once.
					if (null == realTimeList || realTimeList.size()==0) {
						// 所有灯都被取消选中,就不闪了
						break;
					}
					// The first ID's prefix picks the command for the whole list: 21 plugs, 22
					// multi-plugs, or 25/26/27 lamps. The lamp calls differ only in their last
					// argument between the two half-cycles.
					if(curList.get(0).startsWith("21")){
						ViwaHandle.setViwaState(mGatewayID, getPlugByDevList(mGatewayID, realTimeList, false));
					}else if(curList.get(0).startsWith("22")){
						ViwaHandle.setViwaState(mGatewayID, getMulPlugDevList(mGatewayID, realTimeList, false));
					}else if(curList.get(0).startsWith("26")||
							curList.get(0).startsWith("27")||
							curList.get(0).startsWith("25")){
						ViwaHandle.SetLampState(mGatewayID, realTimeList, "ffffff", "19");
					}
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					realTimeList = getRealTimeSelect();
					if (null == realTimeList || realTimeList.size()==0) {
						// 所有灯都被取消选中,就不闪了
						break;
					}
					// The second half uses the full curList, while the first half used only the
					// still-ticked IDs.
					if(curList.get(0).startsWith("21")){
						ViwaHandle.setViwaState(mGatewayID, getPlugByDevList(mGatewayID, curList, true));
					}else if(curList.get(0).startsWith("22")){
						ViwaHandle.setViwaState(mGatewayID, getMulPlugDevList(mGatewayID, curList, true));
					}else if(curList.get(0).startsWith("26")||
							curList.get(0).startsWith("27")||
							curList.get(0).startsWith("25")){
						ViwaHandle.SetLampState(mGatewayID, curList, "ffffff", "ff");
					}
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					flickerCount++;
				}
			}
			// 所有都有了
			ArrayList<ViwaInfo> lamps = new ArrayList<ViwaInfo>();
			for(ViwaInfo vi:lampInfoList){
				if(oldList.indexOf(vi.getViwaID())!=-1){
					lamps.add(vi);
				}
			}
			ViwaHandle.setViwaState(mGatewayID, lamps);
			flickerThreadLock = false;
		}
	}

	/**
	 * spinner选择
	 */
	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, long id) {
			// Positions match the dialog rows in showKindDevice. The list is rebuilt so that it
			// shows the chosen type.
			switch (position) {
			case 0:
				viwaType = 26;
				break;
			case 1:
				viwaType = 25;
				break;
			case 2:
				viwaType = 27;
				break;
			case 3:
				viwaType = 21;
				break;
			}
			adapter.setAdapter(GroupModifyView.this, inter, lampInfoList,
					dbLampList, selectAllStatus, viwaType, mastLampList);
			listview.setAdapter(adapter);
			adapter.mNotifyDataSetChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * 接口回调
	 */
	private Handler myhHandler = new Handler();
	/**
	 * When the adapter needs no flashing, the selection is only recorded in oldList. Otherwise a
	 * flash thread starts if none is running, but the first such request after creation is skipped
	 * via firstTimeNotFlicker.
	 */
	private Runnable myRun = new Runnable() {

		@Override
		public void run() {
			if(!adapter.isNeedFlicker()){
				oldList = adapter.getAllChooseItem();
			}else{
				// 马上回调并修改闪灯锁，导致数据更新
				if(!flickerThreadLock){
					if(firstTimeNotFlicker){
						firstTimeNotFlicker = false;
					}else{
						new flickerThread().start();						
					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_modify_return:
			finish();
			break;
		case R.id.group_modify_ok:
			// Validation runs in order: the name is not blank, it is not already used on this
			// gateway, and at least one device is ticked. Each failure shows a dialog and keeps
			// the screen open.
			String mgroupName = groupNameText.getText().toString().trim();
			if (mgroupName.length() == 0) {
				warningDialog(getString(R.string.group_name_empty));
				break;
			}
			ArrayList<String> groupNames = LampGroupManager.getGroupNameList(
					this, mGatewayID);
			// A group's own current name does not count as a clash, so an edit can keep its name.
			// In add mode groupNick is "", which a trimmed non-empty name can never equal.
			if (groupNames != null && groupNames.contains(mgroupName)
					&& !mgroupName.equals(groupNick)) {
				warningDialog(getString(R.string.group_name_have_used));
				break;
			}
			ArrayList<String> lampList = adapter.getAllChooseItem();
			if (lampList.size() == 0) {
				warningDialog(getString(R.string.group_no_light));
				break;
			}
			if (!editModel) {
				LampGroupManager.addLampGroup(this, mGatewayID, mgroupName,
						lampList, viwaType, null);
			} else {
				// A rename is written only when the trimmed name changed; the member list is
				// written on every save.
				if (!groupNick.equals(groupNameText.getText().toString().trim())) {
					LampGroupManager.updataLampGroup(GroupModifyView.this,
							groupID, groupNameText.getText().toString().trim());
				}
				LampGroupManager.updataLampGroup(GroupModifyView.this, groupID,
						lampList);
			}
			finish();
			break;
		case R.id.group_modify_delete:
			warningDeleteDialogGroup(getString(R.string.sure_to_del_group));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping anywhere on a row flips that row's checkbox, the same as tapping the box itself.
		CheckBox ckBox = (CheckBox) view.findViewById(R.id.group_modify_light_check);
		if (ckBox.isChecked()) {
			ckBox.setChecked(false);
		} else {
			ckBox.setChecked(true);
		}
	}

	/**
	 * Runs only after the user confirms in warningDeleteDialogGroup, and closes the screen
	 * afterwards.
	 */
	private void deleteCurrentGroupData() {
		LampGroupManager.deleteLampGroup(this, groupID);
		finish();
	}

	/**
	 * 删除群组的确认对话框
	 * 
	 * @param msg
	 */
	private void warningDeleteDialogGroup(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips).setMessage(msg);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteCurrentGroupData();
			}
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 注意的对话框
	 * 
	 * @param msg
	 */
	private void warningDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips).setMessage(msg);
		builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 复制灯和插座的信息
	 * 
	 * @param tmpBuf
	 *            要复制的信息
	 */
	private ArrayList<ViwaInfo> copyViwaDataToLampInfoList(
			ArrayList<ViwaInfo> tmpBuf) {
		// A null input gives an empty list, and entries of any other type are dropped. Types 25,
		// 26 and 27 are cast to LampInfo and type 21 to PlugInfo before cloning.
		ArrayList<ViwaInfo> ret = new ArrayList<ViwaInfo>();
		if (null == tmpBuf) {
			return ret;
		}
		for (int index = 0; index < tmpBuf.size(); ++index) {
			switch (tmpBuf.get(index).getViwaType()) {
			case 26:
			case 27:
			case 25:
				ret.add((ViwaInfo) ((LampInfo) tmpBuf.get(index)).clone());
				break;
			case 21:
				ret.add((ViwaInfo) ((PlugInfo) tmpBuf.get(index)).clone());
				break;
			}
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Re-read on each resume so that FressThread and later commands use the gateway current at
		// that moment.
		mGatewayID = SysTool.getCurrentGatewayID(this);
		(new FressThread()).start();
	}

	/**
	 * Reloads the device list off the UI thread. In intranet mode it also loads mastLampList and
	 * uses the direct device query; otherwise it uses the per-gateway lamp list. Either result is
	 * ordered by SysTool.
	 */
	class FressThread extends Thread {
		@Override
		public void run() {
			super.run();
			if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
				mastLampList = SysTool.getMasterLampList(GroupModifyView.this,
						true);
				lampInfoList = SysTool
						.orderViwaInfoList(copyViwaDataToLampInfoList(ViwaHandle
								.getViwaListDirect(mGatewayID)));
			} else {
				lampInfoList = SysTool
						.orderViwaInfoList(copyViwaDataToLampInfoList(ViwaHandle
								.getLampInfoWithGateWayID(mGatewayID)));
			}
			// After onDestroy, isDestroy is set and the views are no longer touched. Android
			// requires view updates on the UI thread, hence runOnUiThread.
			if (!isDestroy) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.setAdapter(GroupModifyView.this, inter,
								lampInfoList, dbLampList, selectAllStatus,
								viwaType, mastLampList);
						listview.setAdapter(adapter);
						adapter.mNotifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Number of off/on half-cycle pairs in each flickerThread pass.
	 */
	private final int flickerMaxCount = 3;
	/**
	 * Set while a flickerThread runs, so myRun will not start another one.
	 */
	private boolean flickerThreadLock = false;
	/**
	 * Counts completed half-cycle pairs in the current pass and is reset to 0 at the start of each
	 * pass.
	 */
	private int flickerCount = 0;
	/**
	 * Makes myRun skip the first request to flash and start threads only on later ones.
	 */
	private boolean firstTimeNotFlicker = true;
	/**
	 * Set in onDestroy so that a late FressThread result is not applied to a finished activity.
	 */
	private boolean isDestroy = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroy = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
