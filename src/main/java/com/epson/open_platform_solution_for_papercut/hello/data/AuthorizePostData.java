/*
 * Carries the fields of an authorization request: an action, a user id, an optional password, the
 * functions to allow, and SSO credentials.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

public class AuthorizePostData {
    //必須パラメータ
    @NotNull
    private String action;
    @NotNull
    private String user_id;

    /**
     * The password and the SSO fields have no constraints and stay null unless set.
     */
    private String password;
    private ArrayList<String> available_functions;
    private String sso_user_id;
    private String sso_domain;
    private String sso_password;
    private String sso_user_name;

    /**
     * The list is created once and kept for the object's lifetime. setAvailable_functions refills
     * it instead of replacing it, so references obtained from getAvailable_functions stay valid.
     */
    public AuthorizePostData() {
        available_functions = new ArrayList<>();
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSso_user_id() {
        return sso_user_id;
    }

    public void setSso_user_id(String sso_user_id) {
        this.sso_user_id = sso_user_id;
    }

    public String getSso_domain() {
        return sso_domain;
    }

    public void setSso_domain(String sso_domain) {
        this.sso_domain = sso_domain;
    }

    public String getSso_password() {
        return sso_password;
    }

    public void setSso_password(String sso_password) {
        this.sso_password = sso_password;
    }

    public String getSso_user_name() {
        return sso_user_name;
    }

    public void setSso_user_name(String sso_user_name) {
        this.sso_user_name = sso_user_name;
    }

    public ArrayList<String> getAvailable_functions() {
        return available_functions;
    }

    /**
     * 引数のArrayListを自分のavailable_functionsにコピーする。
     * 以前コピーしていたものは破棄する。
     * @param available_functions
     */
    public void setAvailable_functions(ArrayList<String> available_functions) {
        // Clearing first drops the previous entries. Passing null makes addAll throw
        // NullPointerException after the list has already been emptied.
        this.available_functions.clear();
        this.available_functions.addAll(available_functions);
    }
}
