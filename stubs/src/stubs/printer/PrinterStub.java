/*
 * Stand-in for a printer (a device this machine lacks), used to run and test this app on one
 * machine. It serves the printer API on <address>:8090, sends its panel-browser and notification
 * requests to the app from <address>, and takes what a person at the printer would do through a
 * small control port, <address>:8091.
 *
 *   java ... stubs.printer.PrinterStub 127.0.0.2 [--app http://127.0.0.1:8080] [--sfp]
 *        [--panel 800x480|1024x600] [--id X1A0000002] [--eop 1.3] [--admin-password PW]
 *        [--api-port 8090] [--control-port 8091] [--page-ms 300] [--name NAME] [--no-snmp]
 */
package stubs.printer;

import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloError;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloKey;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.destination;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobtype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.snmp4j.Snmp;

public class PrinterStub {
    public final String address, app, deviceId, userAgent;
    final long pageMs;
    final PrinterState state;
    final Server server = new Server();
    final CloseableHttpClient http;
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4);
    final Thread notifier;
    Snmp snmp;
    volatile boolean running = true;
    volatile String pageUrl = "", pageHtml = "";

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.WARN);
        start(args);
    }

    /** Starts a printer; the arguments are those of main. */
    public static PrinterStub start(String... args) throws Exception {
        return new PrinterStub(args);
    }

    PrinterStub(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<String, String>();
        String addr = "127.0.0.2";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--sfp") || args[i].equals("--no-snmp")) o.put(args[i].substring(2), "true");
            else if (args[i].startsWith("--")) o.put(args[i].substring(2), args[++i]);
            else addr = args[i];
        }
        address = addr;
        app = opt(o, "app", "http://127.0.0.1:8080");
        deviceId = opt(o, "id", String.format("X1A%07d", Integer.parseInt(addr.substring(addr.lastIndexOf('.') + 1))));
        userAgent = "Mozilla/5.0 (Linux) EOP/" + opt(o, "eop", "1.3") + " DeviceID/" + deviceId;
        pageMs = Long.parseLong(opt(o, "page-ms", "300"));
        String[] panel = opt(o, "panel", "800x480").split("x");
        state = new PrinterState(this, deviceId, Integer.parseInt(panel[0]), Integer.parseInt(panel[1]), o.containsKey("sfp"), app,
                opt(o, "admin-password", ""));

        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
        pool.setMaxTotal(20);
        pool.setDefaultMaxPerRoute(10);
        http = HttpClients.custom().setConnectionManager(pool).setUserAgent(userAgent).setRedirectStrategy(new LaxRedirectStrategy())
                .setDefaultRequestConfig(RequestConfig.custom().setLocalAddress(InetAddress.getByName(address))
                        .setConnectTimeout(10000).setSocketTimeout(120000).build())
                .build();

        final int apiPort = Integer.parseInt(opt(o, "api-port", "8090"));
        for (int port : new int[] { apiPort, Integer.parseInt(opt(o, "control-port", "8091")) }) {
            ServerConnector c = new ServerConnector(server);
            c.setHost(address);
            c.setPort(port);
            server.addConnector(c);
        }
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
                base.setHandled(true);
                if (req.getLocalPort() == apiPort) api(req, resp);
                else control(target, req, resp);
            }
        });
        server.start();
        notifier = new Thread(this::notifyLoop, "printer-notifier-" + address);
        notifier.setDaemon(true);
        notifier.start();
        if (!o.containsKey("no-snmp")) {
            try {
                snmp = SnmpName.start(address, opt(o, "name", deviceId));
            } catch (Exception e) {
                log("no SNMP responder on " + address + ":161: " + e);
            }
        }
        log("printer " + deviceId + (state.sfp ? " (native screen)" : "") + " panel " + state.width + "x" + state.height
                + ", API on " + address + ":" + apiPort + ", control on " + address + ":" + opt(o, "control-port", "8091") + ", app " + app);
    }

    static String opt(Map<String, String> o, String k, String d) {
        return o.containsKey(k) ? o.get(k) : d;
    }

    void log(String s) {
        System.out.println("[printer " + address + "] " + s);
    }

    void later(long ms, Runnable r) {
        timer.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    // ---- printer API ----
    void api(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = read(req.getInputStream());
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (req.getQueryString() != null) {
            for (String kv : req.getQueryString().split("&")) {
                int i = kv.indexOf('=');
                // percent-decoding only: the app does not encode '+'
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1).replace("+", "%2B"), "UTF-8"));
            }
        }
        String out;
        try {
            out = state.api(req.getRequestURI(), q, body);
        } catch (Exception e) {
            log("api " + req.getRequestURI() + ": " + e);
            out = PrinterState.error(HelloError.ERR_PARAM, null).toString();
        }
        log("api " + req.getRequestURI() + " " + body + " -> " + (out == null ? "404" : out.length() > 300 ? out.substring(0, 300) + "..." : out));
        if (out == null) {
            resp.sendError(404);
            return;
        }
        resp.setContentType("application/json; charset=UTF-8");
        resp.getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- notifications ----
    void notifyLoop() {
        long sent = -1;
        while (running) {
            String url;
            try {
                synchronized (state) {
                    while (running && (state.dirty.isEmpty() || state.changes == sent || state.notificationUrl().isEmpty())) state.wait(1000);
                    sent = state.changes;
                    url = state.notificationUrl();
                }
                sendNotification(url);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** POSTs an empty notification to url from the printer's address; returns when the app has answered. */
    void sendNotification(String url) {
        if (!running) return;
        try (CloseableHttpResponse r = http.execute(new HttpPost(url))) {
            log("notified " + url + " -> " + r.getStatusLine().getStatusCode() + " " + EntityUtils.toString(r.getEntity()));
        } catch (IOException e) {
            log("notification to " + url + " failed: " + e);
        }
    }

    // ---- panel browser ----
    void follow(final String url) {
        timer.execute(() -> panel("GET", url, null));
    }

    /** Opens a page of the app on the printer's panel (path or absolute URL); returns its HTML, or null if the app can't be reached. */
    public String panel(String method, String path, Map<String, String> params) {
        String url = path.startsWith("http") ? path : app + path;
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        if (params != null) for (Map.Entry<String, String> e : params.entrySet()) form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        HttpRequestBase r;
        if ("POST".equalsIgnoreCase(method)) {
            HttpPost p = new HttpPost(url);
            p.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            r = p;
        } else {
            r = new HttpGet(form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(form, StandardCharsets.UTF_8));
        }
        HttpClientContext ctx = HttpClientContext.create();
        try (CloseableHttpResponse resp = http.execute(r, ctx)) {
            List<URI> moved = ctx.getRedirectLocations();
            String html = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            pageUrl = moved == null || moved.isEmpty() ? url : moved.get(moved.size() - 1).toString();
            pageHtml = html;
            log("panel " + method + " " + url + " -> " + resp.getStatusLine().getStatusCode() + " " + pageUrl);
            return html;
        } catch (IOException e) {
            log("panel " + method + " " + url + " failed: " + e);
            return null;
        }
    }

    public String openPanel() { return panel("GET", "/epson-ops-papercut", null); }
    public String pageUrl() { return pageUrl; }
    public String pageHtml() { return pageHtml; }

    // ---- what a person at the printer does ----
    /** Touches a card; hex is the card number (e.g. "0a1b2c3d"), the app sees the same hex. */
    public void touchCard(String hex) { state.touchCard(hex); }

    public int copy(int pages, boolean color, boolean duplex) { return job(jobtype.COPY.toString(), pages, color, duplex, null); }
    public int print(int pages, boolean color) { return job(jobtype.MEM_PRINT.toString(), pages, color, false, null); }
    /** Scan from the native screen, to e-mail. */
    public int scan(int pages) { return job(jobtype.SCAN.toString(), pages, true, false, "email"); }
    public int fax(int pages) { return job(jobtype.SCAN.toString(), pages, false, false, destination.FAX.toString()); }

    int job(String type, int pages, boolean color, boolean duplex, String dest) {
        Object r = state.userJob(type, pages, color, duplex, dest);
        if (r instanceof String) throw new IllegalStateException((String) r);
        return (Integer) r;
    }

    public void wake() {
        synchronized (state) {
            state.system = deviceState.WAKE.toString();
            state.dirty(HelloKey.DEVICE_STATE.toString());
        }
    }

    /** A native-screen printer boots: it calls the app's setup URL, then reports its boot state. */
    public void sfpBoot() {
        state.boot();
        String u = state.notificationUrl();
        u = u.isEmpty() ? app + "/" : u.substring(0, u.lastIndexOf('/') + 1);
        log("boot");
        sendNotification(u + "epson-ops-papercut-notification-sfp-configure");
        state.dirty(HelloKey.IDCARD_STATE.toString(), HelloKey.NATIVE_SCREEN_AUTH.toString());
    }

    public void sfpLogin(String user, String password) { state.sfpLogin(user, password); }
    /** Types an ID number and PIN (either may be empty; a PIN alone answers the app's PIN request). */
    public void sfpId(String id, String pin) { state.sfpId(id, pin); }

    /** Pages per scanned batch of an integrated scan. */
    public void setScanPages(int n) { synchronized (state) { state.scanPages = n; } }
    /** Makes the next integrated scan fail with reason "adf_out" or "paper_jam_adf". */
    public void failNextScan(String reason) { synchronized (state) { state.scanFail = reason; } }

    // ---- what the printer was told, and its state ----
    public List<String> told() { synchronized (state.told) { return new ArrayList<String>(state.told); } }
    public String state() { return state.snapshot().toString(); }
    public boolean loggedIn() { synchronized (state) { return state.loggedIn; } }
    public String accessToken() { return state.accessToken(); }

    /** The job as a job_log entry once it has ended, waiting up to waitMs; else its job_state entry ("{}" if unknown). */
    public String job(int id, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        synchronized (state) {
            while (true) {
                for (PrinterState.Job j : state.log) if (j.id == id) return j.json(true).toString();
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    PrinterState.Job j = state.find(id);
                    return j == null ? "{}" : j.json(false).toString();
                }
                state.wait(left);
            }
        }
    }

    public void stop() throws Exception {
        running = false;
        notifier.interrupt();
        timer.shutdownNow();
        server.stop();
        http.close();
        if (snmp != null) snmp.close();
        log("stopped");
    }

    // ---- control port ----
    void control(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) p.put(e.getKey(), e.getValue()[0]);
        String out = "{\"ok\":true}", type = "application/json";
        try {
            switch (path) {
                case "/panel":
                    String method = p.containsKey("method") ? p.remove("method") : "GET";
                    out = panel(method, p.remove("path"), p);
                    if (out == null) throw new IllegalStateException("the app could not be reached");
                    type = "text/html";
                    resp.setHeader("X-Page-URL", pageUrl);
                    break;
                case "/card": case "/sfp/card": touchCard(p.get("id")); break;
                case "/copy": out = jobReply(copy(num(p, "pages"), bool(p, "color"), bool(p, "duplex"))); break;
                case "/print": out = jobReply(print(num(p, "pages"), bool(p, "color"))); break;
                case "/scan": out = jobReply(scan(num(p, "pages"))); break;
                case "/fax": out = jobReply(fax(num(p, "pages"))); break;
                case "/job": out = job(num(p, "id"), p.containsKey("wait") ? Long.parseLong(p.get("wait")) : 0); break;
                case "/wake": wake(); break;
                case "/sfp/boot": sfpBoot(); break;
                case "/sfp/login": sfpLogin(p.get("user"), p.get("password")); break;
                case "/sfp/id": sfpId(p.get("id"), p.get("pin")); break;
                case "/set":
                    if (p.containsKey("scanpages")) setScanPages(num(p, "scanpages"));
                    if (p.containsKey("scanfail")) failNextScan(p.get("scanfail"));
                    break;
                case "/state": out = state(); break;
                case "/told": out = String.join("\n", told()) + "\n"; type = "text/plain"; break;
                case "/screen": out = pageUrl + "\n" + pageHtml; type = "text/plain"; break;
                default: resp.sendError(404); return;
            }
        } catch (IllegalStateException e) {
            resp.setStatus(409);
            out = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            resp.setStatus(400);
            out = "{\"error\":\"" + e + "\"}";
        }
        resp.setContentType(type + "; charset=UTF-8");
        resp.getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
    }

    static String jobReply(int id) { return "{\"job_id\":" + id + "}"; }
    static int num(Map<String, String> p, String k) { return p.containsKey(k) ? Integer.parseInt(p.get(k)) : 1; }
    static boolean bool(Map<String, String> p, String k) { return "true".equals(p.get(k)) || "color".equals(p.get(k)) || "1".equals(p.get(k)); }
}
