/*
 * Defines event type codes; each nonzero code is a distinct single bit, so several can be combined
 * into one mask with bitwise OR and tested with AND.
 */
package com.pelletia.viwa;

public class ViwaEvent {
	/* Event define */
	public final static int EVENT_NONE = 0;
	public final static int EVENT_WIFI_VSTATE_CHANGE = 0x0020;
	public final static int EVENT_VW_VUPGEADE_CHANGE = 0x0040;
	public final static int EVENT_VW_VSTATE_CHANGE = 0x0080;
	public final static int EVENT_VW_LIST_CHANGE = 0x0100;
	public final static int EVENT_VW_LIST_UPDATE = 0x8000;
	public final static int EVENT_VG_LIST_UPDATE = 0x10000;
	public final static int EVENT_WIFI_LIST_UPDATE = 0x2000;
	public final static int EVENT_APPS_SHARE_REQUEST = 0x4000;
}
