/*
 * Drives one printer stub started with --sfp, which logs users in on its own screen, through a
 * fixed sequence that JUnit runs in method-name order. The first test boots the printer without
 * its admin password on the server, then stores the password and boots again so the printer gets
 * configured. It also records the server's id for the printer in deviceId for later tests. The
 * remaining tests log in by password, ID number and PIN, or card, and check the commands sent to
 * the printer, the server events, job states and balances. mark() and the from index confine each
 * check to lines the printer was told after that test began, while events are searched over the
 * whole run.
 */
package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnection;

import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * A printer that logs users in on its own screen (stand-in on 127.0.0.10 with --sfp): set-up
 * through the configure notification, the boot notification, the logins the code offers, and what
 * happens to the held jobs after a login. Users sfpann..sfpeve and jobs 1301..1304 of
 * stubs/pms-data.json are used only here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SfpJobsTest {
    /**
     * ADMIN_PASSWORD is given to the printer stub at start and written to the server's device
     * config in the first test, so both sides hold the same value.
     */
    static final String IP = "127.0.0.10", ADMIN_PASSWORD = "sfp13-admin";
    static PmsServer pms;
    static PrinterStub printer;
    /**
     * Filled in by a_setUpMarksAFailureThenConfiguresThePrinter from the registration event;
     * d_releaseOnLoginIsLeftToTheServer needs it, so it relies on that test having run first.
     */
    static String deviceId;

    /**
     * Stands starts the server and the program once per run, and returns the cached stub when this
     * address was already started.
     */
    @BeforeClass
    public static void start() throws Exception {
        pms = Stands.pms();
        printer = Stands.printer(IP, "--sfp", "--admin-password", ADMIN_PASSWORD);
    }

    /**
     * The program's own connection, so device config written here is what the program reads on the
     * printer's next boot.
     */
    static ServerConnection server() {
        return DeviceManager.getInstance().getPaperCutServer();
    }

    /** The first line the printer was told (from index from on) that contains text; waits up to 10 s. */
    static String told(int from, String text) throws InterruptedException {
        // Re-reads the whole list every 100 ms until the 10 s deadline; with from = 12, only
        // entries at index 12 and later are searched.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            List<String> t = printer.told();
            for (int i = from; i < t.size(); i++) if (t.get(i).contains(text)) return t.get(i);
        }
        // The failure message lists only the lines from `from` on, which are the ones this test
        // produced.
        throw new AssertionError("the printer was not told \"" + text + "\": " + printer.told().subList(from, printer.told().size()));
    }

    static void message(int from, String id) throws InterruptedException {
        // For id auth_succeeded this looks for the fragment
        // "action":"show_builtin_message","message_id":"auth_succeeded".
        told(from, "\"action\":\"show_builtin_message\",\"message_id\":\"" + id + "\"");
    }

    /**
     * Unlike told, this search is not limited to the current test, so the text must be specific
     * enough, such as one containing the device id.
     */
    static String event(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (String e : pms.events()) if (e.contains(text)) return e;
        }
        throw new AssertionError("no server event \"" + text + "\"");
    }

    /**
     * The index the next line told to the printer will get, passed as from to told and message.
     */
    static int mark() {
        return printer.told().size();
    }

    @Test
    public void a_setUpMarksAFailureThenConfiguresThePrinter() throws Exception {
        int from = mark();
        printer.sfpBoot();   // the printer's admin password is not on the server yet
        String e = event("registered device " + printer.deviceId + " as ");
        // The id is the last space-separated word of the event, so "registered device H as S"
        // yields S.
        deviceId = e.substring(e.lastIndexOf(' ') + 1);
        // Without the admin password the set-up fails, and the server records an error status for
        // the device.
        event("device " + deviceId + " status: in use, error: initializeDeviceCoreRealDevice");
        Thread.sleep(1500);  // the printer's follow-up notification to the set-up URL fails the same way
        // No configure command may reach the printer while the password is missing.
        assertFalse(printer.told().subList(from, mark()).toString().contains("configure:"));

        // With the password on the server, the next boot can configure the printer.
        server().setDeviceConfig(deviceId, "ext-device.epson.admin-password", ADMIN_PASSWORD);
        printer.sfpBoot();
        String configured = told(from, "configure: token");
        // The notification URL must be the -sfp one, which is what the printer notifies on later
        // boots.
        assertTrue(configured, configured.endsWith("notification http://127.0.0.1:8080/epson-ops-papercut-notification-sfp"));
        assertTrue(printer.state().contains("\"UserName\":\"PaperCut\""));
        assertTrue(printer.state().contains("\"NativeScreenAuth\":{\"UserIDAuth\":1,\"IDNumberAuth\":1"));
        // The token the printer now holds must be the one stored on the server for the device.
        assertEquals(printer.accessToken(), server().getDeviceConfig(deviceId, "ext-device.epson.access-token"));
        // After a successful set-up, the server's configure-device flag reads N.
        assertEquals("N", server().getDeviceConfig(deviceId, "ext-device.epson.configure-device"));
        assertEquals("COPIER,SCANNER,FAX,RELEASE_STATION", server().getDeviceConfig(deviceId, "system.device-function"));
        told(from, "set_domain_list");  // the printer now reports its boot state to the -sfp URL
    }

    @Test
    public void b_bootNotificationGetsEmptyDomainList() throws Exception {
        int from = mark();
        printer.sfpBoot();
        told(from, "authresult {\"action\":\"set_domain_list\",\"domain_list\":[]}");
    }

    @Test
    public void c_passwordLoginReleasesAllHeldJobs() throws Exception {
        // The balance is read before login so that only the charge for this release is measured.
        double before = pms.balance("sfpann");
        int from = mark();
        printer.sfpLogin("sfpann", "sfpann-pw");
        told(from, "authorize login sfpann");
        message(from, "auth_succeeded");
        assertEquals("RELEASED", pms.jobState("1301"));
        assertEquals("RELEASED", pms.jobState("1302"));
        // Jobs 1301 and 1302 together cost 0.70, compared within 0.001 because balances are
        // doubles.
        assertEquals(-0.70, pms.balance("sfpann") - before, 0.001);
    }

    @Test
    public void d_releaseOnLoginIsLeftToTheServer() throws Exception {
        // The finally block sets the flag back to N and reboots, so later tests see the config as
        // it was.
        server().setDeviceConfig(deviceId, "system.release-all-on-login", "Y");
        try {
            int from = mark();
            printer.sfpBoot();   // the app reads the device config again
            told(from, "set_domain_list");
            printer.sfpLogin("sfpben", "sfpben-pw");
            told(from, "authorize login sfpben");
            message(from, "auth_succeeded");
            assertEquals("RELEASED", pms.jobState("1303"));
        } finally {
            server().setDeviceConfig(deviceId, "system.release-all-on-login", "N");
            int from = mark();
            // A second boot makes the app read the restored N value.
            printer.sfpBoot();
            told(from, "set_domain_list");
        }
    }

    @Test
    public void e_idNumberThenPinWithNoJobs() throws Exception {
        int from = mark();
        // An ID number with an empty PIN makes the app ask for a PIN; the next call sends only the
        // PIN.
        printer.sfpId("1303", "");
        told(from, "authresult {\"action\":\"pin_for_auth\",\"id_number\":\"1303\"}");
        printer.sfpId("", "1333");
        told(from, "authorize login sfpcat");
        // This user has no held jobs, so the panel reports an empty job list.
        message(from, "printjob_empty");
    }

    @Test
    public void f_knownCard() throws Exception {
        int from = mark();
        printer.touchCard("13c0ca70");
        told(from, "authorize login sfpcat");
        message(from, "printjob_empty");
    }

    @Test
    public void g_cardThatNeedsPin() throws Exception {
        int from = mark();
        printer.touchCard("13d0da70");
        // The card is known but needs a PIN, so the app asks for one and keeps the card id in the
        // request.
        told(from, "authresult {\"action\":\"pin_for_auth\",\"card_id\":\"E9DacA==\"}");
        printer.sfpId("", "1344");
        told(from, "authorize login sfpdan");
        message(from, "printjob_empty");
    }

    @Test
    public void h_unknownCardIsRegisteredAfterUserNameAndPassword() throws Exception {
        int from = mark();
        printer.touchCard("13ffff01");
        // An unknown card leads to a username and password login, after which the server links the
        // card to that user.
        told(from, "authresult {\"action\":\"auth_for_registration\",\"card_id\":\"E///AQ==\"}");
        printer.sfpLogin("sfpcat", "sfpcat-pw");
        message(from, "auth_succeeded");
        event("card 13ffff01 associated with sfpcat");
    }

    @Test
    public void i_idNumberWithoutPinCreatesPin() throws Exception {
        int from = mark();
        printer.sfpId("1305", "");
        // The ID has no PIN yet, so the PIN sent next is registered rather than checked.
        told(from, "authresult {\"action\":\"pin_for_registration\",\"id_number\":\"1305\"}");
        printer.sfpId("", "1355");
        message(from, "auth_succeeded");
        event("new PIN set for sfpeve");
    }

    @Test
    public void j_tooLittleCredit() throws Exception {
        int from = mark();
        printer.sfpLogin("sfpeve", "sfpeve-pw");
        told(from, "authorize login sfpeve");
        message(from, "quota_exceeded");
        // The login is authorised, but the credit is too low, so job 1304 stays held.
        assertEquals("HELD", pms.jobState("1304"));
    }

    @Test
    public void k_refusedLogin() throws Exception {
        int from = mark();
        printer.sfpLogin("sfpann", "wrong");
        message(from, "auth_failed");
        // A refused password must not send any authorize command to the printer.
        assertFalse(printer.told().subList(from, mark()).toString().contains("authorize login"));
    }

    @Test
    public void l_serverError() throws Exception {
        // The server fails its next call to that method, which the panel shows as a server error.
        pms.failNext("authenticateUserWithPassword");
        int from = mark();
        printer.sfpLogin("sfpann", "sfpann-pw");
        message(from, "server_error");
    }
}
