/*
 * Upgrades device firmware on a background thread: for each device ID, in list order, it loads an
 * image file chosen by the ID's prefix and streams it in 156-byte chunks through
 * ViwaLib.ViwaUpdateImage. Chunk flags mark the start, middle and end of an image, with 200 ms
 * between chunks and 1 s after each device. Progress reaches the callback through a Handler as
 * UPGRADING_VIWA_IMAGE. The first nonzero status or any exception reports UPGRADE_VIWA_IMAGE_FAIL
 * with the IDs finished so far and stops; finishing every device reports UPGRADE_VIWA_IMAGE_DONE.
 * Construct it on a thread with a Looper, since the Handler binds there.
 */
package com.pelletia.viwa;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class UpgradeViwaImage extends Thread {
    private final int VIWA_FLAG_START = 0;
    private final int VIWA_FLAG_MID = 1;
    private final int VIWA_FLAG_END = 2;
    private final int PACKAGE_LENGTH = 156;
    private final int sendPkgDelay = 200;
    private final String UPDATE_DIR = "ViwaUpdate";
    private final int UPDATE_PROGRESS = 0;

    private Context mContext;
    private UpgradeViwaInterface.ICallBack inter;
    private String mGatewayID;
    private ArrayList<String> updateDevList;
    /**
     * Devices whose final chunk returned status 0, in order; it is passed with failure reports so
     * the caller knows which devices were upgraded.
     */
    private ArrayList<String> areadyUpdateViwa;

    @Override
    public void run() {
        super.run();
        try {
            for (String deviceID : updateDevList) {
                // A missing or unreadable file throws here, and the outer catch turns that into a
                // failure report.
                File mFile = getBurnFile(deviceID);
                //（1）将本地的ROM保存在输入流中
                FileInputStream fis = new FileInputStream(mFile);
                //（2）将ROM保存到字节数组输出流中
                byte[] b = new byte[1024];
                int i = -1;
                ByteArrayOutputStream fos = new ByteArrayOutputStream();
                while ((i = fis.read(b)) != -1) {
                    fos.write(b, 0, i);
                }
                fos.close();
                fis.close();
                //（3）以字节数组的形式获得ROM镜像文件的内容
                byte[] data = fos.toByteArray();
                // status_code starts at -1, so an empty image, which skips the chunk loop, counts
                // as a failure.
                int d_len = data.length, status_code = -1;
                // For a 400-byte image: [0,156) goes as start at 39%, [156,312) as middle at 78%,
                // then [312,400), 88 bytes, as end.
                for (int d = 0; d < d_len; ) {
                    // The chunk that reaches the end always carries the end flag, even at a full
                    // 156 bytes, so a 156-byte image goes out as one end chunk with no start
                    // chunk.
                    if (d + PACKAGE_LENGTH >= d_len) {
                        // The gateway's own ID is sent as device 0; a non-numeric ID makes
                        // parseLong throw, which the outer catch reports as failure.
                        status_code = ViwaLib
                                .ViwaUpdateImage(Long.parseLong(mGatewayID), Long
                                        .parseLong(deviceID.equals(mGatewayID) ? "0"
                                                : deviceID), Arrays
                                        .copyOfRange(data, d, d_len), d_len - d,
                                        VIWA_FLAG_END);
                        Message msg = new Message();
                        msg.what = UPDATE_PROGRESS;
                        msg.arg1 = 100;
                        msg.obj = deviceID;
                        // 100% is reported only when the end chunk succeeded.
                        if (status_code == 0)
                            handler.sendMessage(msg);
                        break;

                    } else {
                        status_code = ViwaLib
                                .ViwaUpdateImage(Long.parseLong(mGatewayID), Long
                                        .parseLong(deviceID.equals(mGatewayID) ? "0"
                                                : deviceID), Arrays
                                        .copyOfRange(data, d, d + PACKAGE_LENGTH),
                                        PACKAGE_LENGTH,
                                        (d == 0) ? VIWA_FLAG_START : VIWA_FLAG_MID);
                        Message msg = new Message();
                        msg.what = UPDATE_PROGRESS;
                        // The share of bytes sent up to the end of this chunk, rounded down by
                        // integer division; it is posted before the status is checked.
                        msg.arg1 = (d + PACKAGE_LENGTH) * 100 / d_len;
                        msg.obj = deviceID;
                        handler.sendMessage(msg);
                        if (status_code == 0) {
                            d += PACKAGE_LENGTH;
                            try {
                                Thread.sleep(sendPkgDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A nonzero status stops this device with status_code still set, and
                            // the check below reports it as failure.
                            break;
                        }
                    }
                }
                try {
                    // Pauses after each device before its result is judged and the next device
                    // starts.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (status_code != 0) {
                    Log.d("qjp", "-------------------upgrade fail status code:" + status_code);
                    // Stops the whole run; later devices in the list are not attempted.
                    inter.CallBack(UpgradeViwaInterface.UPGRADE_VIWA_IMAGE_FAIL, areadyUpdateViwa);
                    return;
                } else {
                    areadyUpdateViwa.add(deviceID);
                }
            }
            inter.CallBack(UpgradeViwaInterface.UPGRADE_VIWA_IMAGE_DONE);
        } catch (Exception e) {
            inter.CallBack(UpgradeViwaInterface.UPGRADE_VIWA_IMAGE_FAIL, areadyUpdateViwa);
            e.printStackTrace();
        }
    }

    /**
     * Created during construction without an explicit Looper, so it binds to the constructing
     * thread's Looper and progress callbacks run there, while the done and fail callbacks run on
     * this worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    inter.CallBack(UpgradeViwaInterface.UPGRADING_VIWA_IMAGE, (String) msg.obj, msg.arg1);
                    break;
            }
        }
    };

    public UpgradeViwaImage(Context context, String GwID, ArrayList<String> devList, UpgradeViwaInterface.ICallBack minBack) {
        mContext = context;
        inter = minBack;
        mGatewayID = GwID;
        updateDevList = devList;
        areadyUpdateViwa = new ArrayList<String>();
    }


    /**
     * Picks the image by the device ID's first two characters: 26, 25, 21, 27 and 22 map to a file
     * of that name, anything else to 1.bin. The folder is ViwaUpdate under external storage when
     * that is mounted, otherwise under the app's data directory; for example, ID 2512 gives
     * <external>/ViwaUpdate/25.bin. This method does not check that the file exists.
     */
    File getBurnFile(String deviceID) {
        File getFile = null;
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            if (deviceID.startsWith("26")) {
                getFile = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_DIR + "/26.bin");
            } else if (deviceID.startsWith("25")) {
                getFile = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_DIR + "/25.bin");
            } else if (deviceID.startsWith("21")) {
                getFile = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_DIR + "/21.bin");
            } else if (deviceID.startsWith("27")) {
                getFile = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_DIR + "/27.bin");
            } else if (deviceID.startsWith("22")) {
                getFile = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_DIR + "/22.bin");
            } else {
                getFile = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_DIR + "/1.bin");
            }
        } else {
            if (deviceID.startsWith("26")) {
                getFile = new File(Environment.getDataDirectory() + "/data/" + mContext.getPackageName() + "/" + UPDATE_DIR + "/26.bin");
            } else if (deviceID.startsWith("25")) {
                getFile = new File(Environment.getDataDirectory() + "/data/" + mContext.getPackageName() + "/" + UPDATE_DIR + "/25.bin");
            } else if (deviceID.startsWith("21")) {
                getFile = new File(Environment.getDataDirectory() + "/data/" + mContext.getPackageName() + "/" + UPDATE_DIR + "/21.bin");
            } else if (deviceID.startsWith("27")) {
                getFile = new File(Environment.getDataDirectory() + "/data/" + mContext.getPackageName() + "/" + UPDATE_DIR + "/27.bin");
            } else if (deviceID.startsWith("22")) {
                getFile = new File(Environment.getDataDirectory() + "/data/" + mContext.getPackageName() + "/" + UPDATE_DIR + "/22.bin");
            } else {
                getFile = new File(Environment.getDataDirectory() + "/data/" + mContext.getPackageName() + "/" + UPDATE_DIR + "/1.bin");
            }
        }
        return getFile;
    }
}
