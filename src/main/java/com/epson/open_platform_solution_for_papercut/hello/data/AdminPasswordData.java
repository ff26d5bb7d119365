package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * Holds the admin password as given.
 */
public class AdminPasswordData {
    private String Password;

    public AdminPasswordData(String password) {
        Password = password;
    }

    public String getPassword() {
        return Password;
    }
}
