/*
 * Holds server-connection settings: a list of per-server entries plus flags, a device
 * configuration tag and a log limit. It is a separate type from
 * OpenPlatformSettingsData.ServerConnectionData, so an instance of one cannot be assigned to the
 * other. Here AppsLaunchButton and InterruptionJob are ints that read 0 when unset, not null. Its
 * constructor and that of the inner ServerSettingsData are both package-private, so only code in
 * this package can create them, an entry being built through a connection instance such as
 * conn.new ServerSettingsData().
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import java.util.ArrayList;

public class ServerConnectionData {
    /**
     * Starts empty. getServerSettings returns this same list, so entries added through it are
     * stored here, while setServerSettings swaps in a new list object.
     */
    ArrayList<ServerSettingsData> ServerSettings  = new ArrayList<ServerSettingsData>();

    private int VerifyCertForBrowser;

    private int EnableQuotaManagement;

    private int RedundantConnections;

    /**
     * Primitive int, so an unset value reads 0 and cannot be told apart from an explicit 0.
     */
    private int AppsLaunchButton;

    private int InterruptionJob;

    private String DeviceConfigTag;

    private int LogLimitOperation;

    ServerConnectionData(){

    }
    public ArrayList<ServerSettingsData> getServerSettings() {
        return ServerSettings;
    }

    public void setServerSettings(ArrayList<ServerSettingsData> serverSettings) {
        ServerSettings = serverSettings;
    }

    public int getVerifyCertForBrowser() {
        return VerifyCertForBrowser;
    }

    public void setVerifyCertForBrowser(int verifyCertForBrowser) {
        VerifyCertForBrowser = verifyCertForBrowser;
    }

    public int getEnableQuotaManagement() {
        return EnableQuotaManagement;
    }

    public void setEnableQuotaManagement(int enableQuotaManagement) {
        EnableQuotaManagement = enableQuotaManagement;
    }

    public int getRedundantConnections() {
        return RedundantConnections;
    }

    public void setRedundantConnections(int redundantConnections) {
        RedundantConnections = redundantConnections;
    }

    public int getAppsLaunchButton() {
        return AppsLaunchButton;
    }

    public void setAppsLaunchButton(int appsLaunchButton) {
        AppsLaunchButton = appsLaunchButton;
    }

    public int getInterruptionJob() {
        return InterruptionJob;
    }

    public void setInterruptionJob(int interruptionJob) {
        InterruptionJob = interruptionJob;
    }

    public String getDeviceConfigTag() {
        return DeviceConfigTag;
    }

    public void setDeviceConfigTag(String deviceConfigTag) {
        DeviceConfigTag = deviceConfigTag;
    }

    public int getLogLimitOperation() {
        return LogLimitOperation;
    }

    public void setLogLimitOperation(int logLimitOperation) {
        LogLimitOperation = logLimitOperation;
    }

    public class ServerSettingsData {
        private String InitialWebPageURL;

        private String RepresentativeWebPageURL;

        private String AccessToken;

        private String NotificationURL;

        /**
         * Primitive int defaulting to 0, while the four String fields above stay null until set.
         */
        private int NotificationTimeout;

        /**
         * Package-private: outside this package, entries can be read from the list but not
         * created.
         */
        ServerSettingsData(){

        }

        public String getInitialWebPageURL() {
            return InitialWebPageURL;
        }

        public void setInitialWebPageURL(String initialWebPageURL) {
            InitialWebPageURL = initialWebPageURL;
        }

        public String getRepresentativeWebPageURL() {
            return RepresentativeWebPageURL;
        }

        public void setRepresentativeWebPageURL(String representativeWebPageURL) {
            RepresentativeWebPageURL = representativeWebPageURL;
        }

        public String getAccessToken() {
            return AccessToken;
        }

        public void setAccessToken(String accessToken) {
            AccessToken = accessToken;
        }

        public String getNotificationURL() {
            return NotificationURL;
        }

        public void setNotificationURL(String notificationURL) {
            NotificationURL = notificationURL;
        }

        public int getNotificationTimeout() {
            return NotificationTimeout;
        }

        public void setNotificationTimeout(int notificationTimeout) {
            NotificationTimeout = notificationTimeout;
        }
    }
}
