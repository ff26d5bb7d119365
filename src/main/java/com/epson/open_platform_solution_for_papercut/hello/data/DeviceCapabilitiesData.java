/*
 * Holds a device's reported capabilities. These are identifiers and versions, the setting
 * language, screen size in pixels and microns, supported function and extra-feature lists, and the
 * folder and email values in the nested scan_password_max_size object.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

public class DeviceCapabilitiesData {
    /**
     * The string fields stay null until set.
     */
    String device_id    ;
    String config_tag    ;
    String platform_version    ;
    String firmware_version    ;
    String setting_language    ;
    /**
     * The screen sizes start at 0 until set.
     */
    int screen_horizontal_pixel;
    int screen_vertical_pixel;
    int screen_horizontal_microns;
    int screen_vertical_microns;
    ArrayList<String> supporting_functions;
    ArrayList<String> supported_extra_features;
    /**
     * The field and its type share the name scan_password_max_size. Java keeps type and variable
     * names apart, so new scan_password_max_size() in the constructor names the nested class.
     */
    scan_password_max_size scan_password_max_size;

    /**
     * Creates the nested object and an empty supporting_functions list, so both getters return
     * non-null after construction. supported_extra_features is not created and stays null until
     * setSupported_extra_features is called.
     */
    public DeviceCapabilitiesData() {
        scan_password_max_size = new scan_password_max_size();
        this.supporting_functions = new ArrayList<>();

    }

    public String getDevice_id() {
        return device_id;
    }
    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
    public String getConfig_tag() {
        return config_tag;
    }
    public void setConfig_tag(String config_tag) {
        this.config_tag = config_tag;
    }

    public String getPlatform_version() {
        return platform_version;
    }

    public void setPlatform_version(String platform_version) {
        this.platform_version = platform_version;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public String getSetting_language() {
        return setting_language;
    }

    public void setSetting_language(String setting_language) {
        this.setting_language = setting_language;
    }

    public int getScreen_horizontal_pixel() {
        return screen_horizontal_pixel;
    }

    public void setScreen_horizontal_pixel(int screen_horizontal_pixel) {
        this.screen_horizontal_pixel = screen_horizontal_pixel;
    }

    public int getScreen_vertical_pixel() {
        return screen_vertical_pixel;
    }

    public void setScreen_vertical_pixel(int screen_vertical_pixel) {
        this.screen_vertical_pixel = screen_vertical_pixel;
    }

    public int getScreen_horizontal_microns() {
        return screen_horizontal_microns;
    }

    public void setScreen_horizontal_microns(int screen_horizontal_microns) {
        this.screen_horizontal_microns = screen_horizontal_microns;
    }

    public int getScreen_vertical_microns() {
        return screen_vertical_microns;
    }

    public void setScreen_vertical_microns(int screen_vertical_microns) {
        this.screen_vertical_microns = screen_vertical_microns;
    }

    public ArrayList<String> getSupporting_functions() {
        return supporting_functions;
    }

    /**
     * The list setters replace the reference rather than copying, so the caller's list is shared
     * with this object.
     */
    public void setSupporting_functions(ArrayList<String> supporting_functions) {
        this.supporting_functions = supporting_functions;
    }

    public ArrayList<String> getSupported_extra_features() {
        return supported_extra_features;
    }

    public void setSupported_extra_features(ArrayList<String> supported_extra_features) {
        this.supported_extra_features = supported_extra_features;
    }

    /**
     * As a non-static inner class, each instance is tied to a DeviceCapabilitiesData instance, and
     * code outside needs an outer instance to create one.
     */
    public class scan_password_max_size{
        /**
         * Both values start at 0 until set.
         */
        private int scan_to_folder;

        private int scan_to_email;

        public int getScan_to_folder() {
            return scan_to_folder;
        }

        public void setScan_to_folder(int scan_to_folder) {
            this.scan_to_folder = scan_to_folder;
        }

        public int getScan_to_email() {
            return scan_to_email;
        }

        public void setScan_to_email(int scan_to_email) {
            this.scan_to_email = scan_to_email;
        }
    }

    public DeviceCapabilitiesData.scan_password_max_size getScan_password_max_size() {
        return scan_password_max_size;
    }

    /**
     * The nested object can be replaced, including with null, after which
     * getScan_password_max_size returns null.
     */
    public void setScan_password_max_size(DeviceCapabilitiesData.scan_password_max_size scan_password_max_size) {
        this.scan_password_max_size = scan_password_max_size;
    }



}
