package com.pelletia.ledo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.CustomInterface;
import com.pelletia.ledo.CustomInterface.ICallBack;
import com.pelletia.ledo.TabMain;
import com.pelletia.ledo.lead.AddDeviceActivity;
import com.pelletia.ledo.lead.FreshDeviceActivity;
import com.pelletia.ledo.lead.GuidMainActivity;
import com.pelletia.ledo.lead.NetModePassword;
import com.pelletia.ledo.lead.RenameDeviceActivity;
import com.pelletia.ledo.lead.SyncConfigActivity;
import com.pelletia.ledo.mservice.mLightReciver;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampAlertDialog;
import com.pelletia.ledo.widget.RoundImageView;
import com.pelletia.viwa.DatabaseJsonTool;
import com.pelletia.viwa.GateWayInfo;
import com.pelletia.viwa.LampInfo;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.PlugInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaInfo;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;
import com.pelletia.viwa.provider.GateWayManager;
import com.pelletia.viwa.provider.ViwaDataInfo;
import com.pelletia.viwa.provider.ViwaManager;
import com.umeng.fb.model.Reply;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's shared helpers: the default gateway and its key, the password and sync dialogs,
 * network checks, device lists, fonts, pictures and the small preferences. Preferences live in
 * Parameter.SHARE_PREFERENCES unless a member names its own file; gateway keys live encrypted in
 * the gateway table.
 */
public class SysTool {

	/**
	 * The password-filling state that screens wait on from their own threads. It leaves
	 * fillPasswordBefore when a fill starts, becomes fillingPasswordFinish when the gateway took a
	 * key, and goes back to fillPasswordBefore when the user gives up.
	 */
	public static volatile int fillPasswordBefore = 0;
	public static volatile int fillingPassword = 1;
	public static volatile int fillingPasswordFinish = 2;
	public static volatile int fillingWanGatewayPassword = fillPasswordBefore;
	/**
	 * Set while a SetPasswdThread is pushing a key, so a second key is not pushed meanwhile.
	 */
	public static volatile boolean setPasswdLock = false;
	/**
	 * Set while showSetKeyDialog's dialog is open, so the screens do not open a second one.
	 */
	public static volatile boolean showPwdDialog = false;
	/**
	 * Cleared by the start screen while it waits for a key, set again once it may go on.
	 */
	public static volatile boolean runCode = true;

	/**
	 * The key dialog of a sync in progress (or the one a caller keeps here), and the wait dialog
	 * shown while another phone is asked for its configuration. DissmissSyncDialog closes both.
	 */
	public static AlertDialog dialog;
	public static AlertDialog alertDailag;

	/**
	 * Receivers kept here by the screens that register them, so their unregeditBroadcast can reach
	 * them.
	 */
	public static LightReciver scanListener;
	public static mLightReciver onReceiveGatewayChange;
	public static mLightReciver onSceneGatewayChange;

	/**
	 * Pictures: the built-in ones are drawable names, the user's own are files in IMAGE_PATH.
	 */
	public static final String IMAGE_PATH = android.os.Environment
			.getExternalStorageDirectory().getPath() + "/ViwaLamp/image/";
	public static final String TEMP_FILE = "temp_photo.jpg";
	public static final String FIRST_IMAGE = Parameter.colorfulSceneName;
	public static String currentImagePathNameString = FIRST_IMAGE;
	public static ArrayList<String> defaultImage;
	private static HashMap<String, Integer> picHashMap;

	private static HashMap<String, Typeface> typefaceMap = new HashMap<String, Typeface>();

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Parameter.SHARE_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	// ------------------------------------------------------------------ gateway and keys

	/**
	 * The default gateway, or Parameter.EMPTY_GATEWAY_ID when none was chosen yet.
	 */
	public static String getCurrentGatewayID(Context context) {
		return getPreferences(context).getString(Parameter.DEFAUT_GATEWAY,
				Parameter.EMPTY_GATEWAY_ID);
	}

	public static void saveDefaultGateway(Context context, String gatewayID) {
		putString(context, Parameter.DEFAUT_GATEWAY, gatewayID);
	}

	/**
	 * Writes the gateway's row (address and MAC from the live list, else from its stored row)
	 * without touching the key already stored.
	 */
	public static void saveGatewayDb(Context context, String gatewayID) {
		GateWayInfo info = getGatewayInfo(context, gatewayID);
		info.setEncryptKey("");
		GateWayManager.updateGateWayDB(context, info);
	}

	/**
	 * Like saveGatewayDb(context, gatewayID), and stores the key as given, encrypted.
	 */
	public static void saveGatewayDb(Context context, String gatewayID, String key) {
		GateWayInfo info = getGatewayInfo(context, gatewayID);
		info.setEncryptKey(ViwaHandle.ViwaEncryptGatewayKey(key));
		GateWayManager.updateGateWayDB(context, info);
	}

	private static GateWayInfo getGatewayInfo(Context context, String gatewayID) {
		ArrayList<GateWayInfo> liveList = ViwaHandle.getGateWayList();
		if (liveList != null) {
			for (GateWayInfo item : liveList) {
				if (item.getGateWayID().equals(gatewayID)) {
					return item;
				}
			}
		}
		ArrayList<GateWayInfo> dbList = GateWayManager.getGateWayFromDB(context);
		if (dbList != null) {
			for (GateWayInfo item : dbList) {
				if (gatewayID.equals(item.getGateWayID())) {
					return item;
				}
			}
		}
		GateWayInfo info = new GateWayInfo();
		info.setGateWayID(gatewayID);
		return info;
	}

	/**
	 * The live gateways first, then the stored ones the live list lacks; those keep state 0
	 * (offline). Either list may be null.
	 */
	public static ArrayList<GateWayInfo> getAllGwList(ArrayList<GateWayInfo> liveList,
			ArrayList<GateWayInfo> dbList) {
		ArrayList<GateWayInfo> allList = new ArrayList<GateWayInfo>();
		ArrayList<String> ids = new ArrayList<String>();
		if (liveList != null) {
			for (GateWayInfo item : liveList) {
				allList.add(item);
				ids.add(item.getGateWayID());
			}
		}
		if (dbList != null) {
			for (GateWayInfo item : dbList) {
				if (!ids.contains(item.getGateWayID())) {
					allList.add(item);
					ids.add(item.getGateWayID());
				}
			}
		}
		return allList;
	}

	/**
	 * True when the default gateway is in the live list and online.
	 */
	public static boolean isGwOnline(Context context) {
		String gatewayID = getCurrentGatewayID(context);
		ArrayList<GateWayInfo> liveList = ViwaHandle.getGateWayList();
		if (liveList != null) {
			for (GateWayInfo item : liveList) {
				if (item.getGateWayID().equals(gatewayID)) {
					return item.getState() == 1;
				}
			}
		}
		return false;
	}

	/**
	 * True when the gateway went through the first-time guide (or took a configuration by sync):
	 * its id is in the "|id|id" list that addGuidConfig keeps.
	 */
	public static boolean GatewayIsConfig(Context context, String gatewayID) {
		String config = getPreferences(context).getString(Parameter.GATEWAY_LIST, "");
		return (config + "|").contains("|" + gatewayID + "|");
	}

	public static void addGuidConfig(Context context, String gatewayID) {
		DatabaseJsonTool.addGuidConfig(context, gatewayID);
	}

	/**
	 * The key stored for the gateway, or 0 when none is stored.
	 */
	public static long getKeyFromDefaultGateway(Context context, String gatewayID) {
		String encryptKey = GateWayManager.getGateWayPassword(context, gatewayID);
		if (encryptKey == null || encryptKey.equals("")) {
			return 0;
		}
		String key = ViwaHandle.ViwaDecryptGatewayKey(encryptKey);
		try {
			return Long.parseLong(key);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Stores the key for the gateway, encrypted as typed.
	 */
	public static void setKeyFromDefaultGateway(Context context, String gatewayID, String key) {
		GateWayManager.updateGateWayPassword(context, gatewayID,
				ViwaHandle.ViwaEncryptGatewayKey(key));
	}

	/**
	 * Gives the key to the gateway link and returns 0 when the gateway accepts it, -1 when it
	 * refuses it, or the link's error code. An empty gatewayID means the default gateway and an
	 * empty key clears the key (0, the same as "000000"). Nothing is stored.
	 */
	public static int setKeyForGateway(Context context, String gatewayID, String key) {
		if (gatewayID.equals("")) {
			gatewayID = getCurrentGatewayID(context);
		}
		long rootKey = key.equals("") ? 0 : Long.parseLong(key);
		return ViwaHandle.setPassword(gatewayID, rootKey);
	}

	/**
	 * Called when the gateway answered a config request with "KeyError": gives it the stored key
	 * again and returns 3 if it still refuses the key, else 0.
	 */
	public static int setKeyForGetConfigError(Context context, String gatewayID) {
		long key = getKeyFromDefaultGateway(context, gatewayID);
		ViwaHandle.setPasswordIntoDevice(gatewayID, key, 0L);
		String config = ViwaHandle.GetLampConfig(gatewayID);
		if (config != null && config.equals(Parameter.KEY_ERROR)) {
			return Parameter.SET_LAMP_AUTH_ERROR;
		}
		return Parameter.SET_LAMP_SUCCESS;
	}

	/**
	 * Fills the gateway's ("bridge's") password from the stored key without asking the user.
	 * Blocks on the gateway link; true when the gateway accepts the key.
	 */
	public static boolean fillBridgePassword(Context context, String gatewayID) {
		long key = getKeyFromDefaultGateway(context, gatewayID);
		return ViwaHandle.setPassword(gatewayID, key) == 0;
	}

	/**
	 * Makes sure the phone holds the gateway's key on the local network before a job that needs
	 * it: the state becomes fillingPassword at once, the gateway is asked whether it has a
	 * password, and WanPasswordCallback pushes the stored key or, if the gateway refuses it, opens
	 * the key dialog. The state ends as fillingPasswordFinish, or fillPasswordBefore if the user
	 * gives up. havePasswd skips the question; setNetMode refuses "000000" in the key dialog.
	 * closeParentActivity, title and judgeCode are not used: the key dialog that may follow keeps
	 * the screen open and shows its own title.
	 */
	public static void lanFillGatewayPassword(final Context context, final String gatewayID,
			final boolean havePasswd, boolean closeParentActivity, final boolean setNetMode,
			String title, int judgeCode) {
		fillingWanGatewayPassword = fillingPassword;
		new Thread() {
			@Override
			public void run() {
				final boolean needKey = havePasswd || ViwaHandle.isHavePassword(gatewayID);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new WanPasswordCallback(havePasswd, context, gatewayID, setNetMode)
								.CallBack(needKey);
					}
				});
			}
		}.start();
	}

	/**
	 * The internet-mode counterpart: the state becomes fillingPassword, the gateway's device list
	 * is asked for, and on "KeyError" KeyErrorCallback pushes the stored key or opens
	 * wanShowGatewaySetKeyDialog. Any other answer finishes the fill.
	 */
	public static void wanFillGatewayPassword(final Context context, final String gatewayID) {
		fillingWanGatewayPassword = fillingPassword;
		new Thread() {
			@Override
			public void run() {
				final String viwaList = ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(gatewayID));
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new KeyErrorCallback(context, gatewayID).CallBack(viwaList);
					}
				});
			}
		}.start();
	}

	/**
	 * Key dialog for internet mode: SetKeyDialogListener sends and stores the typed key. Cancel
	 * gives up the fill (fillPasswordBefore).
	 */
	public static void wanShowGatewaySetKeyDialog(final Context context, final String gatewayID) {
		EditText editText = createKeyEditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(String.format(context.getString(R.string.input_gateway), gatewayID));
		builder.setView(editText);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new SetKeyDialogListener(editText, context,
				gatewayID));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogOrNot(dialog, true);
				dialog.dismiss();
				fillingWanGatewayPassword = fillPasswordBefore;
			}
		});
		builder.show();
	}

	/**
	 * A tapped gateway on the gateway list: asks whether it has a password, then
	 * GatewayConnectCallBack pushes the stored key and goes on to the guide or the tabs, or opens
	 * showSetKeySyncDialog when the gateway refuses the key.
	 */
	public static void checkGatewayHavePasswordSync(final Context context, final String gatewayID,
			final ICallBack interBack) {
		new Thread() {
			@Override
			public void run() {
				final boolean havePasswd = ViwaHandle.isHavePassword(gatewayID);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new GatewayConnectCallBack(context, gatewayID, interBack)
								.CallBack(havePasswd);
					}
				});
			}
		}.start();
	}

	/**
	 * Another gateway chosen in the settings: it becomes the default gateway, it is asked whether
	 * it has a password, and then GatewayKeyCallBack (a gateway already through the guide) or
	 * GatewayCheckCallBack (one that still needs the guide) pushes the stored key and closes the
	 * screen.
	 */
	public static void switchGatewaySync(final Context context, final String gatewayID,
			final ICallBack interBack) {
		saveDefaultGateway(context, gatewayID);
		new Thread() {
			@Override
			public void run() {
				final boolean havePasswd = ViwaHandle.isHavePassword(gatewayID);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (GatewayIsConfig(context, gatewayID)) {
							new GatewayKeyCallBack(context, gatewayID).CallBack(havePasswd);
						} else {
							new GatewayCheckCallBack(context, gatewayID, interBack)
									.CallBack(havePasswd);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Pushes a key to the gateway off the UI thread and calls back with the result: 0 accepted,
	 * -1 refused, another code from the link, -2 on an unexpected failure. setPasswdLock is held
	 * from construction until the result is known.
	 */
	public static class SetPasswdThread extends Thread {
		private String gatewayID;
		private long key;
		private ICallBack callBack;

		public SetPasswdThread(String gatewayID, long key, ICallBack callBack) {
			this.gatewayID = gatewayID;
			this.key = key;
			this.callBack = callBack;
			setPasswdLock = true;
		}

		@Override
		public void run() {
			super.run();
			int result;
			try {
				result = ViwaHandle.setPassword(gatewayID, key);
			} catch (Exception e) {
				e.printStackTrace();
				result = Parameter.SET_PASSWORD_RESULT_UNKNOW_ERROR;
			}
			setPasswdLock = false;
			callBack.CallBack(result);
		}
	}

	/**
	 * Reads the gateway's devices and records each one under the gateway in the device table
	 * (names and settings already stored are kept).
	 */
	public static class saveGwScanLamp extends Thread {
		private Context context;
		private String gatewayID;

		public saveGwScanLamp(Context context, String gatewayID) {
			this.context = context;
			this.gatewayID = gatewayID;
		}

		@Override
		public void run() {
			super.run();
			ArrayList<ViwaInfo> viwaList = ViwaHandle.getViwaListDirect(gatewayID);
			if (viwaList != null) {
				for (ViwaInfo item : viwaList) {
					ViwaManager.updateViwaNameOrAdd(context, gatewayID, item.getViwaID(), null,
							null, item.getViwaType());
				}
			}
		}
	}

	// ------------------------------------------------------------------ dialogs

	/**
	 * A wait dialog with the message, not cancelable and not yet shown.
	 */
	public static AlertDialog CreateDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
		TextView text = (TextView) view.findViewById(R.id.progress_text);
		text.setText(msg);
		AlertDialog progressDialog = LampAlertDialog.create(context);
		progressDialog.setView(view);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	/**
	 * A question with OK (calls callBack) and Cancel, titled Tip. Not yet shown.
	 */
	public static AlertDialog createDialogTip(Context context, String msg, final ICallBack callBack) {
		AlertDialog tip = createCustomDialogUnTip(context, msg, callBack);
		tip.setTitle(R.string.tips);
		return tip;
	}

	/**
	 * A question with OK (calls callBack) and Cancel. Not yet shown.
	 */
	public static AlertDialog createCustomDialogUnTip(Context context, String msg,
			final ICallBack callBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.sure, callBackOnClick(callBack, true));
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Asks the user to join the Wi-Fi plug's own network (apName) in the system settings. The
	 * settings button calls back true, Cancel (when haveCancel) false. Not yet shown.
	 */
	public static AlertDialog createConfigWifiDeviceDialogTip(Context context, boolean haveCancel,
			String apName, String deviceName, final ICallBack callBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tips);
		builder.setMessage(String.format(context.getString(R.string.config_wifi_device), apName,
				deviceName));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.config_wifi_device_go_setting,
				callBackOnClick(callBack, true));
		if (haveCancel) {
			builder.setNegativeButton(R.string.cancel, callBackOnClick(callBack, false));
		}
		return builder.create();
	}

	/**
	 * A message with OK (calls back true) and, when haveCancel, Cancel (calls back false);
	 * cancelable lets the back key close it, which also calls back false. callBack may be null.
	 * Not yet shown.
	 */
	public static AlertDialog showDialogWithMsgCallback(Context context, boolean haveCancel,
			boolean cancelable, String msg, final ICallBack callBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tips);
		builder.setMessage(msg);
		builder.setCancelable(cancelable);
		builder.setPositiveButton(R.string.sure, callBackOnClick(callBack, true));
		if (haveCancel) {
			builder.setNegativeButton(R.string.cancel, callBackOnClick(callBack, false));
		}
		if (cancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (callBack != null) {
						callBack.CallBack(false);
					}
				}
			});
		}
		return builder.create();
	}

	/**
	 * A dialog button that calls callBack (when there is one) with value.
	 */
	private static DialogInterface.OnClickListener callBackOnClick(final ICallBack callBack,
			final Object value) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callBack != null) {
					callBack.CallBack(value);
				}
			}
		};
	}

	/**
	 * Shows a message with OK.
	 */
	public static void showAlertDialog(Context context, int msgID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tips);
		builder.setMessage(msgID);
		builder.setPositiveButton(R.string.sure, null);
		builder.show();
	}

	/**
	 * false keeps the dialog open after the button press that is being handled (and after any
	 * dismiss until it is set back); true lets the next dismiss close it.
	 */
	public static void dismissDialogOrNot(DialogInterface dialog, boolean dismiss) {
		try {
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, dismiss);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static EditText createKeyEditText(Context context) {
		EditText editText = new EditText(context);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		return editText;
	}

	/**
	 * Key dialog for a gateway that refused the stored key: SetNetworkPasswordClickListener sends
	 * and stores the typed key (and with closeParentActivity closes the screen). Cancel gives up
	 * a running fill, and with cancelBtnAsExitApp leaves the app. showPwdDialog is set while it
	 * is open.
	 */
	public static void showSetKeyDialog(final Context context, String gatewayID,
			boolean closeParentActivity, final boolean cancelBtnAsExitApp, boolean cancelable,
			boolean isSetNetwork) {
		EditText editText = createKeyEditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(String.format(context.getString(R.string.input_gateway), gatewayID));
		builder.setView(editText);
		builder.setCancelable(cancelable);
		builder.setPositiveButton(R.string.sure, new SetNetworkPasswordClickListener(editText,
				context, isSetNetwork, gatewayID, closeParentActivity));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogOrNot(dialog, true);
				dialog.dismiss();
				if (cancelBtnAsExitApp) {
					exit(context);
				}
			}
		});
		AlertDialog keyDialog = builder.create();
		keyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showPwdDialog = false;
				if (fillingWanGatewayPassword == fillingPassword) {
					fillingWanGatewayPassword = fillPasswordBefore;
				}
			}
		});
		showPwdDialog = true;
		keyDialog.show();
	}

	/**
	 * Key dialog that can also take the whole configuration from another phone. OK goes through
	 * SetPasswordClickListener with these flags. Sync keeps this dialog open (kept in dialog),
	 * starts the sync server, shows the wait dialog (alertDailag) and calls back 5
	 * (SYNC_REQUEST) so the caller starts its timeout. Cancel closes it, and with
	 * cancelBtnAsExitApp calls back 9 (EXIT_APP).
	 */
	public static AlertDialog showSetKeySyncDialog(final Context context, String gatewayID,
			final ICallBack interBack, boolean closeParentActivity, boolean justSetPasswd,
			boolean stayCurrentActivity, final boolean cancelBtnAsExitApp, boolean gotoTabView) {
		EditText editText = createKeyEditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(String.format(context.getString(R.string.input_gateway), gatewayID));
		builder.setView(editText);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new SetPasswordClickListener(editText, context,
				gatewayID, justSetPasswd, interBack, closeParentActivity, stayCurrentActivity,
				gotoTabView));
		builder.setNeutralButton(R.string.sync_btn_txt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface keyDialog, int which) {
				dismissDialogOrNot(keyDialog, false);
				dialog = (AlertDialog) keyDialog;
				ViwaHandle.startSyncUdpServer(context);
				alertDailag = CreateDialog(context, context.getString(R.string.syncing_config));
				alertDailag.show();
				interBack.CallBack(CustomInterface.SYNC_REQUEST);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface keyDialog, int which) {
				dismissDialogOrNot(keyDialog, true);
				keyDialog.dismiss();
				if (cancelBtnAsExitApp) {
					interBack.CallBack(CustomInterface.EXIT_APP);
				}
			}
		});
		return builder.show();
	}

	/**
	 * Key dialog for a gateway reached over the internet that refused the stored key.
	 * ProgressSetKeyListener sends the typed key; when the gateway takes it, the key is stored,
	 * the dialog closes and callBack gets true. Cancel calls back false.
	 */
	public static void SwitchWlanNeedPasswdDialog(final Context context, final String gatewayID,
			final ICallBack callBack) {
		final EditText editText = createKeyEditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(String.format(context.getString(R.string.input_gateway), gatewayID));
		builder.setMessage(String.format(context.getString(R.string.show_switch_wlan_info),
				gatewayID));
		builder.setView(editText);
		builder.setCancelable(false);
		final AlertDialog keyDialog = builder.create();
		keyDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.sure),
				new ProgressSetKeyListener(editText, context, gatewayID, new ICallBack() {
					private static final long serialVersionUID = 1L;

					@Override
					public void CallBack(Object... result) {
						setKeyFromDefaultGateway(context, gatewayID, editText.getText()
								.toString().trim());
						dismissDialogOrNot(keyDialog, true);
						callBack.CallBack(result);
					}
				}));
		keyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialogOrNot(dialog, true);
						dialog.dismiss();
						callBack.CallBack(false);
					}
				});
		keyDialog.show();
	}

	/**
	 * Shows the outcome of a sync: 6 (SYNC_TIMEOUT) no configuration arrived, 7 (SYNC_SUCCESS) it
	 * was saved. OK calls back the same code.
	 */
	public static AlertDialog CreateSyncDialog(Context context, final ICallBack callBack,
			final int result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tips);
		if (result == CustomInterface.SYNC_SUCCESS) {
			builder.setMessage(R.string.sync_setting_success);
		} else {
			builder.setMessage(R.string.sync_setting_timeout);
		}
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, callBackOnClick(callBack, result));
		return builder.show();
	}

	/**
	 * Like CreateSyncDialog, but a failed sync (6) offers Retry, which calls back 5
	 * (SYNC_REQUEST); its Cancel calls back 6.
	 */
	public static AlertDialog CreateSyncResultDialog(Context context, final ICallBack callBack,
			final int result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tips);
		builder.setCancelable(false);
		if (result == CustomInterface.SYNC_SUCCESS) {
			builder.setMessage(R.string.sync_setting_success);
			builder.setPositiveButton(R.string.sure, callBackOnClick(callBack, result));
		} else {
			builder.setMessage(R.string.sync_setting_fail);
			builder.setPositiveButton(R.string.retry,
					callBackOnClick(callBack, CustomInterface.SYNC_REQUEST));
			builder.setNegativeButton(R.string.cancel, callBackOnClick(callBack, result));
		}
		return builder.show();
	}

	/**
	 * A question with OK (calls back true) and, when haveCancel, Cancel. Not yet shown.
	 */
	public static AlertDialog CreateTipSyncDialog(Context context, final ICallBack callBack,
			int msgID, boolean haveCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tips);
		builder.setMessage(msgID);
		builder.setPositiveButton(R.string.sure, callBackOnClick(callBack, true));
		if (haveCancel) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		return builder.create();
	}

	/**
	 * Closes the sync wait dialog and the key dialog the sync was started from.
	 */
	public static void DissmissSyncDialog(Context context) {
		if (alertDailag != null && alertDailag.isShowing()) {
			alertDailag.dismiss();
		}
		alertDailag = null;
		if (dialog != null && dialog.isShowing()) {
			dismissDialogOrNot(dialog, true);
			dialog.dismiss();
		}
		dialog = null;
	}

	/**
	 * Rename dialog for a device: the new name is stored for the device under the gateway and
	 * shown in titleView.
	 */
	public static void showRenameDialog(Context context, String gatewayID, String viwaID,
			TextView titleView) {
		showRenameDialogCallBack(context, gatewayID, viwaID, titleView, null);
	}

	/**
	 * Like showRenameDialog; callBack (may be null) is called with the new name after a rename,
	 * and with null when the dialog is cancelled.
	 */
	public static void showRenameDialogCallBack(final Context context, final String gatewayID,
			final String viwaID, final TextView titleView, final ICallBack callBack) {
		View view = LayoutInflater.from(context).inflate(R.layout.rename_layout_dialog, null);
		final EditText editText = (EditText) view.findViewById(R.id.rename);
		editText.setText(ViwaManager.getViwaNameWithID(context, viwaID));
		editText.setSelection(editText.getText().length());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rename);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString().trim();
				if (name.length() == 0) {
					CustomToast.showToast(context, R.string.name_empty, 3000);
					dismissDialogOrNot(dialog, false);
					return;
				}
				dismissDialogOrNot(dialog, true);
				ViwaManager.updateViwaNameOrAdd(context, gatewayID, viwaID, name, null,
						getViwaTypeWithID(viwaID));
				titleView.setText(name);
				if (callBack != null) {
					callBack.CallBack(name);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogOrNot(dialog, true);
				if (callBack != null) {
					callBack.CallBack((Object) null);
				}
			}
		});
		builder.show();
	}

	// ------------------------------------------------------------------ network and Wi-Fi

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnecting(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	public static boolean isHaveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * True when the phone's active network is a connected Wi-Fi, the one the gateway search goes
	 * out on.
	 */
	public static boolean isWifiConnectedForScan(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
				&& info.isConnected();
	}

	/**
	 * Asks the vendor's service whether the gateway has internet mode open (blocks).
	 */
	public static boolean isOpenWLanMode(String gatewayID) {
		MqttInfo info = WLanControl.RequestMqttInfo(gatewayID);
		return info != null && info.getStatus() == 0 && info.getMqttHost() != null
				&& !info.getMqttHost().equals("");
	}

	/**
	 * True for a dotted address of four numbers 0 to 255, such as "192.168.1.20".
	 */
	public static boolean isIPFormat(String ip) {
		if (ip == null) {
			return false;
		}
		return ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}"
				+ "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/**
	 * True when no host answers at the address, so it is free for the gateway (blocks up to
	 * 3 s).
	 */
	public static boolean networkAvailable(String ip) {
		try {
			return !InetAddress.getByName(ip).isReachable(3000);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A network entry for ssid: type 1 an open network, any other type WPA with the password. An
	 * entry already saved for ssid is removed first.
	 */
	public static WifiConfiguration CreateWifiInfo(WifiManager wifiManager, String ssid,
			String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + ssid + "\"";
		List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
		if (existing != null) {
			for (WifiConfiguration item : existing) {
				if (config.SSID.equals(item.SSID)) {
					wifiManager.removeNetwork(item.networkId);
				}
			}
		}
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	public static boolean addNetwork(WifiManager wifiManager, WifiConfiguration config) {
		int netId = wifiManager.addNetwork(config);
		return wifiManager.enableNetwork(netId, true);
	}

	/**
	 * The Wi-Fi password last used for ssid when setting up a Wi-Fi plug, "" when none (file
	 * Parameter.SHARE_WIFI_CONFIG, one entry a network).
	 */
	public static String getWifiKey(Context context, String ssid) {
		return context.getSharedPreferences(Parameter.SHARE_WIFI_CONFIG, Context.MODE_PRIVATE)
				.getString(ssid, "");
	}

	public static void setWifiKey(Context context, String ssid, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				Parameter.SHARE_WIFI_CONFIG, Context.MODE_PRIVATE).edit();
		editor.putString(ssid, key);
		editor.commit();
	}

	/**
	 * The Wi-Fi network last given to a Wi-Fi plug, "" when none.
	 */
	public static String getWifiDefaultName(Context context) {
		return getPreferences(context).getString(Parameter.SHARE_WIFI_DEV_NAME, "");
	}

	public static void setWifiDefaultName(Context context, String ssid) {
		putString(context, Parameter.SHARE_WIFI_DEV_NAME, ssid);
	}

	/**
	 * The MAC of the Wi-Fi plug set up last, "" when none.
	 */
	public static String getDefaultWifiMac(Context context) {
		return getPreferences(context).getString(Parameter.SHARE_WIFI_DEV_MAC, "");
	}

	public static void setDefaultWifiMac(Context context, String mac) {
		putString(context, Parameter.SHARE_WIFI_DEV_MAC, mac);
	}

	/**
	 * Starts the gateway link service on the app's ports.
	 */
	public static void startServer(Context context) {
		ViwaHandle.startViwaServer(context, Parameter.UDP_PORT, Parameter.TCP_PORT);
	}

	// ------------------------------------------------------------------ devices

	/**
	 * The device type is the id's first two digits: "2612345678" is a colour lamp (26).
	 */
	public static int getViwaTypeWithID(String viwaID) {
		return Integer.parseInt(viwaID.substring(0, 2));
	}

	/**
	 * A copy sorted by device id, which groups the devices by type. null gives null.
	 */
	public static ArrayList<ViwaInfo> orderViwaInfoList(ArrayList<ViwaInfo> list) {
		if (list == null) {
			return null;
		}
		ArrayList<ViwaInfo> orderList = new ArrayList<ViwaInfo>(list);
		Collections.sort(orderList, new Comparator<ViwaInfo>() {
			@Override
			public int compare(ViwaInfo lhs, ViwaInfo rhs) {
				return lhs.getViwaID().compareTo(rhs.getViwaID());
			}
		});
		return orderList;
	}

	/**
	 * A copy sorted by device id, as orderViwaInfoList. null gives null.
	 */
	public static ArrayList<ViwaDataInfo> orderViwaDataInfoList(ArrayList<ViwaDataInfo> list) {
		if (list == null) {
			return null;
		}
		ArrayList<ViwaDataInfo> orderList = new ArrayList<ViwaDataInfo>(list);
		Collections.sort(orderList, new Comparator<ViwaDataInfo>() {
			@Override
			public int compare(ViwaDataInfo lhs, ViwaDataInfo rhs) {
				return lhs.getViwaid().compareTo(rhs.getViwaid());
			}
		});
		return orderList;
	}

	/**
	 * The ids of the default gateway's master lamps (lamps whose affi is "01"), read from the
	 * gateway (blocks). refresh first asks the gateway to renew its master information.
	 */
	public static ArrayList<String> getMasterLampList(Context context, boolean refresh) {
		String gatewayID = getCurrentGatewayID(context);
		if (refresh) {
			ViwaHandle.ViwaGetAffiliate(gatewayID);
		}
		ArrayList<String> masterList = new ArrayList<String>();
		ArrayList<ViwaInfo> viwaList = ViwaHandle.getViwaListDirect(gatewayID);
		if (viwaList != null) {
			for (ViwaInfo item : viwaList) {
				switch (item.getViwaType()) {
				case 25:
				case 26:
				case 27:
					if (Parameter.MASTER_LAMP_STATE.equals(((LampInfo) item).getLampMaster())) {
						masterList.add(item.getViwaID());
					}
					break;
				default:
					break;
				}
			}
		}
		return masterList;
	}

	public static boolean isLampMaster(Context context, String viwaID, boolean refresh) {
		return getMasterLampList(context, refresh).contains(viwaID);
	}

	/**
	 * The ids of viwaList that the gateway's current device list holds.
	 */
	public static ArrayList<String> getViwaListOnline(String gatewayID, ArrayList<String> viwaList) {
		ArrayList<String> onlineList = new ArrayList<String>();
		ArrayList<ViwaInfo> gatewayList = ViwaHandle.getLampInfoWithGateWayID(gatewayID);
		if (gatewayList != null && viwaList != null) {
			for (String viwaID : viwaList) {
				for (ViwaInfo item : gatewayList) {
					if (item.getViwaID().equals(viwaID)) {
						onlineList.add(viwaID);
						break;
					}
				}
			}
		}
		return onlineList;
	}

	/**
	 * The plugs of viwaList with one delay and on/off state, for ViwaHandle.setViwaState.
	 */
	public static ArrayList<ViwaInfo> getPlugArrayList(String gatewayID, ArrayList<String> viwaList,
			int delay, int state) {
		ArrayList<ViwaInfo> plugList = new ArrayList<ViwaInfo>();
		for (String viwaID : viwaList) {
			PlugInfo info = new PlugInfo();
			info.setGateWayID(gatewayID);
			info.setViwaID(viwaID);
			info.setViwaType(getViwaTypeWithID(viwaID));
			info.setPlugDelay(Long.valueOf(delay));
			info.setPlugState(state);
			plugList.add(info);
		}
		return plugList;
	}

	private static boolean isAllType(ArrayList<String> viwaList, int type) {
		if (viwaList == null || viwaList.size() == 0) {
			return false;
		}
		for (String viwaID : viwaList) {
			if (getViwaTypeWithID(viwaID) != type) {
				return false;
			}
		}
		return true;
	}

	public static boolean isAllPlug(ArrayList<String> viwaList) {
		return isAllType(viwaList, Integer.parseInt(Parameter.PLUG_DEVICE));
	}

	public static boolean isAllWhiteLamp(ArrayList<String> viwaList) {
		return isAllType(viwaList, Integer.parseInt(Parameter.WHITE_LAMP));
	}

	public static boolean isAllColorLamp(ArrayList<String> viwaList) {
		return isAllType(viwaList, Integer.parseInt(Parameter.COLOR_LAMP));
	}

	public static boolean isAllWarmLamp(ArrayList<String> viwaList) {
		return isAllType(viwaList, Integer.parseInt(Parameter.WARM_LAMP));
	}

	// ------------------------------------------------------------------ app and screens

	/**
	 * Opens the tab screen on the gateway, which becomes the default gateway.
	 */
	public static void startTabMainActivity(Context context, String gatewayID) {
		saveDefaultGateway(context, gatewayID);
		Intent intent = new Intent();
		intent.putExtra("GATEWAY_ID", gatewayID);
		intent.setClass(context, TabMain.class);
		context.startActivity(intent);
	}

	/**
	 * Opens the first-time guide for the gateway, which becomes the default gateway; the guide's
	 * screens report to interBack.
	 */
	public static void startGuidActivity(Context context, String gatewayID, ICallBack interBack) {
		saveDefaultGateway(context, gatewayID);
		GuidMainActivity.inter = interBack;
		RenameDeviceActivity.guidInter = interBack;
		NetModePassword.guidInter = interBack;
		SyncConfigActivity.guidInter = interBack;
		Intent intent = new Intent();
		intent.putExtra("GATEWAYID", gatewayID);
		intent.setClass(context, GuidMainActivity.class);
		context.startActivity(intent);
	}

	public static void destroAllGuidActivity() {
		GuidMainActivity.destroyActivity();
		AddDeviceActivity.destroyActivity();
		FreshDeviceActivity.destroyActivity();
		RenameDeviceActivity.destroyActivity();
		NetModePassword.destroyActivity();
		SyncConfigActivity.destroyActivity();
	}

	/**
	 * Asks before leaving the app.
	 */
	public static void wantToExit(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.quit_title);
		builder.setMessage(R.string.quit_application);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit(context);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Leaves the app: stops the gateway link, internet-mode and sync services and closes the
	 * screen and the tab screen holding it, or the one it was opened from (the settings).
	 */
	public static void exit(Context context) {
		ViwaHandle.stopViwaServer(context);
		WLanControl.StopWLanService(context);
		ViwaHandle.stopSyncUdpServer(context);
		Activity activity = (Activity) context;
		if (activity.getParent() != null) {
			activity.getParent().finish();
		} else if (TabMain.getInstance() instanceof Activity) {
			((Activity) TabMain.getInstance()).finish();
		}
		activity.finish();
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a task of the app shows the activity with this simple class name on top.
	 */
	public static boolean isRunningActivity(Context context, String activityName) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
		if (tasks != null) {
			for (ActivityManager.RunningTaskInfo task : tasks) {
				ComponentName top = task.topActivity;
				if (top != null && top.getClassName().endsWith("." + activityName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Records how the app was started (Parameter.START_APP_BY_GATEWAY or _WIFI_PLUG).
	 */
	public static void setAppStartMode(Context context, String mode) {
		putString(context, Parameter.START_APP_BY, mode);
	}

	/**
	 * The tab shown last, "" before any was recorded.
	 */
	public static String getCurrentModeTag(Context context) {
		return getPreferences(context).getString(Parameter.SHARE_TAB_RECORD, "");
	}

	public static void setCurrentModeTag(Context context, String tag) {
		putString(context, Parameter.SHARE_TAB_RECORD, tag);
	}

	/**
	 * The developers' replies that came after the user's last message.
	 */
	public static int feedBackNewReplyCount(Context context, List<Reply> replyList) {
		int count = 0;
		if (replyList != null) {
			for (Reply reply : replyList) {
				if (Reply.TYPE_DEV_REPLY.equals(reply.type)) {
					count++;
				} else {
					count = 0;
				}
			}
		}
		return count;
	}

	/**
	 * True once the default scenes were made for the gateway (file
	 * Parameter.CREATE_DEFAULT_SCENE, one entry a gateway).
	 */
	public static boolean isCreateDefaultScene(Context context, String gatewayID) {
		return context.getSharedPreferences(Parameter.CREATE_DEFAULT_SCENE, Context.MODE_PRIVATE)
				.getBoolean(gatewayID, false);
	}

	public static void updateHaveCreateScene(Context context, String gatewayID, boolean created) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				Parameter.CREATE_DEFAULT_SCENE, Context.MODE_PRIVATE).edit();
		editor.putBoolean(gatewayID, created);
		editor.commit();
	}

	/**
	 * A default scene's name in the phone's language, whether it was stored by its key
	 * ("colorful") or in a language's words; any other name is returned as it is.
	 */
	public static String getRealSceneName(Context context, String sceneName) {
		String[] names = { Parameter.playSceneName, Parameter.gameSceneName,
				Parameter.rainbowSceneName, Parameter.colorfulSceneName,
				Parameter.partySceneName, Parameter.filmSceneName, Parameter.delicacySceneName,
				Parameter.sleepSceneName, Parameter.romanticSceneName, Parameter.relaxSceneName };
		int[] stringIDs = { R.string.play, R.string.game, R.string.rainbow, R.string.colorful,
				R.string.party, R.string.film, R.string.delicacy, R.string.sleep,
				R.string.romantic, R.string.relax };
		for (int i = 0; i < names.length; i++) {
			String realName = context.getString(stringIDs[i]);
			if (names[i].equalsIgnoreCase(sceneName) || realName.equals(sceneName)) {
				return realName;
			}
		}
		return sceneName;
	}

	// ------------------------------------------------------------------ look

	private static Typeface getTypeface(Context context, String fontName) {
		Typeface typeface = typefaceMap.get(fontName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			typefaceMap.put(fontName, typeface);
		}
		return typeface;
	}

	/**
	 * Sets the font of the named file in the app's assets, such as Parameter.fontStyleTitle.
	 */
	public static void setTextFontStyle(Context context, TextView textView, String fontName) {
		textView.setTypeface(getTypeface(context, fontName));
	}

	public static void setButtonFontStyle(Context context, Button button, String fontName) {
		button.setTypeface(getTypeface(context, fontName));
	}

	public static void setEditTextFontStyle(Context context, EditText editText, String fontName) {
		editText.setTypeface(getTypeface(context, fontName));
	}

	public static int dipTopx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Shows the current picture (currentImagePathNameString) as the view's background.
	 */
	public static void setWidgeBackground(Context context, RoundImageView view) {
		view.setBackgroundDrawable(getCurrentDrawable(context, currentImagePathNameString));
	}

	/**
	 * A large picture resource decoded in 16-bit colour, half the memory of the default.
	 */
	public static Drawable compressResIDToDrawable(Context context, int resID) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resID, options);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The drawable drawn at width x height pixels.
	 */
	public static Drawable zoomDrawable(Drawable drawable, int width, int height) {
		int oldWidth = drawable.getIntrinsicWidth();
		int oldHeight = drawable.getIntrinsicHeight();
		Bitmap oldBitmap = Bitmap.createBitmap(oldWidth, oldHeight,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(oldBitmap);
		drawable.setBounds(0, 0, oldWidth, oldHeight);
		drawable.draw(canvas);
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / oldWidth, (float) height / oldHeight);
		Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldWidth, oldHeight, matrix, true);
		return new BitmapDrawable(newBitmap);
	}

	/**
	 * A built-in picture by its drawable name, else the user's picture file of that name, else
	 * the first built-in picture (a picture file that is not on this phone).
	 */
	public static Drawable getCurrentDrawable(Context context, String imageName) {
		if (picHashMap == null) {
			initPicHashMap();
		}
		Integer resID = picHashMap.get(imageName);
		if (resID == null) {
			Drawable drawable = Drawable.createFromPath(IMAGE_PATH + imageName);
			if (drawable != null) {
				return drawable;
			}
			resID = picHashMap.get(FIRST_IMAGE);
		}
		return context.getResources().getDrawable(resID);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * The resource decoded at the largest power-of-two reduction that still covers
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resID, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resID, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resID, options);
	}

	/**
	 * Like decodeSampledBitmapFromResource for a picture file.
	 */
	public static Bitmap decodeSampledBitmapFromExternalResource(Resources res, String path,
			int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	// ------------------------------------------------------------------ images and files

	/**
	 * The built-in pictures (drawable names), kept in defaultImage.
	 */
	public static ArrayList<String> initDefaultNativePic() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(Parameter.colorfulSceneName);
		list.add(Parameter.partySceneName);
		list.add(Parameter.filmSceneName);
		list.add(Parameter.romanticSceneName);
		list.add(Parameter.relaxSceneName);
		list.add(Parameter.sleepSceneName);
		list.add(Parameter.delicacySceneName);
		list.add(Parameter.playSceneName);
		list.add(Parameter.gameSceneName);
		list.add(Parameter.rainbowSceneName);
		defaultImage = list;
		return list;
	}

	public static ArrayList<String> getDefaultNativePic() {
		if (defaultImage == null) {
			initDefaultNativePic();
		}
		return defaultImage;
	}

	/**
	 * The pictures of the seven default scenes, in the order of their preset colours: colorful,
	 * film, party, romantic, relax, sleep, delicacy.
	 */
	public static ArrayList<String> defaultSceneImageList() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(Parameter.colorfulSceneName);
		list.add(Parameter.filmSceneName);
		list.add(Parameter.partySceneName);
		list.add(Parameter.romanticSceneName);
		list.add(Parameter.relaxSceneName);
		list.add(Parameter.sleepSceneName);
		list.add(Parameter.delicacySceneName);
		return list;
	}

	/**
	 * Maps each built-in picture's name to its drawable.
	 */
	public static void initPicHashMap() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put(Parameter.colorfulSceneName, R.drawable.colorful);
		map.put(Parameter.partySceneName, R.drawable.party);
		map.put(Parameter.filmSceneName, R.drawable.film);
		map.put(Parameter.romanticSceneName, R.drawable.romantic);
		map.put(Parameter.relaxSceneName, R.drawable.relax);
		map.put(Parameter.sleepSceneName, R.drawable.sleep);
		map.put(Parameter.delicacySceneName, R.drawable.delicacy);
		map.put(Parameter.playSceneName, R.drawable.play);
		map.put(Parameter.gameSceneName, R.drawable.game);
		map.put(Parameter.rainbowSceneName, R.drawable.rainbow);
		picHashMap = map;
	}

	/**
	 * The file fileName in IMAGE_PATH (the folder is made if missing); null names a new photo
	 * (getTakePhotoName).
	 */
	public static File createFileByName(Context context, String fileName) {
		File folder = new File(IMAGE_PATH);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		if (fileName == null) {
			fileName = getTakePhotoName(context);
		}
		return new File(folder, fileName);
	}

	/**
	 * A new photo's file name from the time, such as "IMG_20240102_153012.jpg".
	 */
	public static String getTakePhotoName(Context context) {
		SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US);
		return format.format(new Date()) + ".jpg";
	}

	/**
	 * Opens the system cropper on uri: a square picture of Parameter.SHOW_IMAGE_WIDTH x
	 * SHOW_IMAGE_HEIGHT written to targetFile, reported with request code 3.
	 */
	public static void startPhotoZoom(Activity activity, Uri uri, File targetFile) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", Parameter.SHOW_IMAGE_WIDTH);
		intent.putExtra("outputY", Parameter.SHOW_IMAGE_HEIGHT);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, 3);
	}

	// ------------------------------------------------------------------ time and money

	/**
	 * At least two digits: 5 gives "05", 12 gives "12".
	 */
	public static String twoBitFormat(int value) {
		if (value >= 0 && value < 10) {
			return "0" + value;
		}
		return String.valueOf(value);
	}

	public static boolean isTimeFortmat24(Context context) {
		return DateFormat.is24HourFormat(context);
	}

	/**
	 * The time of day in the phone's 12- or 24-hour format.
	 */
	public static String getCurrentTime(Context context, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return DateFormat.getTimeFormat(context).format(calendar.getTime());
	}

	/**
	 * The phone's time zone as whole hours east of UTC (standard time).
	 */
	public static int getCurrentZoom() {
		return TimeZone.getDefault().getRawOffset() / (3600 * 1000);
	}

	/**
	 * The electricity price per kWh the user set, 0 when unset.
	 */
	public static float getDollarPerkwh(Context context) {
		return getPreferences(context).getFloat(Parameter.SHARE_DOLLAR_PER_KWH, 0);
	}

	public static void saveDollarPerkwh(Context context, float dollar) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putFloat(Parameter.SHARE_DOLLAR_PER_KWH, dollar);
		editor.commit();
	}
}
