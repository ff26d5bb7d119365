/*
 * A serializable record of an authorization result: its state, the user and SSO user ids, the
 * logged-in server, and the functions the user may use.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.io.Serializable;
import java.util.ArrayList;

public class AuthorizationData implements Serializable {
    /**
     * Null until setState is called, since no default state is assigned.
     */
    private Util.EpsonHelloConstants.authorizeState state;
    private String user_id;
    private String sso_user_id;
    private String logged_in_server;
    private ArrayList<String> available_functions;

    /**
     * Only the function list is initialised, to an empty list; the string fields start null.
     */
    public AuthorizationData() {
        available_functions = new ArrayList<>();
    }

    public Util.EpsonHelloConstants.authorizeState getState() {
        return state;
    }

    public void setState(Util.EpsonHelloConstants.authorizeState state) {
        this.state = state;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSso_user_id() {
        return sso_user_id;
    }

    public void setSso_user_id(String sso_user_id) {
        this.sso_user_id = sso_user_id;
    }

    public String getLogged_in_server() {
        return logged_in_server;
    }

    public void setLogged_in_server(String logged_in_server) {
        this.logged_in_server = logged_in_server;
    }

    public ArrayList<String> getAvailable_functions() {
        return available_functions;
    }

    /**
     * Replaces the list reference, so later changes to the caller's list show through here. This
     * differs from the copying setter in AuthorizePostData.
     */
    public void setAvailable_functions(ArrayList<String> available_functions) {
        this.available_functions = available_functions;
    }
}
