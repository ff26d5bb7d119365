/*
 * Bundles the three parameter objects passed to the constructor; its fields are package-private
 * with no getters, so only same-package code reads them.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class ScantoEmailPostdata {

    Email_parametersData emailData;
    File_parametersData fileData;
    Scan_parametersData scanData;

    public ScantoEmailPostdata(Email_parametersData edata , File_parametersData fdata, Scan_parametersData sdata){
        this.emailData = edata;
        this.fileData = fdata;
        this.scanData = sdata;
    }
}
