package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * Request body for cancelling a job: {"job_id":N}.
 */
public class CanceljobPostData {
    private int job_id;

    public CanceljobPostData(int jobId) {
        this.job_id = jobId;
    }

    public int getJob_id() {
        return job_id;
    }
}
