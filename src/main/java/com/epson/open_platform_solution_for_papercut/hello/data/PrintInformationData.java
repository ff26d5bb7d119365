/*
 * Holds a document's name and the user name attached to it, both null until set. It is
 * Serializable with no declared serialVersionUID, so changing its fields changes the computed id.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.io.Serializable;

public class PrintInformationData implements  Serializable{

    private String document_name;

    private String document_username;


    public String getDocument_name() {
        return document_name;
    }

    public void setDocument_name(String document_name) {
        this.document_name = document_name;
    }

    public String getDocument_username() {
        return document_username;
    }

    public void setDocument_username(String document_username) {
        this.document_username = document_username;
    }

}
