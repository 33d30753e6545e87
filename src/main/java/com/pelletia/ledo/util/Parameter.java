/*
 * Holds the app-wide constants: preset scene values, string keys for stored settings and passed
 * extras, request and result codes, message codes, ports and protocol byte values. A few fields
 * are not final and act as shared mutable state. The most notable is CurrentCommunicationModel,
 * which starts at NoNetModel and can be overwritten at run time. Several keys share the same text,
 * so they address the same stored entry.
 */
package com.pelletia.ledo.util;

public class Parameter {
	/**
	 * Two names joined by a '|' character, the first being the same text as ST_SMART_SOCKET;
	 * String.split takes a regex, so splitting on it needs the pipe escaped as "\\|".
	 */
	public static final String WIFI_PRODUCT = "ST_SMART_SOCKET|ST_SMART_WIFI";
	/**
	 * Each of the seven presets below (colorful, party, delicacy, romantic, film, sleep, relax)
	 * has five values: a six-hex-digit color, a two-hex-digit bright value, a two-digit flicker
	 * value and an int x/y pair. The seven flicker values run 00 to 06 with no repeats.
	 */
	public static final String colorful_color = "8dd5ff";
	public static final String colorful_bright = "3e";
	public static final String colorful_flicker = "01";
	public static final int colorful_color_x = 26;
	public static final int colorful_color_y = 243;
	public static final String party_color = "009684";
	public static final String party_bright = "47";
	public static final String party_flicker = "00";
	public static final int party_color_x = 358;
	public static final int party_color_y = 346;
	public static final String delicacy_color = "b640ff";
	public static final String delicacy_bright = "d9";
	public static final String delicacy_flicker = "06";
	public static final int delicacy_color_x = 300;
	public static final int delicacy_color_y = 262;
	public static final String romantic_color = "5a8dff";
	public static final String romantic_bright = "fa";
	public static final String romantic_flicker = "03";
	public static final int romantic_color_x = 272;
	public static final int romantic_color_y = 280;
	public static final String film_color = "a64516";
	public static final String film_bright = "bc";
	public static final String film_flicker = "02";
	public static final int film_color_x = 396;
	public static final int film_color_y = 104;
	public static final String sleep_color = "67361f";
	public static final String sleep_bright = "b9";
	public static final String sleep_flicker = "05";
	public static final int sleep_color_x = 391;
	public static final int sleep_color_y = 270;
	public static final String relax_color = "dfa2ff";
	public static final String relax_bright = "fd";
	public static final String relax_flicker = "04";
	public static final int relax_color_x = 47;
	public static final int relax_color_y = 29;
	/**
	 * Eleven six-hex-digit colors in the preset format; the field is not final, so any code can
	 * replace the array or change its elements, and every reader sees the change.
	 */
	public static String[] colorful = { "a2f6ff", "938da5", "72a89a",
			"868487", "ffff4d", "89e083", "fe8477", "fea969", "ff82e6",
			"b48878", "7d84b1" };
	/**
	 * Ten scene names; the seven with preset constants above appear here too, while play, game and
	 * rainbow have no color, bright or flicker values in this class.
	 */
	public static final String playSceneName = "play";
	public static final String gameSceneName = "game";
	public static final String rainbowSceneName = "rainbow";
	public static final String colorfulSceneName = "colorful";
	public static final String partySceneName = "party";
	public static final String filmSceneName = "film";
	public static final String delicacySceneName = "delicacy";
	public static final String sleepSceneName = "sleep";
	public static final String romanticSceneName = "romantic";
	public static final String relaxSceneName = "relax";
	/**
	 * File names of three OpenType fonts; they are names only, so a caller still has to resolve
	 * them to a loadable font.
	 */
	public static final String fontStyleTitle = "AvenirNextLTPro-Bold.otf";
	public static final String fontStyleDemi = "AvenirNextLTPro-Demi.otf";
	public static final String fontStyleItem = "AvenirNextLTPro-Regular.otf";
	
	public static final int DEBUG_PHONE_WIDTH = 480;
	public static final int DEBUG_PHONE_HEIGHT = 854;

	/**
	 * The network mode values -1, 0 and 1 are not final, so comparisons against them use whatever
	 * value they hold at that moment.
	 */
	public static int NoNetModel = -1;
	public static int IntraNetModel = 0;
	public static int ExtraNetModel = 1;

	public static final String NET_MODE = "NET_MODE";
	/**
	 * Shared current mode for the process, starting at -1. It copies NoNetModel's value when the
	 * class loads, so a later change to NoNetModel does not change it.
	 */
	public static int CurrentCommunicationModel = Parameter.NoNetModel;

	public static final String SCENE_MODEL = "scene model";
	/**
	 * Also non-final; the add and edit texts differ, so a receiver can tell the two modes apart
	 * with equals.
	 */
	public static String SCENE_PUT_EXTRA_ADD = "add";
	public static String SCENE_PUT_EXTRA_EDIT = "edit";
	public static String SCENE_PUT_EXTRA_NAME = "SceneMainView";

	public static final String GATEWAY_ID = "GatewayID";
	public static final String GATEWAY_PASSWD = "GatewayPasswd";
	public static final String KEY_ERROR = "KeyError";
	public static final String NETWORKID = "networkid";
	public static final String COORDINATE_X = "COORDINATE_X";
	public static final String COORDINATE_Y = "COORDINATE_Y";
	/**
	 * Gateway ids are strings here ("1" for test, and EMPTY_GATEWAY_ID "0" further down), so they
	 * are compared with equals rather than ==.
	 */
	public static final String GATEWAY_FOR_TEST = "1";
	public static final String DEFAUT_GATEWAY = "GATEWAT_ID";
	public static final String GATEWAY_TEST_MODE = "GatewayForTest";
	public static final String SHARE_PREFERENCES = "viwalamp";
	public static final String SHARE_PREFERENCES_FEEDBACK_COUNT = "feedback_count";
	
	public static final String SHARE_WIFI_CONFIG = "wificonfig";
	public static final String SHARE_GATEWAY_KEY = "gatewaykey";
	public static final String SHARE_DOLLAR_PER_KWH = "dollar";
	public static final String SHARE_ANIMATION = "animation";
	public static final String SHARE_TAB_RECORD = "share_tab_record";

	
	public static final String GATEWAY_JSON = "GatewayJson";
	public static final String TCP_PORT_EXTRA_NAME = "TCP_PORT";
	public static final String UDP_PORT_EXTRA_NAME = "UDP_PORT";
	public static final String VIWA_ID = "viwaid";
	public static final String PERIOD = "period";
	/**
	 * Period values 0 to 3 are consecutive, so one can index a four-entry array;
	 * PERIOD_REQUEST_CODE (90) lies outside that range.
	 */
	public static final int PERIOD_ONCE = 0;
	public static final int PERIOD_DAILY = 1;
	public static final int PERIOD_MON_FRI = 2;
	public static final int PERIOD_CUSTOM = 3;
	public static final int PERIOD_REQUEST_CODE = 90;
	public static final String VIWAID_LIST = "viwaid_list";
	public static final String PERIOD_DATA = "period_data";
	public static final String SCENE_NAME_LIST = "scene_name_list";
	public static final String CREATE_DEFAULT_SCENE = "create_default_scene";
	public static final int CHBNORMAL = 0;
	public static final int CHBUNCHECK = 1;
	public static final int CHBCHECK = 2;
	public static final String PHONE_IP_ADDRESS = "IP_ADDRESS";

	public static final String MASTER_LAMP = "MASTER_LAMP";
	public static final String LAMP_TYPE = "LAMP_TYPE";

	/**
	 * LAN_REC_PORT and UDP_PORT both hold 41328, so they name the same port. SC_SEND_PORT and
	 * SC_REC_PORT are the adjacent pair 41553 and 41552. All these values lie inside the 0 to
	 * 65535 port range.
	 */
	public static final int LAN_REC_PORT = 41328;
	public static final int LAN_TCPSYNC_REC_PORT = 41440;
	public static final int SC_SEND_PORT = 41553;
	public static final int SC_REC_PORT = 41552;
	public static final int TCP_PORT = 41330;
	public static final int UDP_PORT = 41328;
	/**
	 * Same six-hex-digit format as the preset colors: every channel is 00 for black and ff for
	 * white.
	 */
	public static final String BLACK_COLOR = "000000";
	public static final String WHITE_COLOR = "ffffff";
	/**
	 * "01" and "00" are strings, so they are compared as text, not numbers.
	 */
	public static final String MASTER_LAMP_STATE = "01";
	public static final String AFFI_LAMP_STATE = "00";
	/**
	 * 0xF6 exceeds 127, so the cast is needed to fit a byte, and the stored value is -10.
	 * Comparing it with the int 246 fails unless the other side is also a byte or is masked with
	 * 0xFF.
	 */
	public static final byte TT_CMD = (byte) 0XF6;

	/**
	 * The message codes here, together with SET_WIFI_PLUG_CONFIG (33) and SET_LAMP_STATUS (31),
	 * are all distinct, so one switch can tell them apart. The timeouts mixed in reuse some
	 * numbers: SCAN_GATEWAY_BROADCAST_TIME_OUT and NOT_OPEN_WLAN are both 5.
	 */
	public static final int JUDGE_GATEWAY_NEED_PASSWORD_WLAN = 35;
	public static final int JUDGE_GATEWAY_NEED_PASSWORD = 32;
	public static final int JUDGE_GATEWAY_HAVE_PASSWORD = 34;
	public static final int SWITCH_WAN_MODE = 49;
	public static final int SWITCH_LAN_MODE = 50;
	public static final int NO_GATEWAY_SWITCH_WAN = 51;
	public static final int GATEWAY_SWITCH_HAVE_NO_PWD = 52;
	public static final int CONNECT_TO_SERVER_ERROR = 53;
	public static final int SWITCH_WAN_MODE_DIRECT = 54;
	public static final int HAVE_NO_VIWA = 45;
	public static final int HAVE_NO_NETWORK = 46;
	public static final int HAVE_NETWORK_NOT_CONNECT = 55;
	public static final int NOT_OPEN_WLAN = 5;
	public static final int GET_NO_EXTRANET_GATEWAY = 47;
	public static final int NOT_OPEN_EXTRA_NET_MODEL = 48;
	public static final int IGNORE_TIPS = 42;
	public static final int APPLY_TIPS = 43;
	public static final int HAVE_NO_GATEWAY = 44;
	/**
	 * SYNC_TIMEOUT and SET_AFFI_TIMEOUT share 60, and the next two timeouts share 15.
	 * REBOOT_DELAY_TIME and SET_WIFI_PLUG_CONFIG_TIMEOUT are in the tens of thousands, so they are
	 * not on the same scale as these.
	 */
	public static final int SYNC_TIMEOUT = 60;
	public static final int SET_AFFI_TIMEOUT = 60;
	public static final int NETWORK_MODEL_NO_NETWORK = 40;
	public static final int NETWORK_MODEL_WIFI = 41;
	public static final int SWITCH_NETWORK_TIME_OUT = 15;
	public static final int SCAN_GATEWAY_TIME_OUT = 15;
	public static final int SCAN_GATEWAY_BROADCAST_TIME_OUT = 5;
	public static final int CONNECT_SERVER_TIMEOUT = 8;
	public static final int REBOOT_DELAY_TIME = 20000;
	public static final int SET_WIFI_PLUG_CONFIG = 33;
	/**
	 * 30 * 1000 is a constant expression, folded to 30000 at compile time.
	 */
	public static final int SET_WIFI_PLUG_CONFIG_TIMEOUT = 30 * 1000;
	/**
	 * An int code, not an exception type; its value 1 also equals TASK_REQUEST_CODE and other
	 * codes, so it is only meaningful where the receiver knows which set it belongs to.
	 */
	public static final int UnknowHostException = 1;

	public static final int CHOOSE_PIC = 24;

	public static String GROUP_ADD = "group_add";
	public static String GROUP_LAMP = "group_lamp";
	public static String GROUP_EDIT = "group_edit";
	public static String GROUP_NAME = "group_name";
	public static String GROUP_ID = "group_id";
	public static String GROUP_DB_LAMP = "group_db_lamp";

	/**
	 * Group add uses 20/21 and edit 22/23; with CHOOSE_PIC (24) and
	 * WIFI_SOCKET_INTENT_REQUEST_CODE (25), codes 20 to 25 never collide with each other.
	 */
	public static final int GROUP_ADD_REQUEST_CODE = 20;
	public static final int GROUP_ADD_RESULT_CODE = 21;
	public static final int GROUP_EDIT_REQUEST_CODE = 22;
	public static final int GROUP_EDIT_RESULT_CODE = 23;
	public static final int WIFI_SOCKET_INTENT_REQUEST_CODE = 25;
	public static final String UPDATE_DIR = "ViwaUpdate";
	/**
	 * Four update stages numbered 0 to 3, then three VIWA_FLAG positions numbered 0 to 2.
	 */
	public static final int UPDATE_FLAG_READY = 0;
	public static final int UPDATE_FLAG_DOWNLOAD = 1;
	public static final int UPDATE_FLAG_UPDATING = 2;
	public static final int UPDATE_FLAG_FINISH = 3;
	public static final int VIWA_FLAG_START = 0;
	public static final int VIWA_FLAG_MID = 1;
	public static final int VIWA_FLAG_END = 2;
	public static final String LIGHT_MODEL = "light model";
	public static final String TIME_TASK_FAKE_COLOR = "time_task_fake_color";
	public static final String TIME_TASK_BRIGHT = "time_task_bright";
	public static final String TIME_TASK_COLOR = "time_task_color";
	public static final String TIME_TASK_MODIFY_INDEX = "time_task_modify_index";
	public static final String TIME_TASK_OPEN_LAMP = "time_task_open_lamp";

	public static final String GROUP_MODEL = "group model";
	/**
	 * Not final; these four hold the same text as LAMP_COLOR, LAMP_BRIGHT, LAMP_X and LAMP_Y
	 * below, so a value put under one name is read back under its partner.
	 */
	public static String LIGHT_COLOR = "color";
	public static String LIGHT_BRIGHT = "bright";
	public static String LIGHT_LOCAL_X = "local_x";
	public static String LIGHT_LOCAL_Y = "local_y";

	public static String DRAG_MODEL = "drag model";
	public static String DRAG_TITLE = "drag title";

	public static String IS_MASTER = "is_master";
	public static String TIME_TASK_MODE = "time_task_mode";
	public static final String TIME_TASK_ADD = "time_task_add";
	public static final String TIME_TASK_EDIT = "time_task_edit";
	public static final String TIME_TASK_INTENT = "time_task_intent";

	/**
	 * Codes 4 to 9 pair each lamp kind's request code with the next number as its result code.
	 */
	public static final int TIME_TASK_COLOR_LAMP_REQUEST_CODE = 4;
	public static final int TIME_TASK_COLOR_LAMP_RESULT_CODE = 5;
	public static final int TIME_TASK_WHITE_LAMP_REQUEST_CODE = 6;
	public static final int TIME_TASK_WHITE_LAMP_RESULT_CODE = 7;
	public static final int TIME_TASK_WARM_LAMP_REQUEST_CODE = 8;
	public static final int TIME_TASK_WARM_LAMP_RESULT_CODE = 9;

	/**
	 * Add uses 11 and 12 while edit uses 10 and 13, so the four scene codes are distinct even
	 * though they are not in add/edit order.
	 */
	public static final int SCENE_MODIFY_ADD_REQUESTCODE = 11;
	public static final int SCENE_MODIFY_ADD_RESULTCODE = 12;
	public static final int SCENE_MODIFY_EDIT_REQUESTCODE = 10;
	public static final int SCENE_MODIFY_EDIT_RESULTCODE = 13;

	public static String SCENE_CONFIG_FLAG = "scene_config_flag";
	public static String SCENE_HAVE_CONFIG = "scene_have_config";
	public static String SCENE_HAVE_NO_CONFIG = "scene_have_no_config";

	public static final int SCENE_ZOOMIMG_WIDTH = 60;
	public static final int SCENE_ZOOMIMG_HEIGHT = 60;
	public static final int SCENE_PIC_WIDTH = 88;
	public static final int SCENE_PIC_HEIGHT = 88;
	public static final int SCENE_ITEM_PIC_WIDTH = 60;
	public static final int SCENE_ITEM_PIC_HEIGHT = 40;
	/**
	 * Equals the number of presets above that have color, bright, flicker and position constants.
	 */
	public static final int DEFAULT_SCENE_COUNT = 7;
	/**
	 * Two-character type strings; PLUG_DEVICE "21" differs from all three lamp codes "25", "26"
	 * and "27".
	 */
	public static final String WARM_LAMP = "27";
	public static final String WHITE_LAMP = "25";
	public static final String COLOR_LAMP = "26";
	public static final String SCENE_DEFAULT_BRIGHT = "cc";
	public static final String PLUG_DEVICE = "21";
	public static final String ST_SMART_SOCKET = "ST_SMART_SOCKET";
	public static final int PLUG_ON = 1;
	public static final int PLUG_OFF = 0;
	/**
	 * Both fit a byte without wrapping (0x20 is 32, 0x26 is 38), unlike TT_CMD.
	 */
	public static final byte SUCCESS_STATE = (byte) 0x20;
	public static final byte ERROR_STATE = (byte) 0x26;

	public static final int SET_LAMP_STATUS = 31;

	public static String LAMP_DATA_INFO = "lamp_data_info";
	public static String LAMP_ID = "lamp_id";
	public static String LAMP_COLOR = "color";
	public static String LAMP_BRIGHT = "bright";
	public static String LAMP_X = "local_x";
	public static String LAMP_Y = "local_y";
	public static String LAMP_IMAGE_PATH = "image_path";
	public static String LAMP_SCENE = "lamp_scene";
	/**
	 * Two-hex-digit strings; LAMP_OFF has the same text as AFFI_LAMP_STATE.
	 */
	public static String LAMP_ON = "ff";
	public static String LAMP_OFF = "00";

	public static String HAVE_DEVICE = "have devices";
	public static String NO_DEVICE = "have no devices";
	public static String UPDATE_SCENE_LIST = "update scene list";

	/**
	 * 0xe8 exceeds 127, so as a byte it is stored as -24; ONLY_PKG (0x1d) fits directly as 29.
	 */
	public static final byte APPS_SCONFIG_FUN = (byte) 0xe8;
	public static final String CALLBACK_FUN = "lampTip_Callback";
	public static final String DIALOG_TIP_RESULT = "tip_result";
	public static final String LAMP_TIP_DIALOG_ARG = "lamp tip argv";
	public static String DEVICE_BROADCAST = "device broadcast";
	/**
	 * A two-letter language code; not final, so it can be replaced at run time.
	 */
	public static String DEFAULT_ENVIRONMENT_LANGUAGE = "zh";
	public static final byte ONLY_PKG = (byte) 0x1d;

	/**
	 * Result values 0 to 4 for setting a lamp; SET_LAMP_STATUS_MAXCOUNT below is a non-final 5.
	 */
	public static final int SET_LAMP_SUCCESS = 0;
	public static final int SET_LAMP_BUSY = 1;
	public static final int SET_LAMP_ERROR = 2;
	public static final int SET_LAMP_AUTH_ERROR = 3;
	public static final int SET_LAMP_EXCEPTION = 4;
	public static int SET_LAMP_STATUS_MAXCOUNT = 5;
	/**
	 * 0.65f and EXCHANGE_RATE 6.5f are floats, and neither is exact in binary, so products built
	 * from them carry float rounding.
	 */
	public static final float MONEY_PER_KWH = 0.65f;

	public static final int EDIT_SCENE = 1;
	public static final int UNEDIT_SCENE = 0;
	public static final int SEND_DATA_SLEEP_TIME = 200;

	public static final String TAG = "qjp";
	public static final String SMART_AP_NAME = "smart_ap_name";
	
	public static final String SHARE_WIFI_DEV_MAC = "share_wifi_dev_mac";
	public static final String SHARE_WIFI_DEV_NAME = "share_wifi_dev_name";
	
	public static final String PELLETIA_LINK = "http://api.vendor.example/message/index.php/api/util/mqtt_request.json?vg_id=0123456789";
	
	
	public static final String TASK_INFO_LIST = "task_info_list";
	public static final int TASK_REQUEST_CODE = 1;
	public static final int TASK_RESULT_CODE = 2;
	public static final int TASK_LIST_RESULT_CODE = 3;


	public static final String PREFERENCES_PICNAME = "recordpicname";
	public static final int SHOW_IMAGE_WIDTH = 200;
	public static final int SHOW_IMAGE_HEIGHT = 200;

	/**
	 * Success is 0 and both failures are negative, so any result below zero marks a failure.
	 */
	public static final int SET_PASSWORD_RESULT_SCREAT_ERROR = -1;
	public static final int SET_PASSWORD_RESULT_SUCCESS = 0;
	public static final int SET_PASSWORD_RESULT_UNKNOW_ERROR = -2;
	
	public static final String LOAD_CHART_DATA = "load_chart_data";
	public static final String LOAD_CHART_DATA_FINISH = "load_chart_data_finish";
	public static final String SAVE_CHART_DATA = "save_chart_data";
	public static final String SAVE_CHART_DATA_FINISH = "save_chart_data_finish";
	public static final String WIFI_PLUG_MODE = "wifi_plug_mode";
	public static final int SET_FLICKER = 0;
	public static final int SET_GRADUAL = 1;
	public static final int SET_BRIGHT = 2;
	public static final String WIFI_PLUG_IS_ON = "wifi_plug_is_on";
	public static String IS_SUPER_PLUG = "is_super_plug";

	public static final String WIFI_SOCKET_SSID = "SSID";
	public static final String WIFI_SOCKET_PASSWD = "PASSWD";
	public static final String WIFI_SOCKET_SSID_LIST = "SSID_LIST";
	
	public static final String START_APP_BY = "start_app_by";
	public static final String START_APP_BY_WIFI_PLUG = "wifiplug";
	public static final String START_APP_BY_GATEWAY = "gateway";
	public static final String GATEWAY_LIST = "GATEWAY_LIST";
	
	public static final String EMPTY_GATEWAY_ID = "0";
	public static final float EXCHANGE_RATE = 6.5f;

}
