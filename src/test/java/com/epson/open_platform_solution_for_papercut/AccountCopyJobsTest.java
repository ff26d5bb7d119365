/*
 * Runs the app's panel pages, job handling and charging end to end against a server stub and a
 * printer stub that are started once for the whole class. Each test logs a user in by posting the
 * login form, walks panel pages with open, then runs copy, print, scan or fax jobs on the printer
 * stub and checks what the printer was told and what the server stub recorded. Charges are applied
 * asynchronously, so balances are polled through waitFor for up to ten seconds. Because every test
 * shares the same stubs, each starts with login, which logs out first, and compares against
 * balances read at its own start.
 */
package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * Choosing a shared account at the panel, copying, and the jobs the printer logs: the app begins a
 * transaction on the pending job, approves or denies it, cancels it when the credit runs out, and
 * completes the transaction with what the printer logged.
 */
public class AccountCopyJobsTest {
    /**
     * Context path every panel URL starts with.
     */
    private static final String P = "/epson-ops-papercut";
    /**
     * Shared by every test and never restarted, so balances carry over from one test to the next.
     */
    private static PmsServer pms;
    private static PrinterStub printer;

    @BeforeClass
    public static void start() throws Exception {
        pms = Stands.pms();
        printer = Stands.printer("127.0.0.7");
        // Opened once here, before any test calls open.
        printer.openPanel();
    }

    /** Opens a page, following the pages that only pass the panel on to another one. */
    private static String open(String path, String... form) {
        // form holds name and value in turn, e.g. username, alice, password, alice-pw gives two
        // parameters; LinkedHashMap keeps them in that order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < form.length; i += 2) {
            params.put(form[i], form[i + 1]);
        }
        // Any form fields make the request a POST, none a GET.
        String html = printer.panel(form.length > 0 ? "POST" : "GET", path, params);
        // At most five hops, so a chain of forwarding pages cannot loop forever; a page reached on
        // the fifth hop is returned even if it forwards again.
        for (int i = 0; i < 5 && html.contains("window.top.location.replace"); i++) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\">next<").matcher(html);
            assertTrue(html, m.find());
            html = printer.panel("GET", m.group(1), null);
        }
        return html;
    }

    private static void login(String user) {
        open(P + "/logout/button");
        // The password is the user name plus -pw, e.g. alice logs in with alice-pw, and the page
        // after login must show the user's name.
        assertTrue(open(P + "/login_username/input", "username", user, "password", user + "-pw").contains(user));
    }

    /** The link of the account named name in a rendered account list. */
    private static String accountLink(String html, String name) {
        // The name must sit alone between > and <, so Marketing matches only the link whose text
        // is exactly Marketing and not Marketing/Events.
        Matcher m = Pattern.compile("href=\"(" + P + "/select_account_id/button/\\d+)\">" + name + "<").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 100 ms for up to 10 seconds; a condition already true returns at once
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static boolean told(String line) {
        // Prefix match, so told("canceljob 4") is also true for a line reading canceljob 41.
        for (String t : printer.told()) {
            if (t.startsWith(line)) {
                return true;
            }
        }
        return false;
    }

    private static void waitForAccount(final String id, final double balance) throws Exception {
        waitFor("account " + id + " at " + balance, new Callable<Boolean>() {
            public Boolean call() {
                // Balances are doubles, so they are compared within 0.001 rather than for
                // equality.
                return Math.abs(pms.accountBalance(id) - balance) < 0.001;
            }
        });
    }

    private static void waitForUser(final String user, final double balance) throws Exception {
        waitFor(user + " at " + balance, new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(pms.balance(user) - balance) < 0.001;
            }
        });
    }

    @Test
    public void chooseSharedAccountFromListSearchAndCode() {
        login("alice");
        assertTrue(open(P + "/device_function/button").contains(P + "/select_account_order"));
        String first = open(P + "/select_account_order");
        assertTrue(first.contains(P + "/select_account_pin_search/button"));
        assertTrue(first.contains(">Marketing/Events<"));
        // Research sits on page 2 of the list, not on page 1.
        assertFalse(first.contains("Research"));
        assertTrue(open(P + "/select_account_order_page/2").contains(">Research<"));

        open(P + "/select_account_pin_search/button");
        assertTrue(open(P + "/select_account_pin_search/input", "search_txt", "mark").contains(P + "/select_account_search_order"));
        String found = open(P + "/select_account_search_order");
        assertTrue(found.contains(">Marketing/Events<"));
        assertFalse(found.contains("Research"));

        // A search text matching no account must end on the alert page.
        open(P + "/select_account_pin_search/input", "search_txt", "999");
        assertTrue(printer.pageUrl(), printer.pageUrl().endsWith(P + "/alert_msg"));

        // Searching for code 2001 skips the list and goes straight to the copier page; the
        // confirmation then names Research and alice.
        open(P + "/select_account_pin_search/input", "search_txt", "2001");
        assertTrue(printer.pageUrl(), printer.pageUrl().endsWith(P + "/copier/button"));
        String confirm = open(P + "/account_confirmation_sharedaccount");
        assertTrue(confirm, confirm.contains(">Research<") && confirm.contains(">alice<"));
    }

    @Test
    public void copyIsApprovedAndChargedToTheChosenAccount() throws Exception {
        login("alice");
        open(P + "/device_function/button");
        double before = pms.accountBalance("102");
        open(accountLink(open(P + "/select_account_order"), "Marketing/Events"));
        assertTrue(told("changescreen native"));

        int job = printer.copy(3, true, false);
        assertTrue(printer.job(job, 10000).contains("\"state\":\"done\""));
        assertTrue(told("startjob approve " + job + " tag T"));
        // Three pages at 0.50 each: account 102 must fall by 1.50, and the server must log a
        // three-page colour A4 copy.
        waitForAccount("102", before - 3 * 0.50);
        assertTrue(pms.events().toString().contains("[COPY A4 color 3 page(s)]"));
    }

    @Test
    public void jobIsDeniedWhenTheCreditCannotCoverIt() throws Exception {
        login("vera");
        double before = pms.balance("vera");
        open(P + "/device_function/button");
        int job = printer.copy(2, false, false);
        // The job must be aborted as denied, and vera's balance must stay exactly as it was.
        assertTrue(printer.job(job, 10000).contains("\"aborted_reason\":\"job_denied\""));
        assertTrue(told("startjob deny " + job + " tag jobDeny"));
        assertEquals(before, pms.balance("vera"), 0.001);
    }

    @Test
    public void runningCopyIsCancelledWhenTheCreditRunsOut() throws Exception {
        login("una");
        double before = pms.balance("una");
        open(P + "/device_function/button");
        int job = printer.copy(10, false, false);
        String log = printer.job(job, 10000);
        assertTrue(log, log.contains("\"aborted_reason\":\"job_canceled\""));
        assertTrue(told("canceljob " + job));
        waitFor("the message", new Callable<Boolean>() {
            public Boolean call() {
                return told("showmessage ");
            }
        });
        // num_surfaces in the job log is the count of pages made before the cancel; it must lie
        // between 1 and 9 of the 10 asked for.
        Matcher pages = Pattern.compile("\"num_surfaces\":(\\d+)").matcher(log);
        assertTrue(pages.find());
        int done = Integer.parseInt(pages.group(1));
        assertTrue(log, done > 0 && done < 10);
        // una is charged only for those pages at 0.10 each, e.g. 4 pages lower her balance by
        // 0.40.
        waitForUser("una", before - done * 0.10);
    }

    @Test
    public void printScanAndFaxAreChargedAndTheLastJobSurvivesARestart() throws Exception {
        login("alice");
        open(P + "/device_function/button");
        double before = pms.accountBalance("101");
        open(accountLink(open(P + "/select_account_order"), "Marketing"));
        int print = printer.print(2, true);
        assertTrue(printer.job(print, 10000).contains("\"state\":\"done\""));
        int scan = printer.scan(3);
        assertTrue(printer.job(scan, 10000).contains("\"state\":\"done\""));
        final int fax = printer.fax(2);
        assertTrue(printer.job(fax, 10000).contains("\"state\":\"done\""));
        // 2 × 0.50 + 3 × 0.05 + 2 × 0.20 = 1.55 in total for the print, the scan and the fax.
        waitForAccount("101", before - 2 * 0.50 - 3 * 0.05 - 2 * 0.20);

        // a restarted app reads the sealed job store again: load the class anew and look
        waitFor("job store holding " + fax, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The stored value is compared as text, so it matches whatever type the store
                // holds the job id in.
                return ("" + fax).equals(String.valueOf(storedJobs().get(printer.deviceId)));
            }
        });
    }

    @Test
    public void jobStoreKeepsTheNewestJobWhenAnOlderOneCompletesAfterIt() {
        // a sweep walks the job log from the newest entry back, so it completes 8102 before 8101
        Device device = new Device();
        device.deviceCommon1.deviceIDHello = "X1A0000099";
        PrinterNotification.getInstance().putCompleteJobID(device, 8102);
        PrinterNotification.getInstance().putCompleteJobID(device, 8101);
        // Completing 8101 after 8102 must leave 8102 as the device's stored job.
        assertEquals(8102, PrinterNotification.getInstance().getCompleteJobID(device));
    }

    private static Map<?, ?> storedJobs() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent is the system loader's parent, so the app classes are not found there and are
        // loaded anew from the class path, running PrinterNotification's static initializer again.
        URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        try {
            Field store = Class.forName(PrinterNotification.class.getName(), true, fresh).getDeclaredField("completeJobMap");
            store.setAccessible(true);
            // completeJobMap is static, so the field is read with a null instance.
            return (Map<?, ?>) store.get(null);
        } finally {
            // Closing the loader after the read is fine: the map already fetched stays usable.
            fresh.close();
        }
    }

    @Test
    public void heldJobIsChargedToTheAccountChosenForIt() throws Exception {
        login("walt");
        double before = pms.accountBalance("201");
        open(P + "/held_job");
        open(P + "/held_job_order_v22");
        // No jobs are selected; the held job page must list Report.pdf.
        assertTrue(open(P + "/held_job_doc_v22/button/0", "selectAllState", "false", "selectGrayscaleState", "false",
                "selectDuplexState", "false", "selectedJobsIndices", "").contains("Report.pdf"));
        open(P + "/held_job_detail_select_account/button", "pages", "NOT_EDITABLE", "copies", "1", "duplexMode", "false",
                "colorMode", "false");
        String detail = open(accountLink(open(P + "/select_account_order"), "Research"));
        assertTrue(detail, detail.contains("<td>Research</td>"));

        open(P + "/held_job_detail_print_v22/button", "pages", "NOT_EDITABLE", "copies", "1", "duplexMode", "false",
                "colorMode", "false");
        // 4 × 0.10 = 0.40 is charged to account 201, chosen for this job, and the server must mark
        // job 8501 RELEASED.
        waitForAccount("201", before - 4 * 0.10);
        assertEquals("RELEASED", pms.jobState("8501"));
    }

    @Test
    public void menuShowsTheFunctionsTheUserMayUse() {
        login("alice");
        for (String path : new String[] { "/menu_function", "/menu_function_clear_jobs" }) {
            String menu = open(P + path);
            // The closing quote after held_job makes the check match that exact link and not a
            // longer path that starts with it.
            assertTrue(menu, menu.contains(P + "/held_job\"") && menu.contains(P + "/device_function/button")
                    && menu.contains(P + "/select_account/scan_function") && menu.contains(P + "/logout/button"));
        }
    }
}
