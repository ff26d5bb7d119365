/*
 * Checks the printer API bodies built from the hello.data classes, in both directions. A
 * scan-to-folder request is built and serialised to JSON, and its FTP fields must match the
 * program's FTP settings. A getconfig reply is parsed into data objects, and the access-control
 * settings are picked out by class name. The program is started once before the tests, because
 * these classes read their settings when they load.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.epson.open_platform_solution_for_papercut.PrinterNotification;
import com.epson.open_platform_solution_for_papercut.Stands;
import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.UtilFtp;
import com.epson.open_platform_solution_for_papercut.ftp.support.FtpUserManager;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlUserSettingData;
import com.epson.open_platform_solution_for_papercut.hello.data.Folder_parametersData;
import com.epson.open_platform_solution_for_papercut.hello.data.set.scanAPI_parametersDataSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The printer API bodies built from the hello.data classes, and a getconfig reply read into them.
 */
public class HelloDataTest {
    // the hello classes read the printer API settings once, when they load: the program starts first
    @BeforeClass
    public static void startTheProgram() throws Exception {
        Stands.pms();
    }

    @Test
    public void scanToFolderBodyCarriesTheFtpParameters() throws Exception {
        PrinterNotification.getInstance().setLocalIPAddress("127.0.0.1");
        // as PrinterNotification.startIntegratedScannig builds it, then serialised as tofolder does
        Folder_parametersData folderData = new DataBuilder().createFolderParametersData(
                scanAPI_parametersDataSet.makeDefaultFolderData(2, "X4B0001234", 10));
        // Serialised the same way the tofolder request does it.
        String json = EpsonHelloScanAPI.toJsonString(folderData);

        JsonNode folder = new ObjectMapper().readTree(json).get("folder_parameters");
        assertEquals("ftp", folder.get("protocol").asText());
        assertEquals("ftp://127.0.0.1/X4B0001234/", folder.get("destination").asText());
        // Account, password, port and mode are checked against the program's FTP settings instead
        // of literals, so the test follows changes to those values.
        assertEquals(FtpUserManager.ftpUser, folder.get("account").asText());
        assertEquals(FtpUserManager.ftpPassword, folder.get("password").asText());
        assertEquals(UtilFtp.FTP_PORT, folder.get("ftp_port").asInt());
        // FTP_MODE_ACTIVE true must give "active", and false must give "passive".
        assertEquals(UtilFtp.FTP_MODE_ACTIVE ? "active" : "passive", folder.get("ftp_transfer_mode").asText());
        // No domain key may appear for an FTP folder.
        assertFalse(folder.has("domain"));
    }

    @Test
    public void configReplyFillsTheAccessControlUsers() {
        // Two users, the second with an empty name, an empty password and no flags.
        String reply = "{\"NetworkSettings\":{\"LDAPServer\":{\"UseLDAPServer\":0,\"AuthMethod\":0}},"
                + "\"SystemSettings\":{\"ControlPanel\":{\"Language\":\"English\"}},"
                + "\"AccessControlSettings\":{\"AccessControlBasic\":3,\"FuncControlFlag\":[\"copy\"],\"AccessControlUserSetting\":["
                + "{\"UserName\":\"PaperCut\",\"Password\":\"epson-hello\",\"FuncControlFlag\":[\"copy\",\"scan\"]},"
                + "{\"UserName\":\"\",\"Password\":\"\",\"FuncControlFlag\":[]}]}}";
        // parseData yields one object per settings group; getDataObject picks the one whose simple
        // class name matches.
        List<Object> parsed = new ParseConfigData().parseData(reply);

        AccessControlSettingsData data = (AccessControlSettingsData) Util.getDataObject(
                AccessControlSettingsData.class.getSimpleName(), parsed);
        List<AccessControlUserSettingData> users = data.getAccessControlSettings().getAccessControlUserSetting();
        assertEquals(2, users.size());
        assertEquals("PaperCut", users.get(0).getUserName());
        assertEquals("epson-hello", users.get(0).getPassword());
        assertEquals(Arrays.asList("copy", "scan"), users.get(0).getFuncControlFlag());
        // The empty entry is kept as a user rather than dropped, so the list still has two
        // entries.
        assertEquals("", users.get(1).getUserName());
        assertEquals(0, users.get(1).getFuncControlFlag().size());
        // The top-level flag list is kept apart from the per-user lists.
        assertEquals(Arrays.asList("copy"), data.getAccessControlSettings().getFuncControlFlag());
        assertEquals(3, data.getAccessControlSettings().getAccessControlBasic());
    }
}
