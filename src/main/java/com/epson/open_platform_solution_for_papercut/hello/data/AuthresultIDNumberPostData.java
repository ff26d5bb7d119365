/*
 * Request body carrying an action and an ID number, both marked @NotNull for Bean Validation. The
 * empty constructor leaves both null until set.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import javax.validation.constraints.NotNull;

public class AuthresultIDNumberPostData {

    public AuthresultIDNumberPostData() {
    }

    @NotNull
    private String action;
    @NotNull
    private String id_number;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getId_number() {
        return id_number;
    }

    public void setId_number(String id_number) {
        this.id_number = id_number;
    }
}
