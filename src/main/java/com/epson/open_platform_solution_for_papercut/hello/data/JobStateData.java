/*
 * Carries the current state of one job for the job state part of a sessions response. It has much
 * the same shape as a job log entry, but with an enum job type and a cancelable flag. The state
 * starts as UNKNOWN rather than null, the surfaces list starts empty, other object fields start
 * null and ints start at 0. It is Serializable, so any nested object set on it must be
 * Serializable as well for serialization to succeed.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hello' POST sessions のレスポンス「GET job_state」に使用
 */
public class JobStateData implements Serializable {

    /**
     * Job and user identifiers are stored as given with no check; job_id is 0 until set.
     */
    private int job_id;

    private String user_id;

    private String sso_user_id;

    private String logged_in_server;

    /**
     * デフォルトはUNKNOWN
     */
    private Util.EpsonHelloConstants.jobstate state= Util.EpsonHelloConstants.jobstate.UNKNOWN;

    /**
     * job_type はenumで定義
     */
    private Util.EpsonHelloConstants.jobtype job_type;

    private java.util.ArrayList<SurfaceCountData> surfaces;

    /**
     * Sheet and impression counts are separate ints with no link to each other or to the surfaces
     * list.
     */
    private int num_sheets;

    private int num_impressions;

    private PrintInformationData print_info;

    private LargeFormatPaperInformationData large_format_paper_info;

    private ScanInformationData scan_info;

    private String last_page_size;

    private String job_tag;

    /**
     * Package-private, unlike the other fields, and false until setCancelable(true) is called.
     */
    boolean cancelable;

    public JobStateData() {
        // Created here so getSurfaces() gives an empty, writable list on a new object.
        this.surfaces = new ArrayList<>();
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSso_user_id() {
        return sso_user_id;
    }

    public void setSso_user_id(String sso_user_id) {
        this.sso_user_id = sso_user_id;
    }

    public String getLogged_in_server() {
        return logged_in_server;
    }

    public void setLogged_in_server(String logged_in_server) {
        this.logged_in_server = logged_in_server;
    }

    public Util.EpsonHelloConstants.jobstate getState() {
        return state;
    }

    /**
     * Accepts null, which replaces the UNKNOWN default with null.
     */
    public void setState(Util.EpsonHelloConstants.jobstate state) {
        this.state = state;
    }

    public Util.EpsonHelloConstants.jobtype getJob_type() {
        return job_type;
    }

    /**
     * Takes the job type enum directly; passing null leaves the type unset.
     */
    public void setJob_type(Util.EpsonHelloConstants.jobtype job_type) {
        this.job_type = job_type;
    }

    public ArrayList<SurfaceCountData> getSurfaces() {
        return surfaces;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to it show here.
     */
    public void setSurfaces(ArrayList<SurfaceCountData> surfaces) {
        this.surfaces = surfaces;
    }

    public int getNum_sheets() {
        return num_sheets;
    }

    public void setNum_sheets(int num_sheets) {
        this.num_sheets = num_sheets;
    }

    public int getNum_impressions() {
        return num_impressions;
    }

    public void setNum_impressions(int num_impressions) {
        this.num_impressions = num_impressions;
    }

    public PrintInformationData getPrint_info() {
        return print_info;
    }

    public void setPrint_info(PrintInformationData print_info) {
        this.print_info = print_info;
    }

    public LargeFormatPaperInformationData getLarge_format_paper_info() {
        return large_format_paper_info;
    }

    public void setLarge_format_paper_info(LargeFormatPaperInformationData large_format_paper_info) {
        this.large_format_paper_info = large_format_paper_info;
    }

    public ScanInformationData getScan_info() {
        return scan_info;
    }

    public void setScan_info(ScanInformationData scan_info) {
        this.scan_info = scan_info;
    }

    public String getLast_page_size() {
        return last_page_size;
    }

    public void setLast_page_size(String last_page_size) {
        this.last_page_size = last_page_size;
    }

    public String getJob_tag() {
        return job_tag;
    }

    public void setJob_tag(String job_tag) {
        this.job_tag = job_tag;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
