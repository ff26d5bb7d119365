/*
 * Describes the color mode setting in two ways: an option list and default for a capability, or a
 * single invalid value inside an invalid combination, as ParseScanCapabilitiesData fills it.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

public class Color_mode{

    private ArrayList<String> options;
    private String Default;
    private String invalid;

    /**
     * The options list starts empty so parsers can append to it directly, while Default and
     * invalid start null.
     */
    public Color_mode() {
        options = new ArrayList<>();
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public void setDefault(String aDefault) {
        Default = aDefault;
    }

    public String getDefault() {
        return Default;
    }

    public String getInvalid() {
        return invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }
}
