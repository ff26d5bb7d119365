/*
 * Lists the selectable file formats for a scan capabilities response together with a default and
 * an invalid value, all as strings.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * hello/scan/capabilitiesのレスポンスに使用
 */
public class Format {
    /**
     * 選択可能な圧縮形式
     */
    private java.util.ArrayList<String> options;

    /**
     * デフォルトの圧縮形式値
     */
    private java.lang.String Default;

    private String invalid;

    public Format() {
        // Options begin as an empty list, so getOptions() never returns null unless setOptions is
        // given null.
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
