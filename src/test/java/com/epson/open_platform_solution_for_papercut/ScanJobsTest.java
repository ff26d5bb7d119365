package com.epson.open_platform_solution_for_papercut;

import static com.epson.open_platform_solution_for_papercut.Stands.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * Integrated scanning at the panel: pick a scan action and edit its fields and settings; scan to
 * the app's FTP receiver, scan more pages and send the file to the print-management server; a
 * jammed feeder. Printer 127.0.0.8 (device X1A0000008), user sam, who has the actions "Scan to my
 * folder" and "Email to me".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScanJobsTest {
    private static final String APP = "/epson-ops-papercut";
    private static PmsServer pms;
    private static PrinterStub printer;

    @BeforeClass
    public static void start() throws Exception {
        pms = Stands.pms();
        printer = Stands.printer("127.0.0.8");
    }

    private static String get(String path) {
        return Stands.get(printer, path);
    }

    private static String post(String path, String... kv) {
        return Stands.post(printer, path, kv);
    }

    /** Waits until the printer has been switched to a page whose URL contains path. */
    private static void waitFor(String path) throws InterruptedException {
        // Polls up to 40 times at 250 ms, about 10 seconds, and then fails with the URL actually
        // shown.
        for (int i = 0; i < 40 && !printer.pageUrl().contains(APP + path); i++) Thread.sleep(250);
        assertTrue(printer.pageUrl(), printer.pageUrl().contains(APP + path));
    }

    /** Logs sam in afresh and opens his scan actions. */
    private static String scanActions() {
        printer.openPanel();  // logs out whoever is in; the first time, the app also configures the printer
        printer.openPanel();
        post("/login_username/input", "username", "sam", "password", "sam-pw");
        // The list of scan actions is reached through the account-selection path.
        return get("/select_account/scan_function");
    }

    @Test
    public void a_pickActionAndEditIt() {
        String list = scanActions();
        assertTrue(list, list.contains(">Scan to my folder<") && list.contains(">Email to me<"));
        // The action at index 1 must show sam's address and the default value of input_2.
        String details = get("/scan_actions/item/1");
        assertTrue(details, details.contains("sam@example.test") && details.contains("name=\"input_2\" value=\"Scanned document\""));
        // The edited fields go along with the settings button, so they must survive the trip; on
        // the settings page, "_on" marks the chosen value of each setting.
        String settings = post("/scan_details/input", "input_2", "Invoices", "input_3", "inv-may", "settings_button", text(printer, "settings"));
        assertTrue(settings, settings.contains("_on\">200<") && settings.contains("_on\">Grayscale<"));
        // Choosing option 2 of setting 3 turns on Landscape.
        assertTrue(get("/scan_settings/item/3/2").contains("_on\">Landscape<"));
        details = get("/scan_settings/back");
        // Back on the details page, the edited values and the new orientation must show.
        assertTrue(details, details.contains("value=\"Invoices\"") && details.contains("value=\"inv-may\"")
                && details.contains("Auto Landscape"));
    }

    @Test
    public void b_scanMorePagesAndSend() throws InterruptedException {
        scanActions();
        get("/scan_actions/item/0");
        // The balance and the count of received files are saved first, so only this scan's charge
        // and file are compared.
        double before = pms.balance("sam");
        int files = pms.receivedFiles().size();
        // With promptMorePage on, the printer stops after each batch and offers to scan more
        // pages.
        String page = post("/scan_details/input", "input_2", "report-q3", "promptMorePage", "on", "button_name", text(printer, "start"));
        assertTrue(page, page.contains(text(printer, "scanning")));
        // The update step's number rises from 2 to 4 after the second batch, and 4 is the page
        // count charged below at 0.05 each: 4 * 0.05 = 0.20.
        waitFor("/scan_more/update/2");
        // The printer is told to scan into the app's FTP folder named after its device id.
        assertTrue(printer.told().contains("tofolder ftp://127.0.0.1/X1A0000008/"));
        get("/scan_more/button");
        waitFor("/scan_more/update/4");
        get("/send_scan/button");
        waitFor("/message_timeout");
        assertTrue(printer.pageHtml().contains(text(printer, "scan_sent")));
        assertTrue(printer.told().contains("ftp: stored epson0001.pdf in ftp://127.0.0.1/X1A0000008/"));
        // The charge reaches the server after the send, so the balance is polled for up to about
        // 10 seconds.
        for (int i = 0; i < 40 && pms.balance("sam") == before; i++) Thread.sleep(250);
        assertEquals(before - 4 * 0.05, pms.balance("sam"), 0.001);
        List<Map.Entry<String, byte[]>> received = new ArrayList<Map.Entry<String, byte[]>>(pms.receivedFiles().entrySet());
        assertEquals(files + 1, received.size());
        // The new file is taken at index files, the position just after those present before the
        // scan.
        Map.Entry<String, byte[]> file = received.get(files);
        // The first five bytes must be the PDF header.
        assertTrue(file.getKey().endsWith("/epson0001.pdf") && new String(file.getValue(), 0, 5).equals("%PDF-"));
        String events = pms.events().toString();
        assertTrue(events.contains("started by sam on D") && events.contains("[filename=report-q3]"));
        // The first path segment of the stored file's key must appear in the server's completion
        // event.
        assertTrue(events.contains(file.getKey().split("/")[0] + " COMPLETED: 1 file(s)"));
        // After sending, the device's FTP sub-folder must no longer exist.
        assertFalse(new File(UtilFtp.getSubFtpDir("X1A0000008")).exists());
    }

    @Test
    public void c_feederJammed() throws InterruptedException {
        scanActions();
        get("/scan_actions/item/0");
        int told = printer.told().size();
        // The next scan fails with a jammed feeder.
        printer.failNextScan("paper_jam_adf");
        String page = post("/scan_details/input", "input_2", "jam", "button_name", text(printer, "start"));
        // Polls the processing page up to 20 times at 250 ms until the jam text appears.
        for (int i = 0; i < 20 && !page.contains(text(printer, "paper_jam")); i++) {
            Thread.sleep(250);
            page = get("/processing_with_string");
        }
        assertTrue(page, page.contains(text(printer, "paper_jam")) && page.contains(APP + "/scan_settings/back"));
        // Only messages told since this test began: the folder was set, but no file was stored.
        String said = printer.told().subList(told, printer.told().size()).toString();
        assertTrue(said, said.contains("tofolder ftp://127.0.0.1/X1A0000008/") && !said.contains("ftp: stored"));
        // Going back from the jam keeps the file name entered for the failed scan.
        assertTrue(get("/scan_settings/back").contains("value=\"jam\""));
    }
}
