/*
 * Holds the LDAP server settings read from a device and derives from them whether Kerberos
 * authentication is in use.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

/**
 * オプション設定取得用
 */
public class NetworkSettingsData {

    /**
     * NetworkSettingsでエンティティのネストを持つ場合は新しくネストクラスを作って付加する。
     */
    private NetworkSettings NetworkSettings_2;

    public NetworkSettingsData() {
        this.NetworkSettings_2 = new NetworkSettings();
    }

    public void setUseLDAPServer(int useLDAPServer){
        // Writes through the nested NetworkSettings to its LDAPServer; the outer class may touch
        // these private inner fields directly.
        this.NetworkSettings_2.LDAPServer.UseLDAPServer = useLDAPServer;
    }

    public void setAuthMethod(int authMethod){
        this.NetworkSettings_2.LDAPServer.AuthMethod = authMethod;
    }

    /**
     * UseLDAPServerとAuthMethodを判定してLDAPサーバーがKerberos認証かどうか読み込む
     *
     * @return Kerbros認証がされているか
     */
    public boolean isKerberos(){
        // Both ints start at 0, so with nothing set this returns false. UseLDAPServer 1 with
        // AuthMethod 2 gives true, while 1 with any other method gives false.
        if(this.NetworkSettings_2.LDAPServer.UseLDAPServer == 1 && this.NetworkSettings_2.LDAPServer.AuthMethod == 2){
            return true;
        }
        return false;
    }

    class NetworkSettings {
        private LDAPServer LDAPServer;

        public NetworkSettings() {
            this.LDAPServer = new LDAPServer();
        }
    }

    public class LDAPServer {

        /**
         * LDAPサーバー使用の有無 (1で使用)
         */
        private int UseLDAPServer;

        /**
         * 認証方式 (2: Kerberos認証)
         */
        private int AuthMethod;
    }
}
