/*
 * Runs as an Android service that, on its first start, launches one worker thread to receive a
 * sync payload from another app on the LAN. The thread first sends a share request through
 * ViwaHandle with its own IP and ports 41440 and 41328, then repeatedly opens a TCP listener on
 * 41440 with a five-second accept timeout. A connection's whole stream is read as UTF-8 text. Text
 * that ViwaHandle.isRightJsonFormat accepts is broadcast with action lightserver.get.sync.update
 * and answered with the ok frame, which ends the thread, while empty or rejected text gets the
 * nack frame. The two volatile flags are shared between the service callbacks and the worker
 * thread.
 */
package com.pelletia.viwa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class SyncConfigUdpServer extends Service {
    /**
     * Loop condition for the worker; only onDestroy clears it, and the worker checks it at the top
     * of the next pass, so stopping can take up to one accept timeout.
     */
    private volatile boolean runUdpService = true;
    /**
     * Guards onStartCommand so repeated start commands do not spawn a second worker while one
     * runs; the worker clears it on exit so a later start can launch a new one.
     */
    private volatile boolean isRunningService = false;

    private final int UDP_TIMEOUT = 1000 * 5;  //接收超时时间设定为5秒

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunningService) {
            isRunningService = true;
            new startUdpService().start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Walks the network interfaces in enumeration order and returns the first non-loopback address
     * of any family, so it may be IPv6; returns null when there is none or the enumeration throws
     * SocketException.
     */
    public String getAppsLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    class startUdpService extends Thread {

        @Override
        public void run() {
            super.run();
            boolean isReceiveData = false;

            // The request is sent once before listening; the timeout handler below resends it only
            // until some connection has been accepted.
            ViwaHandle.ViwaLanAppsShareRequest(ViwaHandle.ViwaGetIP(), 41440, 41328);
            while (runUdpService) {
                ServerSocket ss = null;
                Socket mSocket = null;
                try {
                    // A new listener is bound on each pass and closed in finally, so the port is
                    // released between passes.
                    ss = new ServerSocket(41440);
                    ss.setSoTimeout(UDP_TIMEOUT);
                    mSocket = ss.accept();
                    isReceiveData = true;
                    DataOutputStream dout = new DataOutputStream(mSocket.getOutputStream());
                    // The ok and nack replies are nine bytes each and share every byte except
                    // index 7.
                    byte[] ok = new byte[9];
                    ok[0] = (byte) 0xf6;
                    ok[1] = (byte) 0xe8;
                    ok[6] = (byte) 0x1D;
                    ok[7] = (byte) 0x20;
                    byte[] nack = new byte[9];
                    nack[0] = (byte) 0xf6;
                    nack[1] = (byte) 0xe8;
                    nack[6] = (byte) 0x1D;
                    nack[7] = (byte) 0x26;
                    StringBuilder sbLan = new StringBuilder();
                    InputStream is = mSocket.getInputStream();

                    int sum = 0, temp = 0;
                    byte[] rev = new byte[4096];
                    ByteArrayOutputStream revBytes = new ByteArrayOutputStream();
                    // Reads until the peer closes or half-closes its side; no reply is written
                    // before that.
                    while ((temp = is.read(rev)) != -1) {
                        sum = sum + temp;
                        revBytes.write(rev, 0, temp);
                    }
                    sbLan.append(revBytes.toString("UTF-8"));
                    mSocket.shutdownInput();
                    // An empty body means the peer closed without sending anything; it gets nack
                    // and the loop listens again.
                    if (sbLan.toString().equals("")) {
                        dout.write(nack);
                    } else {
                        if (ViwaHandle.isRightJsonFormat(sbLan.toString())) {
                            Intent mIntent = new Intent("lightserver.get.sync.update");
                            mIntent.putExtra("lightserver.sync.data", sbLan.toString());
                            sendBroadcast(mIntent);
                            dout.write(ok);
                            dout.flush();
                            dout.close();
                            mSocket.close();
                            ss.close();
                            // Ends the worker after one accepted payload; finally still runs and
                            // closes the already closed sockets, which has no effect.
                            break;
                        } else {
                            dout.write(nack);
                        }
                    }
                    dout.close();
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // 尚未收到过连接时重新发送同步请求
                    if (!isReceiveData) {
                        ViwaHandle.ViwaLanAppsShareRequest(ViwaHandle.ViwaGetIP(), 41440, 41328);
                    } else {
                        break;
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (mSocket != null)
                            mSocket.close();
                        if (ss != null)
                            ss.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            isRunningService = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker sees this only after its current accept returns or times out.
        runUdpService = false;
    }
}
