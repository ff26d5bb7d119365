/*
 * Binds a request body holding an action and a message ID; both carry @NotNull, so validation
 * fails on a missing value but accepts empty strings.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import javax.validation.constraints.NotNull;

public class AuthresultMessageIDPostData {

    public AuthresultMessageIDPostData() {
    }

    @NotNull
    private String action;
    @NotNull
    private String message_id;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }
}
