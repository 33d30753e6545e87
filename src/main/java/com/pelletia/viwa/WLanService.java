/*
 * Android service that runs the WLAN start on a worker thread. Each start command that carries an
 * MQTT_INFO extra spawns a thread, which calls WLanControl.LoopWLanStart, stores the result in the
 * static unConnectWanCode and broadcasts it as WLAN_STATUS on the WLANSERVER_STATUS action.
 * Destroying the service stops the native WLAN session.
 */
package com.pelletia.viwa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WLanService extends Service{

    public static final String WLANSERVER_STATUS ="wlanserver.status";

    public static int unConnectWanCode = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static int getLastWanConnectResultCode(){
        return unConnectWanCode;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            MqttInfo info = (MqttInfo) intent.getSerializableExtra("MQTT_INFO");
            if(info!= null){
                // A new thread is created for each start command, so repeated starts run
                // LoopWLanStart concurrently.
                WLanStartThread mThread = new WLanStartThread(info);
                mThread.start();
            }
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        ViwaLib.ViwaWLanStop();
        super.onDestroy();
    }

    static final int SWITCH_WAN_NORMAL = 0;
    static final int SWITCH_WAN_ERROR = 1;

    class WLanStartThread extends Thread{
        private MqttInfo mInfo;
        public WLanStartThread(MqttInfo info){
            mInfo = info;
        }

        @Override
        public void run() {
            super.run();
            int result = WLanControl.LoopWLanStart(mInfo);
            unConnectWanCode = result;
            Intent intent = new Intent(WLANSERVER_STATUS);
            intent.putExtra("WLAN_STATUS", result);
            WLanService.this.sendBroadcast(intent);
        }
    }
}
