/*
 * Lets the user name a plug and pick the kind of appliance plugged into it, then saves both and
 * opens the matching control screen. onCreate reads the plug id and a PlugDataInfo from the
 * launching Intent, fills in the current name and builds the list through MyAdapter. MyAdapter
 * keeps one row per position and records the tapped row in chooseIndex, which onClick reads when
 * the confirm button is pressed. Confirming checks the name, requires a selection and stores the
 * type and name through ViwaManager. It then starts PlugActivity for the first type or
 * SuperPlugMultiActivity for any other, and closes.
 */
package com.pelletia.ledo.viwa.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlugGuidDeviceActivity extends Activity implements View.OnClickListener {
	private EditText nameEdit;
	/**
	 * Gateway whose device names are checked for duplicates.
	 */
	private String gwID = "";
	private TextView title;
	private String plugID = ""; // 当前插座id
	/**
	 * Comes from the Intent extras; its electric type is set on confirm, and it is passed on to
	 * the next screen.
	 */
	private PlugDataInfo plugDataInfo;
	private MyAdapter adapter;
	private ArrayList<Integer> types;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_device_view);

		gwID = SysTool.getCurrentGatewayID(this);

		listView = (ListView) findViewById(R.id.home_device_listview);
		((ImageButton) findViewById(R.id.home_device_return)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.home_device_modify_ok)).setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.super_plug_name);
		// Input is cut at 30 characters as it is typed.
		nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				30) });

		// 顶部显示设备名字
		title = (TextView) findViewById(R.id.plug_guid_device_title);

		// 获得外部传入的viwaid
		plugID = getIntent().getStringExtra("viwaid");

		// 获得设备名字
		nameEdit.setText(ViwaManager.getViwaNameWithID(this, plugID));
		// 顶部显示设备名
		title.setText(plugID);

		// 获得设备信息
		plugDataInfo = (PlugDataInfo) getIntent().getExtras().getSerializable(
				Parameter.LAMP_DATA_INFO);

		types = new ArrayList<Integer>();
		initType(); // 初始化类型
		
		// Built after initType, which replaces types with a new list, so the adapter holds the
		// filled list of codes 0..13.
		adapter = new MyAdapter(this, types);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	private void initType() {
		// Each code equals its position, so the adapter's selected position serves directly as the
		// electric type.
		types = new ArrayList<Integer>();
		types.add(0);
		types.add(1);
		types.add(2);
		types.add(3);
		types.add(4);
		types.add(5);
		types.add(6);
		types.add(7);
		types.add(8);
		types.add(9);
		types.add(10);
		types.add(11);
		types.add(12);
		types.add(13);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// 返回
		case R.id.home_device_return:
			finish();
			break;

		// 修改
		case R.id.home_device_modify_ok:
			// The checks run in order: empty name, then a name taken on this gateway, then no
			// selection. Each shows a toast and stops without saving.
			String newName = nameEdit.getText().toString().trim();

			int index = adapter.getChooseIndex();
			if (newName.length() == 0) {
				CustomToast.showToast(this, R.string.super_plug_name_empty, 1000);
				break;
			} else {
				String dbName = ViwaManager
						.getViwaNameWithID(this, plugID);
						
				ArrayList<String> devNames = ViwaManager.getViwaNameList(
						this, gwID);

				// A name already in the list is still accepted when it is this plug's stored name
				// or equals its id; any other taken name is refused.
				if (!(devNames == null) && devNames.contains(newName)
						&& !newName.equals(dbName)) {
					if(!newName.equals(plugID)){
						CustomToast.showToast(this, R.string.device_name_have_used,
							1000);
						break;
					}
				}
			}

			if (index == -1) {
				// get用户选中的类型，如果是没选中，提示用户
				CustomToast.showToast(this, R.string.super_select_electric_type, 2000);
				break;
			}
			// 判断是冰箱还是别的，冰箱是一般插座1-1，别的为超级插座1-2
			if (index == 0) {
				plugDataInfo.setElectricType(index);
				// 冰箱的话要存入数据库
				ViwaManager.updateViwaNameOrAdd(this, gwID, plugID,
						newName, plugDataInfo,
						21);
				// 按钮跳转
				Intent intentPlug = new Intent(this, PlugActivity.class);
				ArrayList<String> idlist = new ArrayList<String>();
				idlist.add(plugID);
				// PlugActivity receives the id as a one-element list, with the plug flagged as not
				// super.
				Bundle itemBundlePlug = new Bundle();
				itemBundlePlug.putString(Parameter.DRAG_MODEL, "light model");
				itemBundlePlug.putStringArrayList("viwaid_list", idlist);
				itemBundlePlug.putSerializable(Parameter.LAMP_DATA_INFO,
						plugDataInfo);
				itemBundlePlug.putBoolean(Parameter.IS_SUPER_PLUG, false);
				intentPlug.putExtras(itemBundlePlug);
				startActivity(intentPlug);
				finish();
				break;
			} else {

				plugDataInfo.setElectricType(index);
				// 插座需要跳转到1-2页面
				ViwaManager.updateViwaNameOrAdd(this,
						SysTool.getCurrentGatewayID(this), plugID, newName, plugDataInfo,
						21);

				// 按钮跳转
				Intent intent = new Intent();
				intent.setClass(this, SuperPlugMultiActivity.class);
				Bundle bundle = new Bundle();
				// SuperPlugMultiActivity receives the single id under "viwaid" together with the
				// updated PlugDataInfo.
				bundle.putString("viwaid", plugID);
				bundle.putSerializable(Parameter.LAMP_DATA_INFO, plugDataInfo);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			}
		default:
			break;
		}
	}

	// 返回键关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes on key down, and the default key handling still runs afterwards.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Position of the tapped row, or -1 until a row is tapped; the activity treats -1 as no
		 * choice.
		 */
		private int chooseIndex;
		private Context context;
		/**
		 * Holds one inflated row per position and ignores convertView, so every row shown so far
		 * can be re-highlighted when the selection changes.
		 */
		private HashMap<Integer, View> hashView;
		private ArrayList<Integer> typeList;

		public MyAdapter(Context context, ArrayList<Integer> types) {
			super();
			this.chooseIndex = -1;
			this.hashView = new HashMap<Integer, View>();
			this.context = context;
			typeList = types;
		}

		public int getChooseIndex() {
			return chooseIndex;
		}

		@Override
		public int getCount() {
			return typeList == null ? 0 : typeList.size();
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
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.super_plug_item_click:
				// The tag is the row position set in getView. All cached rows are then repainted,
				// the chosen one with the selected background and the rest with the unselected
				// one.
				chooseIndex = (Integer) v.getTag();
				if (hashView != null) {
					Iterator<Map.Entry<Integer, View>> iter = hashView.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, View> entry = (Map.Entry<Integer, View>) iter
								.next();
						int pos = (Integer) entry.getKey();
						View view = (View) entry.getValue();
						if (chooseIndex == pos) {
							((RelativeLayout) view
									.findViewById(R.id.super_plug_item_click))
									.setBackgroundResource(R.drawable.super_plug_select_item_background);
						} else {
							((RelativeLayout) view
									.findViewById(R.id.super_plug_item_click))
									.setBackgroundResource(R.drawable.super_plug_uselect_item_background);
						}
					}
				}
				break;

			default:
				break;
			}
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View mView = null;
			// Rows are inflated once per position and reused from the cache on later calls.
			mView = hashView.get(pos);
			if (mView == null) {
				mView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.home_list_item, null);
				RelativeLayout imageText = (RelativeLayout) mView
						.findViewById(R.id.super_plug_item_click);
				imageText.setOnClickListener(this);
				// The position tag lets onClick tell which row was tapped.
				imageText.setTag(pos);
				ImageView logo = (ImageView) mView
						.findViewById(R.id.home_list_item_logo);
				TextView name = (TextView) mView
						.findViewById(R.id.home_list_item_name);
				// Codes 0..13 each set an icon and a label; any other code keeps the layout's
				// defaults.
				switch (typeList.get(pos)) {
				case 0:
					logo.setBackgroundResource(R.drawable.plug_icon);
					name.setText(R.string.super_plug_refrigerator);
					break;
				case 1:
					logo.setBackgroundResource(R.drawable.super_fridge);
					name.setText(R.string.super_plug_fridge);

					break;
				case 2:
					logo.setBackgroundResource(R.drawable.super_fan);
					name.setText(R.string.super_plug_fan);
					break;
				case 3:
					logo.setBackgroundResource(R.drawable.super_lamp);
					name.setText(R.string.super_plug_lamp);
					break;
				case 4:
					logo.setBackgroundResource(R.drawable.super_air_conditioner);
					name.setText(R.string.super_plug_air_conditioning);
					break;
				case 5:
					logo.setBackgroundResource(R.drawable.super_dispenser);
					name.setText(R.string.super_plug_dispenser);
					break;
				case 6:
					logo.setBackgroundResource(R.drawable.super_water_heater);
					name.setText(R.string.super_plug_water_heater);
					break;
				case 7:
					logo.setBackgroundResource(R.drawable.super_electric_kettle);
					name.setText(R.string.super_plug_kettle);
					break;
				case 8:
					logo.setBackgroundResource(R.drawable.super_electric_cook);
					name.setText(R.string.super_plug_cooker);
					break;
				case 9:
					logo.setBackgroundResource(R.drawable.super_microwave);
					name.setText(R.string.super_plug_microwave);
					break;
				case 10:
					logo.setBackgroundResource(R.drawable.super_television);
					name.setText(R.string.super_plug_television);
					break;
				case 11:
					logo.setBackgroundResource(R.drawable.super_game_machine);
					name.setText(R.string.super_plug_game_machine);
					break;
				case 12:
					logo.setBackgroundResource(R.drawable.super_iron);
					name.setText(R.string.super_plug_electric_irons);
					break;
				case 13:
					logo.setBackgroundResource(R.drawable.super_washing_machine);
					name.setText(R.string.super_plug_washing_machine);
					break;
				default:
					break;
				}
				hashView.put(pos, mView);
			}
			return mView;
		}
	}
}
