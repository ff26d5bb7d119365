/*
 * Holds one device-type record filled in by setters while JSON is read: a type number, a panel
 * size in pixels, a type string from which prefix, postfix and folder forms are cut, a list of
 * model names and a language-to-font map.
 */
package com.epson.open_platform_solution_for_papercut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceType implements DeviceTypeInterface{

    private Integer deviceTypeNo;
    private Integer screenHorizontalPixel;
    private Integer screenVerticalPixel;
    private String deviceTypeString;
    /**
     * Filled by addDeviceName. Duplicates are kept, so a model listed twice appears twice.
     */
    private ArrayList<String> deviceNameArray = new ArrayList<String>();
    private HashMap<String, String> deviceLangFontMap = new HashMap<String, String>();

    public void setDeviceTypeNo(Integer deviceTypeNo){
        this.deviceTypeNo = deviceTypeNo;
    }

    public void setScreenHorizontalPixel(Integer screenHorizontalPixel) {
        this.screenHorizontalPixel = screenHorizontalPixel;
    }

    public void setScreenVerticalPixel(Integer screenVerticalPixel) {
        this.screenVerticalPixel = screenVerticalPixel;
    }

    public void setDeviceTypeString(String deviceTypeString) {
        this.deviceTypeString = deviceTypeString;
    }

    public void addDeviceName(String deviceName) {
        deviceNameArray.add(deviceName);
    }

    /**
     * A repeated language key replaces the earlier font name.
     */
    public void addDeviceLangFont(String lang, String name) {
        deviceLangFontMap.put(lang, name);
    }

    public Integer getDeviceTypeNo(){
        return deviceTypeNo;
    }

    public Integer getScreenHorizontalPixel(){
        return screenHorizontalPixel;
    }

    public Integer getScreenVerticalPixel(){
        return screenVerticalPixel;
    }

    public String getDeviceTypeString(){
        return deviceTypeString;
    }

    /**
     * Drops the first character. With a type string of "_t1_", the three derived getters give
     * "t1_", "_t1" and "/t1/". Each of them throws if the type string was never set.
     */
    public String getDevicePreFix(){
        return deviceTypeString.substring(1);
    }

    public String getDevicePostFix(){
        return deviceTypeString.substring(0,deviceTypeString.length()-1);
    }

    /**
     * Needs at least two characters: "_t1_" keeps the inner "t1" and wraps it in slashes.
     */
    public String getDevicePreFixFolder(){
        return "/" + deviceTypeString.substring(1,deviceTypeString.length()-1) + "/";
    }

    /**
     * Returns the live list and map, not copies, so changes a caller makes alter this record.
     */
    public ArrayList<String> getDeviceNameArray(){
        return deviceNameArray;
    }

    public Map<String, String>getDeviceLangFont(){
        return deviceLangFontMap;
    }
}
