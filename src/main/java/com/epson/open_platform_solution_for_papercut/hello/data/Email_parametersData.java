/*
 * Holds the email parameters of a scan-to-email property in one inner object whose class the
 * constructor picks once; no setter replaces it. Both inner classes are non-static, so each
 * instance belongs to the Email_parametersData that created it. Code needing the extra fields must
 * cast the getter's result to email_parametersOpt.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

/**
 * scan/toemailのプロパティに使用
 */
public class Email_parametersData {

    /**
     * ネストしたエンティティの参照点。初期化時に種類を指定させる
     */
    email_parameters email_parameters;

    /**
     * option true builds email_parametersOpt, which adds account, domain, password and sender.
     */
    public Email_parametersData(boolean option) {
        // Example: new Email_parametersData(false) makes a plain email_parameters, so casting its
        // getter's result to email_parametersOpt throws ClassCastException.
        if (option) {
            this.email_parameters = new email_parametersOpt();
        } else {
            this.email_parameters = new email_parameters();
        }
    }

    /**
     * Declared as the base type; the runtime class depends on the constructor argument.
     */
    public Email_parametersData.email_parameters getEmail_parameters() {
        return email_parameters;
    }

    /**
     * ネストしたエンティティ1
     */
    public class email_parameters {

        /**
         * 宛先
         */
        private ArrayList<String> destinations;

        private String subject;

        /**
         * Stays 0 when never set, as int fields do; no unit or range is checked.
         */
        private int attachment_size_limit;

        public email_parameters() {
        }

        /**
         * Returns the stored list, not a copy, so caller changes show here; null until set.
         */
        public ArrayList<String> getDestinations() {
            return destinations;
        }

        public void setDestinations(ArrayList<String> destinations) {
            this.destinations = destinations;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public int getAttachment_size_limit() {
            return attachment_size_limit;
        }

        public void setAttachment_size_limit(int attachment_size_limit) {
            this.attachment_size_limit = attachment_size_limit;
        }
    }

    /**
     * ネストしたエンティティ2
     */
    public class email_parametersOpt extends email_parameters {

        private String account;

        private String domain;

        private String password;

        private String sender_email_address;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSender_email_address() {
            return sender_email_address;
        }

        public void setSender_email_address(String sender_email_address) {
            this.sender_email_address = sender_email_address;
        }
    }
}
