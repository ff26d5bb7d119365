/*
 * Spring component that binds the settings configuration prefix through its setters and exposes
 * each value through a getter. Every field is a String and is neither parsed nor checked, so
 * numbers, flags and paths arrive as raw text and callers must convert them. As a singleton bean,
 * a setter call changes the value for every component that injected it.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "settings")
public class YmlSettings {
    /**
     * Null when its property is absent from configuration; the same holds for each field below,
     * since none has an initial value.
     */
    private String debug;
    private String language;
    /**
     * Kept as text; a caller needing a number must parse it and handle a NumberFormatException for
     * blank or non-numeric values.
     */
    private String serverConnectionTimeoutMs;
    /**
     * Server address and port are separate strings, so callers join them themselves.
     */
    private String papercutServerIp;
    private String papercutServerPort;
    private String use_printer_name;
    private String force_minus_expression;
    /**
     * A folder path held as text; nothing here checks that it exists.
     */
    private String scan_data_folder;
    /**
     * Each of these switches is text, so check how callers compare it before changing the
     * configured spelling.
     */
    private String integrated_scanning;
    private String change_print_job_settings;
    private String select_account_at_print_release;
    private String prompt_for_more_pages;
    private String convert_area_to_size_for_copy;
    /**
     * Text, not a number: compared as strings, "900" sorts after "1000", so parse before
     * comparing.
     */
    private String device_assume_disconnected_time_ms;
    /**
     * Also text even when numeric, so "01" and "1" stay distinct values unless a caller parses
     * them.
     */
    private String emulation_device_number;
    private String emulation_scan_simulate;
    private String dump_jobstate_joblog;
    private String check_request_address;
    private String request_dns_name_address_on_printer;
    private String use_device_sender_on_native;
    /**
     * Returned by its getter exactly as bound, like every other field.
     */
    private String printer_user_password;

    public String getLanguage() {
        return language;
    }
    /**
     * Returns the raw text, not a boolean; the caller decides which strings count as on.
     */
    public String getDebug() { return debug; }
    /**
     * The parameter name suggests a boolean, but any string is stored unchanged.
     */
    public void setDebug(String isDebug) { debug = isDebug; }
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getServerConnectionTimeoutMs() {
        return serverConnectionTimeoutMs;
    }

    public void setServerConnectionTimeoutMs(String serverConnectionTimeoutMs) {
        this.serverConnectionTimeoutMs = serverConnectionTimeoutMs;
    }

    public String getPapercutServerIp() {
        return papercutServerIp;
    }

    public void setPapercutServerIp(String papercutServerIp) {
        this.papercutServerIp = papercutServerIp;
    }

    public String getPapercutServerPort() {
        return papercutServerPort;
    }

    public void setPapercutServerPort(String papercutServerPort) {
        this.papercutServerPort = papercutServerPort;
    }

    public String getUse_printer_name() {
        return use_printer_name;
    }

    public void setUse_printer_name(String use_printer_name) {
        this.use_printer_name = use_printer_name;
    }

    /**
     * Here and for several fields below the setter comes before its getter; the order has no
     * effect on binding.
     */
    public void setForce_minus_expression(String force_minus_expression) {
        this.force_minus_expression = force_minus_expression;
    }

    public String getForce_minus_expression() {
        return force_minus_expression;
    }

    public String getScan_data_folder() {
        return scan_data_folder;
    }

    public void setScan_data_folder(String scan_data_folder) {
        this.scan_data_folder = scan_data_folder;
    }

    public String getIntegrated_scanning() {
        return integrated_scanning;
    }

    public void setIntegrated_scanning(String integrated_scanning) {
        this.integrated_scanning = integrated_scanning;
    }

    public void setChange_print_job_settings(String change_print_job_settings) {
        this.change_print_job_settings = change_print_job_settings;
    }

    public String getChange_print_job_settings() {
        return change_print_job_settings;
    }

    public void setSelect_account_at_print_release(String select_account_at_print_release) {
        this.select_account_at_print_release = select_account_at_print_release;
    }

    public String getSelect_account_at_print_release() {
        return select_account_at_print_release;
    }

    public void setPrompt_for_more_pages(String prompt_for_more_pages) {
        this.prompt_for_more_pages = prompt_for_more_pages;
    }

    public String getPrompt_for_more_pages() {
        return prompt_for_more_pages;
    }

    public void setConvert_area_to_size_for_copy(String convert_area_to_size_for_copy) {
        this.convert_area_to_size_for_copy = convert_area_to_size_for_copy;
    }

    public String getConvert_area_to_size_for_copy() {
        return convert_area_to_size_for_copy;
    }

    public void setDevice_assume_disconnected_time_ms(String device_assume_disconnected_time_ms) {
        this.device_assume_disconnected_time_ms = device_assume_disconnected_time_ms;
    }

    public String getDevice_assume_disconnected_time_ms() {
        return device_assume_disconnected_time_ms;
    }

    public void setEmulation_device_number(String emulation_device_number) {
        this.emulation_device_number = emulation_device_number;
    }

    public String getEmulation_device_number() {
        return emulation_device_number;
    }

    public void setEmulation_scan_simulate(String emulation_scan_simulate) {
        this.emulation_scan_simulate = emulation_scan_simulate;
    }

    public String getEmulation_scan_simulate() {
        return emulation_scan_simulate;
    }

    public void setDump_jobstate_joblog(String dump_jobstate_joblog) {
        this.dump_jobstate_joblog = dump_jobstate_joblog;
    }

    public String getDump_jobstate_joblog() {
        return dump_jobstate_joblog;
    }

    /**
     * Like the other flags, this holds whatever text was configured, so "true", "on" and "1" are
     * kept as different strings.
     */
    public String getCheck_request_address() {
        return check_request_address;
    }

    public void setCheck_request_address(String check_request_address) {
        this.check_request_address = check_request_address;
    }

    public String getRequest_dns_name_address_on_printer() {
        return request_dns_name_address_on_printer;
    }

    public void setRequest_dns_name_address_on_printer(String request_dns_name_address_on_printer) {
        this.request_dns_name_address_on_printer = request_dns_name_address_on_printer;
    }

    public String getUse_device_sender_on_native() {
        return use_device_sender_on_native;
    }

    public void setUse_device_sender_on_native(String use_device_sender_on_native) {
        this.use_device_sender_on_native = use_device_sender_on_native;
    }

    public String getPrinter_user_password() {
        return printer_user_password;
    }

    public void setPrinter_user_password(String printer_user_password) {
        this.printer_user_password = printer_user_password;
    }
}
