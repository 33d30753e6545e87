/*
 * Runs the startup flow that finds a gateway on the local network or falls back to a remote path
 * through WLanControl. It then hands off to the main tab screen, a gateway list, a setup guide, a
 * smart-socket Wi-Fi setup screen or a tip dialog. onCreate posts STOP_SERVICE, which restarts the
 * service on a worker thread and posts START_SCAN; initFun then starts judgeConnectionStartService
 * and a one-second ScanTask countdown. Worker threads and receivers report back in two ways: by
 * posting codes to the shared handler, or by setting the shared fields ScanError and mTimeOut,
 * which the countdown turns into a SCAN_TIMEOUT message. Gateway broadcasts go through
 * mScanListener and LoopScanThread to scanGateway, while the remote path runs enterExtraNet,
 * NetLoopThread, message 5 and enterBridge. GuidCallBack and dialogCallBack take results from the
 * guide screens and the tip dialog and either restart or finish the flow.
 */
package com.pelletia.ledo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selmemex.nikkeiluxxus.R;
import com.pelletia.ledo.lead.GuidMainActivity;
import com.pelletia.ledo.lead.NetModePassword;
import com.pelletia.ledo.lead.RenameDeviceActivity;
import com.pelletia.ledo.lead.SyncConfigActivity;
import com.pelletia.ledo.util.JudgeNetConnection;
import com.pelletia.ledo.util.Parameter;
import com.pelletia.ledo.util.SysTool;
import com.pelletia.ledo.util.UserEvent;
import com.pelletia.ledo.widget.CustomToast;
import com.pelletia.ledo.widget.LampProgressDialog;
import com.pelletia.ledo.widget.LampTipDialog;
import com.pelletia.ledo.wifiplug.ConfigWifiPlugActivity;
import com.pelletia.viwa.GateWayInfo;
import com.pelletia.viwa.LightReciver;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.ViwaHandle;
import com.pelletia.viwa.ViwaLib;
import com.pelletia.viwa.WLanControl;
import com.pelletia.viwa.WifiPlugInfo;
import com.pelletia.viwa.provider.GateWayManager;
import com.pelletia.viwa.provider.Viwa;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to start viwa network environment if the environment is
 * not started. It will display this activity with an indeterminate-style
 * progress dialog until scanning gateway is done. If there is no gateway
 * device, it will display a light bulb dialog to tell people to manage some
 * devices. If one gateway device was found, it will start into the tab main
 * page. If several gateway devices were found, it will let people to select one
 * to manage.
 * 
 */

@SuppressLint("HandlerLeak")
public class SplashActivity extends Activity {

    /**
     * Message codes for handler. The handler also handles the raw codes 5, 48, 53 and 54, and
     * ScanTask posts the literal 1, which equals SCAN_TIMEOUT.
     */
    private static final int SCAN_TIMEOUT = 1;//扫描超时...
    private static final int HAVE_GATEWAY_DEVICE = 2;//发现网关...
    private static final int SHOW_DIALOG = 3;
    private static final int SHOW_PASSWD_DIALOG=4;//窗口密码输入框...
    private static final int STOP_SERVICE=6;//停止服务...
    private static final int START_SCAN=7;//开始扫描...


	/**
	 * Divided by 5 in startTimer, so ScanTask ticks every 1000 ms.
	 */
	private final int scanTimePeriod = 5000;// Scan time period
	private ScanTask mScanTask = null;
	private Timer mScanTimer;
	/**
	 * Countdown in ScanTask ticks, reset to 15 by startTimer and scanGateway. Any code that sets
	 * it to -1 makes the next tick post SCAN_TIMEOUT, which then reports ScanError.
	 */
	private int mTimeOut = 15;//超时...
	private String mGateWayID;
    /**
     * Code passed to LampTipDialog as the lamp tip argv extra. 44 is the starting value, and the
     * SCAN_TIMEOUT case only looks at the saved gateway database while it is still 44.
     */
    private int ScanError = 44;
    /**
     * While true, ScanTask stops decrementing mTimeOut, so the countdown is frozen while a gateway
     * key is outstanding. It is cleared by the cancel button in enterBridge, by a successful
     * scanGateway and by GuidCallBack.
     */
    private boolean waitForKey=false;
    private Thread judgeWLanThread;
    private Thread pingThread;
    private Thread switchNetThread;
    
    /**
     * Gateway the flow prefers. It is loaded in onCreate and may be replaced by mScanListener when
     * a gateway's MAC matches defaultMac. The value "0" makes LoopScanThread choose by gateway
     * count instead.
     */
    private String defaultGatewayID="";
    /**
     * Saved MAC. It is cleared in preferences once it has been matched to a gateway during a scan.
     */
    private String defaultMac="";
    private Thread scanBackThread;
    /**
     * Static list shared by the broadcast receiver and its worker thread; each read replaces it
     * with a fresh ViwaHandle.getGateWayList result.
     */
    private static ArrayList<GateWayInfo> gateInfos;
    private ArrayList<String> gwList;
    private Thread loopScanThread;
    /**
     * Last reply from WLanControl.RequestMqttInfo, written by the judgeOpenWLan and NetLoopThread
     * threads.
     */
    private MqttInfo mqttInfo=null;
    
    /**
     * Track whether mScanListener and syncReceiver are registered, so that unregisterReceiver runs
     * at most once for each.
     */
    private boolean isRegeditBroadcast=false;
    private boolean isRegeditSyncReceiver=false;
    
    protected AlertDialog mProgressDialog;
    private RelativeLayout mImageView;
    private AlphaAnimation alpha;
    
    //自动配置的时候用...
    private CustomInterface.ICallBack inter,guidCallBack;
    /**
     * Sync timer state. syncTask also acts as the flag that a sync is being waited for, and
     * syncReceiver reads it.
     */
    private Timer syncTimer;
    private SyncTimerTask syncTask;
    private WifiManager manager;
    private String ssidName="";
    
	
	/**
	 * Built with the activity, so it runs on the main thread. Worker threads post codes here so
	 * that dialogs and activities are started from that thread.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Reached from ScanTask once mTimeOut drops below 0. killTimer comes first so the
            // repeating task stops posting more timeouts.
            case SCAN_TIMEOUT://扫描超时...
                killTimer();
                removeMessages(SCAN_TIMEOUT);
                // When the online config value GatewayForTest is "1", a gateway built from the
                // GatewayJson config is stored as default together with its key. The remote path
                // is then taken directly and scan results are ignored.
                if(MobclickAgent.getConfigParams(SplashActivity.this, "GatewayForTest").equals("1")){
                    String gatewayStr=MobclickAgent.getConfigParams(SplashActivity.this, "GatewayJson");
                    GateWayInfo gw2=new GateWayInfo();
                    try {
                        JSONObject obj2=new JSONObject(gatewayStr);
                        gw2.setGateWayID(obj2.getString("gid"));
                        gw2.setGateWayName(obj2.getString("gid"));
                        gw2.setIPAddress(obj2.getString("ip"));
                        gw2.setMacAddress(obj2.getString("mac"));
                        gw2.setState(1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The GatewayID config value overrides the gid read from the JSON. The
                    // GatewayPasswd value is parsed as a long before encryption, so it must hold
                    // digits only.
                    String gatewayID=MobclickAgent.getConfigParams(SplashActivity.this, "GatewayID");
                    gw2.setGateWayID(gatewayID);
                    String keyStr=MobclickAgent.getConfigParams(SplashActivity.this, "GatewayPasswd");
                    gw2.setEncryptKey(ViwaHandle.ViwaEncryptGatewayKey(Long.parseLong(keyStr)));
                    SysTool.saveDefaultGateway(SplashActivity.this, gatewayID);
                    SysTool.setKeyForGateway(SplashActivity.this, gatewayID, keyStr);
                    GateWayManager.updateGateWayDB(SplashActivity.this, gw2);
                    defaultGatewayID=gatewayID;
                    enterExtraNet(false);
                    break;
                }
                // Puts the countdown back to its start value before the tip or the next step runs.
                mTimeOut = 15;

                if (mProgressDialog != null && mProgressDialog.isShowing()) {//关闭加载提示窗口...
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.dismiss();
                }
                // A visible smart-socket network takes priority over every tip: the setup screen
                // starts and this activity finishes.
                if(needConfigWifi()){
                    startConfigWifiActivity();
                    return;
                }
                LampTipDialog.destroyTipActivity();
                final Intent mIntent = new Intent();
                mIntent.setClass(SplashActivity.this, LampTipDialog.class);
                mIntent.putExtra("GATEWAY", mGateWayID);
                // Only the plain no-gateway code looks at saved gateways. Several saved gateways
                // open GatewayListActivity, exactly one triggers a connectivity check, and none
                // falls through to the tip with 44.
                if (ScanError == 44) {
                    ArrayList<GateWayInfo> dbGwList=GateWayManager.getGateWayFromDB(SplashActivity.this);
                    if (dbGwList != null && dbGwList.size() != 0) {
                        if(dbGwList.size()>1){
                            Log.d("qjp", "============dbGwList.size()>1");
                            stopScanReceiver();
                            Intent intent2 = new Intent();
                            intent2.setClass(SplashActivity.this, GatewayListActivity.class);
                            startActivity(intent2);
                            LampTipDialog.destroyTipActivity();
                            dissmissDialog();
                            finish();
                        }else{
                            Log.d("qjp", "============dbGwList.size()==1");
                            
                            // With one saved gateway and a live mobile or Wi-Fi link, an endpoint
                            // probe decides the outcome: success goes to timeoutSelectWLan,
                            // failure shows the tip with 55. With no link, the tip shows the
                            // current code, 44.
                            ConnectivityManager connectMgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            
                            // The dialog was dismissed above, so scanning is shown again while the
                            // probe runs.
                            if(mProgressDialog==null||!mProgressDialog.isShowing()){
                                mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                                        getString(R.string.scaning), true);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.show();
                            }
                            
                            if((mobNetInfo!=null&&mobNetInfo.isConnected())||(wifiNetInfo!=null&&wifiNetInfo.isConnected())){
                                
                                pingThread=new PingUrlThread(new JudgeNetConnection.ConnectionCall() {
                                    
                                    @Override
                                    public void onCallback(Object... result) {
                                        if(result!=null&&(Boolean)result[0]){
                                            timeoutSelectWLan();
                                        }else {
                                            ScanError = 55;
                                            mIntent.putExtra("lamp tip argv", ScanError);
                                            startActivityForResult(mIntent, 0);
                                        }
                                    }
                                });
                                pingThread.start();
                            }else{
                                mIntent.putExtra("lamp tip argv", ScanError);
                                startActivityForResult(mIntent, 0);
                            }

                        }
                        // Returns so the generic tip below is not started as well.
                        return;
                    }else{
                        Log.d("qjp", "============no gateway no db gateway");
                        ScanError = 44;
                    }
                }
                mIntent.putExtra("lamp tip argv", ScanError);
                startActivityForResult(mIntent, 0);
                
                break;
            // Posted by scanGateway once the key is accepted, and by enterBridge when no KeyError
            // comes back. A gateway not yet configured in local mode goes to the setup guide, with
            // guidCallBack installed in the four guide screens. This activity is not finished
            // here, so GuidCallBack can end it later through startTabMainActivity.
            case HAVE_GATEWAY_DEVICE:  //有网关...
                killTimer();
                LampTipDialog.destroyTipActivity();
                SysTool.saveDefaultGateway(SplashActivity.this, mGateWayID);//保存默认网关...
                if(!SysTool.GatewayIsConfig(SplashActivity.this, mGateWayID)&&ViwaLib.ViwaGetNetMode()==Parameter.IntraNetModel){//判断是否配置码已经配置...
                    
                    SysTool.saveGatewayDb(SplashActivity.this, mGateWayID);//保存网关信息...
                    dissmissDialog();
                    stopScanReceiver();
                    Intent configIntent=new Intent();
                    configIntent.putExtra("GATEWAYID", mGateWayID);
                    GuidMainActivity.inter=guidCallBack;
                    RenameDeviceActivity.guidInter=guidCallBack;
                    NetModePassword.guidInter=guidCallBack;
                    SyncConfigActivity.guidInter=guidCallBack;
                    
                    configIntent.setClass(SplashActivity.this, GuidMainActivity.class);
                    startActivity(configIntent);
                    
                }else{
                    startTabMainActivity();
                }
                break;
            // Posted 500 ms after onCreate. It only shows an existing dialog, so it does nothing
            // once dissmissDialog has nulled it.
            case SHOW_DIALOG:
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
                break;
            // Shows the key dialog on the main thread on behalf of scanGateway, which runs on
            // LoopScanThread.
            case SHOW_PASSWD_DIALOG:
                Log.d("qjp", "======SHOW_PASSWD_DIALOG:");
                DialogMember dm=(DialogMember) msg.obj;
                SysTool.showSetKeySyncDialog(SplashActivity.this, dm.gatewayID, dm.inter, dm.closeParent, dm.justSetPasswd, dm.stayCurrentActivity, dm.cancelBtnAsExitApp,false);
                break;
            // StopService restarts the service on its own thread and posts START_SCAN back.
            case STOP_SERVICE:
                new StopService().start();
                break;
            case START_SCAN:
                initFun();
                break;
            // NetLoopThread posts ScanError's value, 48, here when no usable remote reply arrives.
            // This case stops the countdown and shows the tip with 48.
            case 48:
                killTimer();
                LampTipDialog.destroyTipActivity();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {//关闭加载提示窗口...
                    mProgressDialog.dismiss();
                }
                Intent noWanIntent = new Intent();
                noWanIntent.setClass(getBaseContext(), LampTipDialog.class);
                noWanIntent.putExtra("GATEWAY", mGateWayID);
                ScanError = 48;
                noWanIntent.putExtra("lamp tip argv", ScanError);
                startActivityForResult(noWanIntent, 0);
                
                break;
            // Posted when the endpoint probe in NetLoopThread fails.
            case 53:
                killTimer();
                LampTipDialog.destroyTipActivity();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {//关闭加载提示窗口...
                    mProgressDialog.dismiss();
                }
                Intent serverIntent = new Intent();
                serverIntent.setClass(getBaseContext(), LampTipDialog.class);
                serverIntent.putExtra("GATEWAY", mGateWayID);
                ScanError = 53;
                serverIntent.putExtra("lamp tip argv", ScanError);
                startActivityForResult(serverIntent, 0);
                
                break;
            // Posted by timeoutSelectWLan. The progress text changes only if a dialog is showing;
            // after that, the countdown stops and the remote path starts.
            case 54:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {//关闭加载提示窗口...
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.dismiss();
                    mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                            getString(R.string.switching_wan), true);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                killTimer();
                enterExtraNet(false);
                break;
            // Posted by NetLoopThread after the remote service has started; enterBridge(0) means
            // the stored key is used.
            case 5:
                LampTipDialog.destroyTipActivity();
                enterBridge(0);
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
	};
    
	/**
	 * Sets up the splash background, starts the plug service thread and the sync receiver, loads
	 * the saved gateway and MAC, and wires the callbacks, all before any scan message is posted.
	 * The progress dialog is created here but only shown later, by the delayed SHOW_DIALOG or by
	 * later steps.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash);
		
        // The library's provider authority is set to this app's package name.
        Viwa.setAuthority(getPackageName());
        MobclickAgent.updateOnlineConfig(this);
		
		mImageView = (RelativeLayout)findViewById(R.id.flash_intro);
		mImageView.setBackgroundDrawable(SysTool.compressResIDToDrawable(this, R.drawable.splashscreen2));
		
		// Fades the splash image from 80% to full opacity over 5 s.
		alpha = new AlphaAnimation(0.8f,1.0f);
		alpha.setDuration(5000);
		mImageView.startAnimation(alpha);
		
		new ViwaWifiStartThread().start();
		
		manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);//获取Wifi管理器连接...

		IntentFilter filterSync = new IntentFilter();
        filterSync.addAction("lightserver.get.sync.update");
        registerReceiver(syncReceiver, filterSync);
        isRegeditSyncReceiver=true;
        
        defaultGatewayID=SysTool.getCurrentGatewayID(this);
        defaultMac=SysTool.getDefaultWifiMac(this);
        
        guidCallBack=new GuidCallBack();
        inter=new dialogCallBack();
        // LampTipDialog reports its results through dialogCallBack, held in inter.
        LampTipDialog.setCallBack(inter);
        
        mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                getString(R.string.scaning), true);
        mProgressDialog.setCancelable(false);
		
		// If an unconfigured smart-socket network is seen, the scan is never started.
		if(!needConfigWifi()){
	        handler.sendEmptyMessageDelayed(SHOW_DIALOG, 500);
	        handler.sendEmptyMessage(STOP_SERVICE);
		}else {
		    startConfigWifiActivity();
        }
	}
	
	/**
	 * Handles gateway update broadcasts while judgeConnectionStartService has this receiver
	 * registered. lockData keeps one evaluation running at a time, and updates are ignored while a
	 * tip dialog is shown.
	 */
	private LightReciver mScanListener = new LightReciver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("lightserver.gateway.update")) {//注册广播,监听扫描结果消息的发现...
                if(!lockData&&!LampTipDialog.isShowing()){
                    gateInfos = ViwaHandle.getGateWayList();//获取网关信息列表...
                    gwList = new ArrayList<String>();
                    if (gateInfos != null) {
                        if(lockData){
                            return;
                        }
                        lockData=true;
                        // Only gateways in state 1 are counted. A gateway whose MAC equals the
                        // saved MAC becomes the default, and the saved MAC is cleared so this
                        // match happens once.
                        for (int i = 0; i < gateInfos.size(); i++) {//刷新ID...
                            if(gateInfos.get(i).getState()==1){
                                gwList.add(gateInfos.get(i).getGateWayID());//添加网关...
                                if(!defaultMac.equals("")&&defaultMac.equals(gateInfos.get(i).getMacAddress())){//更新网关...
                                    defaultGatewayID=gateInfos.get(i).getGateWayID();
                                    SysTool.setDefaultWifiMac(SplashActivity.this, "");
                                }
                            }
                        }
                        // The wait runs off the receiver thread. If the default gateway is
                        // missing, it polls up to 6 times, 500 ms apart (about 3 s), rebuilding
                        // gwList from every gateway whatever its state, and stops early once the
                        // default appears.
                        new Thread() {
                            @Override
                            public void run() {
                        if(gwList.indexOf(defaultGatewayID)==-1){
                            boolean isContain=false;
                            for(int i=0;i<6;i++){
                                gateInfos = ViwaHandle.getGateWayList();//获取网关信息列表...
                                gwList = new ArrayList<String>();
                                if (gateInfos != null) {
                                    for (GateWayInfo item : gateInfos) {//查看是否找到网关...
                                        gwList.add(item.getGateWayID());
                                        if(item.getGateWayID().equals(defaultGatewayID)){
                                            isContain=true;
                                            break;
                                        }
                                    }
                                    if(isContain){
                                        break;
                                    }
                                }
                                try {
                                    Thread.sleep(500);//线程休眠...
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                                // A non-empty list keeps lockData set and lets LoopScanThread
                                // decide; an empty list releases the lock for the next broadcast.
                                if(gwList!=null&&gwList.size()>0){
                                    lockData=true;
                                    loopScanThread=new LoopScanThread();
                                    loopScanThread.start();
                                }else{
                                    lockData=false;
                                }
                            }
                        }.start();
                    }
                }
            }
        }
    };
    
    /**
     * Set while one broadcast is being evaluated. It is released by the receiver's thread, or by
     * LoopScanThread when no gateway is found.
     */
    private boolean lockData=false;
	
	
	/**
	 * Restarts scanning from scratch: it stops the service, waits 200 ms, then posts START_SCAN so
	 * initFun runs on the main thread.
	 */
	class StopService extends Thread{//停止服务...
	    
	    public StopService(){
	        super();
	    }
	    
	    @Override
        public void run() {
            super.run();
            ViwaHandle.stopViwaServer(SplashActivity.this);//停止服务服务...
            try {
                Thread.sleep(200);//线程休眠...
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(START_SCAN);
        }
	}
	
	/**
	 * Shows the progress dialog, restarts the service and picks local or remote mode on a worker
	 * thread, then starts the countdown. startTimer runs at once, so the countdown can begin
	 * before that thread has registered the scan receiver.
	 */
	private void initFun(){
	   
        if(mProgressDialog!=null&&!mProgressDialog.isShowing()){
            mProgressDialog.show();
        }
	    scanBackThread=new judgeConnectionStartService();
	    scanBackThread.start();
        startTimer();
	}
	
	/**
	 * True when the library reports at least one smart plug for the current net mode; a null list
	 * counts as none.
	 */
	private boolean needStartWifiPlugView() {
        ArrayList<WifiPlugInfo> wifiPlugInfos = ViwaHandle
                .ViwaGetWifiSocketList(ViwaLib.ViwaGetNetMode());
        if (wifiPlugInfos == null || wifiPlugInfos.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

	/**
	 * Replaces any running countdown with a fresh one at 15, on a daemon timer whose first tick
	 * runs at once and then every 1000 ms. Example with no gateway in local mode and the receiver
	 * registered: ticks 1 to 9 search. Tick 12 finds mTimeOut at 4 with no plugs and sets -1 and
	 * ScanError 44. Tick 13, about 12 s after the start, posts SCAN_TIMEOUT.
	 */
	private void startTimer() {
        killTimer();
        mTimeOut = 15;

        mScanTimer = new Timer(true);
        mScanTask = new ScanTask();
        mScanTimer.schedule(mScanTask, 0, scanTimePeriod / 5);
    }

    /**
     * Unregisters both receivers, closes the dialog, stops both timers and interrupts the worker
     * threads started here. An interrupt ends a sleep with InterruptedException but does not stop
     * a blocking library call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopServiceBroadcast();
        dissmissDialog();
        killTimer();
        killSyncTimer();
        if(scanBackThread!=null){
            scanBackThread.interrupt();
        }
        if(switchNetThread!=null){
            switchNetThread.interrupt();
        }
        if(loopScanThread!=null){
            loopScanThread.interrupt();
        }
        if(judgeWLanThread!=null){
            judgeWLanThread.interrupt();
        }
        if(pingThread!=null){
            pingThread.interrupt();
        }
    }

    /**
     * Only a showing dialog is dismissed and nulled; a dialog that was created but is hidden is
     * kept. It is made cancelable before it is dismissed.
     */
    private void dissmissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {//判断加载提示窗口...
            mProgressDialog.setCancelable(true);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
	
	/**
	 * Cancels and nulls both the Timer and its task, so it can be called any number of times.
	 */
	private void killTimer() {
	    if (mScanTimer != null) {
	        mScanTimer.cancel();
	        mScanTimer = null;
	    }

	    if (mScanTask != null) {
	        mScanTask.cancel();
	        mScanTask = null;
	    }
    }

	/**
	 * Unregisters only the scan receiver; syncReceiver stays registered so a setup sync can still
	 * finish.
	 */
	private void stopScanReceiver() {//注销广播监听...
        if (isRegeditBroadcast) {
            if(mScanListener != null) {
                unregisterReceiver(mScanListener);
            }
            isRegeditBroadcast = false;
        }
    }
	
	/**
	 * Unregisters both receivers. syncReceiver is also nulled after unregistering, so later calls
	 * skip it.
	 */
	private void stopServiceBroadcast(){
        if (isRegeditBroadcast) {
            if(mScanListener != null) {
                unregisterReceiver(mScanListener);
            }
            isRegeditBroadcast = false;
        }
        
        if (isRegeditSyncReceiver) {
            if(syncReceiver != null) {
                unregisterReceiver(syncReceiver);
                syncReceiver = null;
            }
            isRegeditSyncReceiver = false;
        }
	}
	
	
    /**
     * Starts the smart-plug service off the main thread when the activity is created.
     */
    class ViwaWifiStartThread extends Thread {//启动智联服务...
        @Override
        public void run() {
            super.run();
            ViwaHandle.ViwaWifiPlugStart();//启动智联服务...
        }

    }
    
    /**
     * One countdown tick. A negative mTimeOut posts SCAN_TIMEOUT on every tick until the handler
     * kills the timer. Below 5 in local mode, the tick either opens the main screen in plug mode
     * when plugs exist, or forces the timeout with ScanError 44.
     */
    class ScanTask extends TimerTask {//定时扫描...
        @Override
        public void run() {
            if (mTimeOut < 0) {
                handler.sendEmptyMessage(1);
            } else {
                if(mTimeOut<5&&Parameter.CurrentCommunicationModel == Parameter.IntraNetModel){
                    if(needStartWifiPlugView()){
                        // Resets the countdown and stores empty strings through setKeyForGateway
                        // before opening the main screen in plug mode.
                        mTimeOut=15;
                        SysTool.setAppStartMode(SplashActivity.this, "wifiplug");
                        SysTool.setKeyForGateway(SplashActivity.this, "", "");
                        startTabMainActivity();
                    }else{
                        ScanError = 44;
                        mTimeOut = -1;
                    }
                }
                if(!waitForKey){
                    mTimeOut--;//超时...
                }
                
                // Searches are sent only in local mode, only with the receiver registered, and
                // only while more than 5 ticks remain.
                if (ViwaLib.ViwaGetNetMode() == Parameter.IntraNetModel) {
                    if (isRegeditBroadcast&&mTimeOut > 5){
                        ViwaLib.ViwaSearchGateway(0);//搜索网关...
                    }
                }
            }
        }
    }
    
    /**
     * Checks the two SSID fragments in order. For each fragment it tests the connected network's
     * SSID first, then the scan results, and the first match is kept in ssidName. startScan only
     * requests a new scan, so getScanResults returns whatever results the system already holds.
     */
    private boolean needConfigWifi(){
        manager.startScan();//手动搜索网络...
        ArrayList<ScanResult> wifis = (ArrayList<ScanResult>) manager.getScanResults();//获取Wifi设备列表...
        String smart_ssid="ST_SMART_SOCKET|ST_SMART_WIFI";//自动配置未知设备的SSID...
        String[] wifiDevices = smart_ssid.split("\\|");
        if (wifiDevices != null) {
            for (String item : wifiDevices) {//获取未配置智能插座的SSID...
                if(manager.getConnectionInfo() != null 
                       && manager.getConnectionInfo().getSSID() != null
                               && manager.getConnectionInfo().getSSID().contains(item)){
                    ssidName=item;
                    return true;
                }
                if(wifis != null){
                    for(ScanResult scan:wifis){//根据SSID列表查找未配置智能插座...
                        if(scan.SSID.contains(item)){
                            ssidName=item;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
	  
	/**
	 * Opens the smart-socket setup screen with the matched fragment, then finishes this activity.
	 */
	private void startConfigWifiActivity(){
	    Intent intent=new Intent();
        intent.putExtra("smart_ap_name", ssidName);
        intent.setClass(this, ConfigWifiPlugActivity.class);
        LampTipDialog.destroyTipActivity();
        startActivity(intent);//开始智能插座配置页面...
        dissmissDialog();
        finish();
	}

    /**
     * Starts the remote path for a saved gateway. With no saved gateway, or a chosen ID shorter
     * than 2 characters, it restarts the countdown and then sets ScanError 47 and mTimeOut -1.
     * That order is needed because startTimer resets mTimeOut to 15; the next tick then posts
     * SCAN_TIMEOUT.
     */
    private void enterExtraNet(boolean haveTimeout) {
        ArrayList<GateWayInfo> gatewayList = GateWayManager.getGateWayFromDB(this);
        if (gatewayList != null && gatewayList.size() != 0) {
            
            mGateWayID = loadGatewayInfo(gatewayList);
            if (mGateWayID.length() < 2) {
                startTimer();
                ScanError = 47;
                mTimeOut = -1;
            } else {
                // From here on the activity is in remote mode and stops listening for local
                // gateway broadcasts.
                Parameter.CurrentCommunicationModel = Parameter.ExtraNetModel;
                stopServiceBroadcast();

                // A stored non-zero key skips the availability check. Otherwise judgeOpenWLan must
                // confirm the gateway before NetLoopThread runs, and a failure reports 48 through
                // the countdown.
                if (SysTool.getKeyFromDefaultGateway(this, mGateWayID) != 0) {
                    switchNetThread=new NetLoopThread(haveTimeout);
                    switchNetThread.start();
                } else {
                    judgeWLanThread=new judgeOpenWLan(mGateWayID,new CustomInterface.ICallBack() {
                        private static final long serialVersionUID = 1L;
                        
                        @Override
                        public void CallBack(Object... result) {
                            if(result!=null&&(Boolean)result[0]){
                                switchNetThread=new NetLoopThread(haveTimeout);
                                switchNetThread.start();
                            }else{
                                startTimer();
                                ScanError = 48;
                                mTimeOut = -1;
                            }
                        }
                    });
                    judgeWLanThread.start();
                }
            }
        } else {
            startTimer();
            ScanError = 47;
            mTimeOut = -1;
        }
    }
    
    /**
     * Brings up the remote service for mGateWayID. On Wi-Fi it first probes a fixed HTTP endpoint,
     * and a failed probe posts 53. When the gateway reply has status 0, it starts the service,
     * waits 3 s, switches the library to remote mode and posts 5 for enterBridge. Any other reply
     * sets ScanError 48 and mTimeOut -1, and posts 48 directly only when haveTimeout is false.
     */
    class NetLoopThread extends Thread{
        private boolean haveTimeout;
        
        public NetLoopThread(boolean timeout){
            haveTimeout=timeout;
        }
        
        @Override
        public void run() {
            super.run();
            try {
                if(SysTool.isWifiConnectedForScan(SplashActivity.this)){
                    JudgeNetConnection judgeNetConnection=JudgeNetConnection.getInstance();
                    judgeNetConnection.doConnection("http://api.vendor.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", new JudgeNetConnection.ConnectionCall() {
                        
                        @Override
                        public void onCallback(Object... result) {
                            if((Boolean)result[0]){
                                mqttInfo = WLanControl.RequestMqttInfo(mGateWayID);
                                if (mqttInfo != null) {
                                    if (mqttInfo.getStatus() == 0) {
                                        WLanControl.StartWLanService(SplashActivity.this, mqttInfo);//启动广域网服务...
                                        try {
                                            Thread.sleep(3000);//等待广域网服务
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        ViwaLib.ViwaChangeNetMode(Parameter.ExtraNetModel);//更改

                                        handler.sendEmptyMessage(5);//进入路由设置页面...
                                    } else {
                                        ScanError = 48;
                                        mTimeOut = -1;
                                        if (!haveTimeout)
                                            handler.sendEmptyMessage(ScanError);
                                    }
                                } else {
                                    ScanError = 48;
                                    mTimeOut = -1;
                                    if (!haveTimeout)
                                        handler.sendEmptyMessage(ScanError);
                                }
                            }else{
                                handler.sendEmptyMessage(53);
                            }
                        }
                    },8);
                }else{
                    // Without Wi-Fi the probe is skipped and the gateway is queried directly.
                    mqttInfo = WLanControl.RequestMqttInfo(mGateWayID);
                    if (mqttInfo != null) {
                        if (mqttInfo.getStatus() == 0) {
                            WLanControl.StartWLanService(SplashActivity.this, mqttInfo);//启动广域网服务...
                            try {
                                Thread.sleep(3000);//等待广域网服务
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ViwaLib.ViwaChangeNetMode(Parameter.ExtraNetModel);//更改

                            handler.sendEmptyMessage(5);//进入路由设置页面...
                        } else {
                            ScanError = 48;
                            mTimeOut = -1;
                            if (!haveTimeout)
                                handler.sendEmptyMessage(ScanError);
                        }
                    } else {
                        ScanError = 48;
                        mTimeOut = -1;
                        if (!haveTimeout)
                            handler.sendEmptyMessage(ScanError);
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	
	/**
	 * Opens TabMain for mGateWayID, closes the tip activity and the dialog, and finishes this
	 * activity, which ends the startup flow.
	 */
	private void startTabMainActivity() {
	    LampTipDialog.destroyTipActivity();
        Intent TabMainIntent = new Intent();
        TabMainIntent.putExtra("GATEWAY_ID", mGateWayID);
        TabMainIntent.setClass(this, TabMain.class);
        startActivity(TabMainIntent);
        dissmissDialog();
        finish();
	}
    
    
	/**
	 * Chooses the saved gateway (the default if it is saved, else the first), shows the scanning
	 * dialog and checks that gateway's remote availability on judgeOpenWLan. When the check calls
	 * back, message 54 is posted for either result, and that case runs enterExtraNet.
	 */
	private void timeoutSelectWLan(){
	    final String gwID = getWlanGatewayID();
	    
	    if(mProgressDialog==null||!mProgressDialog.isShowing()){
	        mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                    getString(R.string.scaning), true);
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.show();
	    }
        judgeWLanThread=new judgeOpenWLan(gwID,new CustomInterface.ICallBack() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void CallBack(Object... result) {
            
                if(result!=null&&(Boolean)result[0]){
                    handler.sendEmptyMessage(54);//更新状态...
                }else{
                    handler.sendEmptyMessage(54);
                }
            }
        });
        judgeWLanThread.start();
	}
	
	
	/**
	 * Runs only in remote mode; a key of 0 means the stored key for mGateWayID is used.
	 * SetGwWanPasswd applies the key on a worker thread, and the reply is handled on the UI
	 * thread. "KeyError" asks the user for a key; anything else, including null, posts
	 * HAVE_GATEWAY_DEVICE.
	 */
	private void enterBridge(final long mKey) {
        if (ViwaLib.ViwaGetNetMode() == Parameter.ExtraNetModel) {
            final long tmpKey = (mKey == 0)? SysTool.getKeyFromDefaultGateway(this, mGateWayID):mKey;
            SetGwWanPasswd setPasswordThread=new SetGwWanPasswd(mGateWayID, tmpKey, new CustomInterface.ICallBack() {
                private static final long serialVersionUID = 1L;
                
                @Override
                public void CallBack(final Object... result) {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(result[0] != null&&((String)result[0]).equals("KeyError")) {
                                if(!UserEvent.EVENT_DEBUG_MODE){
                                    if(tmpKey==0){
                                        MobclickAgent.onEvent(SplashActivity.this, "PWDDEBUG_KEYERROR_NOPWD");
                                    }else{
                                        MobclickAgent.onEvent(SplashActivity.this, "PWDDEBUG_KEYERROR_HASPWD");
                                    }
                                }
                                
                                // Freezes the countdown while the key dialog is open.
                                waitForKey=true;
                                final EditText inputServer = new EditText(SplashActivity.this);
                                // The text parsed below therefore holds at most six digits.
                                inputServer.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});//限制6位长数密码...
                                inputServer.setKeyListener(DigitsKeyListener.getInstance("0123456789"));//只允许输入数字...
                                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle(String.format(getString(R.string.input_gateway),mGateWayID+""));
                                builder.setView(inputServer).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel restarts the countdown from 15 and unfreezes it,
                                        // so the flow moves on toward SCAN_TIMEOUT.
                                        startTimer();
                                        waitForKey=false;
                                    }
                                });
                                builder.setPositiveButton(R.string.sure,
                                        new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                
                                                // An empty entry shows a toast and keeps the dialog
                                                // open. Otherwise the typed key is tried by calling
                                                // enterBridge again, which repeats the check and can
                                                // show this dialog again.
                                                if(ViwaLib.ViwaGetNetMode()==Parameter.ExtraNetModel){
                                                    if(inputServer.getText().toString().length()==0){
                                                        CustomToast.showToast(SplashActivity.this, R.string.key_empty,1000);
                                                        SysTool.dismissDialogOrNot(dialog, false);
                                                    }else{
                                                        long key=Long.parseLong(inputServer.getText().toString());
                                                        enterBridge(key);
                                                    }
                                                }
                                                
                                            }
                                        });

                                builder.show();
                                
                            }else{
                                handler.sendEmptyMessage(HAVE_GATEWAY_DEVICE);
                            }
                        }
                    });
                }
            });
            setPasswordThread.start();
            
            
        }
    }
	
	/**
	 * Sets the key for gwID, passing it as both key arguments, and returns the library's list
	 * string for mGateWayID to the callback. Both IDs are parsed as long, so they must be numeric.
	 */
	class SetGwWanPasswd extends Thread{
	    
	    private String gwID;
	    private long key;
	    private CustomInterface.ICallBack call;
	    
	    public SetGwWanPasswd(String gwID,long key,CustomInterface.ICallBack call){
	        this.gwID=gwID;
	        this.key=key;
	        this.call=call;
	    }
	    
	    @Override
        public void run() {
            super.run();
            
            //获得路由列表...
            ViwaLib.ViwaSetKey(Long.parseLong(gwID), key, key);
            String viwaList=ViwaLib.ViwaGetViwaListWithVgID(Long.parseLong(mGateWayID));
            
            call.CallBack(viwaList);
        }
	    
	}
	
    /**
     * Returns the saved default gateway if it is in the database, else the first database entry,
     * or "" when the database is empty.
     */
    private String getWlanGatewayID() {
        String gwID = "";
        ArrayList<GateWayInfo> dbGwList = GateWayManager.getGateWayFromDB(this);
        String defaultGw = SysTool.getCurrentGatewayID(this);
        if (dbGwList != null && dbGwList.size() > 0) {
            ArrayList<String> recordGws = new ArrayList<String>();
            for (int i = 0; i < dbGwList.size(); i++) {
                recordGws.add(dbGwList.get(i).getGateWayID());
            }
            if (recordGws.contains(defaultGw)) {
                gwID = defaultGw;
            } else {
                gwID = dbGwList.get(0).getGateWayID();
            }
        }
        return gwID;
    }
    
    /**
     * Asks for the gateway's remote connection info and calls back true only when the reply has
     * status 0 and a non-empty host. The reply also replaces the shared mqttInfo, and the callback
     * runs on this worker thread.
     */
    class judgeOpenWLan extends Thread{
        
        String gwID="";
        CustomInterface.ICallBack callBack;
        
        public judgeOpenWLan(String mgwID,CustomInterface.ICallBack callback){
            gwID=mgwID;
            callBack=callback;
        }
        
        @Override
        public void run() {
            super.run();

            mqttInfo = WLanControl.RequestMqttInfo(gwID);
            if(mqttInfo!=null&&mqttInfo.getStatus()==0&&mqttInfo.getMqttHost()!=null&&!mqttInfo.getMqttHost().equals("")){
                if(callBack!=null)
                    callBack.CallBack(true);
            }else{
                if(callBack!=null)
                    callBack.CallBack(false);
            }
        }
    }
    
    /**
     * Runs the fixed endpoint probe on its own thread; callers read its outcome as a Boolean in
     * result[0].
     */
    class PingUrlThread extends Thread{
        
        private JudgeNetConnection.ConnectionCall myCall;
        
        public PingUrlThread(JudgeNetConnection.ConnectionCall call){
            myCall=call;
        }
        
        @Override
        public void run() {
            super.run();
            JudgeNetConnection judgeWLanThread=JudgeNetConnection.getInstance();
            judgeWLanThread.doConnection("http://api.vendor.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789", myCall,8);
        }
    }  
	
	/**
	 * Makes gw current, resets the countdown and tries the stored key; if a non-zero stored key is
	 * refused, it retries with 0. For example, stored key 123456 refused and then 0 accepted gives
	 * result 0, which posts HAVE_GATEWAY_DEVICE. A final refusal pauses the countdown and asks for
	 * a key through SHOW_PASSWD_DIALOG.
	 */
	private void scanGateway(String gw) {
        mGateWayID = gw;
        mTimeOut = 15;
        long key = SysTool.getKeyFromDefaultGateway(SplashActivity.this, mGateWayID);
        int result;
        if(key==0){
            result = ViwaHandle.setPassword(mGateWayID, key);
        }else{
            result = ViwaHandle.setPassword(mGateWayID, key);
            if(result!=0){
                result = ViwaHandle.setPassword(mGateWayID, 0);
            }
        }
        
        if(result!=0) {
            if(!UserEvent.EVENT_DEBUG_MODE){
                if(key==0){
                    MobclickAgent.onEvent(SplashActivity.this, "PWDDEBUG_setPassword_NOPWD");
                }else{
                    MobclickAgent.onEvent(SplashActivity.this, "PWDDEBUG_setPassword_HASPWD");
                }
            }
            
            // SysTool.runCode stays false while the key is outstanding; GuidCallBack sets it back
            // to true.
            SysTool.runCode = false;
            waitForKey=true;
            fillGatewayPassword(mGateWayID);
        } else {
            SysTool.runCode = true;
            waitForKey=false;
            handler.sendEmptyMessage(HAVE_GATEWAY_DEVICE);
        }
    }
	
	/**
	 * Makes the same choice as getWlanGatewayID but against defaultGatewayID: the default if
	 * saved, else the first saved ID. An empty list returns defaultGatewayID unchanged.
	 */
	private String loadGatewayInfo(ArrayList<GateWayInfo> gatewayList) {
        ArrayList<String> gwDb = new ArrayList<String>();
        if (gatewayList != null) {
            for (GateWayInfo item : gatewayList) {
                gwDb.add(item.getGateWayID());
            }
        }

        if (gwDb.size() > 0) {
            if (gwDb.contains(defaultGatewayID)) {
                return defaultGatewayID;
            }
            else {
                return gwDb.get(0);
            }
        }else {
            return defaultGatewayID;
        }
    }
	
	/**
	 * Packs the key dialog options into a message so that SHOW_PASSWD_DIALOG shows the dialog on
	 * the main thread. The dialog's results come back through guidCallBack.
	 */
	private void fillGatewayPassword(String gatewayID) {
	    Message msg = Message.obtain();
	    DialogMember member = new DialogMember();
	    member.context = this;
	    member.gatewayID = gatewayID;
	    member.inter = guidCallBack;
	    member.closeParent = true;
	    member.justSetPasswd = true;
	    member.stayCurrentActivity = false;
	    member.cancelBtnAsExitApp = true;
	    msg.obj = member;
	    msg.what = SHOW_PASSWD_DIALOG;
	    handler.sendMessage(msg);
	}
	
	/**
	 * Decides what to do with the latest gateway list. With a real default ID, it connects to that
	 * gateway if present, opens GatewayListActivity if any other gateway is seen, or releases
	 * lockData. With the default "0", several gateways open the list, exactly one is connected
	 * with ScanError 45, and none sets 44 and releases lockData.
	 */
	class LoopScanThread extends Thread{
	    
	    @Override
	    public void run() {
	        super.run();
	        ArrayList<GateWayInfo> mgws=ViwaHandle.getGateWayList();
	        
	        if(!defaultGatewayID.equals("0")){
	            boolean isContain=false;
                if (mgws != null && mgws.size() > 0) {//查看是否找到网关...
                    for(int i=0;i<mgws.size();i++){
                        if(mgws.get(i).getGateWayID().equals(defaultGatewayID)){
                            isContain=true;
                            break;
                        }
                    }
                }
                if(isContain){
                    Log.d("qjp", "========0======isContain");
                    stopScanReceiver();
                    scanGateway(defaultGatewayID);
                }else if (mgws != null && mgws.size() >= 1) {
                    Log.d("qjp", "========0======mgws size >= 1");
                    stopScanReceiver();
                    Intent intent2 = new Intent();
                    intent2.setClass(SplashActivity.this, GatewayListActivity.class);
                    startActivity(intent2);
                    LampTipDialog.destroyTipActivity();
                    dissmissDialog();
                    finish();
                }else if(mgws == null||mgws.size()==0){
                    Log.d("qjp", "=======0=======mgws size == 0");
                    lockData=false;
                }
            }else{
                if (mgws != null && mgws.size() > 1) {
                    Log.d("qjp", "========1======mgws size >= 1");
                    stopScanReceiver();
                    Intent intent2 = new Intent();
                    intent2.setClass(SplashActivity.this, GatewayListActivity.class);
                    startActivity(intent2);
                    LampTipDialog.destroyTipActivity();
                    dissmissDialog();
                    finish();
                }else if(mgws != null&&mgws.size()==1){
                    Log.d("qjp", "========1======mgws!=null");
                    ScanError = 45;
                    stopScanReceiver();//注销广播监听...
                    scanGateway(mgws.get(0).getGateWayID());
                }else{
                    ScanError = 44;
                    Log.d("qjp", "========1======HAVE_NO_GATEWAY");
                    lockData=false;
                }
            }
	    }
	}
	
	/**
	 * Session tracking for the analytics agent, paired with onPause.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Back is consumed, so the user cannot leave while the startup flow runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    //自动配置的时候用...
    class GuidCallBack implements CustomInterface.ICallBack {

        private static final long serialVersionUID = 1L;

        /**
         * Acts on the code in result[0]. 5 starts the sync timer, 6 does nothing here, 7 opens the
         * main screen, 9 restores the password flag and exits the app, and 10 continues like
         * HAVE_GATEWAY_DEVICE after a key was set. Any other value, including null, opens the main
         * screen after SysTool.addGuidConfig.
         */
        @Override
        public void CallBack(Object... result) {
           
            if (result[0] != null && (Integer) result[0] == 5) {//开始发送UDP...
                startSyncTimer();
            }else if(result[0] != null && (Integer) result[0] == 6){//同步失败或者取消...
                
            }else if(result[0] != null && (Integer) result[0] == 7){//同步成功...
                SysTool.destroAllGuidActivity();
                startTabMainActivity();
            }else if (result[0] != null && (Integer) result[0] == 9) {//改密码取消...
                SysTool.fillingWanGatewayPassword = SysTool.fillPasswordBefore;
                SysTool.runCode = true;
                SysTool.exit(SplashActivity.this);
            }else if (result[0] != null && (Integer) result[0] == 10) {//改密码成功...
                SysTool.runCode = true;
                waitForKey=false;
                SysTool.saveDefaultGateway(SplashActivity.this, mGateWayID);//保存默认网关...
                // The guide opens only for a gateway not yet configured in local mode. The
                // countdown is stopped here because this activity stays alive behind the guide.
                if(!SysTool.GatewayIsConfig(SplashActivity.this, mGateWayID)&&ViwaLib.ViwaGetNetMode()==Parameter.IntraNetModel){//判断是否配置码已经配置...
                    SysTool.saveGatewayDb(SplashActivity.this, mGateWayID);//保存网关信息...
                    dissmissDialog();
                    stopScanReceiver();
                    killTimer();
                    Intent configIntent=new Intent();
                    configIntent.putExtra("GATEWAYID", mGateWayID);
                    GuidMainActivity.inter=guidCallBack;
                    RenameDeviceActivity.guidInter=guidCallBack;
                    NetModePassword.guidInter=guidCallBack;
                    SyncConfigActivity.guidInter=guidCallBack;
                    
                    configIntent.setClass(SplashActivity.this, GuidMainActivity.class);
                    startActivity(configIntent);
                }else{
                    SysTool.destroAllGuidActivity();
                    SysTool.addGuidConfig(SplashActivity.this, mGateWayID);
                    startTabMainActivity();
                }
            }else {//设置密码取消...
                SysTool.runCode = true;
                waitForKey=false;
                SysTool.destroAllGuidActivity();
                SysTool.addGuidConfig(SplashActivity.this, mGateWayID);
                startTabMainActivity();
            }
        }
    }
    
    //提示窗口的返回结果...
    class dialogCallBack implements CustomInterface.ICallBack {

        private static final long serialVersionUID = 1L;

        /**
         * Acts on the tip dialog: tip_result 42 exits, 43 retries. A retry shows the dialog, stops
         * the service in local mode and restarts the countdown, then lampTip_Callback picks the
         * restart. 44, 46, 47, 48, 53 and 55 rerun judgeConnectionStartService, with 48, 53 and 55
         * also rebuilding a showing scanning dialog; 51 and 52 stop the countdown and go remote.
         * Missing extras read as 0 and do nothing.
         */
        @Override
        public void CallBack(Object... result) {
            Intent data = (Intent) result[0];
            if (data != null) {
                switch (data.getIntExtra("tip_result", 0)) {
                case 42:
                    SysTool.exit(SplashActivity.this);
                    break;
                case 43:
                    if (mProgressDialog != null) {
                        mProgressDialog.show();
                    }
                    if (Parameter.CurrentCommunicationModel == Parameter.IntraNetModel) {
                        ViwaHandle.stopViwaServer(SplashActivity.this);
                    }
                    startTimer();
                    switch (data.getIntExtra("lampTip_Callback", 0)) {
                    case 44:
                        scanBackThread=new judgeConnectionStartService();
                        scanBackThread.start();
                        break;
                    case 46:
                        scanBackThread=new judgeConnectionStartService();
                        scanBackThread.start();
                        break;
                    case 47:
                        scanBackThread=new judgeConnectionStartService();
                        scanBackThread.start();
                        break;
                    case 48:
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                                    getString(R.string.scaning), true);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }
                        scanBackThread=new judgeConnectionStartService();
                        scanBackThread.start();
                        break;
                    case 51:
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.setCancelable(true);
                            mProgressDialog.dismiss();
                            mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                                    getString(R.string.switching_wan), true);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }
                        killTimer();
                        enterExtraNet(false);
                        break;
                    case 52:
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                                    getString(R.string.switching_wan), true);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }
                        killTimer();
                        enterExtraNet(false);
                        break;
                    case 53:
                        // The countdown was already started above; this call replaces it with a
                        // fresh one.
                        startTimer();
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                                    getString(R.string.scaning), true);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }
                        scanBackThread=new judgeConnectionStartService();
                        scanBackThread.start();
                        break;
                    case 55:
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = LampProgressDialog.create(SplashActivity.this,
                                    getString(R.string.scaning), true);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }
                        scanBackThread=new judgeConnectionStartService();
                        scanBackThread.start();
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    //重启服务并根据网络状态选择局域网或广域网...
    class judgeConnectionStartService extends Thread{
        
        /**
         * Restarts the service (stop, a 200 ms pause, then start with two fixed numbers) and picks
         * the mode. On Wi-Fi it registers mScanListener once and sets local mode. On another
         * network it stops the countdown and takes the remote path. With no network it sets
         * ScanError 46 and mTimeOut -1, so the next tick reports it.
         */
        @Override
        public void run() {
            super.run();
            ViwaHandle.stopViwaServer(SplashActivity.this);
            try {
                Thread.sleep(200);//线程休眠...
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ViwaHandle.startViwaServer(SplashActivity.this, 41328, 41330);
            if(SysTool.isNetworkConnected(SplashActivity.this)){
                if(SysTool.isWifiConnectedForScan(SplashActivity.this)){
                    if(!isRegeditBroadcast){
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("lightserver.gateway.update");
                        registerReceiver(mScanListener, filter);
                        isRegeditBroadcast=true;
                    }
                    Parameter.CurrentCommunicationModel = Parameter.IntraNetModel;
                }else{
                    killTimer();
                    enterExtraNet(false);
                }
            }else{
                ScanError = 46;
                mTimeOut = -1;
            }
        }
    }
    
    //自动配置定时器发送UDP...
    class SyncTimerTask extends TimerTask{

        /**
         * Counts ticks while waiting for sync data and gives up at 60. The syncTask check under
         * the activity's monitor lets only one of this timeout and syncReceiver's success path
         * run, since both kill the timer under that lock.
         */
        @Override
        public void run() {
            syncTime++;
            if(syncTime>=60){
                synchronized (SplashActivity.this) {
                    if(syncTask!=this)
                        return;
                    killSyncTimer();
                }
                // After the timeout, the UDP sync server is stopped and, on the UI thread, any
                // open SysTool dialog is replaced by the sync dialog with code 6.
                ViwaHandle.stopSyncUdpServer(SplashActivity.this);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (SysTool.alertDailag != null
                                && SysTool.alertDailag.isShowing()) {
                            SysTool.alertDailag.dismiss();
                            SysTool.alertDailag=null;
                        }
                        SysTool.CreateSyncDialog(SplashActivity.this, guidCallBack,6);
                    }
                });
            }
        }
        
    };
    
    /**
     * Starts from 0 and ticks every 1000 ms at a fixed rate, so the 60-tick limit is about one
     * minute; it is started by GuidCallBack code 5.
     */
    private void startSyncTimer(){
        syncTime=0;
        syncTask=new SyncTimerTask();
        syncTimer=new Timer();
        syncTimer.scheduleAtFixedRate(syncTask, 0, 1000);
    }
    
    /**
     * Synchronized on the activity, the same monitor that SyncTimerTask and syncReceiver lock, so
     * both see syncTask cancelled and nulled.
     */
    private synchronized void killSyncTimer(){
        if(syncTask!=null){
            syncTask.cancel();
            syncTask=null;
        }
        
        if(syncTimer!=null){
            syncTimer.cancel();
            syncTimer=null;
        }
    }
    
    
    /**
     * Ticks counted by SyncTimerTask since startSyncTimer.
     */
    private int syncTime=0;
    
    /**
     * Holds the options passed through a Message to SHOW_PASSWD_DIALOG. context is set, but the
     * handler passes the activity itself instead.
     */
    class DialogMember{
        Context context;
        String gatewayID;
        CustomInterface.ICallBack inter;
        boolean closeParent;
        boolean justSetPasswd;
        boolean stayCurrentActivity;
        boolean cancelBtnAsExitApp;
        
        public DialogMember() {
            super();
        }
        
    }
    
    

    /**
     * Accepts sync data only while a sync timer is running. Valid JSON that saves to the database
     * stops the timer, and the null check under the lock keeps this from running after the timeout
     * path. It then stops the UDP server, records mGateWayID through addGuidConfig and
     * saveDefaultGateway, stores empty strings through setKeyForGateway and shows the sync dialog
     * with code 7.
     */
    private LightReciver syncReceiver = new LightReciver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            
            if(syncTask!=null&&intent.getAction().equals("lightserver.get.sync.update")){//只在本页等待同步时处理...
                String data = intent.getStringExtra("lightserver.sync.data");
                if (ViwaHandle.isRightJsonFormat(data)) {
                    boolean result = ViwaHandle.saveSyncDataToDatabase(
                            SplashActivity.this, data);
                    if (result) {
                        synchronized (SplashActivity.this) {
                            if(syncTask==null)
                                return;
                            killSyncTimer();//移除定时器...
                        }
                        SysTool.DissmissSyncDialog(SplashActivity.this);
                        ViwaHandle.stopSyncUdpServer(SplashActivity.this);
                        SysTool.addGuidConfig(SplashActivity.this, mGateWayID);
                        SysTool.saveDefaultGateway(SplashActivity.this,mGateWayID);
                        SysTool.setKeyForGateway(SplashActivity.this, "", "");
                        SysTool.CreateSyncDialog(SplashActivity.this, guidCallBack,7);
                    }

                }
            }
        }
        
    };
}
