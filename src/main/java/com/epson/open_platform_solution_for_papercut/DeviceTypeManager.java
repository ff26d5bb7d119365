/*
 * Loads device types from the bundled model.json into a static list and picks one for a device by
 * panel size and model name. setUp must run before any lookup, because the lookup indexes into the
 * list and fails on an empty one. Parsing is one streaming pass that remembers the last key seen
 * and the record being filled. Each value is routed by the key just before it.
 */
package com.epson.open_platform_solution_for_papercut;

import java.io.InputStream;
import java.util.ArrayList;

import javax.json.Json;
import javax.json.stream.JsonParser;

import org.slf4j.Logger;

public class DeviceTypeManager {
    private Logger logger = Util.getLogger(this);

    //****************************************
    //private constructor pattern
    //****************************************
    private static DeviceTypeManager instance = new DeviceTypeManager();

    public static DeviceTypeManager getInstance(){
        return instance;
    }

    //****************************************
    // Constructor
    //****************************************
    private DeviceTypeManager(){
    }

    public void setUp(){
        JsonReader();
    }

    /**
     * Static, so every caller shares one list. Entries stay in file order, which the lookup's
     * last-entry fallback depends on.
     */
    private static ArrayList<DeviceTypeInterface>deviceTypeArray = new ArrayList<DeviceTypeInterface>();
    /**
     * Parser state: the most recent key, and the record that numeric and string values are written
     * into.
     */
    private static String keyName;
    private static DeviceType deviceType;

    private void JsonReader(){
        InputStream inFile = EpsonOpenPlatformSolutionForPaperCut.class.getResourceAsStream("/static/json/model.json");

        // create Parser.
        JsonParser parser = Json.createParser(inFile);
        // Resets the per-pass state. A recognised value key that comes before any "type" key finds
        // deviceType null and throws.
        keyName = null;
        deviceType = null;
        String lang = null;

        try {
        while(parser.hasNext()) {
            JsonParser.Event event = parser.next();

            switch (event) {
                // Only "type" starts a new record. It is appended at once, so later keys fill it
                // in place.
                case KEY_NAME:
                    keyName = parser.getString();
                    switch (keyName) {
                        case "type":
                            deviceType = new DeviceType();
                            deviceTypeArray.add(deviceType);
                            break;
                    }
                    break;
                case VALUE_NUMBER:
                    // getInt truncates a decimal value to an int.
                    Integer number = parser.getInt();
                    switch (keyName) {
                        case "No":
                            deviceType.setDeviceTypeNo(number);
                            break;
                        case "screenHorizontalPixel":
                            deviceType.setScreenHorizontalPixel(number);
                            break;
                        case "screenVerticalPixel":
                            deviceType.setScreenVerticalPixel(number);
                            break;
                    }
                    break;
                case VALUE_STRING:
                    String valueString = parser.getString();

                    // Array elements keep the key that came before the array, so each string in a
                    // "model" array is added as a separate name.
                    switch (keyName) {
                        case "typeString":
                            deviceType.setDeviceTypeString(valueString);
                            logger.info("model.json type:" + deviceType.getDeviceTypeString());
                            break;
                        case "model":
                            deviceType.addDeviceName(valueString);
                            break;
                        // A "lang" value must come before its "name"; together the pair becomes
                        // one font-map entry.
                        case "lang":
                            lang = valueString;
                            break;
                        case "name":
                            deviceType.addDeviceLangFont(lang, valueString);
                            break;
                    }
                    break;
            }
        }
        } finally {
            parser.close();
        }
    }

    /**
     * Chooses a device type for a panel size and model name. When both sizes are non-zero, it
     * returns the first same-size entry that lists the model. Failing that, it returns the
     * same-size entry with the highest No, and the earliest wins a tie. Example: A(No 1, 800x480,
     * [m1]), B(No 3, 800x480), C(No 2, 800x480); "m1" gives A, and "m9" gives B. When either size
     * is zero, it returns the first entry sized 0x0.
     */
    public DeviceTypeInterface getDeviceTypeByPanelSizeAndDeviceName(Integer horizontalPixel, Integer verticalPixel, String deviceName){
        DeviceTypeInterface deviceTypeTmp = null;
        Boolean isSamePanelSize = false;
        // Zero means nothing has been picked yet, so the first same-size entry is always taken.
        Integer lastDeviceTypeNo = 0;


        for (DeviceTypeInterface deviceType : deviceTypeArray) {
            // Null sizes throw here when they are unboxed.
            if(horizontalPixel != 0 && verticalPixel != 0) {
                if (deviceType.getScreenHorizontalPixel().equals(horizontalPixel) && deviceType.getScreenVerticalPixel().equals(verticalPixel)) {
                    isSamePanelSize = true;
                    if (-1 == deviceType.getDeviceNameArray().indexOf(deviceName)) {
                        if(lastDeviceTypeNo.equals(0) || lastDeviceTypeNo.intValue() < deviceType.getDeviceTypeNo()) {
                            deviceTypeTmp = deviceType;
                            lastDeviceTypeNo = deviceType.getDeviceTypeNo();
                        }
                    }else{
                        return deviceType;
                    }
                }
            }else{
                if(deviceType.getScreenHorizontalPixel().equals(0) && deviceType.getScreenVerticalPixel().equals(0)) {
                    return deviceType;
                }
            }
        }

        // The else branch is reached when no entry has the same size, or in the zero-size case
        // when no 0x0 entry exists.
        if(isSamePanelSize){
            return deviceTypeTmp;
        }else{
            // fall back to the last entry read from model.json
            return deviceTypeArray.get(deviceTypeArray.size() - 1);
        }
    }
}
