/*
 * Checks reachability by sending a blocking HTTP GET on the calling thread and reports the answer
 * through a ConnectionCall. A one-second Timer runs alongside the request and reports false once
 * netTimeout ticks pass. Both the request path and the timer path get the callback through the
 * synchronized takeCall, which clears it. Each stored callback is therefore invoked once.
 */
package com.pelletia.ledo.util;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JudgeNetConnection {
	private String PELLETIA_URL = "http://api.lamp-service.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789";
	private ConnectionCall myCall;
	private static JudgeNetConnection myConnection = null;

	public static synchronized JudgeNetConnection getInstance() {
		if (myConnection == null) {
			myConnection = new JudgeNetConnection();
		}
		return myConnection;
	}

	private Timer mTimer;
	private CustomTask mTask;
	private int netTimeout = 0;
	private int stepCount = 0;

	public void doConnection(String url, ConnectionCall call, int timeOut) {
		myCall = call;
		netTimeout = timeOut;
		// A non-empty url replaces the stored URL for this call and every later call.
		if (url != null && !url.equals("")) {
			PELLETIA_URL = url;
		}

		startTimer();
		boolean isConnect = isConnected();
		killTimer();
		ConnectionCall pending = takeCall();
		if (pending != null) {
			pending.onCallback(isConnect);
		}
	}

	/**
	 * Reading and clearing the callback under one lock keeps the timer thread and the request
	 * thread from both invoking it.
	 */
	private synchronized ConnectionCall takeCall() {
		ConnectionCall call = myCall;
		myCall = null;
		return call;
	}

	private void startTimer() {
		killTimer();
		stepCount = 0;
		mTimer = new Timer();
		mTask = new CustomTask();
		mTimer.schedule(mTask, 0, 1000);
	}

	private void killTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	class CustomTask extends TimerTask {
		@Override
		public void run() {
			// With netTimeout 5, the checks run at stepCount 0 to 5 and fire on the sixth run,
			// about 5 seconds in; a timeout of 0 fires on the first run.
			if (stepCount >= netTimeout) {
				killTimer();
				ConnectionCall call = takeCall();
				if (call != null) {
					call.onCallback(false);
				}
			}
			stepCount++;
		}
	}

	public void setCallback(ConnectionCall call) {
		myCall = call;
	}

	/**
	 * Returns true only for status 200 with a non-empty body; other statuses and any exception
	 * give false.
	 */
	private boolean isConnected() {
		HttpGet httpRequest = new HttpGet(PELLETIA_URL);
		HttpClient imHttpClient = new DefaultHttpClient();
		String strResult = "";

		try {
			HttpResponse imHttpResponse = imHttpClient.execute(httpRequest);
			if (imHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(imHttpResponse.getEntity());
				if (strResult == null || strResult.length() == 0) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			imHttpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	public interface ConnectionCall {
		void onCallback(Object... objs);
	}
}
