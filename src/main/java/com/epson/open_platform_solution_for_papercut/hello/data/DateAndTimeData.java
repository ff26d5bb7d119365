/*
 * Plain holder for date and time settings: date format, time format, time difference, time-server
 * use, server address and update interval.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class DateAndTimeData {

    /**
     * Every int field defaults to 0 and TimeServerAddr to null. No values are checked or
     * converted, so the meaning of each number rests with the code that reads it.
     */
    private int DateFormat;
    private int TimeFormat;
    private int TimeDifference;
    private int UseTimeServer;
    private String TimeServerAddr;
    private int UpdateInterval;

    public int getDateFormat() {
        return DateFormat;
    }

    public void setDateFormat(int dateFormat) {
        DateFormat = dateFormat;
    }

    public int getTimeFormat() {
        return TimeFormat;
    }

    public void setTimeFormat(int timeFormat) {
        TimeFormat = timeFormat;
    }

    public int getTimeDifference() {
        return TimeDifference;
    }

    public void setTimeDifference(int timeDifference) {
        TimeDifference = timeDifference;
    }

    public int getUseTimeServer() {
        return UseTimeServer;
    }

    public void setUseTimeServer(int useTimeServer) {
        UseTimeServer = useTimeServer;
    }

    public String getTimeServerAddr() {
        return TimeServerAddr;
    }

    public void setTimeServerAddr(String timeServerAddr) {
        TimeServerAddr = timeServerAddr;
    }

    public int getUpdateInterval() {
        return UpdateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        UpdateInterval = updateInterval;
    }
}
