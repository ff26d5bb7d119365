/*
 * Records large-format paper figures for a job log entry: a color flag, the maximum paper and
 * printed-area widths, and the total paper and printed-area lengths. Values come in through
 * setters or one all-field constructor and are stored with no unit or range check.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.io.Serializable;

/**
 * Hello'POSTsessionsのレスポンス「GETjob_logs」に使用
 */
public class LargeFormatPaperInformationData implements Serializable {

    private boolean color;

    private int max_paper_width;

    private int total_paper_length;

    private int max_printed_area_width;

    private int total_printed_area_length;

    /**
     * Leaves color false and every width and length at 0.
     */
    public LargeFormatPaperInformationData() {
    }

    /**
     * Arguments go in field order: color, paper width, paper length, printed-area width,
     * printed-area length. Four of them are ints, so swapping two still compiles without warning.
     */
    public LargeFormatPaperInformationData(boolean color, int max_paper_width, int total_paper_length, int max_printed_area_width, int total_printed_area_length) {
        this.color = color;
        this.max_paper_width = max_paper_width;
        this.total_paper_length = total_paper_length;
        this.max_printed_area_width = max_printed_area_width;
        this.total_printed_area_length = total_printed_area_length;
    }

    public boolean isColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public int getMax_paper_width() {
        return max_paper_width;
    }

    public void setMax_paper_width(int max_paper_width) {
        this.max_paper_width = max_paper_width;
    }

    public int getTotal_paper_length() {
        return total_paper_length;
    }

    public void setTotal_paper_length(int total_paper_length) {
        this.total_paper_length = total_paper_length;
    }

    public int getMax_printed_area_width() {
        return max_printed_area_width;
    }

    public void setMax_printed_area_width(int max_printed_area_width) {
        this.max_printed_area_width = max_printed_area_width;
    }

    public int getTotal_printed_area_length() {
        return total_printed_area_length;
    }

    public void setTotal_printed_area_length(int total_printed_area_length) {
        this.total_printed_area_length = total_printed_area_length;
    }
}
