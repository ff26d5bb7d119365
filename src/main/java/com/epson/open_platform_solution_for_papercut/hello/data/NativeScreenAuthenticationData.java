/*
 * Gathers what the device's native authentication screen needs: a list of selectable domains and
 * an AuthenticationData object for the input fields. The single-value setters here do no work of
 * their own; each passes its value straight to the matching setter on that object.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ネイティブスクリーンの認証画面関連で使用パラメータをまとめる
 */
public class NativeScreenAuthenticationData implements Serializable {

    /**
     * ドメインリスト
     */
    private java.util.ArrayList<String> domain_list;

    /**
     * 入力フィールドに入れる部分の要素群
     */
    private AuthenticationData authentication;

    public NativeScreenAuthenticationData() {
        // Only authentication is created; domain_list stays null, so setDomain_list must be called
        // with a list before addDomain.
        this.authentication = new AuthenticationData();
    }

    public ArrayList<String> getDomain_list() {
        return domain_list;
    }

    public void setDomain_list(ArrayList<String> domain_list) {
        this.domain_list = domain_list;
    }

    public void addDomain(String domain){
        // Appends to the list given to setDomain_list, so the caller holding that list sees the
        // new domain too.
        this.domain_list.add(domain);
    }

    public AuthenticationData getAuthentication() {
        return authentication;
    }

    public void setState(Util.EpsonHelloConstants.native_screen_auth state){
        this.authentication.setState(state);
    }

    public void setUser_id(String user_id){
        this.authentication.setUser_id(user_id);
    }

    public void setPassword(String password){
        this.authentication.setPassword(password);
    }

    public void setDomain(String domain){
        this.authentication.setDomain(domain);
    }

    public void setId_number(String id_number){
        this.authentication.setId_number(id_number);
    }

    public void setPin(String pin){
        this.authentication.setPin(pin);
    }

    public void setCard_id(java.lang.String card_id){
        this.authentication.setCard_id(card_id);
    }
}
