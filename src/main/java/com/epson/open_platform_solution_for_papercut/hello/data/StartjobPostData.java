/*
 * Carries the body of a start-job post: an action, a job id, a message to show and a tag. The
 * action comes in as a jobaction enum value. Here and in setAction it is stored as its toString()
 * text, so getAction returns a String.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

public class StartjobPostData {
    private String action;
    private int job_id;
    private String display_message;
    private String job_tag;

    /**
     * A null action throws NullPointerException at action.toString().
     */
    public StartjobPostData(Util.EpsonHelloConstants.jobaction action, int jobid, String displayMessage, String tag) {
        this.action = action.toString();
        this.job_id = jobid;
        this.display_message = displayMessage;
        this.job_tag = tag;
    }

    public String getAction() {
        return action;
    }

    public void setAction(Util.EpsonHelloConstants.jobaction action) {
        this.action = action.toString();
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    public String getDisplay_message() {
        return display_message;
    }

    public void setDisplay_message(String display_message) {
        this.display_message = display_message;
    }

    public String getJob_tag() {
        return job_tag;
    }

    public void setJob_tag(String job_tag) {
        this.job_tag = job_tag;
    }
}
