/*
 * Describes where a scan goes: a destination plus separate fax, e-mail and folder target strings,
 * all null until set. Nothing here ties destination to which target field is filled, so callers
 * keep the two consistent. It is Serializable with a computed serialVersionUID.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.io.Serializable;

public class ScanInformationData implements Serializable {

    private String destination;

    private String fax_to;

    private String email_to;

    private String folder_to;



    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getFax_to() {
        return fax_to;
    }

    public void setFax_to(String fax_to) {
        this.fax_to = fax_to;
    }

    public String getEmail_to() {
        return email_to;
    }

    public void setEmail_to(String email_to) {
        this.email_to = email_to;
    }

    public String getFolder_to() {
        return folder_to;
    }

    public void setFolder_to(String folder_to) {
        this.folder_to = folder_to;
    }



}
