/*
 * Holds eight boolean request flags with fixed starting values. A new instance has extra_fields,
 * extra_values_scan_resolution400 and extra_values_adf set to true and the other five set to
 * false. Each flag has a plain getter and setter with no checks or links between flags, so
 * changing one never changes another.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class Scan_capabilitiesPostData {

    private boolean extra_fields = true;

    private boolean extra_values_pdf = false;

    private boolean extra_values_hcpdf = false;

    private boolean extra_values_invalid_combinations = false;

    private boolean extra_values_scan_user_defined = false;

    /**
     * One of the three flags that start true. Code relying on the defaults therefore gets
     * resolution400 and adf on, but pdf, hcpdf, lfp, user-defined and invalid-combination values
     * off, unless it calls the setters.
     */
    private boolean extra_values_scan_resolution400 = true;

    private boolean extra_values_lfp = false;

    private boolean extra_values_adf = true;

    public boolean isExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(boolean extra_fields) {
        this.extra_fields = extra_fields;
    }

    public boolean isExtra_values_pdf() {
        return extra_values_pdf;
    }

    public void setExtra_values_pdf(boolean extra_values_pdf) {
        this.extra_values_pdf = extra_values_pdf;
    }

    public boolean isExtra_values_hcpdf() {
        return extra_values_hcpdf;
    }

    public void setExtra_values_hcpdf(boolean extra_values_hcpdf) {
        this.extra_values_hcpdf = extra_values_hcpdf;
    }

    public boolean isExtra_values_invalid_combinations() {
        return extra_values_invalid_combinations;
    }

    public void setExtra_values_invalid_combinations(boolean extra_values_invalid_combinations) {
        this.extra_values_invalid_combinations = extra_values_invalid_combinations;
    }

    public boolean isExtra_values_scan_user_defined() {
        return extra_values_scan_user_defined;
    }

    public void setExtra_values_scan_user_defined(boolean extra_values_scan_user_defined) {
        this.extra_values_scan_user_defined = extra_values_scan_user_defined;
    }

    public boolean isExtra_values_scan_resolution400() {
        return extra_values_scan_resolution400;
    }

    public void setExtra_values_scan_resolution400(boolean extra_values_scan_resolution400) {
        this.extra_values_scan_resolution400 = extra_values_scan_resolution400;
    }

    public boolean isExtra_values_lfp() {
        return extra_values_lfp;
    }

    public void setExtra_values_lfp(boolean extra_values_lfp) {
        this.extra_values_lfp = extra_values_lfp;
    }

    public boolean isExtra_values_adf() {
        return extra_values_adf;
    }

    public void setExtra_values_adf(boolean extra_values_adf) {
        this.extra_values_adf = extra_values_adf;
    }

}
