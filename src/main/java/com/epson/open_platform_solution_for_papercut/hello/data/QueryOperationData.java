/*
 * Serializable wrapper around one Util.EpsonHelloConstants.scanquery value, which stays null until
 * set; serializing it requires that type to be Serializable too.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.io.Serializable;

public class QueryOperationData implements Serializable{

    private Util.EpsonHelloConstants.scanquery scan_query;

    public Util.EpsonHelloConstants.scanquery getScan_query() {
        return scan_query;
    }

    public void setScan_query(Util.EpsonHelloConstants.scanquery scan_query) {
        this.scan_query = scan_query;
    }
}
