/*
 * Fetches a smart plug's power readings at five granularities from an HTTP service on a background
 * thread and hands the combined result to a callback. run asks getPlugInfoFromServer for minute,
 * hour, day, week and month data in that order. Each request is built from a start time given by
 * getDateAgo, the zone hour offset from getCurrentZoom and a record count from
 * getMaxDateCountFromType. Each response's JSON array is turned into typed records by
 * getMonthInfoFromType and stored into one shared amountInfo. The chain stops at the first failed
 * request, and the callback then gets no data.
 */
package com.pelletia.viwa.superplug;

import android.util.Log;

import com.pelletia.viwa.ViwaAPIInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSuperPlugThread extends Thread {

    /**
     * Receives the outcome; run invokes it on this worker thread, not on the thread that started
     * the thread.
     */
    private ViwaAPIInterface.ViwaCallBack mCallBack;

    /**
     * Result codes for the first callback argument; run itself passes only REQUEST_SUCCESS or the
     * literal 2.
     */
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_SUCCESS_NOT_DATA = 1;
    public static final int REQUEST_ERROR = -1;
    public static final int VAILD_CODE_WRONG = -2;

    /**
     * Device id written into the devid query parameter.
     */
    private long viwaID = 0;

    /**
     * Filled in order with device id, granularity key, start time in seconds, zone offset in whole
     * hours and record count.
     */
    private static String SuperPlugDataApi =
            "http://api.plugvendor.example/wdetect?devid=%d&type=%s&time=%d&tzone=%d&count=%d";

    /**
     * Filled in place by each successful request; if a later request fails, earlier lists stay set
     * but the object is not handed to the callback.
     */
    private SuperPlugAmountInfo amountInfo = new SuperPlugAmountInfo();

    /**
     * Reference time in milliseconds from which each window is counted back; 0 means the current
     * time.
     */
    private long utc;

    /**
     * 60 * 24 * 90 = 129600, the number of minutes in 90 days.
     */
    public final static int maxDataCount = 60 * 24 * 90;
    /**
     * Months covered by the month window; getDateAgo steps back one less than this, so 3 gives the
     * current month plus two earlier ones.
     */
    private final int showMonthDataCount = 3;

    private final int showMonthDataMaxCount = 3;

    public GetSuperPlugThread(ViwaAPIInterface.ViwaCallBack call, long id, long utc) {
        super();
        mCallBack = call;
        this.viwaID = id;
        this.utc = utc;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so this call does nothing.
        super.run();
        // && short-circuits, so a failed request skips every later granularity; if the minute
        // request fails, no hour request is sent.
        if (getPlugInfoFromServer(amountInfo, viwaID, SuperPlugAmountInfo.MIN_TYPE,
                getDateAgo(SuperPlugAmountInfo.MIN_TYPE, utc), getCurrentZoom(),
                getMaxDateCountFromType(SuperPlugAmountInfo.MIN_TYPE))
                && getPlugInfoFromServer(amountInfo, viwaID, SuperPlugAmountInfo.HOUR_TYPE, getDateAgo(SuperPlugAmountInfo.HOUR_TYPE, utc),
                        getCurrentZoom(), getMaxDateCountFromType(SuperPlugAmountInfo.HOUR_TYPE))
                && getPlugInfoFromServer(amountInfo, viwaID, SuperPlugAmountInfo.DAY_TYPE, getDateAgo(SuperPlugAmountInfo.DAY_TYPE, utc),
                        getCurrentZoom(), getMaxDateCountFromType(SuperPlugAmountInfo.DAY_TYPE))
                && getPlugInfoFromServer(amountInfo, viwaID, SuperPlugAmountInfo.WEEK_TYPE, getDateAgo(SuperPlugAmountInfo.WEEK_TYPE, utc),
                        getCurrentZoom(), getMaxDateCountFromType(SuperPlugAmountInfo.WEEK_TYPE))
                && getPlugInfoFromServer(amountInfo, viwaID, SuperPlugAmountInfo.MONTH_TYPE,
                        getDateAgo(SuperPlugAmountInfo.MONTH_TYPE, utc), getCurrentZoom(),
                        getMaxDateCountFromType(SuperPlugAmountInfo.MONTH_TYPE))) {

            mCallBack.CallBack(REQUEST_SUCCESS, amountInfo);
        } else {
            // Any failure reports 2 with a null payload, so partial results in amountInfo are not
            // delivered.
            mCallBack.CallBack(2, null);
        }
    }

    /**
     * Returns the window start as Unix seconds shifted by the zone offset. Minute and hour windows
     * go back 1 day, the day window 89 days, the week window 83 days, and any other type 2
     * calendar months. These match getMaxDateCountFromType: 89 days plus today gives 90 day
     * records, and 83 days plus today spans 84 days, or 12 weeks.
     */
    private long getDateAgo(String type, long utcTime) {
        Calendar c = Calendar.getInstance();
        // A zero utcTime leaves the Calendar at the current moment.
        if (utcTime != 0) {
            Log.d("SuperPlug", "-------utcTime!=0");
            c.setTimeInMillis(utcTime);
        } else {
            Log.d("SuperPlug", "-------utcTime==0");
        }

        if (type.equals(SuperPlugAmountInfo.MIN_TYPE)) {
            c.add(Calendar.DATE, -1);
        } else if (type.equals(SuperPlugAmountInfo.HOUR_TYPE)) {
            c.add(Calendar.DATE, -1);
        } else if (type.equals(SuperPlugAmountInfo.DAY_TYPE)) {
            c.add(Calendar.DATE, -89);
        } else if (type.equals(SuperPlugAmountInfo.WEEK_TYPE)) {
            c.add(Calendar.DATE, -83);
        } else {
            c.add(Calendar.MONTH, -showMonthDataCount + 1);
        }

        // Example: with an offset of +8 hours, a start of 1000 s becomes 1000 + 28800 = 29800 s;
        // getMonthInfoFromType subtracts the same amount from the times the server returns.
        return c.getTimeInMillis() / 1000 + getCurrentZoom() * 3600;
    }

    // Hour offset of the default zone at the current time, daylight time included
    private int getCurrentZoom() {
        int zoom = 0;
        TimeZone tz = TimeZone.getDefault();

        // Whole hours only, ignoring minutes. "GMT+05:30" gives 5, and "GMT-08:00" gives -8.
        zoom = tz.getOffset(System.currentTimeMillis()) / 3600000;
        return zoom;
    }

    /**
     * Sends one GET for one granularity and stores the parsed list into amount. An HTTP 200 gives
     * true unless the response envelope fails to parse as JSON; any other status, or an exception
     * from execute, gives false. A new client is created for each call and shut down in finally.
     */
    private boolean getPlugInfoFromServer(SuperPlugAmountInfo amount, long viwaID, String type, long time, int zoom, int showCount) {
        boolean result = false;
        Log.d("SuperPlug", "show count:" + showCount);
        String url = String.format(SuperPlugDataApi, viwaID, type, time, zoom, showCount);
        Log.d("SuperPlug", "--------url:" + url);

        // create request
        HttpGet httpRequest = new HttpGet(url);
        // create client
        HttpClient httpclient = new DefaultHttpClient();
        try {
            // run execute method and get response
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Set before parsing so that the JSONException handler below can turn it back to
                // false.
                result = true;
                String rev = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonrev = new JSONObject(rev);
                // The list type is chosen from the type field in the response body, not from the
                // requested type. getMonthInfoFromType returns null when the data array cannot be
                // parsed, and that null is what gets stored.
                Object realData = getMonthInfoFromType(jsonrev.getString("type"), jsonrev.getString("data"));
                if (jsonrev.getString("type").equals(SuperPlugAmountInfo.MIN_TYPE)) {
                    amount.setMinuteInfos((ArrayList<SuperPlugMinuteInfo>) realData);
                    if (amount.getMinuteInfos() != null && !amount.getMinuteInfos().isEmpty()) {
                        Log.d("SuperPlug", "---------------power SuperPlug:" + amount.getMinuteInfos().get(0).getPower());
                    }
                } else if (jsonrev.getString("type").equals(SuperPlugAmountInfo.HOUR_TYPE)) {
                    amount.setHourInfos((ArrayList<SuperPlugHourInfo>) realData);
                } else if (jsonrev.getString("type").equals(SuperPlugAmountInfo.DAY_TYPE)) {
                    amount.setDayInfos((ArrayList<SuperPlugDayInfo>) realData);
                } else if (jsonrev.getString("type").equals(SuperPlugAmountInfo.WEEK_TYPE)) {
                    amount.setWeekInfos((ArrayList<SuperPlugWeekInfo>) realData);
                } else {
                    // Any type other than the four checked above, month included, is stored as
                    // month data.
                    amount.setMonthInfos((ArrayList<SuperPlugMonthInfo>) realData);
                }
            } else {
                Log.d("SuperPlug", "!= HttpStatus.SC_OK");
            }
        } catch (JSONException e) {
            result = false;
            Log.d("SuperPlug", "JSONException:" + e.toString());
        } catch (IOException e) {
            Log.d("SuperPlug", "IOException:" + e.toString());
        } finally {
            // Releases this client's connections whether the request succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Parses the JSON array in data into records of the granularity named by type; an unrecognised
     * type produces minute records. Each element's time in seconds has the zone offset removed, is
     * converted to milliseconds and read back through a default-zone Calendar for its date fields.
     * MONTH gets 1 added because Calendar months start at 0. Returns null if the array or an
     * element field cannot be parsed.
     */
    private Object getMonthInfoFromType(String type, String data) {
        ArrayList<SuperPlugMonthInfo> monthDatas = null;
        try {
            JSONArray datas = new JSONArray(data);
            // One Calendar is reused for every element; setTime replaces its time on each pass.
            Calendar myCalendar = Calendar.getInstance();
            if (type.equals(SuperPlugAmountInfo.MONTH_TYPE)) {
                monthDatas = new ArrayList<SuperPlugMonthInfo>();
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject temp = (JSONObject) datas.opt(i);
                    // Example: time 30000 with an offset of +8 gives (30000 - 28800) * 1000 =
                    // 1200000 ms.
                    long mTime = (temp.getLong("time") - getCurrentZoom() * 3600) * 1000;
                    Date mDate = new Date(mTime);
                    myCalendar.setTime(mDate);
                    SuperPlugMonthInfo monthInfo = new SuperPlugMonthInfo(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, temp.getInt("data"));
                    monthDatas.add(monthInfo);
                }
                return monthDatas;
            } else if (type.equals(SuperPlugAmountInfo.WEEK_TYPE)) {
                ArrayList<SuperPlugWeekInfo> weekDatas = new ArrayList<SuperPlugWeekInfo>();
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject temp = (JSONObject) datas.opt(i);
                    long mTime = (temp.getLong("time") - getCurrentZoom() * 3600) * 1000;
                    Date mDate = new Date(mTime);
                    myCalendar.setTime(mDate);
                    SuperPlugWeekInfo weekInfo = new SuperPlugWeekInfo(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.DATE), temp.getInt("data"));
                    weekDatas.add(weekInfo);
                }
                return weekDatas;
            } else if (type.equals(SuperPlugAmountInfo.DAY_TYPE)) {
                ArrayList<SuperPlugDayInfo> dayDatas = new ArrayList<SuperPlugDayInfo>();
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject temp = (JSONObject) datas.opt(i);
                    long mTime = (temp.getLong("time") - getCurrentZoom() * 3600) * 1000;
                    Date mDate = new Date(mTime);
                    myCalendar.setTime(mDate);
                    SuperPlugDayInfo dayInfo = new SuperPlugDayInfo(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.DATE), temp.getInt("data"));
                    dayDatas.add(dayInfo);
                }
                return dayDatas;
            } else if (type.equals(SuperPlugAmountInfo.HOUR_TYPE)) {
                ArrayList<SuperPlugHourInfo> hourDatas = new ArrayList<SuperPlugHourInfo>();
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject temp = (JSONObject) datas.opt(i);
                    long mTime = (temp.getLong("time") - getCurrentZoom() * 3600) * 1000;
                    Date mDate = new Date(mTime);
                    myCalendar.setTime(mDate);
                    SuperPlugHourInfo hourInfo = new SuperPlugHourInfo(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.DATE), myCalendar.get(Calendar.HOUR_OF_DAY), temp.getInt("data"));
                    hourDatas.add(hourInfo);
                }
                return hourDatas;
            } else {
                ArrayList<SuperPlugMinuteInfo> minuteDatas = new ArrayList<SuperPlugMinuteInfo>();
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject temp = (JSONObject) datas.opt(i);
                    long mTime = (temp.getLong("time") - getCurrentZoom() * 3600) * 1000;
                    Date mDate = new Date(mTime);
                    myCalendar.setTime(mDate);
                    SuperPlugMinuteInfo minuteInfo = new SuperPlugMinuteInfo(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH) + 1, myCalendar.get(Calendar.DATE), myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), temp.getInt("data"));
                    minuteDatas.add(minuteInfo);
                }
                return minuteDatas;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            monthDatas = null;
        }
        return monthDatas;
    }
    /**
     * Records asked for per request: 3 months, 90 days, 12 weeks, 24 hours, and 24 * 60 = 1440
     * minutes for the minute type or any other type. Each count matches the window that getDateAgo
     * opens.
     */
    private int getMaxDateCountFromType(String type) {
        if (type.equals(SuperPlugAmountInfo.MONTH_TYPE)) {
            return 3;
        } else if (type.equals(SuperPlugAmountInfo.DAY_TYPE)) {
            return 90;
        } else if (type.equals(SuperPlugAmountInfo.WEEK_TYPE)) {
            return 12;
        } else if (type.equals(SuperPlugAmountInfo.HOUR_TYPE)) {
            return 24;
        } else {
            return 24 * 60;
        }
    }
}
