package com.epson.open_platform_solution_for_papercut.hello.data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Spring Boot fills this from keys under server.ssl (key-store, key-store-password, key-password).
 * Every field stays null when its key is absent.
 */
@Component
@ConfigurationProperties(prefix = "server.ssl")
public class YmlSsl {
    private String keyStore;
    private String keyStorePassword;
    private String keyPassword;

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
}
