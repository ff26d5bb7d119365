/*
 * Pairs a printer's access token with its configuration tag. Its only constructor takes both
 * values, so no empty instance can be created, though either value may still be passed as null.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class ResponseACKData {

    private String access_token; //Access Token of Printer

    private String config_tag; //Device Configuration Tag of Printer

    public ResponseACKData(String access_token,String config_tag){
        this.access_token = access_token;
        this.config_tag = config_tag;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getConfig_tag() {
        return config_tag;
    }

    public void setConfig_tag(String config_tag) {
        this.config_tag = config_tag;
    }
}
