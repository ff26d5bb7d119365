package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of AccessControlSettings.AccessControlUserSetting. The flag list starts empty, never
 * null, because the config parser adds to it.
 */
public class AccessControlUserSettingData {
    private String UserName;
    private String Password;
    private ArrayList<String> FuncControlFlag;

    public AccessControlUserSettingData() {
        this.FuncControlFlag = new ArrayList<>();
    }

    /**
     * The flags are copied, so the list passed in is not shared.
     */
    public AccessControlUserSettingData(String userName, String password, List<String> funcControlFlag) {
        this.UserName = userName;
        this.Password = password;
        this.FuncControlFlag = new ArrayList<>(funcControlFlag);
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public ArrayList<String> getFuncControlFlag() {
        return FuncControlFlag;
    }
}
