/*
 * Groups the file format and compression ratio capabilities of a scan capabilities response into
 * one object, with each element held as its own class.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * hello/scan/capabilitiesのレスポンスに使用
 */
public class File_capabilitiesData {

    /**
     * format要素
     */
    private Format format;

    /**
     * compression_ratio要素
     */
    private Compression_ratio compression_ratio;

    public File_capabilitiesData() {
        // Both parts are built here so callers can fill getFormat() and getCompression_ratio()
        // straight away without null checks.
        this.format = new Format();
        this.compression_ratio = new Compression_ratio();
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public Compression_ratio getCompression_ratio() {
        return compression_ratio;
    }

    public void setCompression_ratio(Compression_ratio compression_ratio) {
        this.compression_ratio = compression_ratio;
    }

    /**
     * capabilitiesのcompression_ratioのクラス。
     */
    public class Compression_ratio {

        /**
         * Compression_ratio is a non-static inner class, so building one from outside needs an
         * enclosing File_capabilitiesData instance. Its options list starts empty at declaration.
         */
        private ArrayList<String> options = new ArrayList<>();

        private String Default;

        public void setDefault(String aDefault) {
            Default = aDefault;
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<String> options) {
            this.options = options;
        }

        public String getDefault() {
            return Default;
        }
    }
}
