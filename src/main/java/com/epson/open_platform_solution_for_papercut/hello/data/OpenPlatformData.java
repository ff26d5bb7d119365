/*
 * Wraps one OpenPlatformSettingsData object holding device-dependent settings. The field is
 * package-private and stays null until setOpenPlatformSettings is called.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class OpenPlatformData {

    /**
     * デバイス依存項目
     */
    OpenPlatformSettingsData OpenPlatformSettings;

    public OpenPlatformSettingsData getOpenPlatformSettings() {
        return OpenPlatformSettings;
    }

    public void setOpenPlatformSettings(OpenPlatformSettingsData openPlatformSettings) {
        OpenPlatformSettings = openPlatformSettings;
    }
}
