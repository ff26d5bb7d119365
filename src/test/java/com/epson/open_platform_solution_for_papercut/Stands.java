package com.epson.open_platform_solution_for_papercut;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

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
