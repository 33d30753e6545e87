/*
 * Gathers event name strings under one TAG, with a non-final EVENT_DEBUG_MODE flag that starts
 * false. The lamp control names come in matching LAN and WLAN sets of eleven each. They are
 * followed by plug, scene, app and guide events, whose text is the lowercase form of the constant
 * name. The PWDDEBUG names come in HASPWD and NOPWD pairs, whose text equals the constant name
 * exactly.
 */
package com.pelletia.ledo.util;

public class UserEvent {
	public static final String TAG = "MobclickAgent";
	/**
	 * Not final, so any code can switch it on at run time and every reader sees the new value.
	 */
	public static boolean EVENT_DEBUG_MODE = false;

	/**
	 * Each LAN name has a WLAN twin below that differs only by lan/wlan, so a caller picking by
	 * network mode takes the constant from the matching set.
	 */
	public static final String WHITELAMP_LAN_STATUS_CONTROL = "whitelamp_lan_status_control";
	public static final String WHITELAMP_LAN_BRIGHT_CONTROL = "whitelamp_lan_bright_control";
	public static final String WHITELAMP_LAN_FLICKER_CONTROL = "whitelamp_lan_flicker_control";
	public static final String WARMLAMP_LAN_BRIGHT_CONTROL = "warmlamp_lan_bright_control";
	public static final String WARMLAMP_LAN_FLICKER_CONTROL = "warmlamp_lan_flicker_control";
	public static final String WARMLAMP_LAN_COLOR_CONTROL = "warmlamp_lan_color_control";
	public static final String COLORLAMP_LAN_BRIGHT_CONTROL = "colorlamp_lan_bright_control";
	public static final String COLORLAMP_LAN_FLICKER_CONTROL = "colorlamp_lan_flicker_control";
	public static final String COLORLAMP_LAN_COLOR_CONTROL = "colorlamp_lan_color_control";
	public static final String COLORLAMP_LAN_SELECT_PIC = "colorlamp_lan_select_pic";
	public static final String COLORLAMP_LAN_WARMCOLOR_CONTROL = "colorlamp_lan_warmcolor_control";

	public static final String WHITELAMP_WLAN_STATUS_CONTROL = "whitelamp_wlan_status_control";
	public static final String WHITELAMP_WLAN_BRIGHT_CONTROL = "whitelamp_wlan_bright_control";
	public static final String WHITELAMP_WLAN_FLICKER_CONTROL = "whitelamp_wlan_flicker_control";
	public static final String WARMLAMP_WLAN_BRIGHT_CONTROL = "warmlamp_wlan_bright_control";
	public static final String WARMLAMP_WLAN_FLICKER_CONTROL = "warmlamp_wlan_flicker_control";
	public static final String WARMLAMP_WLAN_COLOR_CONTROL = "warmlamp_wlan_color_control";
	public static final String COLORLAMP_WLAN_BRIGHT_CONTROL = "colorlamp_wlan_bright_control";
	public static final String COLORLAMP_WLAN_FLICKER_CONTROL = "colorlamp_wlan_flicker_control";
	public static final String COLORLAMP_WLAN_COLOR_CONTROL = "colorlamp_wlan_color_control";
	public static final String COLORLAMP_WLAN_SELECT_PIC = "colorlamp_wlan_select_pic";
	public static final String COLORLAMP_WLAN_WARMCOLOR_CONTROL = "colorlamp_wlan_warmcolor_control";

	/**
	 * Plug and scene events also split by lan and wlan; the plug has a switch event and a delay
	 * event in each mode.
	 */
	public static final String PLUG_LAN_SWITCH_CONTROL = "plug_lan_switch_control";
	public static final String PLUG_LAN_DELAY_CONTROL = "plug_lan_delay_control";
	public static final String PLUG_WLAN_SWITCH_CONTROL = "plug_wlan_switch_control";
	public static final String PLUG_WLAN_DELAY_CONTROL = "plug_wlan_delay_control";
	public static final String SCENE_LAN_CONTROL = "scene_lan_control";
	public static final String SCENE_WLAN_CONTROL = "scene_wlan_control";

	/**
	 * Scene add, delete and edit carry no network part, unlike the scene control events.
	 */
	public static final String SCENE_ADD = "scene_add";
	public static final String SCENE_DELETE = "scene_delete";
	public static final String SCENE_EDIT = "scene_edit";

	public static final String SMART_APP_ENTER = "smart_app_enter";
	public static final String SMART_APP_DOWNLOAD = "smart_app_download";

	public static final String GUID_FINISH = "guid_finish";
	public static final String GUID_SKIP = "guid_skip";
	public static final String GUID_GIVE_UP = "guid_give_up";

	/**
	 * Unlike the lowercase names above, each PWDDEBUG value keeps the exact mixed case of its
	 * constant name, so event text and constant name match one to one.
	 */
	public static final String PWDDEBUG_switchBridge_Lan_HASPWD = "PWDDEBUG_switchBridge_Lan_HASPWD";
	public static final String PWDDEBUG_switchBridge_Lan_NOPWD = "PWDDEBUG_switchBridge_Lan_NOPWD";

	public static final String PWDDEBUG_switchBridge_WLan_HASPWD = "PWDDEBUG_switchBridge_WLan_HASPWD";
	public static final String PWDDEBUG_switchBridge_WLan_NOPWD = "PWDDEBUG_switchBridge_WLan_NOPWD";

	public static final String PWDDEBUG_setPassword_HASPWD = "PWDDEBUG_setPassword_HASPWD";
	public static final String PWDDEBUG_setPassword_NOPWD = "PWDDEBUG_setPassword_NOPWD";

	public static final String PWDDEBUG_SetLampState_HASPWD = "PWDDEBUG_SetLampState_HASPWD";
	public static final String PWDDEBUG_SetLampState_NOPWD = "PWDDEBUG_SetLampState_NOPWD";
	
	public static final String PWDDEBUG_KEYERROR_HASPWD = "PWDDEBUG_KEYERROR_HASPWD";
	public static final String PWDDEBUG_KEYERROR_NOPWD = "PWDDEBUG_KEYERROR_NOPWD";
	
	public static final String PWDDEBUG_SetFlickerVstate_HASPWD = "PWDDEBUG_SetFlickerVstate_HASPWD";
	public static final String PWDDEBUG_SetFlickerVstate_NOPWD = "PWDDEBUG_SetFlickerVstate_NOPWD";
}
