/*
 * Pairs a scan query with an answer as the body of a scan next-action request, both as enum
 * values.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

/**
 * hello/scan/nextactionのリクエストに使用
 */
public class NextactionPostData {

    /**
     * The fully qualified type is the same scanquery enum the getter and setter name through Util.
     */
    private com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.scanquery scan_query;

    private com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.answer answer;

    public NextactionPostData(com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.scanquery scan_query, Util.EpsonHelloConstants.answer answer) {
        // Both values are stored as given with no null check, and either can be replaced later
        // through its setter.
        this.scan_query = scan_query;
        this.answer = answer;
    }

    public Util.EpsonHelloConstants.scanquery getScan_query() {
        return scan_query;
    }

    public void setScan_query(Util.EpsonHelloConstants.scanquery scan_query) {
        this.scan_query = scan_query;
    }

    public Util.EpsonHelloConstants.answer getAnswer() {
        return answer;
    }

    public void setAnswer(Util.EpsonHelloConstants.answer answer) {
        this.answer = answer;
    }
}
