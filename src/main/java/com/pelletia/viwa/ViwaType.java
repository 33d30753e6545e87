/*
 * Holds int codes for device types and for the kind of appliance a socket powers; these are plain
 * int constants, not an enum, so any int is accepted where they are expected and nothing checks
 * its range.
 */
package com.pelletia.viwa;

public class ViwaType {
    public final static int VW_GATEWAY = 1;
    public final static int VW_VOICE_ANDROID = 10;
    public final static int VW_WIFI_SOCKET = 30;

    /* 旧版灯VIWA Type */
    public final static int VW_LAMP_PLUG = 21;
    public final static int VW_LAMP_MULTI_PLUG = 22;

    /* 新版灯VIWA Type */
    public final static int VW_LAMP_WHITE = 25;
    public final static int VW_LAMP_COLOR = 26;
    public final static int VW_LAMP_WARM = 27;

    /* 插座的子类型(即插座连接的电器的类型) */
    public final static int PLUG_COMMON_TYPE = 0;
    /**
     * Subtypes run from 0 to 13 with no gaps; an int field that was never set reads 0, which is
     * PLUG_COMMON_TYPE.
     */
    public final static int PLUG_FRIDGE_TYPE = 1;
    public final static int PLUG_FAN_TYPE = 2;
    public final static int PLUG_LAMP_TYPE = 3;
    public final static int PLUG_AIR_CONDITIONER_TYPE = 4;
    public final static int PLUG_WATER_FOUNTAIN_TYPE = 5;
    public final static int PLUG_WATER_HEATER_TYPE = 6;
    public final static int PLUG_ELECTRIC_KETTLE_TYPE = 7;
    public final static int PLUG_ELECTRIC_COOKER_TYPE = 8;
    public final static int PLUG_MICROWAVE_TYPE = 9;
    public final static int PLUG_TELEVISION_TYPE = 10;
    public final static int PLUG_GAME_MACHINE_TYPE = 11;
    public final static int PLUG_IRON_TYPE = 12;
    public final static int PLUG_WASHING_MACHINE_TYPE = 13;
}
