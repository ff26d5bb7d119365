/*
 * Describes which scan settings a device offers. Most settings get an object holding a list of
 * allowed options and one default, and three more are plain int values. Every setting object is
 * created empty when the outer object is built, so getters return non-null unless a setter was
 * given null. The option holders defined here are inner (non-static) classes, so outside code
 * creates one through an enclosing instance, as in caps.new Resolution(). Getters return the live
 * objects and lists, so callers fill them in place.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

public class Scan_capabilitiesData {

    private Color_mode color_mode = new Color_mode();

    private Resolution resolution = new Resolution();

    private Density density = new Density();

    private Document_type document_type = new Document_type();

    private Document_size document_size = new Document_size();

    private Orientation orientation = new Orientation();

    private Two_sided two_sided = new Two_sided();

    private Binding_direction binding_direction = new Binding_direction();

    /**
     * These three start at 0, and an int cannot hold "not set", so a 0 read back cannot be told
     * apart from an explicit 0.
     */
    private int user_defined_width = 0;

    private int user_defined_length = 0;

    private int top_offset = 0;

    private Contrast contrast = new Contrast();

    private Sharpness sharpness = new Sharpness();

    private Adf_continuous_scan adf_continuous_scan = new Adf_continuous_scan();

    public Color_mode getColor_mode() {
        return color_mode;
    }

    public void setColor_mode(Color_mode color_mode) {
        this.color_mode = color_mode;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public Density getDensity() {
        return density;
    }

    public void setDensity(Density density) {
        this.density = density;
    }

    public Document_type getDocument_type() {
        return document_type;
    }

    public void setDocument_type(Document_type document_type) {
        this.document_type = document_type;
    }

    public Document_size getDocument_size() {
        return document_size;
    }

    public void setDocument_size(Document_size document_size) {
        this.document_size = document_size;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public Two_sided getTwo_sided() {
        return two_sided;
    }

    public void setTwo_sided(Two_sided two_sided) {
        this.two_sided = two_sided;
    }

    public Binding_direction getBinding_direction() {
        return binding_direction;
    }

    public void setBinding_direction(Binding_direction binding_direction) {
        this.binding_direction = binding_direction;
    }

    public int getUser_defined_width() {
        return user_defined_width;
    }

    public void setUser_defined_width(int user_defined_width) {
        this.user_defined_width = user_defined_width;
    }

    public int getUser_defined_length() {
        return user_defined_length;
    }

    public void setUser_defined_length(int user_defined_length) {
        this.user_defined_length = user_defined_length;
    }

    public int getTop_offset() {
        return top_offset;
    }

    public void setTop_offset(int top_offset) {
        this.top_offset = top_offset;
    }

    public Contrast getContrast() {
        return contrast;
    }

    public void setContrast(Contrast contrast) {
        this.contrast = contrast;
    }

    public Sharpness getSharpness() {
        return sharpness;
    }

    public void setSharpness(Sharpness sharpness) {
        this.sharpness = sharpness;
    }

    public Adf_continuous_scan getAdf_continuous_scan() {
        return adf_continuous_scan;
    }

    public void setAdf_continuous_scan(Adf_continuous_scan adf_continuous_scan) {
        this.adf_continuous_scan = adf_continuous_scan;
    }

    /**
     * Integer options plus an Integer default for resolution. The default stays null until
     * setDefault is called, so unboxing it before then throws NullPointerException.
     */
    public class Resolution {

        /**
         * Starts as an empty list, never null. setOptions replaces the list object itself, so a
         * list fetched earlier with getOptions no longer reflects this holder.
         */
        private ArrayList<Integer> options = new ArrayList<Integer>();

        /**
         * Capitalised because lowercase default is a Java keyword. Nothing here checks that the
         * default is one of options, so callers keep the two consistent.
         */
        private Integer Default;

        /**
         * Public, but as an inner class it still needs an enclosing Scan_capabilitiesData
         * instance, so a bare new Resolution() works only inside that class's instance code.
         */
        public Resolution() {

        }
        public ArrayList<Integer> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<Integer> options) {
            this.options = options;
        }

        public void setDefault(Integer aDefault) {
            Default = aDefault;
        }

        public Integer getDefault() {
            return Default;
        }
    }

    /**
     * Same shape as Resolution: Integer options, and an Integer default that is null until set.
     */
    public class Density {

        private ArrayList<Integer> options = new ArrayList<Integer>();

        private Integer Default;

        public Density() {

        }
        public ArrayList<Integer> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<Integer> options) {
            this.options = options;
        }

        public void setDefault(Integer aDefault) {
            Default = aDefault;
        }

        public Integer getDefault() {
            return Default;
        }

    }

    /**
     * String-valued variant: the options and the default are strings, and an unset default is
     * null.
     */
    public class Document_type {

        private ArrayList<String> options = new ArrayList<String>();

        private String Default;

        public Document_type() {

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

    }

    /**
     * Same String options-and-default shape as Document_type, here for orientation.
     */
    public class Orientation {
        private ArrayList<String> options = new ArrayList<String>();

        private String Default;

        public Orientation() {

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

    }

    /**
     * Same String options-and-default shape, here for binding direction.
     */
    public class Binding_direction {
        private ArrayList<String> options = new ArrayList<String>();

        private String Default;

        public Binding_direction() {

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

    }

    /**
     * Integer options and default, as in Resolution and Density.
     */
    public class Contrast {
        private ArrayList<Integer> options = new ArrayList<Integer>();

        private Integer Default;

        public Contrast() {

        }
        public ArrayList<Integer> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<Integer> options) {
            this.options = options;
        }

        public void setDefault(Integer aDefault) {
            Default = aDefault;
        }

        public Integer getDefault() {
            return Default;
        }

    }

    /**
     * Integer options and default, shaped like Contrast; an unset default is null.
     */
    public class Sharpness {
        private ArrayList<Integer> options = new ArrayList<Integer>();

        private Integer Default;

        public Sharpness() {

        }

        public ArrayList<Integer> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<Integer> options) {
            this.options = options;
        }

        public void setDefault(Integer aDefault) {
            Default = aDefault;
        }

        public Integer getDefault() {
            return Default;
        }

    }

    /**
     * String options and default, shaped like Orientation; an unset default is null.
     */
    public class Adf_continuous_scan {
        private ArrayList<String> options = new ArrayList<String>();

        private String Default;

        public Adf_continuous_scan() {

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

    }

}
