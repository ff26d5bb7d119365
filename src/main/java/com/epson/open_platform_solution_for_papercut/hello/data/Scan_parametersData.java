/*
 * Wraps one set of chosen scan settings in a scan_parameters object that is created with the
 * wrapper, so getScan_parameters returns non-null unless a setter was given null. scan_parameters
 * is an inner (non-static) class, so a replacement is built through a wrapper, as in data.new
 * scan_parameters(). It uses the same setting names as Scan_capabilitiesData, but each field holds
 * one chosen value rather than a list of options.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class Scan_parametersData {

    /**
     * Package-private, so code in this package can read or replace it without the accessors.
     */
    scan_parameters scan_parameters = new scan_parameters();

    public scan_parameters getScan_parameters() {
        return scan_parameters;
    }

    public void setScan_parameters(com.epson.open_platform_solution_for_papercut.hello.data.Scan_parametersData.scan_parameters scan_parameters) {
        this.scan_parameters = scan_parameters;
    }

    /**
     * Inner class holding one chosen value per scan setting, with only the implicit public
     * constructor.
     */
    public class scan_parameters {
        private String color_mode;
        /**
         * resolution and density are primitive ints that read 0 until set, while the boxed and
         * String fields read null. Only the nullable fields can show that a value was never
         * chosen.
         */
        private int resolution;
        private int density;
        private String document_type;
        private String document_size;
        private String orientation;
        private String two_sided;
        private String binding_direction;
        /**
         * Boxed here, unlike user_defined_width in Scan_capabilitiesData, which is an int;
         * unboxing an unset value into an int throws NullPointerException.
         */
        private Integer user_defined_width;
        private Integer user_defined_length;
        private Integer top_offset;
        private Integer contrast ;
        private Integer sharpness;
        private String adf_continuous_scan;

        public String getColor_mode() {
            return color_mode;
        }

        public void setColor_mode(String color_mode) {
            this.color_mode = color_mode;
        }

        public int getResolution() {
            return resolution;
        }

        public void setResolution(int resolution) {
            this.resolution = resolution;
        }

        public int getDensity() {
            return density;
        }

        public void setDensity(int density) {
            this.density = density;
        }

        public String getDocument_type() {
            return document_type;
        }

        public void setDocument_type(String document_type) {
            this.document_type = document_type;
        }

        public String getDocument_size() {
            return document_size;
        }

        public void setDocument_size(String document_size) {
            this.document_size = document_size;
        }

        public String getOrientation() {
            return orientation;
        }

        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }

        public String getTwo_sided() {
            return two_sided;
        }

        public void setTwo_sided(String two_sided) {
            this.two_sided = two_sided;
        }

        public String getBinding_direction() {
            return binding_direction;
        }

        public void setBinding_direction(String binding_direction) {
            this.binding_direction = binding_direction;
        }

        public Integer getUser_defined_width() {
            return user_defined_width;
        }

        public void setUser_defined_width(Integer user_defined_width) {
            this.user_defined_width = user_defined_width;
        }

        public Integer getUser_defined_length() {
            return user_defined_length;
        }

        public void setUser_defined_length(Integer user_defined_length) {
            this.user_defined_length = user_defined_length;
        }

        public Integer getTop_offset() {
            return top_offset;
        }

        public void setTop_offset(Integer top_offset) {
            this.top_offset = top_offset;
        }

        public Integer getContrast() {
            return contrast;
        }

        public void setContrast(Integer contrast) {
            this.contrast = contrast;
        }

        public Integer getSharpness() {
            return sharpness;
        }

        public void setSharpness(Integer sharpness) {
            this.sharpness = sharpness;
        }

        public String getAdf_continuous_scan() {
            return adf_continuous_scan;
        }

        public void setAdf_continuous_scan(String adf_continuous_scan) {
            this.adf_continuous_scan = adf_continuous_scan;
        }
    }
}
