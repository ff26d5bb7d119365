/*
 * Holds a control-panel language two levels deep, read as
 * getSystemSettings().getControlPanel().getLanguage(). SystemSettings and ControlPanelData are
 * inner, non-static classes, so creating either needs an enclosing SystemSettingsData.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class SystemSettingsData {
    public class SystemSettings{
        private ControlPanelData ControlPanel;

        public SystemSettings(ControlPanelData controlPanel) {
            this.ControlPanel = controlPanel;
        }

        public ControlPanelData getControlPanel() {
            return ControlPanel;
        }

        public void setControlPanel(ControlPanelData controlPanel) {
            this.ControlPanel = controlPanel;
        }
    }

    public class ControlPanelData{
        private String Language;

        public String getLanguage() {
            return Language;
        }

        public void setLanguage(String language) {
            Language = language;
        }
    }

    /**
     * Created eagerly with an empty ControlPanelData, so the getter chain returns a null language
     * instead of failing before setLanguage is called.
     */
    SystemSettings SystemSettings = new SystemSettings(new ControlPanelData());

    public SystemSettings getSystemSettings() {
        return SystemSettings;
    }

    public void setSystemSettings(SystemSettings systemSettings) {
        SystemSettings = systemSettings;
    }
}
