/*
 * Fetches MQTT connection details and firmware version lists over HTTP, reads an app version from
 * a web page, and starts or stops WLanService. An MqttInfo from RequestMqttInfo can be handed to
 * StartWLanService; the service thread then passes it to LoopWLanStart, which opens the native
 * WLAN session only when the request status is 0. Both HTTP methods report their outcome through
 * an int status on the returned object instead of throwing, with 0 meaning success. Each HTTP call
 * creates and shuts down its own client, so no connection state is shared between calls.
 */
package com.pelletia.viwa;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WLanControl {

    private static final String APP_STORE_WEB_VERSION_TAG = "app-store-web-version";

    private static String getMqttRequestURL(String vg_id) {
        return "http://api.vendor.example/message/index.php/api/util/mqtt_request.json?vg_id="
                + vg_id;
    }

    private static String getAppStoreURL() {
        return "http://apps.vendor.example/AppList.html";
    }

    /**
     * Returns the list ViwaHandle stores under vg_id, or null when ViwaHandle reports no list for
     * that ID, so callers must check for null.
     */
    public static ArrayList<ViwaInfo> GetWLanViwaList(String vg_id){
        if(ViwaHandle.isHaveViwaListWithID(vg_id)){
            return ViwaHandle.getViwaHashMap().get(vg_id);
        }
        else{
            return null;
        }
    }


    public static int GetNetworkMode(){
        return ViwaLib.ViwaGetNetMode();
    }

    /**
     * The info travels as the MQTT_INFO extra, which is the key WLanService.onStartCommand reads
     * back; the service starts no thread for an intent without it.
     */
    public static void StartWLanService(Context context, MqttInfo info){
        Intent mIntent = new Intent();
        mIntent.setClass(context, WLanService.class);
        mIntent.putExtra("MQTT_INFO", info);
        context.startService(mIntent);
    }

    public static void StopWLanService(Context context){
        Intent mIntent = new Intent();
        mIntent.setClass(context, WLanService.class);
        context.stopService(mIntent);
    }

    /**
     * Returns the native start result when the request succeeded (status 0) and otherwise the
     * request's own failure status, so both kinds of code share one int. The gateway ID must be a
     * decimal string, or Long.parseLong throws NumberFormatException.
     */
    public static int LoopWLanStart(MqttInfo info){

        if(info.getStatus()== 0){
            return ViwaLib.ViwaWLanStart(info.getMqttHost(), info.getMqttPort(), info.getMqttUTC(),
                    Long.parseLong(info.getGatewayID()));
        } else {
            return info.getStatus();
        }
    }


    /**
     * The status ends as 0, with host, port, UTC and gateway ID filled in, when the reply has an
     * ip key. It is the server's code value when that key is absent, 1 when the body is not valid
     * JSON, and 2 on a protocol or I/O failure. A non-200 reply sets nothing, so the status stays
     * as MqttInfo was constructed.
     */
    public static MqttInfo RequestMqttInfo(String vg_id){
        String httpURL = getMqttRequestURL(vg_id);
        MqttInfo mInfo = new MqttInfo();
        HttpGet httpRequest = new HttpGet(httpURL);
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            //取得HttpResponse
            HttpResponse httpResponse = httpclient.execute(httpRequest);

            //若狀態碼為200 ok
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                //取出回應字串
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                try{
                    JSONObject jobj = null;
                    // Wrapping the body in brackets lets it parse as a one-element array; for a
                    // body such as {"ip":...}, opt(0) then yields that object.
                    JSONArray jsonAry = new JSONArray("[" + strResult + "]");

                    jobj = (JSONObject) jsonAry.opt(0);

                    if(jobj.has("ip")){
                        mInfo.setMqttHost(jobj.getString("ip"));
                        mInfo.setMqttPort(jobj.getInt("port"));
                        mInfo.setMqttUTC(jobj.getInt("utc"));
                        mInfo.setGatewayID(vg_id);
                        mInfo.setStatus(0);
                    } else{
                        mInfo.setStatus(jobj.getInt("code"));
                    }
                }catch(JSONException e){
                    mInfo.setStatus(1);
                    e.printStackTrace();
                }

            }

        }
        catch (ClientProtocolException e){
            e.printStackTrace();
            mInfo.setStatus(2);
        }
        catch (IOException e){
            e.printStackTrace();
            mInfo.setStatus(2);
        }
        finally {
            // Runs on success and after every caught failure, releasing the connections of the
            // client made for this call.
            httpclient.getConnectionManager().shutdown();
        }
        return mInfo;
    }

    /**
     * The status is 0 with the gateway versions, update log and per-type version list when the
     * reply has gid, and the server's code value when it does not. It is 3 on bad JSON, 1 when the
     * host cannot be resolved and 2 on any other exception; as in RequestMqttInfo, a non-200 reply
     * sets no status.
     */
    public static UpgradeInfo getLatestVersionInfo(String vg_id, int version){
        String httpURL ="http://api.vendor.example/message/index.php/api/ledo/get_fw_version.json?gid=" + vg_id + "&version=" + version;
        UpgradeInfo mInfo = new UpgradeInfo();
        ArrayList<VersionInfo> verList = new ArrayList<VersionInfo>();
        HttpGet httpRequest = new HttpGet(httpURL);
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                //取出回應字串
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                try{
                    JSONArray jsonAry = new JSONArray("[" + strResult + "]");
                    JSONObject jsonObject2 = (JSONObject) jsonAry.opt(0);
                    if(jsonObject2.has("gid")){
                        mInfo.setStatus(0);
                        mInfo.setGid(jsonObject2.getString("gid"));
                        mInfo.setGid_version1(jsonObject2.getInt("version1"));
                        mInfo.setGid_version2(jsonObject2.getInt("version2"));
                        mInfo.setUplog(jsonObject2.getString("update_log"));
                        String viwaStr = jsonObject2.getString("viwa");
                        // The viwa value is read as text and parsed again as an array; each entry
                        // needs type, version and update_log, and a missing key throws
                        // JSONException, which gives status 3.
                        JSONArray viwaArray = new JSONArray(viwaStr);
                        for(int i=0;i<viwaArray.length();i++){
                            JSONObject item = viwaArray.getJSONObject(i);
                            VersionInfo vInfo = new VersionInfo();
                            vInfo.setViwatype(item.getInt("type"));
                            vInfo.setViwaversion(item.getInt("version"));
                            vInfo.setUpdateLog(item.getString("update_log"));
                            verList.add(vInfo);
                        }
                        mInfo.setVersionList(verList);
                    } else{
                        mInfo.setStatus(jsonObject2.getInt("code"));
                    }
                }catch(JSONException e){
                    mInfo.setStatus(3);
                    e.printStackTrace();
                }

            }
        } catch (UnknownHostException e){
            // UnknownHostException must be caught before the general Exception handler because it
            // is a subclass of it; the reverse order would not compile.
            e.printStackTrace();
            mInfo.setStatus(1);
        } catch (Exception e){
            e.printStackTrace();
            mInfo.setStatus(2);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return mInfo;
    }

    /**
     * Fetches the page with a 20000 ms timeout and returns the text of the element whose id is
     * app-store-web-version. It returns an empty string, never null, when the URL is malformed,
     * the fetch fails or the element is absent.
     */
    public static String getVersionFromAppStore(){
        Document document = null;

        URL inputURL = null;
        try {
            inputURL = new URL(getAppStoreURL());
            document = Jsoup.parse(inputURL, 20000);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(document != null){
            Element ele = document.body().getElementById(APP_STORE_WEB_VERSION_TAG);
            if (ele != null){
                return ele.text();
            }
          return "";
        }
      return "";
    }

}
