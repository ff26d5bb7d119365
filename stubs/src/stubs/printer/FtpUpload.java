/*
 * Stand-in for a printer (a device this machine lacks), used to run and test this app on one
 * machine. This is the printer's scan-to-folder upload: a minimal FTP client (passive mode) that
 * stores one file, connecting from the printer's address.
 */
package stubs.printer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

class FtpUpload {
    /** A one-page PDF. */
    static final byte[] PDF = ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);

    /** Stores data as name in the folder of the ftp:// destination; returns null, or what went wrong. */
    static String store(String localAddress, String destination, int port, String user, String password, String name, byte[] data) {
        URI dest = URI.create(destination);
        try (Socket s = connect(localAddress, dest.getHost(), port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            expect(in, "220");
            cmd(in, out, "USER " + user, "331");
            cmd(in, out, "PASS " + password, "230");
            cmd(in, out, "TYPE I", "200");
            String dir = dest.getPath() == null || dest.getPath().isEmpty() ? "/" : dest.getPath();
            cmd(in, out, "CWD " + dir, "250");
            String pasv = cmd(in, out, "PASV", "227");
            String[] n = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
            String host = n[0] + "." + n[1] + "." + n[2] + "." + n[3];
            try (Socket d = connect(localAddress, host, Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()))) {
                cmd(in, out, "STOR " + name, "1");
                OutputStream o = d.getOutputStream();
                o.write(data);
                o.flush();
            }
            expect(in, "226");
            cmd(in, out, "QUIT", "221");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    static Socket connect(String local, String host, int port) throws Exception {
        Socket s = new Socket();
        s.bind(new InetSocketAddress(local, 0));
        s.connect(new InetSocketAddress(host, port), 10000);
        s.setSoTimeout(30000);
        return s;
    }

    static String cmd(BufferedReader in, Writer out, String line, String code) throws Exception {
        out.write(line + "\r\n");
        out.flush();
        return expect(in, code);
    }

    /** Reads a (possibly multi-line) reply and checks that it starts with code. */
    static String expect(BufferedReader in, String code) throws Exception {
        String l = in.readLine();
        while (l != null && l.length() > 3 && l.charAt(3) == '-') {
            String c = l.substring(0, 3);
            do l = in.readLine(); while (l != null && !(l.startsWith(c) && (l.length() == 3 || l.charAt(3) == ' ')));
        }
        if (l == null || !l.startsWith(code)) throw new Exception("FTP: expected " + code + ", got " + l);
        return l;
    }
}
