/*
 * Holds option strings with a default and an invalid value.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

public class Two_sided {
    /**
     * Starts as an empty list, not null; getOptions returns this same list, so a caller's changes
     * alter this object.
     */
    private ArrayList<String> options = new ArrayList<String>();
    private String Default;
    private String invalid;

    public ArrayList<String> getOptions(){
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
