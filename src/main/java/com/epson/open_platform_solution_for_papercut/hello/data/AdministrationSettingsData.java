/*
 * Packages an administrator password and name into an AdminSettings object, wrapping each string
 * in AdminPasswordData and AdminNameData when the outer object is built.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class AdministrationSettingsData {

    AdminSettings AdminSettings;

    /**
     * As a non-static inner class, each AdminSettings instance belongs to an
     * AdministrationSettingsData instance.
     */
    class AdminSettings{
        private AdminPasswordData AdminPassword;
        private AdminNameData AdminName;

        public AdminSettings(AdminPasswordData adminPassword, AdminNameData adminName) {
            AdminPassword = adminPassword;
            AdminName = adminName;
        }

        public AdminPasswordData getAdminPassword() {
            return AdminPassword;
        }

        public void setAdminPassword(AdminPasswordData adminPassword) {
            AdminPassword = adminPassword;
        }

        public AdminNameData getAdminName() {
            return AdminName;
        }

        public void setAdminName(AdminNameData adminName) {
            AdminName = adminName;
        }
    }

    public AdministrationSettingsData(String password, String name) {
        // The settings object is always present after construction, and setAdminSettings can
        // replace it.
        this.AdminSettings = new AdminSettings(new AdminPasswordData(password), new AdminNameData(name));
    }

    public AdministrationSettingsData.AdminSettings getAdminSettings() {
        return AdminSettings;
    }

    public void setAdminSettings(AdministrationSettingsData.AdminSettings adminSettings) {
        AdminSettings = adminSettings;
    }
}
