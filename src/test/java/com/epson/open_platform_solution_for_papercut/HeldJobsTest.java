package com.epson.open_platform_solution_for_papercut;

import static com.epson.open_platform_solution_for_papercut.Stands.get;
import static com.epson.open_platform_solution_for_papercut.Stands.post;
import static com.epson.open_platform_solution_for_papercut.Stands.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * Held print jobs at the panel (print job settings can be changed): list, details, print one /
 * selected / all, cancel, change settings, release on login, too little credit. Most steps run on
 * an 800x480 printer (127.0.0.5, user heidi, jobs 81xx) and a 1024x600 type-100 printer
 * (127.0.0.6, user ivan, jobs 82xx); g_ uses judy (8301) on both, h_ rolf (84xx) on 127.0.0.5 only.
 * The methods run in name order and consume the jobs in turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeldJobsTest {
    private static PmsServer pms;
    private static PrinterStub[] printers;
    /**
     * Indexed in step with printers: printers[0] goes with heidi and the 810x jobs, printers[1]
     * with ivan and the 820x jobs.
     */
    private static final String[] USERS = {"heidi", "ivan"};
    private static final String[] JOBS = {"810", "820"};

    @BeforeClass
    public static void start() throws Exception {
        pms = Stands.pms();
        // The second printer starts with a 1024x600 panel, which makes it the type-100 printer
        // whose list has no frame.
        printers = new PrinterStub[] {Stands.printer("127.0.0.5"), Stands.printer("127.0.0.6", "--panel", "1024x600")};
    }

    /** Posts the list state (grayscale, duplex, selected indices) as the list page's form does. */
    private static String list(PrinterStub p, String path, boolean gray, boolean duplex, String indices) {
        // Every field goes as a string, and indices is a comma-terminated list such as "3,5,"; an
        // empty string selects nothing.
        return post(p, path, "selectAllState", "false", "selectGrayscaleState", "" + gray, "selectDuplexState", "" + duplex,
                "selectedJobsIndices", indices);
    }

    private static String login(PrinterStub p, String user) {
        p.openPanel();
        // The stub's password for each user is the user name plus "-pw".
        return post(p, "/login_username/input", "username", user, "password", user + "-pw");
    }

    /** The held-job list as the printer shows it (inside the frame, or the top page on type 100). */
    private static String jobs(int i) {
        String top = get(printers[i], "/refresh_job");
        // When the top page only embeds the list frame, the frame's own page is fetched; otherwise
        // the top page already holds the rows.
        return top.contains("iframe_held_job_order") ? get(printers[i], "/held_job_order_v22") : top;
    }

    private static String index(String list, String document) {
        // Captures the digits of the detail button path that sits right before the document name,
        // which is quoted so the dot in "Budget.pdf" matches literally; the test fails if no row
        // matches.
        Matcher m = Pattern.compile("held_job_doc_v22/button/(\\d+)\">" + Pattern.quote(document) + "<").matcher(list);
        assertTrue(document + " not listed", m.find());
        return m.group(1);
    }

    private static String detail(int i, String document) {
        // Opens a job's detail page by posting the list form, with nothing selected, to that job's
        // button path.
        return list(printers[i], "/held_job_doc_v22/button/" + index(jobs(i), document), false, false, "");
    }

    private static String printDetail(int i, String copies, boolean duplex, boolean color) {
        // Pages are sent as NOT_EDITABLE, while duplex and colour go as "true"/"false".
        return post(printers[i], "/held_job_detail_print_v22/button", "pages", "NOT_EDITABLE", "copies", copies,
                "duplexMode", "" + duplex, "colorMode", "" + color);
    }

    private static void assertCharged(String user, double before, double cost) {
        // The tolerance absorbs floating-point error in sums such as 3 * 4 * 0.08.
        assertEquals(before - cost, pms.balance(user), 0.001);
    }

    @Test
    public void a_list() {
        for (int i = 0; i < 2; i++) {
            assertTrue(login(printers[i], USERS[i]).contains("<span>6</span> / <span>24</span>"));
            String list = jobs(i);
            assertTrue(list.contains(">Slides.pdf<") && list.contains("<td>12</td>") && list.contains("$0.96"));
            assertTrue(list.contains(">Poster.pdf<") && list.contains("A3</td>") && list.contains("$2.00"));
            get(printers[i], "/logout/button");
        }
        // type 100: five jobs a page, the arrows move between the pages
        login(printers[1], "ivan");
        String page1 = get(printers[1], "/held_job");
        // Type 100 shows five jobs a page, so Form.pdf sits on page 1 of 2 and Letter.docx only on
        // page 2.
        assertTrue(page1.contains("1/2") && page1.contains(">Form.pdf<") && !page1.contains(">Letter.docx<"));
        String page2 = list(printers[1], "/held_job/down_arrow_v22/button", false, false, "");
        assertTrue(page2.contains("2/2") && page2.contains(">Letter.docx<") && !page2.contains(">Form.pdf<"));
        assertTrue(list(printers[1], "/held_job/up_arrow_v22/button", false, false, "").contains("1/2"));
        get(printers[1], "/logout/button");
    }

    @Test
    public void b_detailsChangeSettingsAndPrint() {
        for (int i = 0; i < 2; i++) {
            login(printers[i], USERS[i]);
            // Budget.pdf is job 1 of each user (8101 / 8201), which the release check below relies
            // on.
            String page = detail(i, "Budget.pdf");
            assertTrue(page, page.contains("<td>Budget.pdf</td>") && page.contains("<td>4</td>") && page.contains("<td>$2.00</td>"));
            // per-copy cost of each colour and sides choice, from the server's cost call
            assertTrue(page.contains("<td>$2.00</td><td>$0.40</td>") && page.contains("<td>$1.80</td><td>$0.32</td>"));
            double before = pms.balance(USERS[i]);
            // Three 2-sided grayscale copies of 4 pages at 0.08 a page cost 3 * 4 * 0.08 = 0.96,
            // the per-copy $0.32 shown for that choice times three.
            printDetail(i, "3", true, false);
            assertEquals("RELEASED", pms.jobState(JOBS[i] + "1"));
            assertCharged(USERS[i], before, 3 * 4 * 0.08);
            get(printers[i], "/logout/button");
        }
        // type 100: the list shows the cost of the selected jobs with grayscale forced
        login(printers[1], "ivan");
        // Only the cost is requested, for Form.pdf with grayscale forced, so job 8205 must stay
        // HELD for f_printAll.
        String page = list(printers[1], "/held_job/job_cost_v22", true, false, index(jobs(1), "Form.pdf") + ",");
        assertTrue(page, page.contains("<span>$0.24</span> (<span>saved</span> <span>$1.11</span>)"));
        assertEquals("HELD", pms.jobState("8205"));
        get(printers[1], "/logout/button");
    }

    @Test
    public void c_printOneFromDetails() {
        for (int i = 0; i < 2; i++) {
            login(printers[i], USERS[i]);
            detail(i, "Slides.pdf");
            double before = pms.balance(USERS[i]);
            // Slides.pdf (job 2) is printed with two copies, yet the charge expected is the $0.96
            // the list showed for it in a_list.
            printDetail(i, "2", true, false);
            assertEquals("RELEASED", pms.jobState(JOBS[i] + "2"));
            assertCharged(USERS[i], before, 0.96);
            get(printers[i], "/logout/button");
        }
    }

    @Test
    public void d_printSelected() {
        for (int i = 0; i < 2; i++) {
            login(printers[i], USERS[i]);
            String list = jobs(i);
            double before = pms.balance(USERS[i]);
            // 127.0.0.5 prints them as grayscale, 127.0.0.6 as 2-sided
            String page = list(printers[i], "/held_job_print_selected/button", i == 0, i == 1,
                    index(list, "Poster.pdf") + "," + index(list, "Memo.txt") + ",");
            assertTrue(page.contains(text(printers[i], "n_printjob_released", 2)));
            assertEquals("RELEASED", pms.jobState(JOBS[i] + "3"));
            assertEquals("RELEASED", pms.jobState(JOBS[i] + "4"));
            assertCharged(USERS[i], before, i == 0 ? 2 * 0.20 + 0.10 : 2 * 0.90 + 0.08);
            assertEquals("HELD", pms.jobState(JOBS[i] + "5"));
            get(printers[i], "/logout/button");
        }
    }

    @Test
    public void e_cancel() {
        login(printers[0], "heidi");
        // On the framed printer the job is cancelled from the list's trash button, on type 100
        // from its detail page; either way Letter.docx is job 6.
        list(printers[0], "/held_job/trash_button", false, false, index(jobs(0), "Letter.docx") + ",");
        assertFalse(get(printers[0], "/held_job_order_v22").contains("Letter.docx"));
        get(printers[0], "/logout/button");
        login(printers[1], "ivan");
        detail(1, "Letter.docx");
        String page = get(printers[1], "/held_job_detail_cancel_v22/button");
        assertTrue(page.contains(">Form.pdf<") && !page.contains("Letter.docx"));
        get(printers[1], "/logout/button");
        assertEquals("CANCELLED", pms.jobState("8106"));
        assertEquals("CANCELLED", pms.jobState("8206"));
    }

    @Test
    public void f_printAll() {
        for (int i = 0; i < 2; i++) {
            // Read before login, because by now only job 5 is left and print-all releases just
            // that one, for 1.35.
            double before = pms.balance(USERS[i]);
            login(printers[i], USERS[i]);
            String released = get(printers[i], "/held_job_print_all/button");
            // Both the helper's singular text and the literal English sentence must appear, so the
            // US text of that key is checked as well.
            assertTrue(released.contains(text(printers[i], "n_printjob_released_singular", 1)));
            assertTrue(released, released.contains("1 print job was released."));
            assertEquals("RELEASED", pms.jobState(JOBS[i] + "5"));
            assertCharged(USERS[i], before, 1.35);
            get(printers[i], "/logout/button");
            // Logging in again after the release must report that no jobs are waiting.
            String menu = login(printers[i], USERS[i]);
            assertTrue(menu, menu.contains(text(printers[i], "no_waiting_jobs")));
            get(printers[i], "/logout/button");
        }
    }

    @Test
    public void g_insufficientCredit() {
        for (int i = 0; i < 2; i++) {
            double before = pms.balance("judy");
            login(printers[i], "judy");
            // judy cannot pay for her job, so print-all is refused.
            assertTrue(get(printers[i], "/held_job_print_all/button").contains(text(printers[i], "insufficient_release_credit")));
            // with changed settings: the server takes the change, but still releases nothing
            detail(i, "Colour brochure.pdf");
            // A changed setting is kept, which the selected option on the detail page shows, yet
            // nothing is released; resetting to the original clears the selection.
            assertTrue(printDetail(i, "1", false, false).contains(text(printers[i], "insufficient_release_credit")));
            assertTrue(get(printers[i], "/held_job_detail").contains("selected=\"selected\""));
            String page = get(printers[i], "/held_job_detail_reset_to_original/button");
            assertTrue(page.contains("<td>Colour brochure.pdf</td>") && !page.contains("selected=\"selected\""));
            get(printers[i], "/logout/button");
            // Checked on each printer: job 8301 stays HELD and judy's balance is unchanged, so the
            // second pass starts from the same state.
            assertEquals("HELD", pms.jobState("8301"));
            assertEquals(before, pms.balance("judy"), 0.001);
        }
    }

    @Test
    public void h_releaseAllOnLogin() throws Exception {
        Device device = DeviceManager.getInstance().searchRegisteredDeviceByIP("127.0.0.5");
        String id = device.deviceCommon1.deviceIDPaperCut;
        DeviceManager.getInstance().getPaperCutServer().setDeviceConfig(id, "system.release-all-on-login", "Y");
        try {
            double before = pms.balance("rolf");
            // Logging in alone releases both of rolf's jobs, charging 2 * 0.10 + 0.50 = 0.70.
            String page = login(printers[0], "rolf");
            assertTrue(page, page.contains(text(printers[0], "n_printjob_released", 2)));
            assertEquals("RELEASED", pms.jobState("8401"));
            assertEquals("RELEASED", pms.jobState("8402"));
            assertCharged("rolf", before, 2 * 0.10 + 0.50);
        } finally {
            DeviceManager.getInstance().getPaperCutServer().setDeviceConfig(id, "system.release-all-on-login", "N");
            get(printers[0], "/logout/button");
        }
    }
}
