/*
 * Runs on its own thread to classify the WLAN link. It first probes a fixed server URL through
 * JudgeNetConnection, and only when that probe reports success does it ask WLanControl for MQTT
 * info for gwID. The outcome reaches the caller as one of three int codes through callBack, which
 * is invoked from inside the probe's callback.
 */
package com.pelletia.ledo.util;

import com.pelletia.ledo.CustomInterface;
import com.pelletia.viwa.MqttInfo;
import com.pelletia.viwa.WLanControl;

/**
 * @Description Wlan连接服务器判断
 */

public class WlanServerConnection extends Thread {

    private String gwID = "";   //VG的ID

    private CustomInterface.ICallBack callBack;
    public static final int HAVE_OPEN_WLAN = 1;   //表示已连接手机热点,并成功请求mqtt信息
    public static final int HAVE_NOT_OPEN_WLAN = 2;   //表示连接的不是手机热点
    public static final int HAVE_NOT_CONNECT_SERVER = 3;   //表示没有连接上去服务器的网络

    /**
     * gwID is later passed to RequestMqttInfo, and callBack receives the result code.
     */
    public WlanServerConnection(String gwID,CustomInterface.ICallBack callBack) {
        super();
        this.gwID = gwID;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        super.run();
        JudgeNetConnection judgeNetConnection = JudgeNetConnection.getInstance();
        judgeNetConnection.doConnection("http://api.vendor.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789",
                new JudgeNetConnection.ConnectionCall() {
            @Override
            public void onCallback(Object... results) {
                // The first callback result is cast to boolean, so a null or non-Boolean value
                // throws here.
                boolean bUrl = (boolean) results[0];
                if (bUrl) {
                    MqttInfo mqtt = WLanControl
                            .RequestMqttInfo(gwID);
                    if (mqtt != null) {
                        // Success needs status 0 and a non-empty host, so status 0 with host ""
                        // yields HAVE_NOT_OPEN_WLAN.
                        if (mqtt.getStatus() == 0
                                && mqtt.getMqttHost() != null
                                && !mqtt.getMqttHost()
                                .equals("")) {
                            callBack.CallBack(HAVE_OPEN_WLAN);
                        } else {
                            callBack.CallBack(HAVE_NOT_OPEN_WLAN);
                        }
                    }
                } else {
                    callBack.CallBack(HAVE_NOT_CONNECT_SERVER);
                }
            }
        }, 8);

    }
}
