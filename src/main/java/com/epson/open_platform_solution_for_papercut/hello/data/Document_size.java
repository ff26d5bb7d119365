/*
 * Describes the document size choices in a scan capabilities response: a list of selectable
 * options, a default and an invalid value, all plain strings.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * hello/scan/capabilitiesのレスポンスに使用
 */
public class Document_size {

    /**
     * 選択サイズのoption
     */
    private java.util.ArrayList<String> options;
    /**
     * デフォルトオプション
     */
    private String Default;

    private String invalid;

    public Document_size() {
        // Starts with an empty options list so entries can be added through getOptions() at once;
        // setOptions swaps in the caller's list.
        this.options = new ArrayList<>();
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
