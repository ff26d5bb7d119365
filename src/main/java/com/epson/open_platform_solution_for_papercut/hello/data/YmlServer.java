package com.epson.open_platform_solution_for_papercut.hello.data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring Boot fills this from server.port, the port of the panel browser. It stays null when the
 * key is absent.
 */
@Component
@ConfigurationProperties(prefix = "server")
public class YmlServer {
    private String port;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
