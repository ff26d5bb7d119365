package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * Logging in at the panel of the stand-in printer on 127.0.0.4 by user name, ID number, card and
 * auto login, and logging out, against the print-management stand-in.
 */
public class LoginJobsTest {
    private static final String APP = "/epson-ops-papercut";
    /**
     * Captures the target URL of the step pages' "var t = '...'" script redirect.
     */
    private static final Pattern NEXT = Pattern.compile("var t = '([^']+)'");
    private PmsServer pms;
    private PrinterStub printer;

    @Before
    public void setUp() throws Exception {
        pms = Stands.pms();
        printer = Stands.printer("127.0.0.4");
        printer.openPanel(); // registers the device with the server
        // Default for each test: all three modes allowed, the ID login needs a PIN, and swipe
        // logout is off.
        config("USERNAME_PASSWORD,CARD,ID", "Y", "N");
    }

    /** Sets the device's config on the server, then starts the panel, which logs out whoever is logged in. */
    private void config(String modes, String idPin, String swipeLogout) {
        pms.setDeviceConfig(printer.deviceId, "system.allowed-auth-modes", modes);
        pms.setDeviceConfig(printer.deviceId, "system.auth-id-login-requires-pin", idPin);
        pms.setDeviceConfig(printer.deviceId, "system.swipe-logout-enabled", swipeLogout);
        printer.openPanel();
        // Confirms the restart left nobody logged in before the test goes on.
        assertFalse(printer.loggedIn());
    }

    /** Follows the script redirects of the app's step pages, as the panel browser does. */
    private String follow(String html) {
        // Keeps requesting the captured URL as long as each page carries such a script; it stops
        // on a null page or when no redirect is found, and the URL is used as given, without
        // adding APP.
        for (Matcher m; html != null && (m = NEXT.matcher(html)).find();) {
            html = printer.panel("GET", m.group(1), null);
        }
        return html;
    }

    private String get(String path) {
        return follow(printer.panel("GET", APP + path, null));
    }

    private String post(String path, String... keyValues) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Pairs the arguments as key, value; an odd count makes keyValues[i + 1] throw. The linked
        // map keeps the fields in order.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.put(keyValues[i], keyValues[i + 1]);
        }
        return follow(printer.panel("POST", APP + path, form));
    }

    /** Touches a card and waits until the panel shows the page the app switched it to. */
    private String touch(String card, String pageEnd) throws InterruptedException {
        printer.touchCard(card);
        // Polls every 100 ms for up to 8 seconds, because the app switches the page after the card
        // touch rather than in reply to a request.
        long end = System.currentTimeMillis() + 8000;
        while (!printer.pageUrl().endsWith(pageEnd) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(printer.pageUrl(), printer.pageUrl().endsWith(pageEnd));
        Thread.sleep(200);
        return follow(printer.pageHtml());
    }

    private void assertAlert(String html) {
        assertTrue(printer.pageUrl(), printer.pageUrl().endsWith("/alert_msg"));
        // An alert offers the back button, and a failed login must leave the printer logged out.
        assertTrue(html, html.contains(APP + "/back/button"));
        assertFalse(printer.loggedIn());
    }

    private void assertLoggedIn(String user, String html) {
        assertTrue(html, html.contains("<p>" + user + "</p>") && html.contains(APP + "/logout/button"));
        assertTrue(printer.loggedIn());
        List<String> told = printer.told();
        // The last message the printer was told must authorize that user's login under the
        // example.test domain.
        assertEquals("authorize login " + user + "@example.test", told.get(told.size() - 1));
    }

    private boolean event(String text) {
        // Looks for the text anywhere in any event line the server recorded.
        for (String e : pms.events()) {
            if (e.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void userNameAndPassword() {
        assertAlert(post("/login_username/input", "username", "alice", "password", "wrong"));
        assertLoggedIn("alice", post("/login_username/input", "username", "alice", "password", "alice-pw"));
    }

    @Test
    public void idNumberWithAndWithoutPin() {
        // With a PIN required, the ID button leads to the form that also takes a PIN; a wrong PIN
        // then gives the alert.
        assertTrue(get("/login_id/button").contains(APP + "/login_id_pin/input"));
        assertAlert(post("/login_id_pin/input", "id_number", "1001", "pin", "9999"));
        assertLoggedIn("alice", post("/login_id_pin/input", "id_number", "1001", "pin", "1234"));

        // With the PIN turned off, the ID form has no pin field and the number alone logs bob in.
        config("USERNAME_PASSWORD,CARD,ID", "N", "N");
        String page = get("/login_id/button");
        assertTrue(page.contains(APP + "/login_id/input") && !page.contains("name=\"pin\""));
        assertLoggedIn("bob", post("/login_id/input", "id_number", "2002"));

        config("ID", "N", "N"); // the only mode allowed
        // With ID as the only mode, the app's start page goes straight to the ID form.
        assertTrue(get("").contains(APP + "/login_id/input"));
    }

    @Test
    public void idNumberCreatePin() {
        // An empty PIN for ID 9401 leads to the create-PIN step, then to its confirmation.
        assertTrue(post("/login_id_pin/input", "id_number", "9401", "pin", "").contains(APP + "/login_id_create_pin/input"));
        assertTrue(post("/login_id_create_pin/input", "new_pin", "2468").contains(APP + "/login_id_create_pin_confirm/input"));
        // A confirmation that differs from the new PIN gives the alert; after back, the same
        // confirmation is posted with the matching PIN.
        assertAlert(post("/login_id_create_pin_confirm/input", "confirm_pin", "1357"));
        get("/back/button");
        assertLoggedIn("kate", post("/login_id_create_pin_confirm/input", "confirm_pin", "2468"));
        assertTrue(event("new PIN set for kate"));
    }

    @Test
    public void cards() throws Exception {
        // A card with no PIN logs alice straight in.
        assertLoggedIn("alice", touch("a1b2c3d4", "/touch_card"));

        get("/logout/button");
        // carol's card asks for a PIN, and liam's card first asks him to create one.
        assertTrue(touch("c0ffee01", "/touch_card").contains(APP + "/login_swipecard_pin/input"));
        assertLoggedIn("carol", post("/login_swipecard_pin/input", "pin", "4321"));

        get("/logout/button");
        assertTrue(touch("9a0c0001", "/touch_card").contains(APP + "/login_swipecard_create_pin/input"));
        post("/login_swipecard_create_pin/input", "new_pin", "3690");
        assertLoggedIn("liam", post("/login_swipecard_create_pin_confirm/input", "confirm_pin", "3690"));
    }

    @Test
    public void unknownCardIsAssociated() throws Exception {
        // An unknown card leads to the offer to associate it, which asks for a user name and
        // password.
        assertTrue(touch("0bad0009", "/touch_card").contains(APP + "/login_swipecard_unknown/button"));
        assertTrue(get("/login_swipecard_unknown/button").contains(APP + "/login_swipecard_associate_username/input"));
        assertAlert(post("/login_swipecard_associate_username/input", "username", "bob", "password", "wrong"));
        get("/back/button");
        // The right password associates the card, which the server records, and returns to the
        // touch-card page with bob logged in.
        assertTrue(post("/login_swipecard_associate_username/input", "username", "bob", "password", "bob-pw").contains(APP + "/touch_card"));
        assertTrue(event("card 0bad0009 associated with bob"));
        assertLoggedIn("bob", get("/touch_card"));

        get("/logout/button");
        // A second touch of the same card now logs bob in without asking again.
        assertLoggedIn("bob", touch("0bad0009", "/touch_card"));
    }

    @Test
    public void swipeLogout() throws Exception {
        // Swipe logout on: touching the logged-in user's card a second time logs out, and the
        // panel returns to the app's start page.
        config("USERNAME_PASSWORD,CARD,ID", "Y", "Y");
        assertLoggedIn("alice", touch("a1b2c3d4", "/touch_card"));
        touch("a1b2c3d4", APP);
        assertFalse(printer.loggedIn());
        List<String> told = printer.told();
        assertEquals("authorize logout alice@example.test", told.get(told.size() - 1));
    }

    @Test
    public void autoLogin() {
        // Set before config restarts the panel; starting the auto login as erin ends on the alert
        // page.
        pms.setDeviceConfig(printer.deviceId, "system.auto-login-user", "erin");
        config("AUTO_LOGIN,CARD", "Y", "N");
        assertAlert(get("/login_without_authentication_start/button"));

        // The change to carol takes effect without restarting the panel: the start button appears
        // and logs carol in.
        pms.setDeviceConfig(printer.deviceId, "system.auto-login-user", "carol");
        assertTrue(get("").contains(APP + "/login_without_authentication_start/button"));
        assertLoggedIn("carol", get("/login_without_authentication_start/button"));
    }

    @Test
    public void logout() {
        assertLoggedIn("bob", post("/login_username/input", "username", "bob", "password", "bob-pw"));
        // Logging out returns to the user-name login button and tells the printer to authorize
        // bob's logout.
        assertTrue(get("/logout/button").contains(APP + "/login_username/button"));
        assertFalse(printer.loggedIn());
        assertEquals("authorize logout bob@example.test", printer.told().get(printer.told().size() - 1));

        post("/login_username/input", "username", "alice", "password", "alice-pw");
        assertTrue(printer.loggedIn());
        printer.openPanel(); // the next panel start finds alice still logged in
        assertFalse(printer.loggedIn());
        assertEquals("authorize logout alice@example.test", printer.told().get(printer.told().size() - 1));
    }
}
