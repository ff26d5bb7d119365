/*
 * Binds a request body holding an action and a card value; both fields carry @NotNull, so Bean
 * Validation rejects a body missing either, though empty strings still pass.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import javax.validation.constraints.NotNull;

public class AuthresultCardIDPostData {

    public AuthresultCardIDPostData() {
    }

    @NotNull
    private String action;
    /**
     * The card value as the device sent it (base64).
     */
    @NotNull
    private String card_id;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }
}
