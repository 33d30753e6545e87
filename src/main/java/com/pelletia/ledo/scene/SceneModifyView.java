/*
 * Creates or edits a lamp scene. It reads the current gateway's devices, turns lamps and plugs
 * into scene data rows for SceneModifyAdapter, and lets the user tick devices, name the scene and
 * pick an image, then saves through LampScenesManager. On OK, the adapter's per-device selection
 * map is merged with recordConfig, where device configurations returned from other screens take
 * precedence. Background threads do the slow work: autoDetect switches on gateway auto detection
 * and loads the master lamp list, updateList rebuilds rows on each device broadcast, and
 * flickerThread blinks the ticked devices once a selection change has settled for a second. The
 * chosen image name is shared through SysTool.currentImagePathNameString and copied into every
 * lamp data list whenever it changes.
 */
package com.pelletia.ledo.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.SelectImgActivity;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SceneModifyItemData;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.RoundImageView;
import com.pelletia.ledo.widget.SelectPicPopupWindow;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.PlugMultiInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.provider.LampDataInfo;
import com.pelletia.viwa.provider.LampScene;
import com.pelletia.viwa.provider.LampScenesManager;
import com.pelletia.viwa.provider.PlugDataInfo;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SceneModifyView extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener{
	private ListView listView;
	private ImageButton okBtn;
	private ImageButton retBtn;
	private TextView title;
	private EditText editText;
	private ImageButton deleBtn;
	private RoundImageView selectImg;
	private CheckBox checkAll;
	private SceneModifyAdapter adapter;
	private CustomInterface.ICallBack inter;
	private LampScene lampScene;
	/**
	 * Null when the gateway reports no lamps or plugs, because transformLampDataInfo returns null
	 * on empty input; updateList replaces it from a background thread.
	 */
	private ArrayList<ViwaDataInfo> lampInfoList;  //初始化
	/**
	 * Per-device configurations returned under request codes 10 and 11, kept at most one per viwa
	 * id; on OK they replace the adapter's own data for the same device.
	 */
	ArrayList<ViwaDataInfo> recordConfig;
	/**
	 * Stored scene data, ordered the same way as lampInfoList; set only in edit mode when a
	 * LampScene was passed in.
	 */
	private ArrayList<ViwaDataInfo> lampSceneDataList;  //初始化
	/**
	 * Passed to the adapter: 0 until the check-all box is touched (or after resetCheckStatus), 2
	 * after it is ticked, 1 after it is unticked.
	 */
	private int isAllCheck = 0;
	private boolean editModel; //true 表示editscene
	/**
	 * Replaced by the adapter's selection map when OK is pressed; the map is keyed by viwa id.
	 */
	ConcurrentHashMap<String, SceneModifyItemData> hashData;
	private ArrayList<String> sceneNames;
    private File sdcardTempFile;
	private SelectPicPopupWindow menuWindow;
	private File sdcardTargetFile;
	private String mGatewayID="";
	private RelativeLayout background;
	private CustomInterface.ICallBack checkChangeListener;
	private ArrayList<ViwaInfo> viwas;
	private DevListener devListener;
	
	/**
	 * Ids that were ticked when isSameList last reported a change; flickerThread blinks again only
	 * when the current choice differs from this.
	 */
	private ArrayList<String> oldFlickerList=new ArrayList<String>();
	/**
	 * True while a flickerThread runs, so myRun does not start a second one.
	 */
	private boolean flickerThreadLock=false;
	/**
	 * Each selection change blinks the devices off and on this many times; one cycle sleeps 400 ms
	 * twice, so three cycles take about 2.4 s.
	 */
	private final int flickerMaxCount=3;
	private int flickerCount=0;//已请求闪烁次数
	/**
	 * Latest raw device list from the gateway; onCreate fills it and updateList reassigns it.
	 */
	private ArrayList<ViwaInfo> tmp=new ArrayList<ViwaInfo>();
	/**
	 * Passed to every SetAdapter call; filled by autoDetect or updateList only when the net mode
	 * differs from Parameter.ExtraNetModel.
	 */
	private ArrayList<String> masterLampList=new ArrayList<String>();
	/**
	 * Set once autoDetect has switched auto detection on, so updateList does not switch it on
	 * again.
	 */
	private boolean autoDetect_2=false;
	/**
	 * First visible row and its top offset, recorded when scrolling stops and reapplied after each
	 * adapter rebuild so the list does not jump to the top.
	 */
	private int scrollPos=0;
	private int scrollTop=0;
	/**
	 * Reset by autoDetect after its rebuild; the next myRun that finds blinking needed only clears
	 * it, so that run does not start a flicker.
	 */
	private boolean firstTimeNotFlicker=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_modify_view);
		okBtn=(ImageButton) findViewById(R.id.scene_modify_ok);
		okBtn.setOnClickListener(this);
		retBtn=(ImageButton) findViewById(R.id.scene_modify_return);
		retBtn.setOnClickListener(this);
		title=(TextView) findViewById(R.id.scene_modify_title);
		SysTool.setTextFontStyle(this, title, "AvenirNextLTPro-Bold.otf");
		editText=(EditText) findViewById(R.id.scene_modify_scene_name);
		// Scene names are capped at 32 characters.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		deleBtn=(ImageButton) findViewById(R.id.scene_modify_delete_scene);
		deleBtn.setOnClickListener(this);
		selectImg=(RoundImageView) findViewById(R.id.select_img_btn);
		selectImg.setOnClickListener(this);
		checkAll=(CheckBox) findViewById(R.id.scene_modify_light_check_all);
		checkAll.setOnCheckedChangeListener(this);
		background=(RelativeLayout) findViewById(R.id.scene_del_black_background);
		listView=(ListView) findViewById(R.id.scene_modify_light_list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		inter = new selectImgListener();
		checkChangeListener=new onSelectListener();
		mGatewayID=SysTool.getCurrentGatewayID(this);
		tmp = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
		ArrayList<ViwaInfo> mViwaData=new ArrayList<ViwaInfo>();
		// Only lamp types 25, 26 and 27 and plug type 21 become rows; every other type, including
		// 22, is dropped here.
		if (tmp != null && tmp.size() > 0) {
			for (int i = 0; i < tmp.size(); i++) {
				switch (tmp.get(i).getViwaType()) {
				case 25:
				case 26:
				case 27:
					mViwaData.add((ViwaInfo) ((LampInfo) tmp.get(i)).clone());
					break;
				case 21:
					mViwaData.add((ViwaInfo) ((PlugInfo) tmp.get(i)).clone());
					break;
				default:
					break;
				}
			}
		}
		lampInfoList = SysTool.orderViwaDataInfoList(transformLampDataInfo(mViwaData));
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		sceneNames = bundle.getStringArrayList("scene_name_list");
		// Any value other than SCENE_PUT_EXTRA_ADD selects edit mode, which reads the LampScene
		// from the same bundle.
		if (bundle.getString(Parameter.SCENE_PUT_EXTRA_NAME).equals(Parameter.SCENE_PUT_EXTRA_ADD)) {
			editModel=false;
			SysTool.currentImagePathNameString = SysTool.FIRST_IMAGE;
			SysTool.setWidgeBackground(this, selectImg);
			deleBtn.setVisibility(View.GONE);
			background.setVisibility(View.GONE);
			title.setText(R.string.add_scene);
		}else {
			editModel=true;
			title.setText(R.string.edit_scene);
			lampScene=(LampScene) bundle.getSerializable(Parameter.LAMP_SCENE);
			if (lampScene != null) {
				// A scene in state 0 has its stored name passed through SysTool.getRealSceneName
				// before display; other states show the stored name as is.
				if (lampScene.getSceneState()==0) {
					editText.setText(SysTool.getRealSceneName(this,lampScene.getSceneName()));	
				}else
					editText.setText(lampScene.getSceneName());
				lampSceneDataList = SysTool.orderViwaDataInfoList(lampScene.getSceneData());
				// An image that is null, empty or the literal text "null" falls back to
				// FIRST_IMAGE.
				if (lampScene.getSceneImage() == null || lampScene.getSceneImage().equals("") || lampScene.getSceneImage().equals("null")) {
					SysTool.currentImagePathNameString = SysTool.FIRST_IMAGE;
					Log.d("kdl", "============edit scene image1:"+lampScene.getSceneImage());
				}else {
					SysTool.currentImagePathNameString = lampScene.getSceneImage();
					Log.d("kdl", "============edit scene image2:"+SysTool.currentImagePathNameString);
				}
				SysTool.setWidgeBackground(this, selectImg);
			}
		}
		// Moves the cursor to the end of any name already filled in.
		editText.setSelection(editText.getText().toString().length());
		// In add mode the image picker stays visible only when some row has type 26.
		if (!editModel) {
			boolean containColorLamp=false;
			for(ViwaDataInfo item:lampInfoList){
				if (item.getViwatype()==26) {
					containColorLamp=true;
					break;
				}
			}
			if (!containColorLamp) {
				selectImg.setVisibility(View.GONE);
			}
		}
		recordConfig = new ArrayList<ViwaDataInfo>();
		adapter = new SceneModifyAdapter(this);
		// Add mode passes scene state 1 and no stored data. Edit mode passes the stored scene data
		// only when the scene's state is 1.
		if (!editModel) {
			adapter.SetAdapter(lampInfoList, null,recordConfig, editModel, isAllCheck,1,checkChangeListener,masterLampList);
		}else {
			if (lampScene.getSceneState()==1) {
				adapter.SetAdapter(lampInfoList, lampSceneDataList,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
			}else
				adapter.SetAdapter(lampInfoList, null,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setSelectionFromTop(scrollPos,scrollTop);
		hashData=new ConcurrentHashMap<String, SceneModifyItemData>();
		
		// A second set of clones taken at startup; flickerThread writes these back to the gateway
		// to return the devices to their earlier state after blinking.
		viwas=new ArrayList<ViwaInfo>();
		if (tmp != null && tmp.size() > 0) {
			for (int i = 0; i < tmp.size(); i++) {
				switch (tmp.get(i).getViwaType()) {
				case 25:
				case 26:
				case 27:
					viwas.add((ViwaInfo) ((LampInfo) tmp.get(i)).clone());
					break;
				case 21:
					viwas.add((PlugInfo) ((PlugInfo) tmp.get(i)).clone());
					break;
				default:
					break;
				}
			}
		}
		// The receiver drives updateList, and autoDetect switches on detection and rebuilds the
		// rows once the master lamp list is loaded.
		initReciever();
		new autoDetect().start();
	}
	
	/**
	 * Handles the picture popup. The camera reports back under request code 1, the album under
	 * code 2, and the default option opens the built-in image dialog, which reports through inter.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.select_take_pic:
				sdcardTempFile=SysTool.createFileByName(SceneModifyView.this, SysTool.TEMP_FILE);
				// 拍照
				Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the photo into the temp file, which
				// onActivityResult then crops.
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
				SceneModifyView.this.startActivityForResult(intent1, 1);
				break;
			case R.id.select_album:
				// 打开相册
				Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				SceneModifyView.this.startActivityForResult(intent2, 2);
				break;
			case R.id.select_default:
				// 打开默认图片选择
				SelectImgActivity selectDialog=new SelectImgActivity(SceneModifyView.this,inter);
				selectDialog.show();
				break;
			default:
				break;
			}
		}
	};
	
	private void showSelectPicDialog(View view){
		menuWindow = new SelectPicPopupWindow(SceneModifyView.this, itemsOnClick);
		menuWindow.showAtLocation(view , Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * Listens for "lightserver.viwa.update"; onDestroy unregisters the receiver and clears the
	 * field.
	 */
	private void initReciever(){
		devListener = new DevListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("lightserver.viwa.update");
		registerReceiver(devListener, filter); 
	}
	
	class DevListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("lightserver.viwa.update")) {
				new updateList().start();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and the key is still passed on to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private volatile boolean isDestroy=false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Background threads read this volatile flag. autoDetect may switch detection on after
		// this method has run, so it checks the flag afterwards and switches detection off again.
		isDestroy=true;
		if (devListener!=null) {
			unregisterReceiver(devListener);
			devListener=null;
		}
		ViwaHandle.SetViwaAutoDetect(mGatewayID, false);
		autoDetect_2=false;
	}
	
	/**
	 * Builds one blink step from a fresh gateway list. For each ticked id in the adapter's map it
	 * clones the matching device and sets it on or low. For example, with a ticked lamp and plug
	 * and isFullPower false, the lamp clone gets brightness "19" and the plug clone gets state 0.
	 * It returns null when the gateway lists nothing, and it skips ticked ids that the gateway
	 * does not list.
	 */
	private ArrayList<ViwaInfo> getNeedFlickerList(boolean isFullPower){
		ArrayList<ViwaInfo> viwas = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
		if (viwas == null||viwas.size()==0) {
			return null;
		}
		ConcurrentHashMap<String, SceneModifyItemData> selectData = (ConcurrentHashMap<String, SceneModifyItemData>) adapter.getSceneModifyItemsData();
		ArrayList<String> ids = new ArrayList<String>();
		// ids runs parallel to viwas, so indexOf on it gives the position of the device in viwas.
		for (int i = 0; i < viwas.size(); i++) {
			ids.add(viwas.get(i).getViwaID());
		}
		Iterator<String> iter = selectData.keySet().iterator();
		ArrayList<ViwaInfo> needFlickerDev=new ArrayList<ViwaInfo>();
		while (iter.hasNext()) {
			String key = iter.next();
			SceneModifyItemData itemData = selectData.get(key);
			if (itemData != null && itemData.getSelectStatus()) {
				int index=ids.indexOf(key);
				if (index==-1) {
					continue;
				}
				switch (viwas.get(index).getViwaType()) {
				case 25:
				case 26:
				case 27:
					LampInfo lampInfo=(LampInfo) ((LampInfo)viwas.get(index)).clone();
					if (isFullPower) {
						lampInfo.setLampBright(Parameter.LAMP_ON);
					}else {
						lampInfo.setLampBright("19");
					}
					needFlickerDev.add(lampInfo);
					break;
				case 21:
					PlugInfo plugInfo= (PlugInfo) ((PlugInfo)viwas.get(index)).clone();
					if (isFullPower) {
						plugInfo.setPlugState((long)1);
					}else {
						plugInfo.setPlugState((long)0);
					}
					needFlickerDev.add(plugInfo);
					break;
				// Multi plugs get outlets 2 and 3 switched together, with zero delay so the blink
				// is immediate.
				case 22:
					PlugMultiInfo plugMultiInfo= (PlugMultiInfo) ((PlugMultiInfo)viwas.get(index)).clone();
					if (isFullPower) {
						plugMultiInfo.getMultiState().put(2, 1);
						plugMultiInfo.getMultiDelay().put(2, (long) 0);
						plugMultiInfo.getMultiState().put(3, 1);
						plugMultiInfo.getMultiDelay().put(3, (long) 0);
					}else {
						plugMultiInfo.getMultiState().put(2, 0);
						plugMultiInfo.getMultiDelay().put(2, (long) 0);
						plugMultiInfo.getMultiState().put(3, 0);
						plugMultiInfo.getMultiDelay().put(3, (long) 0);
					}
					needFlickerDev.add(plugMultiInfo);
					break;
				default:
					break;
				}
			}
		}
		return needFlickerDev;
	}
	
	/**
	 * Compares only by size and containsAll, so order does not matter: [a,b] against [b,a] counts
	 * as the same. On a difference it stores the new choice, so the next call reports the same
	 * list unless the ticks change again.
	 */
	private boolean isSameList(){
		ArrayList<String> newList=adapter.getAllChooseItem();
		if (oldFlickerList.size()==newList.size()&&oldFlickerList.containsAll(newList)) {
			return true;
		}else {
			oldFlickerList=newList;
			return false;
		}
	}

	
    //把从网关获取的ViwaInfo转换成ViwaDataInfo
	private ArrayList<ViwaDataInfo> transformLampDataInfo(ArrayList<ViwaInfo> viwaInfo){
		// Lamp rows replace an off brightness with "cc" and a colour of "000000" with "ffffff",
		// take the current image name and start at position 0,0. Plug rows copy the delay and
		// parse the state through its string form. Other types are dropped.
		if (viwaInfo == null || viwaInfo.size()==0) {
			return null;
		}
		ArrayList<ViwaDataInfo> dataInfo=new ArrayList<ViwaDataInfo>();
		for(ViwaInfo item:viwaInfo){
			if (item.getViwaType()==26||item.getViwaType()==27||item.getViwaType()==25) {
				LampDataInfo info=new LampDataInfo();
				info.setViwaid(((LampInfo)item).getViwaID());
				info.setViwatype(item.getViwaType());
				if (((LampInfo)item).getLampBright().equals(Parameter.LAMP_OFF)) {
					info.setLampBright("cc");
				}else
					info.setLampBright(((LampInfo)item).getLampBright());
				if (((LampInfo)item).getLampColor().equals("000000")) {
					info.setLampColor("ffffff");
				}else
					info.setLampColor(((LampInfo)item).getLampColor());
				Log.d("kdl", ">>>>>>>>>>>>>1SysTool.currentImagePathNameString:"+SysTool.currentImagePathNameString);
				info.setImagePath(SysTool.currentImagePathNameString);
				info.setLampX(0);
				info.setLampY(0);
				dataInfo.add(info);
			}else if (item.getViwaType()==21) {
				PlugDataInfo mPlugDataInfo=new PlugDataInfo();
				mPlugDataInfo.setViwaid(((PlugInfo)item).getViwaID());
				mPlugDataInfo.setViwatype(item.getViwaType());
				mPlugDataInfo.setDelay(((PlugInfo)item).getPlugDelay());
				mPlugDataInfo.setPstate(Integer.parseInt(((PlugInfo)item).getPlugState().toString()));
				dataInfo.add(mPlugDataInfo);
			}
		}
		return dataInfo;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Tapping anywhere on the row flips the same checkbox the user could tap directly.
		CheckBox ckBox=(CheckBox) view.findViewById(R.id.scene_modify_light_select);
		if (ckBox.isChecked()) {
			ckBox.setChecked(false);
		}else
			ckBox.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every toggle rebuilds the adapter with the new check-all value. Add mode passes scene
		// state 0 here, while onCreate passes 1.
		if (isChecked) {
			isAllCheck = 2;
		}else
			isAllCheck = 1;
		if (editModel) {
			adapter.SetAdapter(lampInfoList, lampSceneDataList,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
		}else {
			adapter.SetAdapter(lampInfoList, lampSceneDataList,recordConfig, editModel, isAllCheck,0,checkChangeListener,masterLampList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setSelectionFromTop(scrollPos,scrollTop);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dims the picker background while it is pressed and restores full alpha on any other
		// event; returning false lets the click still happen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			selectImg.getBackground().setAlpha(100);
			selectImg.invalidate();
		}else {
			selectImg.getBackground().setAlpha(255);
			selectImg.invalidate();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scene_modify_return:
			finish();
			break;
		case R.id.scene_modify_ok:
			// The name is checked after trimming, so a name of only spaces is rejected.
			if (editText.getText().toString().trim().length()==0) {
				warningDialog(getString(R.string.scene_name_not_allow_empty));
				return;
			}
			if (editModel) {
				// When editing, the scene's own current name is allowed; any other existing name
				// is refused.
				if (sceneNames!=null&&sceneNames.contains(editText.getText().toString().trim())&&!editText.getText().toString().trim().equals(lampScene.getSceneName())) {
					warningDialog(getString(R.string.scene_name_have_used));
					return;
				}
			}else {
				if (sceneNames!=null&&sceneNames.contains(editText.getText().toString().trim())) {
					warningDialog(getString(R.string.scene_name_have_used));
					return;
				}
			}
			ArrayList<ViwaDataInfo> mList=new ArrayList<ViwaDataInfo>();
			// For each ticked device, a recordConfig entry with the same id wins over the
			// adapter's item data. For example, with A and B ticked and only B configured, mList
			// gets A from the adapter and B from recordConfig. havaAdd is reset after each match.
			hashData = (ConcurrentHashMap<String, SceneModifyItemData>) adapter.getSceneModifyItemsData();
			Iterator<String> iter = hashData.keySet().iterator();
			boolean havaAdd = false;
			while (iter.hasNext()) {
				String key = iter.next();
				SceneModifyItemData itemData = hashData.get(key);
				if (itemData != null && itemData.getSelectStatus()) {
					for(ViwaDataInfo item:recordConfig){
						if (item.getViwaid().equals(itemData.getViwaDataInfo().getViwaid())) {
							mList.add(item);
							havaAdd = true;
							break;
						}
					}
					if (!havaAdd) {
						mList.add(itemData.getViwaDataInfo());
					}else
						havaAdd = false;
				}
			}
			// A scene with no ticked device is not saved.
			if (mList.size() == 0) {
				warningDialog(getString(R.string.scene_no_device));
				return;
			}
			// Stamps the current image name on every lamp entry, so the saved scene matches the
			// chosen picture.
			for(int i=0;i<mList.size();i++){
				switch (mList.get(i).getViwatype()) {
				case 25:
				case 26:
				case 27:
					((LampDataInfo)mList.get(i)).setImagePath(SysTool.currentImagePathNameString);
					break;
				default:
					break;
				}
			}
			if (!editModel) {
				// New scenes are stored with state 1.
				LampScenesManager.addLampScene(this, mGatewayID, editText.getText().toString().trim(), SysTool.currentImagePathNameString, 1,mList);
				if (!UserEvent.EVENT_DEBUG_MODE)
					MobclickAgent.onEvent(this, "scene_add");
			}else {
				// Editing saves the name, image and devices, then sets the state to 1.
				// selectImgListener keeps lampScene's image in step with the picker.
				LampScenesManager.updateLampScene(this, lampScene.getSceneID(), editText.getText().toString().trim(), lampScene.getSceneImage(), mList);
				LampScenesManager.updateLampSceneState(this, lampScene.getSceneID(), 1);
				if (!UserEvent.EVENT_DEBUG_MODE)
					MobclickAgent.onEvent(this, "scene_edit");
			}
			finish();
			break;
		case R.id.scene_modify_delete_scene:
			deleDilag();
			break;
		case R.id.select_img_btn:
			// With external storage mounted, the camera/album/default popup is shown; otherwise
			// the user goes straight to the built-in image dialog.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				showSelectPicDialog(v);
			}else {
				SelectImgActivity selectDialog=new SelectImgActivity(this,inter);
				selectDialog.show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The delete button is hidden in add mode, so this runs from the edit screen and deletes by
	 * the scene's id.
	 */
	private void deleData(){
		if (!UserEvent.EVENT_DEBUG_MODE)
			MobclickAgent.onEvent(this, "scene_delete");
		LampScenesManager.deleteLampScene(this, lampScene.getSceneID());
	}
	
	/**
	 * Asks for confirmation: yes deletes the scene and closes the screen, cancel only dismisses
	 * the dialog.
	 */
	private void deleDilag() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips).setMessage(R.string.want_to_del_scene);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleData();
				finish();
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
	 * Shows a message with a single button that only dismisses it, so the user stays on the form.
	 */
	private void warningDialog(String msg){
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
	 * The type is looked up from the id through SysTool rather than read from the item. Together
	 * with the two methods below, it keeps the rows, the stored scene data and the recorded
	 * configs on the same image.
	 */
	private void changeDataInfoImage(){
		if (lampInfoList!=null) {
			for(ViwaDataInfo item:lampInfoList){
				switch (SysTool.getViwaTypeWithID(item.getViwaid())) {
				case 25:
				case 26:
				case 27:
					((LampDataInfo)item).setImagePath(SysTool.currentImagePathNameString);
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void changeDBDataInfoImage(){
		// Does nothing in add mode, where the stored scene list stays null.
		if (lampSceneDataList!=null) {
			for(ViwaDataInfo item:lampSceneDataList){
				switch (SysTool.getViwaTypeWithID(item.getViwaid())) {
				case 25:
				case 26:
				case 27:
					((LampDataInfo)item).setImagePath(String.valueOf(SysTool.currentImagePathNameString));
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void changeRecordConfigImg(){
		// Covers the configs returned from other screens, which take precedence on save and must
		// carry the new image too.
		for(ViwaDataInfo item:recordConfig){
			switch (SysTool.getViwaTypeWithID(item.getViwaid())) {
			case 25:
			case 26:
			case 27:
				((LampDataInfo)item).setImagePath(String.valueOf(SysTool.currentImagePathNameString));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 10 and 11 return one configured device. An entry with the same id is replaced and
		// its type is reset from the id; otherwise the device is appended. The adapter then gets
		// the updated list.
		if (requestCode == 11 || requestCode == 10) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				ViwaDataInfo info = (ViwaDataInfo) bundle.getSerializable(Parameter.LAMP_DATA_INFO);
				if (info != null) {
					boolean haveContain = false;
				ViwaDataInfo removeLampDataInfo = null;
				for(ViwaDataInfo item:recordConfig){
					if (item.getViwaid().equals(info.getViwaid())) {
						haveContain = true;
						removeLampDataInfo = item;
						break;
					}
				}
				if (haveContain) {
					recordConfig.remove(removeLampDataInfo);
					info.setViwatype(SysTool.getViwaTypeWithID(info.getViwaid()));
					recordConfig.add(info);
				}else {
					recordConfig.add(info);
				}
				adapter.updateConfigDataInfo(recordConfig);
				}
			}
		}else {
			// Cancelled camera, album or crop results are ignored.
			if (resultCode != Activity.RESULT_CANCELED) {
				if (requestCode == 1) {
					// 用户点击了从照相机获取  
					sdcardTargetFile=SysTool.createFileByName(this,null);
					// If the temp file field is null here, it is recreated under the same name so
					// the crop still has a source file.
					if (sdcardTempFile == null) {
						sdcardTempFile = SysTool.createFileByName(this, SysTool.TEMP_FILE);
					}
					startPhotoZoom(Uri.fromFile(sdcardTempFile), sdcardTargetFile);  
				} 
				if (data != null) {
					if (requestCode == 2) {// 从相册中选择  
						if (sdcardTargetFile==null) {
							sdcardTargetFile=SysTool.createFileByName(this,null);
						}
						startPhotoZoom(data.getData(), sdcardTargetFile);  
					} 
					// Code 3 is the crop result. The image name becomes the last path segment of
					// the target file: "/x/y/pic.png" gives "pic.png".
					if (requestCode == 3) {// 从剪切图片返回的数据  
						Bundle extras = data.getExtras();
						Bitmap bitmap = null;
						if (extras != null) {
							if(sdcardTargetFile!=null){
								String path=sdcardTargetFile.getPath();
								SysTool.currentImagePathNameString = path.substring(path.lastIndexOf("/")+1,path.length());
								Log.d("kdl", "==========1SysTool.currentImagePathNameString:"+SysTool.currentImagePathNameString);
							}else {
								sdcardTargetFile=SysTool.createFileByName(this, SysTool.getTakePhotoName(this));
								String path=sdcardTargetFile.getPath();
								SysTool.currentImagePathNameString = path.substring(path.lastIndexOf("/")+1,path.length());
								Log.d("kdl", "==========2SysTool.currentImagePathNameString:"+SysTool.currentImagePathNameString);
								
							}
						}  
						// The bitmap stays null; selectImgListener ignores its arguments and
						// rereads the shared image name.
						inter.CallBack(bitmap);
					}
				}
			} 
		}
	}  
	
	private void startPhotoZoom(Uri uri, File targetFile) {  
		SysTool.startPhotoZoom(this, uri, targetFile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent session tracking is paired with onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Records the position only when scrolling stops; with no child view the offset falls back
		// to 0.
		if(scrollState==SCROLL_STATE_IDLE){
			scrollPos = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			scrollTop = (v == null) ? 0 : v.getTop();
			listView.setSelectionFromTop(scrollPos, scrollTop);
		}
	}
	
	/**
	 * Sets the check-all state back to 0.
	 */
	public void resetCheckStatus(){
		isAllCheck = 0;
	}
	
	class onSelectListener implements CustomInterface.ICallBack{
		private static final long serialVersionUID = 1L;
		@Override
		public void CallBack(Object... result) {
			// Debounces selection changes: each callback cancels the pending run and schedules a
			// new one, so a burst of ticks leads to a single run one second after the last tick.
			myhHandler.removeCallbacks(myRun);
			myhHandler.postDelayed(myRun, 1000);
		}
	}
	
	private Handler myhHandler=new Handler();
	private Runnable myRun=new Runnable() {
		@Override
		public void run() {
			// With no blinking needed, the current choice becomes the baseline that isSameList
			// compares against. Otherwise a flicker thread starts, unless one is running or the
			// first-time flag is still set.
			if (!adapter.isNeedFlicker()) {
				oldFlickerList=adapter.getAllChooseItem();
			}else {
				if (!flickerThreadLock) {
					if (firstTimeNotFlicker) {
						firstTimeNotFlicker = false;
					}else
						new flickerThread().start();
				}
			}
		}
	};
	class flickerThread extends Thread{
		@Override
		public void run() {
			super.run();
			// Repeats while the choice keeps changing. Each round blinks low then full
			// flickerMaxCount times, and a change made during the blinking starts another round. A
			// null or empty device list ends the thread without restoring states.
			flickerThreadLock=true;
			while(true){
				if (!isSameList()) {
					flickerCount = 0;
					while (flickerCount < flickerMaxCount) {
						ArrayList<ViwaInfo> setDevs1 = getNeedFlickerList(false);
						if (setDevs1 != null && setDevs1.size() != 0) {
							ViwaHandle.setViwaState(mGatewayID, setDevs1);
						}else {
							flickerThreadLock = false;
							return;
						}
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ArrayList<ViwaInfo> setDevs2 = getNeedFlickerList(true);
						if (setDevs2 != null && setDevs2.size() != 0) {
							ViwaHandle.setViwaState(mGatewayID, setDevs2);
						}else {
							flickerThreadLock = false;
							return;
						}
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						flickerCount++;
					}
				}else {
					break;
				}
			}
			// Once the choice is stable, the states captured in onCreate are sent back to the
			// gateway.
			if (viwas!=null) {
				ViwaHandle.setViwaState(mGatewayID, viwas);
			}
			flickerThreadLock=false;
		}
	}
	
	class autoDetect extends Thread{
		public void run() {
			super.run();
			// Unless the net mode equals ExtraNetModel, auto detection is switched on and the
			// master lamp list is fetched off the UI thread.
			if (ViwaLib.ViwaGetNetMode()!= Parameter.ExtraNetModel) {
				ViwaHandle.SetViwaAutoDetect(mGatewayID, true);
				autoDetect_2=true;
				// onDestroy may have run while detection was being switched on; in that case it is
				// switched off again here.
				if (isDestroy) {
					ViwaHandle.SetViwaAutoDetect(mGatewayID, false);
				}
				masterLampList=SysTool.getMasterLampList(SceneModifyView.this,false);
			}
			if (isDestroy) {
				return;
			}
			// After this, the rebuilt rows are set on the UI thread with the same arguments as
			// onCreate, now including the master lamp list.
			firstTimeNotFlicker=true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!editModel) {
						adapter.SetAdapter(lampInfoList, null,recordConfig, editModel, isAllCheck,1,checkChangeListener,masterLampList);
					}else {
						if (lampScene.getSceneState()==1) {
							adapter.SetAdapter(lampInfoList, lampSceneDataList,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
						}else
							adapter.SetAdapter(lampInfoList, null,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
					}
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.setSelectionFromTop(scrollPos,scrollTop);
				}
			});
		}
	}
	/**
	 * Called after any image choice. It refreshes the picker, updates the edited scene so a save
	 * stores the new image, and pushes the name into the three data lists and the adapter.
	 */
	class selectImgListener implements CustomInterface.ICallBack {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void CallBack(Object... result) {
			SysTool.setWidgeBackground(SceneModifyView.this, selectImg);
			if (editModel && lampScene != null) {
				lampScene.setSceneImage(SysTool.currentImagePathNameString);
			}
			Log.d("kdl", ">>>>>>>>>>>>>>selectImgListener img:"+SysTool.currentImagePathNameString);
			changeDataInfoImage();
			changeDBDataInfoImage();
			changeRecordConfigImg();
			adapter.updateImagePath(SysTool.currentImagePathNameString);
		}
	}
	
	/**
	 * Runs on each "lightserver.viwa.update" broadcast. It reloads the device list and rebuilds
	 * the adapter's rows; the list keeps its adapter, since setting it again would cancel a press
	 * in progress and turn it into a tap on the row, toggling its tick. Auto detection is only
	 * switched on here if autoDetect has not done so already.
	 */
	class updateList extends Thread{
		@Override
		public void run() {
			super.run();
			// Clones lamps and plugs the same way onCreate does before rebuilding lampInfoList.
			tmp = ViwaHandle.getLampInfoWithGateWayID(mGatewayID);
			ArrayList<ViwaInfo> cloneViwa=new ArrayList<ViwaInfo>();
			if (tmp != null && tmp.size() > 0) {
				for (int j = 0; j < tmp.size(); j++) {
					switch (tmp.get(j).getViwaType()) {
					case 25:
					case 26:
					case 27:
						cloneViwa.add((ViwaInfo) ((LampInfo) tmp.get(j)).clone());
						break;
					case 21:
						cloneViwa.add((ViwaInfo) ((PlugInfo) tmp.get(j)).clone());
						break;
					default:
						break;
					}
				}
			}
			lampInfoList = SysTool.orderViwaDataInfoList(transformLampDataInfo(cloneViwa));
			if (ViwaLib.ViwaGetNetMode()!= Parameter.ExtraNetModel) {
				if (!autoDetect_2) {
					ViwaHandle.SetViwaAutoDetect(mGatewayID, true);
					if (isDestroy) {
						ViwaHandle.SetViwaAutoDetect(mGatewayID, false);
					}
				}
				// The master lamp list is reloaded on every update while the net mode allows it.
				masterLampList=SysTool.getMasterLampList(SceneModifyView.this,false);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!editModel) {
						adapter.SetAdapter(lampInfoList, null,recordConfig, editModel, isAllCheck,1,checkChangeListener,masterLampList);
					}else {
						if (lampScene.getSceneState()==1) {
							adapter.SetAdapter(lampInfoList, lampSceneDataList,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
						}else
							adapter.SetAdapter(lampInfoList, null,recordConfig, editModel, isAllCheck,lampScene.getSceneState(),checkChangeListener,masterLampList);
					}
					// Rebuilds the rows in place and restores the saved scroll position.
					adapter.notifyDataSetChanged();
					listView.setSelectionFromTop(scrollPos,scrollTop);
				}
			});
		}
	}
}
