/*
 * Stand-in for the print-management server, used to run and test this app on one machine.
 * Listens on 127.0.0.1:9191 and serves XML-RPC at /rpc/api/xmlrpc (PmsApi), the held-job REST
 * endpoints under /device-api/v2/ (PmsRest) and a read-only status page at /status (JSON).
 * State comes from one data file (default stubs/pms-data.json) and is kept in memory only.
 *
 * Run: java -cp <app classpath> stubs.pms.PmsServer [data file]
 */
package stubs.pms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

public class PmsServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 9191;

    private final PmsApi api;
    private final Server server;

    public static void main(String[] args) throws Exception {
        // Without a logging config the libraries would log at DEBUG; keep stdout for this server's events.
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        start(args.length > 0 ? args[0] : "stubs/pms-data.json").server.join();
    }

    /** Loads the data file and starts listening; stop() ends it. */
    public static PmsServer start(String dataFile) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        PmsServer pms = new PmsServer(new Gson().fromJson(json, PmsData.class));
        try {
            pms.server.start();
        } catch (Exception e) {
            pms.server.stop(); // e.g. port in use: end the threads already started
            throw e;
        }
        pms.api.log("print-management stand-in listening on http://" + HOST + ":" + PORT + " (data " + dataFile + ")");
        return pms;
    }

    private PmsServer(PmsData data) {
        api = new PmsApi(data);
        final PmsRest rest = new PmsRest(api);
        final XmlRpcServletServer rpc = new XmlRpcServletServer();
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setEncoding("UTF-8");
        rpc.setConfig(config);
        rpc.setHandlerMapping(api);
        rpc.setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable t) {
                api.log("XML-RPC fault: " + message);
                if (!(t instanceof XmlRpcException)) {
                    t.printStackTrace();
                }
            }
        });

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(HOST);
        connector.setPort(PORT);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                String path = req.getPathInfo() == null ? "" : req.getPathInfo();
                PmsApi.caller.set(req.getRemoteAddr());
                if (path.equals("/rpc/api/xmlrpc")) {
                    rpc.execute(req, resp);
                } else if (path.startsWith("/device-api/v2/")) {
                    rest.handle(req, resp, path.substring("/device-api/v2/".length()));
                } else if (path.equals("/status") && req.getMethod().equals("GET")) {
                    resp.setContentType("application/json;charset=UTF-8");
                    resp.getWriter().write(new GsonBuilder().setPrettyPrinting().create().toJson(status()));
                } else {
                    resp.sendError(404);
                }
            }
        }), "/*");
        server.setHandler(context);
    }

    public void stop() throws Exception {
        server.stop();
        api.log("print-management stand-in stopped");
    }

    /** Listens again on the same port after stop(), with the state kept. */
    public void restart() throws Exception {
        server.start();
        api.log("print-management stand-in listening again");
    }

    // ---- state for tests and the status page ----

    public double balance(String userName) {
        synchronized (api) {
            return api.user(userName).balance;
        }
    }

    public double accountBalance(String accountId) {
        synchronized (api) {
            return api.account(accountId).balance;
        }
    }

    /** Makes the next call of the XML-RPC method (e.g. "authenticateUserWithPassword") fail with a server fault. */
    public void failNext(String method) {
        synchronized (api) {
            api.failNext = method;
        }
    }

    /** HELD, RELEASED or CANCELLED. */
    public String jobState(String jobId) {
        synchronized (api) {
            return api.job(jobId).state;
        }
    }

    /** Received scan files by "scanJobId/file name". */
    public Map<String, byte[]> receivedFiles() {
        synchronized (api) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (PmsApi.ScanJob job : api.scanJobs.values()) {
                for (Map.Entry<String, byte[]> f : job.files.entrySet()) {
                    files.put(job.id + "/" + f.getKey(), f.getValue());
                }
            }
            return files;
        }
    }

    /** Sets a config value of the registered device of that name, as an administrator would. */
    public void setDeviceConfig(String deviceName, String key, String value) {
        synchronized (api) {
            for (PmsApi.Device d : api.devices.values()) {
                if (d.name.equals(deviceName)) {
                    api.setConfig(d, key, value);
                }
            }
        }
    }

    public List<String> events() {
        synchronized (api) {
            return new ArrayList<>(api.events);
        }
    }

    private Map<String, Object> status() {
        synchronized (api) {
            List<String> users = new ArrayList<>();
            for (PmsData.User u : api.data.users) {
                users.add(u.userName + " " + api.money(u.balance) + (u.restricted ? " restricted" : "") + ", cards " + u.cards
                        + (u.pin.isEmpty() ? ", no PIN" : ""));
            }
            List<String> accounts = new ArrayList<>();
            for (PmsData.Account a : api.data.sharedAccounts) {
                accounts.add(a.id + " " + a.fullName() + " " + api.money(a.balance) + (a.restricted ? " restricted" : ""));
            }
            List<String> jobs = new ArrayList<>();
            for (PmsData.Job j : api.data.jobs) {
                jobs.add(j.jobId + " " + j.owner + " \"" + j.documentName + "\" " + j.state + ": " + j.pages + " page(s) x " + j.copies
                        + ", " + j.paperSize + (j.duplex ? " duplex" : "") + (j.grayscale ? " grayscale" : " color") + ", account "
                        + (j.account.isEmpty() ? "personal" : j.account) + ", " + api.money(api.jobCost(j)));
            }
            List<Object> devices = new ArrayList<>();
            for (PmsApi.Device d : api.devices.values()) {
                devices.add(PmsApi.struct("id", d.id, "name", d.name, "status", d.status, "locale", d.locale,
                        "capabilities", d.capabilities.keySet(), "config", d.config));
            }
            List<String> transactions = new ArrayList<>();
            for (PmsApi.Txn t : api.transactions.values()) {
                if (t.completed) {
                    transactions.add(t.id + " " + t.deviceId + " " + t.user + " account " + (t.account.isEmpty() ? "personal" : t.account)
                            + ": " + t.jobs + " " + api.money(t.cost) + (t.comment.isEmpty() ? "" : " \"" + t.comment + "\"")
                            + (t.invoiced ? " invoiced" : ""));
                }
            }
            List<String> scans = new ArrayList<>();
            for (PmsApi.ScanJob s : api.scanJobs.values()) {
                Map<String, Integer> files = new LinkedHashMap<>();
                s.files.forEach((name, bytes) -> files.put(name, bytes.length));
                scans.add(s.id + " " + s.deviceId + " " + s.user + " \"" + s.action + "\" to " + s.destination + " [" + s.settings + "] "
                        + s.status + ", files (bytes) " + files);
            }
            return PmsApi.struct("users", users, "sharedAccounts", accounts, "jobs", jobs, "devices", devices,
                    "completedTransactions", transactions, "scanJobs", scans, "events", api.events);
        }
    }
}
