/*
 * Holds a screen-change action and a page URL with no setters. The constructor stores the enum's
 * toString text rather than the enum itself.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

public class ChangeScreenPostData {

    public ChangeScreenPostData(Util.EpsonHelloConstants.changescreenAction action, String page_url) {
        this.action = action.toString();
        this.page_url = page_url;
    }

    String action;

    public String getAction() {
        return action;
    }

    public String getPage_url() {
        return page_url;
    }

    String page_url;

}
