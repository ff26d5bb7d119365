/*
 * Holds the folder parameters of a scan-to-folder property in one inner object whose class the
 * constructor picks from an int; no setter replaces it. Protocol and destination sit in the base
 * class, while the CIFS and FTP subclasses add their own credentials and, for FTP, port and
 * transfer mode. The inner classes are non-static, so each belongs to the Folder_parametersData
 * that built it. Code wanting the subclass fields must cast the getter's result.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * scan/tofolderのプロパティに使用
 */
public class Folder_parametersData {

    /**
     * ネストしたエンティティの参照点。初期化時に種類を指定させる
     */
    folder_parameters folder_parameters;

    /**
     * option 1 builds folder_parametersOptCifs, 2 builds folder_parametersOptFtp, and any other
     * value the plain folder_parameters. Callers compare the kinds by simple class name.
     */
    public Folder_parametersData(int option) {
        // Example: 1 yields CIFS, 2 yields FTP, and 0, 3 or -1 all fall to the plain kind.
        if (option == 1) {
            this.folder_parameters = new folder_parametersOptCifs();
        } else if (option == 2) {
            this.folder_parameters = new folder_parametersOptFtp();
        } else {
            this.folder_parameters = new folder_parameters();
        }
    }

    /**
     * Returns the base type, so reaching account or port fields needs a cast.
     */
    public Folder_parametersData.folder_parameters getFolder_parameters() {
        return folder_parameters;
    }

    /**
     * ネストしたエンティティ1
     */
    public class folder_parameters {

        /**
         * 送信プロトコル
         */
        private String protocol;

        /**
         * 送信先
         */
        private String destination;

        public folder_parameters() {
        }

        public String getProtocol() {
            return protocol;
        }

        /**
         * Accepts any string; nothing ties the protocol to the subclass chosen at construction.
         */
        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getDestination() {
            return destination;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }
    }

    /**
     * ネストしたエンティティ2 (CIFS)
     */
    public class folder_parametersOptCifs extends folder_parameters {

        /**
         * CIFS and FTP each declare their own account and password, since they share only the base
         * class.
         */
        private String account;

        private String domain;

        private String password;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * ネストしたエンティティ3 (FTP)
     */
    public class folder_parametersOptFtp extends folder_parameters {

        private String account;

        private String password;

        /**
         * Stays 0 until set; no range check is made on the port.
         */
        private int ftp_port;

        /**
         * "active" or "passive"
         */
        private String ftp_transfer_mode;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getFtp_port() {
            return ftp_port;
        }

        public void setFtp_port(int ftp_port) {
            this.ftp_port = ftp_port;
        }

        public String getFtp_transfer_mode() {
            return ftp_transfer_mode;
        }

        /**
         * Accepts any string; the two values named above are not enforced.
         */
        public void setFtp_transfer_mode(String ftp_transfer_mode) {
            this.ftp_transfer_mode = ftp_transfer_mode;
        }
    }
}
