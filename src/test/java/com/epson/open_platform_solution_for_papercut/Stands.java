package com.epson.open_platform_solution_for_papercut;

import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.util.HtmlUtils;

import stubs.pms.PmsServer;
import stubs.printer.PrinterStub;

/**
 * Starts, once per test run, the print-management stand-in, the program as main() starts it (from
 * the repository root, with ./application.yml), and stand-in printers on loopback addresses.
 */
public class Stands {
    private static PmsServer pms;
    private static final Map<String, PrinterStub> printers = new HashMap<String, PrinterStub>();

    public static synchronized PmsServer pms() throws Exception {
        if (pms == null) {
            pms = PmsServer.start("stubs/pms-data.json");
            EpsonOpenPlatformSolutionForPaperCut.main(new String[0]);
            waitForPort("127.0.0.1", 8080);
        }
        return pms;
    }

    /** A printer on its own loopback address; the flags are those of PrinterStub.main. */
    public static synchronized PrinterStub printer(String address, String... flags) throws Exception {
        pms();
        PrinterStub printer = printers.get(address);
        if (printer == null) {
            String[] args = new String[flags.length + 2];
            args[0] = address;
            args[1] = "--no-snmp";
            System.arraycopy(flags, 0, args, 2, flags.length);
            printer = PrinterStub.start(args);
            printers.put(address, printer);
        }
        return printer;
    }

    /** Opens a panel page (path below /epson-ops-papercut) on printer p. */
    public static String get(PrinterStub p, String path) {
        return follow(p, p.panel("GET", "/epson-ops-papercut" + path, null));
    }

    /** Posts the form key, value, key, value... to a panel page on printer p. */
    public static String post(PrinterStub p, String path, String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return follow(p, p.panel("POST", "/epson-ops-papercut" + path, m));
    }

    /** A text of the panel as the app shows it to printer p, formatted with args. */
    public static String text(PrinterStub p, String key, Object... args) {
        Device device = DeviceManager.getInstance().searchRegisteredDeviceByIP(p.address);
        return HtmlUtils.htmlEscape(String.format(device.messageSource.getMessage(key), args));
    }

    /** The step pages move the panel on by script; the panel browser here does it by hand. */
    private static String follow(PrinterStub p, String html) {
        Matcher m = Pattern.compile("var t = '([^']+)'").matcher(html);
        return m.find() ? p.panel("GET", m.group(1), null) : html;
    }

    static void waitForPort(String host, int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(host, port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException(host + ":" + port + " does not answer");
    }
}
