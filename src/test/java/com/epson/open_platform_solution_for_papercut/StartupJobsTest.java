/*
 * Checks how the running program starts and serves printers: ports, the monitor thread, and a
 * second start refused with a log message. Panel start-up registers printers with the server,
 * configures their access-control user and token, and follows the allowed auth modes. It also
 * covers a device-monitor tick, a loopback browser taking the emulation path, reset_all with the
 * lang test page, and the panel while the server is stopped. Every test gets the shared server,
 * program and printer stubs through Stands, so a printer opened by one test may already be
 * registered in another. Tests that change server config or stop the server undo it in finally.
 */
package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * Start of the program, panel start-up of a printer, device monitor, emulation on this machine,
 * reset, test page and ?lang=, and the panel while the print-management server is stopped.
 * Printers: 127.0.0.2 (800x480) and 127.0.0.3 (1024x600).
 */
public class StartupJobsTest {
    /**
     * Base URL of the program's panel service, which is also the start of the notification URLs
     * the printer is told.
     */
    private static final String APP = "http://127.0.0.1:8080";
    /**
     * A link found only on the page that offers username and password login, used to recognise the
     * login page.
     */
    private static final String LOGIN_LINKS = "/epson-ops-papercut/login_username/button";

    /**
     * With delimiter \A the whole stream is one token, and an empty body gives "" because hasNext
     * is false. getInputStream throws on an HTTP error status.
     */
    private static String read(HttpURLConnection c) throws Exception {
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /**
     * Returns null for an address that is not registered, as after reset_all.
     */
    private static Device device(String ip) {
        return DeviceManager.getInstance().searchRegisteredDeviceByIP(ip);
    }

    @Test
    public void startServesPanelsFtpAndMonitorAndRefusesASecondStart() throws Exception {
        Stands.pms();
        Stands.waitForPort("127.0.0.1", 8081);  // settings_http connector
        Stands.waitForPort("127.0.0.1", 11262); // FTP scan receiver
        assertTrue(new File("data/internal").isDirectory());
        boolean monitor = false;
        // The monitor is found by its thread name among all live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            monitor |= t.getName().equals("DeviceMonitor");
        }
        assertTrue(monitor);

        // The appender collects log events of the main class only during the second start, and is
        // detached in finally so it stops collecting.
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(EpsonOpenPlatformSolutionForPaperCut.class);
        logger.addAppender(log);
        try {
            EpsonOpenPlatformSolutionForPaperCut.main(new String[0]);
        } finally {
            logger.detachAppender(log);
        }
        // The first message the second start logs must be the port-in-use line.
        assertEquals("PortNumber:8080 has already been used.", log.list.get(0).getFormattedMessage());
    }

    @Test
    public void panelStartUpRegistersConfiguresThePrinterAndShowsLogin() throws Exception {
        PmsServer pms = Stands.pms();
        PrinterStub printer = Stands.printer("127.0.0.2");
        String html = printer.openPanel();
        // default auth modes USERNAME_PASSWORD,CARD,ID: the page offering every login method
        assertTrue(html, html.contains(LOGIN_LINKS) && html.contains("/epson-ops-papercut/login_id/button"));

        Device device = device("127.0.0.2");
        assertEquals(1, device.deviceType.getDeviceTypeNo().intValue());
        String id = device.deviceCommon1.deviceIDPaperCut;
        String events = pms.events().toString();
        assertTrue(events, events.contains("registered device X1A0000002 as " + id));
        // The server's status page must carry this config key after the printer registered.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9191/status").openConnection();
        assertTrue(read(c).contains("\"select-account-at-print-release\""));

        // InitialSettingProcess2: access-control user, token and notification URL on the printer
        String token = printer.accessToken();
        // The exact configure line: the token the printer holds and the notification URL without
        // the -sfp suffix.
        assertTrue(printer.told().contains("configure: token " + token + ", notification " + APP + "/epson-ops-papercut-notification"));
        assertTrue(printer.state().contains("\"UserName\":\"PaperCut\""));
        assertTrue(events.contains("device " + id + " config ext-device.epson.access-token = " + token));
    }

    @Test
    public void panelStartUpResetsTheAccessControlUserWhenItHasAnotherPassword() throws Exception {
        PrinterStub printer = Stands.printer("127.0.0.11");
        // an earlier set-up by another server left the user "PaperCut" with its own password
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.11:8090" + Util.EpsonHelloConstants.BASIC_API.configure).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("{\"AccessControlSettings\":{\"AccessControlUserSetting\":[{\"UserName\":\"PaperCut\",\"Password\":\"other-pw\"}]}}".getBytes("UTF-8"));
        assertEquals("{}", read(c));

        // Panel start-up has to replace that password, otherwise the login below would not reach a
        // logged-in state.
        printer.openPanel();
        Map<String, String> login = new HashMap<String, String>();
        login.put("username", "alice");
        login.put("password", "alice-pw");
        printer.panel("POST", "/epson-ops-papercut/login_username/input", login);
        assertTrue(printer.state(), printer.loggedIn());
    }

    @Test
    public void panelStartUpSendsAnAdminPasswordWithReservedCharacters() throws Exception {
        // Ampersand, space, hash and plus are all characters that form and URL encoding treat
        // specially.
        String password = "a&b #c+d";
        PrinterStub printer = Stands.printer("127.0.0.12", "--admin-password", password);
        printer.openPanel();  // registers the printer; its admin password is not on the server yet
        String id = device("127.0.0.12").deviceCommon1.deviceIDPaperCut;
        // Puts the password on the server so the next panel start-up can configure the printer.
        DeviceManager.getInstance().getPaperCutServer().setDeviceConfig(id, "ext-device.epson.admin-password", password);

        assertTrue(printer.openPanel().contains(LOGIN_LINKS));
        assertTrue(printer.told().toString(), printer.told().contains("configure: token " + printer.accessToken() + ", notification " + APP + "/epson-ops-papercut-notification"));
    }

    @Test
    public void panelStartUpOfAWidePanelFollowsTheConfiguredAuthModes() throws Exception {
        PrinterStub printer = Stands.printer("127.0.0.3", "--panel", "1024x600");
        printer.openPanel();
        // A 1024x600 panel must map to one of the types in DeviceType100Type.
        assertTrue(Util.Constants.DeviceType100Type.contains(device("127.0.0.3").deviceType.getDeviceTypeNo()));

        // Limiting the modes to AUTO_LOGIN must turn the start page into login without
        // authentication; finally restores the default list.
        Stands.pms().setDeviceConfig("X1A0000003", "system.allowed-auth-modes", "AUTO_LOGIN");
        try {
            String html = printer.openPanel();
            assertTrue(html, html.contains("/epson-ops-papercut/login_without_authentication_start/button"));
            assertFalse(html, html.contains(LOGIN_LINKS));
        } finally {
            Stands.pms().setDeviceConfig("X1A0000003", "system.allowed-auth-modes", "USERNAME_PASSWORD,CARD,ID");
        }
    }

    @Test
    public void deviceMonitorReportsTheLoggedInPrinterAndRemovesStaleScanFolders() throws Exception {
        PmsServer pms = Stands.pms();
        PrinterStub printer = Stands.printer("127.0.0.2");
        printer.openPanel();
        Device device = device("127.0.0.2");
        // A first monitor run before login; before then marks the events so only those after login
        // are checked.
        device.monitorDevice();
        int before = pms.events().size();
        Map<String, String> login = new HashMap<String, String>();
        login.put("username", "alice");
        login.put("password", "alice-pw");
        printer.panel("POST", "/epson-ops-papercut/login_username/input", login);
        assertTrue(printer.loggedIn());
        File stale = new File(UtilFtp.FTP_ROOT_DIR, "stale-scan");
        File own = new File(UtilFtp.FTP_ROOT_DIR, device.deviceCommon1.deviceIDHello);
        // Both mkdirs calls must create new folders, and && stops at the first false, so a folder
        // left behind from an earlier run fails here.
        assertTrue(stale.mkdirs() && own.mkdirs());

        // what a tick of DeviceMonitor does for this printer, then for the scan folders
        device.monitorDevice();
        // Removes FTP folders not named after a registered device: stale-scan goes, while the
        // folder named after this printer stays.
        UtilFtp.validateFtpDir(DeviceManager.getInstance().getDevicesName());
        List<String> events = pms.events();
        assertTrue(events.toString(), events.subList(before, events.size()).toString()
                .contains("device " + device.deviceCommon1.deviceIDPaperCut + " status: in use"));
        assertFalse(stale.exists());
        // delete returns true only if the folder still existed, which proves validateFtpDir kept
        // it.
        assertTrue(own.delete());
        // Logging out leaves the printer free for the other tests that log in on it.
        printer.panel("GET", "/epson-ops-papercut/logout/button", null);
    }

    @Test
    public void loopbackBrowserTakesTheEmulationPath() throws Exception {
        Stands.pms();
        HttpURLConnection c = (HttpURLConnection) new URL(APP + "/epson-ops-papercut").openConnection();
        assertTrue(read(c).contains(LOGIN_LINKS));
        Device emulated = device("127.0.0.1");
        try {
            c = (HttpURLConnection) new URL("http://127.0.0.1:9191/status").openConnection();
            assertTrue(read(c).contains("\"name\": \"testDevice1\""));
            assertNotNull(emulated.deviceCommon1.deviceIDPaperCut);
        } finally {
            // no printer answers on 127.0.0.1: don't leave it to the device monitor
            DeviceManager.getInstance().removeDevice(emulated);
        }
    }

    @Test
    public void resetAllDropsDevicesAndTestPageTakesLang() throws Exception {
        Stands.printer("127.0.0.3", "--panel", "1024x600").openPanel();
        PrinterStub printer = Stands.printer("127.0.0.2");
        // reset_all drops the registered devices and redirects to the start page, which registers
        // the calling printer again.
        String html = printer.panel("GET", "/epson-ops-papercut/reset_all", null);
        assertEquals(APP + "/epson-ops-papercut", printer.pageUrl());
        assertTrue(html, html.contains(LOGIN_LINKS));
        assertNull(device("127.0.0.3"));
        assertNotNull(device("127.0.0.2").deviceCommon1.deviceIDPaperCut);

        // The lang parameter sets the response language, and the page links to reset_all.
        HttpURLConnection c = (HttpURLConnection) new URL(APP + "/h2?lang=ja").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("ja", c.getHeaderField("Content-Language"));
        assertTrue(read(c).contains("/epson-ops-papercut/reset_all"));
    }

    @Test
    public void panelShowsServerUnavailableWhileTheServerIsStoppedAndRecovers() throws Exception {
        PmsServer pms = Stands.pms();
        PrinterStub printer = Stands.printer("127.0.0.2");
        printer.openPanel();
        pms.stop();
        try {
            // what a DeviceMonitor tick does when the server does not answer
            DeviceManager.getInstance().resetAllWithoutRemoveDevices();
            assertFalse(DeviceManager.getInstance().isSuccess());
            String html = printer.openPanel();
            // The expected text is the English type0_ message for server_unavailable.
            assertTrue(html, html.contains(new ECMessageSource(Locale.ENGLISH, "type0_").getMessage("server_unavailable")));
        } finally {
            // Restarting in finally keeps the server up for the tests that follow.
            pms.restart();
        }
        // After the restart, the next panel start-up reaches the login page and the manager
        // reports success again.
        String html = printer.openPanel();
        assertTrue(html, html.contains(LOGIN_LINKS));
        assertTrue(DeviceManager.getInstance().isSuccess());
    }
}
