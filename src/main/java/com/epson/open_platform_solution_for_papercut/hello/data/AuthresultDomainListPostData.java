/*
 * Binds a request body holding an action and a list of domain names; @NotNull on both lets Bean
 * Validation reject a missing list, while an empty list still passes.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

public class AuthresultDomainListPostData {

    public AuthresultDomainListPostData() {
    }

    @NotNull
    private String action;
    @NotNull
    private ArrayList<String> domain_list;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ArrayList<String> getDomain_list() {
        return domain_list;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setDomain_list(ArrayList<String> domain_list) {
        this.domain_list = domain_list;
    }
}
