/*
 * Read-only view of a device type, as handed out by DeviceTypeManager's lookup, so callers get the
 * parsed values without the setters.
 */
package com.epson.open_platform_solution_for_papercut;

import java.util.ArrayList;
import java.util.Map;

public interface DeviceTypeInterface {
    Integer getDeviceTypeNo();

    Integer getScreenHorizontalPixel();

    Integer getScreenVerticalPixel();

    String getDeviceTypeString();

    String getDevicePreFix();

    String getDevicePostFix();

    String getDevicePreFixFolder();

    ArrayList<String>   getDeviceNameArray();

    Map<String, String>getDeviceLangFont();
}
