/*
 * Holds access-control settings as a single AccessControlSettings object inside a wrapper. The
 * nested object carries a basic setting number, a list of function control flags and a list of
 * per-user AccessControlUserSettingData entries.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

public class AccessControlSettingsData {
    AccessControlSettings AccessControlSettings;

    public AccessControlSettingsData.AccessControlSettings getAccessControlSettings() {
        return AccessControlSettings;
    }

    public void setAccessControlSettings(AccessControlSettingsData.AccessControlSettings accessControlSettings) {
        AccessControlSettings = accessControlSettings;
    }

    /**
     * The nested object is created here, so getAccessControlSettings returns non-null until a
     * caller sets null.
     */
    public AccessControlSettingsData() {
        this.AccessControlSettings = new AccessControlSettings();
    }


    public class AccessControlSettings{
        /**
         * Stays 0 until set.
         */
        int AccessControlBasic;
        private ArrayList<String> FuncControlFlag;
        private ArrayList<AccessControlUserSettingData> AccessControlUserSetting;

        public int getAccessControlBasic() {
            return AccessControlBasic;
        }

        public void setAccessControlBasic(int accessControlBasic) {
            AccessControlBasic = accessControlBasic;
        }

        public ArrayList<String> getFuncControlFlag() {
            return FuncControlFlag;
        }

        public void setFuncControlFlag(ArrayList<String> funcControlFlag) {
            FuncControlFlag = funcControlFlag;
        }

        public ArrayList<AccessControlUserSettingData> getAccessControlUserSetting() {
            return AccessControlUserSetting;
        }

        public void setAccessControlUserSetting(ArrayList<AccessControlUserSettingData> accessControlUserSetting) {
            AccessControlUserSetting = accessControlUserSetting;
        }

        /**
         * Because the constructor is private, only the enclosing class can create instances. Both
         * lists start empty rather than null, and the setters replace the list objects instead of
         * copying into them.
         */
        private AccessControlSettings() {
            FuncControlFlag = new ArrayList<>();
            this.AccessControlUserSetting = new ArrayList<>();
        }
    }
}
