/*
 * Serializable holder for one plug's readings at five granularities, and the source of the type
 * keys that GetSuperPlugThread sends as the request type and matches against the response. Each
 * list is null until its setter or the five-list constructor assigns it. Setters keep the caller's
 * list reference, not a copy, so later changes to that list show here.
 */
package com.pelletia.viwa.superplug;

import java.io.Serializable;
import java.util.ArrayList;

public class SuperPlugAmountInfo implements Serializable {
    /**
     * Sent as the type query parameter and compared with the type field of each response, so
     * changing a value changes what the server is asked for.
     */
    public static final String MONTH_TYPE = "month";
    public static final String WEEK_TYPE = "week";
    public static final String DAY_TYPE = "day";
    public static final String HOUR_TYPE = "hour";
    public static final String MIN_TYPE = "min";
    private static final long serialVersionUID = 1L;
    /**
     * Ordered from coarsest to finest; any of these may be null if it was never set.
     */
    private ArrayList<SuperPlugMonthInfo> monthInfos;
    private ArrayList<SuperPlugWeekInfo> weekInfos;
    private ArrayList<SuperPlugDayInfo> dayInfos;
    private ArrayList<SuperPlugHourInfo> hourInfos;
    private ArrayList<SuperPlugMinuteInfo> minuteInfos;
    public SuperPlugAmountInfo() {
    };
    /**
     * Assigns all five lists as given, nulls included.
     */
    public SuperPlugAmountInfo(ArrayList<SuperPlugMonthInfo> monthInfos,
            ArrayList<SuperPlugWeekInfo> weekInfos,
            ArrayList<SuperPlugDayInfo> dayInfos,
            ArrayList<SuperPlugHourInfo> hourInfos,
            ArrayList<SuperPlugMinuteInfo> minuteInfos) {
        this.monthInfos = monthInfos;
        this.weekInfos = weekInfos;
        this.dayInfos = dayInfos;
        this.hourInfos = hourInfos;
        this.minuteInfos = minuteInfos;
    }
    public ArrayList<SuperPlugMonthInfo> getMonthInfos() {
        return monthInfos;
    }
    public void setMonthInfos(ArrayList<SuperPlugMonthInfo> monthInfos) {
        this.monthInfos = monthInfos;
    }
    public ArrayList<SuperPlugWeekInfo> getWeekInfos() {
        return weekInfos;
    }
    public void setWeekInfos(ArrayList<SuperPlugWeekInfo> weekInfos) {
        this.weekInfos = weekInfos;
    }
    public ArrayList<SuperPlugDayInfo> getDayInfos() {
        return dayInfos;
    }
    public void setDayInfos(ArrayList<SuperPlugDayInfo> dayInfos) {
        this.dayInfos = dayInfos;
    }
    public ArrayList<SuperPlugHourInfo> getHourInfos() {
        return hourInfos;
    }
    public void setHourInfos(ArrayList<SuperPlugHourInfo> hourInfos) {
        this.hourInfos = hourInfos;
    }
    public ArrayList<SuperPlugMinuteInfo> getMinuteInfos() {
        return minuteInfos;
    }
    public void setMinuteInfos(ArrayList<SuperPlugMinuteInfo> minuteInfos) {
        this.minuteInfos = minuteInfos;
    }
}
