/*
 * Holds one timer task as a serializable bean of time, trigger, lighting and reserved fields, plus
 * string code constants used by the event and reserved-type fields. Setters store values as given
 * without range or format checks, so callers must keep hour, minute and the codes valid.
 */
package com.pelletia.viwa;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    /**
     * A fixed version ID keeps serialized tasks readable across builds as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1425574325467556L;
    private int taskid;  //定时ID
    private String days;  //定时启用天
    private int hour;
    private int minute;
    /**
     * The event defaults to EVENT_DEFAULT, and reserved_data and reserved_type both default to
     * NORMAL_TYPE; these initializers may use constants declared below because static fields are
     * set before any instance exists.
     */
    private String event = EVENT_DEFAULT; //事件触发
    private String reserved_data = NORMAL_TYPE; //保留数据
    private String reserved_type = NORMAL_TYPE; //保留类型
    private String reserved = "0000"; //保留参数

    private String color;
    private String bright;
    /**
     * An int, unlike the two-character NORMAL_TYPE, GRADUAL_TYPE and FLICKER_TYPE strings, which
     * the defaults apply to reserved_type.
     */
    private int type;
    private String state;   //开关ON/OFF状态


    public static final String EVENT_DEFAULT = "0001";
    public static final String EVENT_SUNRS = "0002";  //日出日落
    /**
     * The four sun offset codes are eight-character strings that differ only in their last two
     * characters.
     */
    public static final String SUN_RISE_BEFORE = "11111100";
    public static final String SUN_SET_BEFORE = "11111110";
    public static final String SUN_RISE_AFTER = "11111101";
    public static final String SUN_SET_AFTER = "11111111";

    public static final String NORMAL_TYPE = "00";     //普通定時類型
    public static final String GRADUAL_TYPE = "01";   //渐变定时
    public static final String FLICKER_TYPE = "02";  //闪烁定时

    public int getTaskid() {
        return taskid;
    }

    public void setTaskid(int taskid) {
        this.taskid = taskid;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBright() {
        return bright;
    }

    public void setBright(String bright) {
        this.bright = bright;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReserved_data() {
        return reserved_data;
    }

    public void setReserved_data(String reserved_data) {
        this.reserved_data = reserved_data;
    }

    public String getReserved_type() {
        return reserved_type;
    }

    public void setReserved_type(String reserved_type) {
        this.reserved_type = reserved_type;
    }

    @Override
    public String toString() {
        return "TaskInfo [taskid=" + taskid + ", type="
                + type + ", state=" + state + ", days=" + days + ", hour=" + hour
                + ", minute=" + minute + ", event=" + event + ", reserved_data=" + reserved_data + ", reserved_type=" + reserved_type +
                ", reserved=" + reserved + ", color=" + color + ", bright=" + bright + "]";
    }

}
