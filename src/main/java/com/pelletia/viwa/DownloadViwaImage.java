/*
 * Background thread that fetches one firmware image per requested type for a gateway and saves
 * each as "<type>.bin" under a ViwaUpdate folder. run walks the type list in order: it reports 100
 * through the callback and stops at the first failed download, or reports 101 once all succeed.
 * The storage folder is chosen once, in the constructor.
 */
package com.pelletia.viwa;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadViwaImage extends Thread {

	ArrayList<Integer> typeList = null;
	private String fileDir = null;
	private final String UPDATE_DIR = "ViwaUpdate";
	private String mGatewayID = "";
	private UpgradeViwaInterface.ICallBack inter = null;
	
	public DownloadViwaImage(Context mContext,String GwID,ArrayList<Integer> mTypeList,UpgradeViwaInterface.ICallBack mInter)
	{
		this.mGatewayID = GwID;
		this.typeList = mTypeList;
		this.inter = mInter;
		fileDir = getDownloadPath(mContext);
	}
	
	@Override
	public void run() {
		super.run();
		// For example, types [3, 5] fetch 3.bin and then 5.bin; if 3.bin fails, 5.bin is never
		// tried.
		for(int item : typeList){
			if(!DownloadImage(item + ".bin",this.getDownloadLink(item)))
			{
				inter.CallBack(100);
				return;
			}
		}
		inter.CallBack(101);
	}
	
	/**
	 * Returns true only when the whole response body was copied; any exception is printed and
	 * yields false.
	 */
	private boolean DownloadImage(String fileName,String link)
	{
        boolean result = false;
        try {
	        // mkdir creates only the last folder level, so the parent must already exist.
	        File mLoadFile = new File(fileDir);
			if(!mLoadFile.exists())
		    	mLoadFile.mkdir();
			File file=new File(fileDir+"/"+fileName);
			// The target file is created before connecting, so a failed request can leave an empty
			// or partial file behind.
			file.createNewFile();

			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream istream = null;
			OutputStream output = null;
			try {
			conn.setConnectTimeout(5*1000);
			conn.setRequestMethod("GET");
			conn.connect();

			istream=conn.getInputStream();
			output=new FileOutputStream(file);
				
		    byte[] buffer = new byte[16 * 1024];
			int length = 0;
				
			while( (length = istream.read(buffer)) != -1) {
				output.write(buffer, 0, length);
            }
  			output.flush();
            output.close();  
            istream.close();
            
            return true;
			} finally {
				// Closing again here covers the exception paths; on success the streams were
				// already closed above.
				if (output != null) try { output.close(); } catch (Exception ignored) {}
				if (istream != null) try { istream.close(); } catch (Exception ignored) {}
				conn.disconnect();
			}
	        } catch (Exception e) {
		        e.printStackTrace();
            }
        return result;
	}


	/**
	 * Uses external storage when it is mounted, otherwise a ViwaUpdate folder under the app's data
	 * directory path.
	 */
	private String getDownloadPath(Context context) {
		String path = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path = path + "/" + UPDATE_DIR;
		} else {
			path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName();
			path = path + "/" + UPDATE_DIR;
		}
		return path;
	}
	
	/**
	 * The request address carries the gateway id and the numeric type as query parameters.
	 */
	private String getDownloadLink(int type)
	{
		return "http://api.vendor.example/message/index.php/api/ledo/download_firmware.json?id=" + mGatewayID + "&type=" + type;
	}
}
