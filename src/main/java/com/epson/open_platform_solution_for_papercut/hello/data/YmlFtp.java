/*
 * Spring component bound from the settings_ftp configuration prefix, holding the FTP port as text
 * and an active-mode flag.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "settings_ftp")
public class YmlFtp {
    private String port;
    /**
     * Boxed Boolean, so it stays null unless a value is bound or set.
     */
    private Boolean mode_active;

    public Boolean getModeActive() {
        return mode_active;
    }

    public void setModeActive(Boolean mode_active) {
        this.mode_active = mode_active;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
