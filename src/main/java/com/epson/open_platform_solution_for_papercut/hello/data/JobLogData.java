/*
 * Carries one job log entry for the job log part of a sessions response. It holds the job and user
 * identity, start time and final state, page and sheet counts, and optional print, large-format
 * paper and scan detail objects. It is Serializable, so any nested object set on it must be
 * Serializable too for serialization to succeed. Apart from the surfaces list, which the
 * constructor creates empty, every object field starts null and every int starts at 0.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hello'POSTsessionsのレスポンス「GETjob_logs」に使用
 */
public class JobLogData implements Serializable {

    /**
     * A plain int with no range check; 0 means either never set or set to 0, and the two cannot be
     * told apart.
     */
    private int sequential_number;

    private int job_id;

    private String user_id;

    private String sso_user_id;

    private String logged_in_server;

    private String start_time;

    /**
     * Unlike JobStateData, the state here has no default and stays null until setState is called.
     */
    private Util.EpsonHelloConstants.jobstate state;

    private String aborted_reason;

    /**
     * A free string here, while JobStateData holds the job type as an enum.
     */
    private String job_type;

    private java.util.ArrayList<SurfaceCountData> surfaces;

    /**
     * Sheet and impression counts are independent ints; nothing ties one to the other or to the
     * surfaces list.
     */
    private int num_sheets;

    private int num_impressions;

    private PrintInformationData print_info;

    private LargeFormatPaperInformationData large_format_paper_info;

    private ScanInformationData scan_info;

    /**
     * last_page_size and job_tag are stored as given, with no format check.
     */
    private String last_page_size;

    private String job_tag;

    public JobLogData() {
        // Created so entries can be added through getSurfaces() without a null check.
        this.surfaces = new ArrayList<>();
    }

    public int getSequential_number() {
        return sequential_number;
    }

    public void setSequential_number(int sequential_number) {
        this.sequential_number = sequential_number;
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

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public Util.EpsonHelloConstants.jobstate getState() {
        return state;
    }

    public void setState(Util.EpsonHelloConstants.jobstate state) {
        this.state = state;
    }

    public String getAborted_reason() {
        return aborted_reason;
    }

    public void setAborted_reason(String aborted_reason) {
        this.aborted_reason = aborted_reason;
    }

    public String getJob_type() {
        return job_type;
    }

    public void setJob_type(String job_type) {
        this.job_type = job_type;
    }

    public ArrayList<SurfaceCountData> getSurfaces() {
        return surfaces;
    }

    public void setSurfaces(ArrayList<SurfaceCountData> surfaces) {
        // Keeps the caller's list itself, so later edits to that list change this entry too.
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
}
