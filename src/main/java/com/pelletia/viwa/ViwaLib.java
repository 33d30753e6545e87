/*
 * Exposes the native viwa_light library to Java as a flat set of static methods. They cover
 * gateway search and versions, device state, config and image upload, music lamp playback, ARGB
 * color conversion, Wi-Fi socket and affiliate control, network mode, WLAN start and stop, car
 * park lines, and gateway key encryption. The class holds no fields; it only forwards arguments
 * and results. The static initializer loads the library when the class is first initialized, so
 * that load runs before any of these methods can be called.
 */
package com.pelletia.viwa;

public class ViwaLib {
    /**
     * Takes the UTC value as an int, whereas ViwaWLanStart takes it as a long.
     */
    public native static void ViwaStart(String host, int port, int utc);
    public native static void ViwaStop();
    public native static void ViwaSearchGateway(long vg_id);
    public native static void ViwaSetEvent(int evt);
    public native static int ViwaGetEvent();
    public native static int ViwaUpdateVersion(long vg_id);
    public native static int ViwaSetState(long vi_id, String info);
    public native static int ViwaUpdateImage(long vg_id, long vi_id, byte[] buffer, int address, int length);
    public native static int ViwaGetVgVersion(long vgId);
    public native static int ViwaGetVgEvent(long vgId);
    public native static void ViwaSetIP(String hexIP);
    public native static long ViwaGetIP();
    public native static String ViwaGetVgList(int type);
    public native static String ViwaGetViwaListWithVgID(long vgID);
    public native static void ViwaSetKey(long vgID, long viwaID, long key);
    public native static void ViwaStopDma();
    public native static int ViwaUpdateVRssi(long viwaID);
    public native static byte[] ViwaDataTransmission(long vgID, long viwaID, String code);
    public native static String ViwaGetConfig(long vgID, long viwaID);
    public native static int ViwaSetConfig(long vgID, long viwa_id, String config);
    public native static int ViwaSetStateByDma(long viwaID, String state);
    public native static void MusicLampStop();
    public native static void MusicLampData(int fun);
    public native static int MusicLampStart(int type ,long wlID, String music,
                                            int rate, int num, int pattern);
    public native static int MusicLampIsPlaying();
    /**
     * Each color channel arrives as its own int, not as one packed ARGB value, so a packed color
     * must be split before calling; the four ARGB methods share this signature and return a float.
     */
    public native static float ARGBColorGetHue(int a, int r, int g, int b);
    public native static float ARGBColorSaturation(int a, int r, int g, int b);
    public native static float ARGBColorGetBrightness(int a, int r, int g, int b);
    public native static float ARGBColorGetAlpha(int a, int r, int g, int b);
    public native static int SetSunRs(String oem_id, String product_id, double lon,
                                      double lat, int utc);
    public native static int ViwaSetDefaultVstate(long vi_id, String msg);
    public native static int ViwaSetFlickerVstate(long vi_id, String msg);
    public native static int MusicLampGwIsAllow(long wlID, int num, int pattern);
    public native static int MusicLampVwIsAllow(long wlID, long viId, int num, int pattern);
    public native static int ProductPeer(String oem_id, String sw_version, String product_id);
    public native static int ViwaSendPeer(long viwa_id, int evt);
    public native static long ViwaOpenAffiliate(long vi_id, long vg_id, String ssid);
    public native static int ViwaCloseAffiliate(long vi_id, String ssid);
    public native static int ViwaGetAffiliate(long vg_id);
    public native static int ViwaCloseAllAffiliate(long vg_id, String ssid);
    public native static int ViwaSetAllWifiSocketState(String ssid);
    public native static int ViwaSetWifiSocketState(long msg_id, String ssid);
    public native static String ViwaGetWifiSocketList(int PlugType);
    public native static int ViwaSetWifiSocketIPConfig(String config);
    public native static String ViwaGetWifiSocketIPConfig(long ssid);
    public native static long ViwaFindEventVg();
    public native static long ViwaWifiGetFindEvent();
    public native static void ViwaWifiPlugStart();
    public native static int ViwaSetWifiSocketAlarmClock(long vi_id, String ssid);
    public native static String ViwaGetWifiSocketAlarmClock(long vi_id);
    public native static int ViwaChangeNetMode(int mode);
    /**
     * WLanControl.GetNetworkMode returns this value unchanged.
     */
    public native static int ViwaGetNetMode();
    /**
     * WLanControl.LoopWLanStart calls this only when the MQTT request status is 0. It passes the
     * host, port and UTC from the server reply and the gateway ID parsed from its decimal string;
     * the int result becomes the WLAN_STATUS that WLanService broadcasts.
     */
    public native static int ViwaWLanStart(String host, int port, long utc, long vg_id);
    /**
     * WLanService.onDestroy calls this, so stopping that service ends the WLAN session opened
     * through ViwaWLanStart.
     */
    public native static void ViwaWLanStop();
    public native static void ViwaAutoDetect(long vi_id, boolean isSearch);
    public native static int ViwaLanAppsShareRequest(long vg_id, int type, int result);
    public native static int ViwaSendAppsConfig(String config, int result);
    public native static String ViwaGetCarParkLines(long vi_id, int rColor);
    /**
     * Takes the line data as an int array and a byte array, plus a separate int count.
     */
    public native static int ViwaSetCarParkLineState(long vi_id, short Type, int[] LineNum, byte[] LineColor, int TypeNum);
    public native static int ViwaCarParkPeer(long vi_id, int vi_type);
    public native static String ViwaDecryptGatewayKey(String key);
    public native static String ViwaEncryptGatewayKey(String key);

    static {
        // Loads libviwa_light.so from the app's native library path; if it is missing or fails to
        // link, UnsatisfiedLinkError is thrown during class initialization and none of the methods
        // above can be called.
        System.loadLibrary("viwa_light");
    }
}
