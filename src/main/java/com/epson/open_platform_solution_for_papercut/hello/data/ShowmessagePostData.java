package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * Request body for showing a message on the device panel: {"display_message":"..."}.
 */
public class ShowmessagePostData {
    private String display_message;

    public ShowmessagePostData(String message) {
        this.display_message = message;
    }

    public String getDisplay_message() {
        return display_message;
    }
}
