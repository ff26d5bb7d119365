package com.epson.open_platform_solution_for_papercut.hello.data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring Boot fills this from keys under settings_helloapi: how the printer API is called
 * (protocol, port, max_idle_sec, connection_timeout_ms). Values are kept as raw text, and a key
 * missing from the configuration leaves its field null.
 */
@Component
@ConfigurationProperties(prefix = "settings_helloapi")
public class YmlHelloapi {
    private String protocol;
    private String port;
    private String maxIdleSec;
    private String connectionTimeoutMs;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getMaxIdleSec() {
        return maxIdleSec;
    }

    public void setMaxIdleSec(String maxIdleSec) {
        this.maxIdleSec = maxIdleSec;
    }

    public String getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(String connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }
}
