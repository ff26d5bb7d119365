/*
 * Extends the authorization request with a sender email address; all inherited fields and
 * constraints still apply.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class AuthorizePostDataOpt extends AuthorizePostData {

    private String sender_email_address;

    public String getSender_email_address() {
        return sender_email_address;
    }

    public void setSender_email_address(String sender_email_address) {
        this.sender_email_address = sender_email_address;
    }
}
