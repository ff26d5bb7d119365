/*
 * Holds a tree of device settings: one product key, one server-connection block with a list of
 * per-server entries, and one on-screen authentication block, each created empty with the outer
 * object. The nested types are inner (non-static) classes, so each instance is bound to an
 * enclosing one. For example, a server entry is built through its connection object, as in
 * settings.getServerConnection().new ServerSettingsData(). Getters hand out the live nested
 * objects and list, so edits made through them change this object directly. getAccessToken walks
 * the server entries to find the token for a given host.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

import com.epson.open_platform_solution_for_papercut.Util;

import java.util.ArrayList;

public class OpenPlatformSettingsData {
    /**
     * Each of the three parts is built when the outer object is constructed, so its getter returns
     * a non-null object unless a setter was given null.
     */
    private ProductKeyData ProductKey = new ProductKeyData();

    private ServerConnectionData ServerConnection = new ServerConnectionData();

    private NativeScreenAuthData NativeScreenAuth = new NativeScreenAuthData();

    public ProductKeyData getProductKey() {
        return ProductKey;
    }

    public void setProductKey(ProductKeyData productKey) {
        ProductKey = productKey;
    }

    public ServerConnectionData getServerConnection() {
        return ServerConnection;
    }

    public void setServerConnection(ServerConnectionData serverConnection) {
        ServerConnection = serverConnection;
    }

    public NativeScreenAuthData getNativeScreenAuth() {
        return NativeScreenAuth;
    }

    public void setNativeScreenAuthData(NativeScreenAuthData nativeScreenAuth) {
        NativeScreenAuth = nativeScreenAuth;
    }


    public class ProductKeyData {

        private String Key;

        public String getKey() {
            return Key;
        }

        public void setKey(String key) {
            Key = key;
        }
    }

    public class ServerConnectionData {
        /**
         * Package-private and starts empty; getServerSettings returns this same list, so entries
         * callers add to it are the ones getAccessToken searches.
         */
        ArrayList<ServerSettingsData> ServerSettings = new ArrayList<ServerSettingsData>();

        private int VerifyCertForBrowser;

        private int EnableQuotaManagement;

        private int RedundantConnections;

        /**
         * Boxed and null until set, unlike the int fields around it that start at 0; unboxing an
         * unset value into an int throws NullPointerException.
         */
        private Integer AppsLaunchButton = null;

        private Integer InterruptionJob = null;

        private String DeviceConfigTag;

        private int LogLimitOperation;

        /**
         * Package-private, so code outside this package reaches a connection block only through
         * getServerConnection.
         */
        ServerConnectionData() {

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

        public Integer getAppsLaunchButton() {
            return AppsLaunchButton;
        }

        public void setAppsLaunchButton(Integer appsLaunchButton) {
            AppsLaunchButton = appsLaunchButton;
        }

        public Integer getInterruptionJob() {
            return InterruptionJob;
        }

        public void setInterruptionJob(Integer interruptionJob) {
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

        /**
         * Each entry pairs URLs and a notification timeout with an AccessToken; getAccessToken
         * matches on InitialWebPageURL only, so RepresentativeWebPageURL plays no part in that
         * lookup.
         */
        public class ServerSettingsData {
            private String InitialWebPageURL;

            private String RepresentativeWebPageURL;

            private String AccessToken;

            private String NotificationURL;

            private int NotificationTimeout;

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

    public class NativeScreenAuthData {

        private int UserIDAuth;

        private int IDNumberAuth;

        private int MaskedIDNumber;

        public int getUserIDAuth() {
            return UserIDAuth;
        }

        public void setUserIDAuth(int userIDAuth) {
            UserIDAuth = userIDAuth;
        }

        public int getIDNumberAuth() {
            return IDNumberAuth;
        }

        public void setIDNumberAuth(int iDNumberAuth) {
            IDNumberAuth = iDNumberAuth;
        }

        public int getMaskedIDNumber() {
            return MaskedIDNumber;
        }

        public void setMaskedIDNumber(int maskedIDNumber) {
            MaskedIDNumber = maskedIDNumber;
        }
    }
    /**
     * Returns the access token of the first server entry whose InitialWebPageURL, passed through
     * Util.getHostNameOrIPaddress, equals sysIP; String.equals makes this an exact, case-sensitive
     * match. If no entry matches, including when the list is empty, it returns an empty string
     * rather than null, so callers test isEmpty. With two entries for the same host, the earlier
     * one in the list wins. If ServerConnection or its list was set to null, the loop throws
     * NullPointerException.
     */
    public String getAccessToken(String sysIP) {
        for (OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData data : ServerConnection.getServerSettings()) {
            if (Util.getHostNameOrIPaddress(data.getInitialWebPageURL()).equals(sysIP)) {
                return data.getAccessToken();
            }
        }
        return "";
    }
}
