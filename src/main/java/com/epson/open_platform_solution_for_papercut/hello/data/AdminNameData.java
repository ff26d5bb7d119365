package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * Holds the admin name as given.
 */
public class AdminNameData {
    private String Name;

    public AdminNameData(String name) {
        Name = name;
    }

    public String getName() {
        return Name;
    }
}
