/*
 * Holds what the user entered on the native authentication screen: the screen state, plus user ID,
 * password, domain, ID number, PIN and card value as strings. Each field has a plain getter and
 * setter with no checks, so empty or malformed values are stored as given. The class implements
 * Serializable, so a populated instance can be carried through Java serialization.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.io.Serializable;

/**
 * native_screen_auth.authentication の入力内容を保持する
 * Every field stays null until its setter is called.
 */
public class AuthenticationData implements Serializable {

    /**
     * 認証画面の状態
     */
    private Util.EpsonHelloConstants.native_screen_auth state;

    private String user_id;

    private String password;

    private String domain;

    private String id_number;

    private String pin;

    /**
     * ICカードの値 (base64)
     */
    private String card_id;

    /**
     * Adds nothing beyond the defaults, so any check for a missing input must test for null.
     */
    public AuthenticationData() {
    }

    public Util.EpsonHelloConstants.native_screen_auth getState() {
        return state;
    }

    public void setState(Util.EpsonHelloConstants.native_screen_auth state) {
        this.state = state;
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

    /**
     * Stored as plain text, and because the field is not transient it is part of the serialized
     * form.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getId_number() {
        return id_number;
    }

    public void setId_number(String id_number) {
        this.id_number = id_number;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getCard_id() {
        return card_id;
    }

    /**
     * Stores the base64 text unchanged; no decoding happens here.
     */
    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }
}
