/*
 * Stand-in for a printer (a device this machine lacks), used to run and test this app on one
 * machine. This class holds the printer's state and answers its JSON API calls.
 */
package stubs.printer;

import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.BASIC_API;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloError;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloErrorReason;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.HelloKey;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.SCAN_API;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.authorizeAction;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.authorizeState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.changescreenAction;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.destination;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.deviceState;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobaction;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobstate;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.jobtype;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.native_screen_auth;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.scanquery;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps a simulated printer's whole state in memory and answers its JSON API calls from that
 * state. Copy, print and scan jobs advance only through timer callbacks scheduled on the stub
 * (page, batch, upload), so no paper, scanner or panel is involved. Actions of a person at the
 * printer arrive through methods such as userJob, touchCard, sfpLogin and sfpId rather than from
 * hardware.
 */
public class PrinterState {
    static final ObjectMapper M = new ObjectMapper();
    static final String A4 = "iso_a4_210x297mm";

    /** One copy, print, scan or fax job. */
    static class Job {
        int id, seq, pages, done;
        String type, state, tag = "", user, sso, server, paper = A4, docName, dest, folderTo, abortedReason = "", startTime;
        boolean color, duplex, integrated, continuous;
        JsonNode params;

        ObjectNode json(boolean log) {
            ObjectNode j = M.createObjectNode();
            if (log) j.put("sequential_number", seq);
            j.put("job_id", id).put("user_id", user).put("sso_user_id", sso).put("logged_in_server", server);
            if (log) j.put("start_time", startTime);
            j.put("state", state);
            if (log) j.put("aborted_reason", abortedReason);
            j.put("job_type", type);
            int n = (jobtype.MEM_PRINT.toString().equals(type) && !log) ? pages : done;
            j.putArray("surfaces").addObject().put("paper_size", paper).put("two_sided", duplex).put("color", color).put("num_surfaces", n);
            j.put("num_sheets", duplex ? (n + 1) / 2 : n).put("num_impressions", n).put("last_page_size", paper);
            if (docName != null) j.putObject("print_info").put("document_name", docName).put("document_username", sso);
            if (dest != null) {
                ObjectNode si = j.putObject("scan_info").put("destination", dest);
                // Every fax job reports the same fixed fax_to number here, whereas a real fax job
                // carries the number that was actually dialled.
                if (dest.equals(destination.FAX.toString())) si.put("fax_to", "0123456789");
                else if (folderTo != null) si.put("folder_to", folderTo);
                else si.put("email_to", sso);
            }
            j.put("job_tag", tag);
            if (!log) j.put("cancelable", true);
            return j;
        }
    }

    final PrinterStub stub;
    final String deviceId;
    final int width, height;
    final boolean sfp;
    ObjectNode config;
    String printer = deviceState.IDLE.toString(), scanner = deviceState.IDLE.toString();
    String screen = "browser", system = deviceState.WAKE.toString();
    boolean loggedIn;
    String userId = "", ssoUser = "";
    ArrayNode functions = M.createArrayNode();
    final List<Job> active = new ArrayList<Job>(), log = new ArrayList<Job>();
    int nextJobId = (int) (System.currentTimeMillis() / 1000 % 100000000), nextSeq = 1;
    int touchCount;
    String cardValue = "";
    String scanQuery;
    boolean domainListSet;
    String nsaState = native_screen_auth.IDLE.toString(), nsaUser = "", nsaPassword = "", nsaId = "", nsaPin = "", nsaCard = "";
    String awaiting = "";   // what the app asked the native screen for last (pin_for_auth, ...)
    String scanFail;        // one-shot failure reason for the next tofolder
    int scanPages = 2;      // pages per scanned batch
    final LinkedHashSet<String> dirty = new LinkedHashSet<String>();
    long changes;
    final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    static final Map<String, String> PATHS = new HashMap<String, String>();
    static {
        for (BASIC_API a : BASIC_API.values()) PATHS.put(a.toString(), a.name());
        for (SCAN_API a : SCAN_API.values()) PATHS.put(a.toString(), a.name());
    }

    PrinterState(PrinterStub stub, String deviceId, int width, int height, boolean sfp, String app, String adminPassword) {
        this.stub = stub;
        this.deviceId = deviceId;
        this.width = width;
        this.height = height;
        this.sfp = sfp;
        String user = "{\"UserName\":\"\",\"Password\":\"\",\"FuncControlFlag\":[]}";
        String conf = "{\"NetworkSettings\":{\"LDAPServer\":{\"UseLDAPServer\":0,\"AuthMethod\":0}},"
                + "\"SystemSettings\":{\"ControlPanel\":{\"Language\":\"English\"}},"
                + "\"AccessControlSettings\":{\"AccessControlBasic\":0,\"FuncControlFlag\":[],\"AccessControlUserSetting\":[" + user + "," + user + "]},"
                + "\"OpenPlatformSettings\":{\"ProductKey\":{\"Key\":\"STUBKEY\"},\"ServerConnection\":{\"ServerSettings\":[{"
                + "\"InitialWebPageURL\":\"" + (sfp ? "" : app + "/epson-ops-papercut") + "\",\"RepresentativeWebPageURL\":\"\",\"AccessToken\":\"\","
                + "\"NotificationURL\":\"" + (sfp ? app + "/epson-ops-papercut-notification-sfp-configure" : "") + "\",\"NotificationTimeout\":0}],"
                + "\"VerifyCertForBrowser\":1,\"EnableQuotaManagement\":0,\"RedundantConnections\":0,\"AppsLaunchButton\":1,\"InterruptionJob\":0,"
                + "\"DeviceConfigTag\":\"1\",\"LogLimitOperation\":0},\"NativeScreenAuth\":{\"UserIDAuth\":0,\"IDNumberAuth\":0,\"MaskedIDNumber\":0}}}";
        try {
            config = (ObjectNode) M.readTree(conf);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.adminPassword = adminPassword;
    }
    final String adminPassword;

    // ---- configuration accessors ----
    ObjectNode server() {
        return (ObjectNode) config.path("OpenPlatformSettings").path("ServerConnection").path("ServerSettings").path(0);
    }
    synchronized String accessToken() { return server().path("AccessToken").asText(""); }
    synchronized String notificationUrl() { return server().path("NotificationURL").asText(""); }
    String selectedServer() {
        String u = server().path("InitialWebPageURL").asText("");
        return u.isEmpty() ? server().path("NotificationURL").asText("") : u;
    }

    synchronized void dirty(String... sections) {
        for (String s : sections) dirty.add(s);
        changes++;
        notifyAll();
    }

    void tell(String what) {
        told.add(what);
        stub.log(what);
    }

    static ObjectNode error(HelloError e, HelloErrorReason reason) {
        ObjectNode n = M.createObjectNode().put(HelloKey.ERROR.toString(), e.toString());
        if (reason != null) n.put("reason", reason.toString());
        return n;
    }

    // ---- printer API ----
    /** Answers one API call; path is the request path, query the decoded query parameters. */
    synchronized String api(String path, Map<String, String> query, String body) throws Exception {
        String name = PATHS.get(path);
        if (name == null) return null;
        JsonNode in = body == null || body.trim().isEmpty() ? M.createObjectNode() : M.readTree(body);
        String token = query.get("access_token"), pw = query.get("admin_password");
        boolean pwOk = adminPassword.isEmpty() || adminPassword.equals(pw);
        boolean tokOk = token != null && !token.isEmpty() && token.equals(accessToken());
        if (name.equals("getdevicecapabilities")) return capabilities().toString();
        if (name.equals("getconfig")) {
            if (token != null && !tokOk) return error(HelloError.ERR_TOKEN, null).toString();
            return pwOk ? config.toString() : error(HelloError.ERR_PARAM, null).toString();
        }
        if (name.equals("configure")) {
            if (!pwOk) return error(HelloError.ERR_PARAM, null).toString();
            merge(config, in);
            tell("configure: token " + accessToken() + ", notification " + notificationUrl());
            return "{}";
        }
        if (!tokOk) return error(HelloError.ERR_TOKEN, null).toString();
        switch (name) {
            case "checkforupdate": {
                ObjectNode r = M.createObjectNode();
                ArrayNode a = r.putArray("changed_section");
                for (String s : dirty) a.add(s);
                dirty.clear();
                return r.toString();
            }
            case "getdevicedata": return deviceData(in.path("section")).toString();
            case "changescreen": return changescreen(in);
            case "authorize": return authorize(in);
            case "authresult": return authresult(in);
            case "startjob": return startjob(in);
            case "canceljob": return canceljob(in.path("job_id").asInt());
            case "showmessage": tell("showmessage " + in); return "{}";
            case "idcardaccess": return "{}";
            case "getfoldercapabilities": case "getemailcapabilities": return SCAN_CAPABILITIES;
            case "tofolder": return tofolder(in);
            case "nextaction": return nextaction(in);
            default: return error(HelloError.ERR_PARAM, null).toString();
        }
    }

    /** Copies the configure body into the configuration: null keeps the old value, arrays merge by index. */
    static void merge(JsonNode old, JsonNode in) {
        if (old instanceof ObjectNode && in.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = in.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode o = old.get(e.getKey()), v = e.getValue();
                if (v.isNull()) continue;
                if (o != null && (o.isObject() && v.isObject() || o.isArray() && v.isArray())) merge(o, v);
                else ((ObjectNode) old).set(e.getKey(), v);
            }
        } else if (old instanceof ArrayNode && in.isArray()) {
            ArrayNode a = (ArrayNode) old;
            for (int i = 0; i < in.size(); i++) {
                if (i < a.size() && a.get(i).isObject() && in.get(i).isObject()) merge(a.get(i), in.get(i));
                else if (i < a.size()) a.set(i, in.get(i));
                else a.add(in.get(i));
            }
            while (a.size() > in.size()) a.remove(a.size() - 1);
        }
    }

    ObjectNode capabilities() {
        ObjectNode r = M.createObjectNode();
        ObjectNode c = r.putObject(HelloKey.DEVICE_CAPABILITIES.toString());
        // The capabilities are constants: config tag, versions and language are fixed. The
        // physical screen size is derived as 190 microns per pixel (800 pixels give 152000) rather
        // than read from a real panel.
        c.put("device_id", deviceId).put("config_tag", "1").put("platform_version", "1.0").put("firmware_version", "1.0.0")
                .put("setting_language", "en").put("screen_horizontal_pixel", width).put("screen_vertical_pixel", height)
                .put("screen_horizontal_microns", width * 190).put("screen_vertical_microns", height * 190);
        c.putArray("supporting_functions").add("copy").add("scan").add("fax").add("com_print").add("mem_print");
        c.putObject("scan_password_max_size").put("scan_to_folder", 10).put("scan_to_email", 10);
        return r;
    }

    ObjectNode deviceData(JsonNode sections) {
        ObjectNode r = M.createObjectNode();
        for (JsonNode s : sections) {
            String k = s.asText();
            if (k.equals(HelloKey.DEVICE_CAPABILITIES.toString())) r.setAll(capabilities());
            else if (k.equals(HelloKey.DEVICE_STATE.toString()))
                r.putObject(k).put("printer", printer).put("scanner", scanner).put("screen", screen).put("system", system).put("selected_server", selectedServer());
            else if (k.equals(HelloKey.AUTHORIZATION.toString())) {
                ObjectNode a = r.putObject(k).put("state", (loggedIn ? authorizeState.LOGIN : authorizeState.LOGOUT).toString());
                if (loggedIn) {
                    a.put("user_id", userId).put("sso_user_id", ssoUser).put("logged_in_server", selectedServer());
                    a.putArray("available_functions").addAll(functions);
                }
            } else if (k.equals(HelloKey.JOB_STATE.toString())) {
                ArrayNode a = r.putArray(k);
                for (Job j : active) a.add(j.json(false));
            } else if (k.equals(HelloKey.JOB_LOG.toString())) {
                ArrayNode a = r.putArray(k);
                for (Job j : log) a.add(j.json(true));
            } else if (k.equals(HelloKey.IDCARD_STATE.toString()))
                r.putObject(k).put("touch_count", touchCount).put("card_value", cardValue);
            else if (k.equals(HelloKey.QUERY_OPERATION.toString()) && scanQuery != null)
                r.putObject(k).put("scan_query", scanQuery);
            else if (k.equals(HelloKey.PRINTING_INFO.toString()))
                r.putObject(k).putArray("surfaces");
            else if (k.equals(HelloKey.NATIVE_SCREEN_AUTH.toString())) {
                ObjectNode n = r.putObject(k);
                if (domainListSet) n.putArray(HelloKey.DOMAIN_LIST.toString());
                n.putObject("authentication").put(native_screen_auth.STATE.toString(), nsaState)
                        .put(native_screen_auth.USER_ID.toString(), nsaUser).put(native_screen_auth.PASSWORD.toString(), nsaPassword)
                        .put(native_screen_auth.DOMAIN.toString(), "").put(native_screen_auth.ID_NUMBER.toString(), nsaId)
                        .put(native_screen_auth.PIN.toString(), nsaPin).put(native_screen_auth.CARD_ID.toString(), nsaCard);
            }
        }
        return r;
    }

    String changescreen(JsonNode in) {
        String action = in.path("action").asText(), url = in.path("page_url").asText();
        tell("changescreen " + action + " " + url);
        if (!action.equals(changescreenAction.NATIVE.toString()) && url.isEmpty()) return error(HelloError.ERR_PARAM, null).toString();
        if (action.equals(changescreenAction.NATIVE.toString())) {
            screen = deviceState.NATIVE.toString();
        } else {
            screen = "browser";
            stub.follow(url);
        }
        return "{}";
    }

    String authorize(JsonNode in) {
        String action = in.path("action").asText();
        tell("authorize " + action + " " + in.path("sso_user_id").asText());
        if (action.equals(authorizeAction.LOGOUT.toString())) {
            loggedIn = false;
            if (!sfp) screen = "browser";
            return "{}";
        }
        String u = in.path("user_id").asText(), p = in.path("password").asText();
        boolean known = false;
        for (JsonNode e : config.path("AccessControlSettings").path("AccessControlUserSetting"))
            known |= !u.isEmpty() && u.equals(e.path("UserName").asText()) && p.equals(e.path("Password").asText());
        if (!known) return error(HelloError.ERR_PARAM, null).toString();
        loggedIn = true;
        userId = u;
        ssoUser = in.path("sso_user_id").asText();
        functions = in.path("available_functions").isArray() ? (ArrayNode) in.get("available_functions")
                : (ArrayNode) capabilities().path(HelloKey.DEVICE_CAPABILITIES.toString()).path("supporting_functions");
        return "{}";
    }

    String authresult(JsonNode in) {
        String action = in.path("action").asText();
        tell("authresult " + in);
        if (action.equals(HelloKey.SET_DOMAIN_LIST.toString())) {
            domainListSet = true;
            idle();
        } else if (action.equals(HelloKey.SHOW_BUILTIN_MESSAGE.toString())) {
            idle();
        } else {
            // the native screen now asks the person for a PIN or for user name and password
            awaiting = action;
            nsaCard = in.path("card_id").asText("");
            nsaId = in.path("id_number").asText("");
        }
        return "{}";
    }

    void idle() {
        awaiting = "";
        nsaState = native_screen_auth.IDLE.toString();
        nsaUser = nsaPassword = nsaId = nsaPin = nsaCard = "";
    }

    Job find(int id) {
        for (Job j : active) if (j.id == id) return j;
        return null;
    }

    String startjob(JsonNode in) {
        Job j = find(in.path("job_id").asInt());
        String action = in.path("action").asText();
        tell("startjob " + action + " " + in.path("job_id").asInt() + " tag " + in.path("job_tag").asText());
        if (j == null || !j.state.equals(jobstate.PENDING.toString())) return error(HelloError.ERR_PARAM, null).toString();
        if (action.equals(jobaction.DENY.toString())) {
            j.tag = "";  // a denied job is logged without the app's tag
            finish(j, jobstate.ABORTED.toString(), "job_denied");
        } else {
            j.state = jobstate.APPROVED.toString();
            j.tag = in.path("job_tag").asText();
            dirty(HelloKey.JOB_STATE.toString());
            stub.later(pageMs(), () -> page(j));
        }
        return "{}";
    }

    long pageMs() { return stub.pageMs; }

    /** Produces one page of a running copy, print or native scan job. */
    synchronized void page(Job j) {
        if (!active.contains(j)) return;
        j.done++;
        if (j.done >= j.pages) finish(j, jobstate.DONE.toString(), "");
        else {
            dirty(HelloKey.JOB_STATE.toString());
            stub.later(pageMs(), () -> page(j));
        }
    }

    /** Moves a job to the job log. */
    synchronized void finish(Job j, String state, String reason) {
        active.remove(j);
        j.state = state;
        j.abortedReason = reason;
        j.seq = nextSeq++;
        j.startTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        log.add(j);
        if (log.size() > 20) log.remove(0);
        if (j.dest != null && !j.dest.equals(destination.FAX.toString())) scanner = deviceState.IDLE.toString();
        else printer = deviceState.IDLE.toString();
        tell("job " + j.id + " " + j.type + " " + state + " " + reason + " pages " + j.done);
        dirty(HelloKey.JOB_STATE.toString(), HelloKey.JOB_LOG.toString());
    }

    String canceljob(int id) {
        Job j = find(id);
        tell("canceljob " + id);
        if (j == null) return error(HelloError.ERR_PARAM, null).toString();
        scanQuery = null;
        finish(j, jobstate.ABORTED.toString(), "job_canceled");
        return "{}";
    }

    String tofolder(JsonNode in) {
        tell("tofolder " + in.path("folder_parameters").path("destination").asText());
        if (!scanner.equals(deviceState.IDLE.toString())) return error(HelloError.ERR_BUSY, null).toString();
        if (scanFail != null) {
            HelloErrorReason r = scanFail.equals("adf_out") ? HelloErrorReason.ERR_REASON_ADF_OUT : HelloErrorReason.ERR_PAPER_JAM_ADF;
            scanFail = null;
            return error(HelloError.ERR_DEVICE, r).toString();
        }
        Job j = newJob(jobtype.SCAN.toString(), 0, "color".equals(in.path("scan_parameters").path("color_mode").asText()));
        j.state = jobstate.APPROVED.toString();
        j.integrated = true;
        j.dest = "folder";
        j.folderTo = in.path("folder_parameters").path("destination").asText();
        j.continuous = "on".equals(in.path("scan_parameters").path("adf_continuous_scan").asText());
        j.params = in;
        scanner = "busy";
        stub.later(500, () -> batch(j));
        return "{\"job_id\":" + j.id + "}";
    }

    Job newJob(String type, int pages, boolean color) {
        Job j = new Job();
        j.id = nextJobId++;
        j.type = type;
        j.state = jobstate.PENDING.toString();
        j.pages = pages;
        j.color = color;
        j.user = userId;
        j.sso = ssoUser;
        j.server = selectedServer();
        active.add(j);
        return j;
    }

    /** Scans one batch of pages of an integrated scan. */
    synchronized void batch(Job j) {
        if (!active.contains(j)) return;
        // Each batch adds scanPages pages (2 by default) after a timer, without any originals
        // being fed. A continuous scan therefore grows by that same count on each yes answer.
        j.done += scanPages;
        j.pages = j.done;
        if (j.continuous) {
            scanQuery = scanquery.CONTINUATION.toString();
            tell("scan " + j.id + ": " + j.done + " pages, asking for more");
            dirty(HelloKey.QUERY_OPERATION.toString(), HelloKey.JOB_STATE.toString());
        } else {
            dirty(HelloKey.JOB_STATE.toString());
            stub.later(0, () -> upload(j));
        }
    }

    String nextaction(JsonNode in) {
        tell("nextaction " + in);
        Job j = null;
        for (Job a : active) if (a.integrated) j = a;
        if (j == null || scanQuery == null) return "{}";
        scanQuery = null;
        final Job job = j;
        if ("yes".equalsIgnoreCase(in.path("answer").asText())) stub.later(pageMs() * scanPages, () -> batch(job));
        else stub.later(0, () -> upload(job));
        return "{}";
    }

    /** Sends the scanned file by FTP (outside the lock), then logs the job. */
    void upload(Job j) {
        JsonNode f = j.params.path("folder_parameters"), file = j.params.path("file_parameters");
        String name = file.path("file_header_name").asText("scan") + "0001." + file.path("format").asText("pdf");
        // The upload always sends the same one-page PDF, whatever the page count or requested
        // format. It is named from the header name plus 0001 and the requested extension, giving
        // scan0001.pdf by default, while a real scanner would send the scanned images.
        String err = FtpUpload.store(stub.address, f.path("destination").asText(), f.path("ftp_port").asInt(21),
                f.path("account").asText(), f.path("password").asText(), name, FtpUpload.PDF);
        synchronized (this) {
            if (!active.contains(j)) return;
            tell(err == null ? "ftp: stored " + name + " in " + f.path("destination").asText() : "ftp: " + err);
            finish(j, err == null ? jobstate.DONE.toString() : jobstate.ABORTED.toString(), err == null ? "" : "transfer_error");
        }
    }

    static final String SCAN_CAPABILITIES = "{\"scan_capabilities\":{"
            + "\"color_mode\":{\"options\":[\"color\",\"monochrome\"],\"default\":\"color\"},"
            + "\"resolution\":{\"options\":[200,300,400,600],\"default\":300},"
            + "\"density\":{\"options\":[-4,-3,-2,-1,0,1,2,3,4],\"default\":0},"
            + "\"document_type\":{\"options\":[\"text\",\"text&image\",\"photo\"],\"default\":\"text&image\"},"
            + "\"document_size\":{\"options\":[\"auto_size_detection\",\"iso_a4_210x297mm\",\"iso_a3_297x420mm\",\"iso_a5_148x210mm\",\"na_letter_8.5x11in\",\"na_legal_8.5x14in\",\"na_ledger_11x17in\"],\"default\":\"iso_a4_210x297mm\"},"
            + "\"orientation\":{\"options\":[\"portrait\",\"landscape\"],\"default\":\"portrait\"},"
            + "\"two_sided\":{\"options\":[\"off\",\"on\"],\"default\":\"off\"},"
            + "\"binding_direction\":{\"options\":[\"left\",\"top\"],\"default\":\"left\"},"
            + "\"contrast\":{\"options\":[-4,0,4],\"default\":0},"
            + "\"sharpness\":{\"options\":[-2,0,2],\"default\":0},"
            + "\"adf_continuous_scan\":{\"options\":[\"off\",\"on\"],\"default\":\"off\"}},"
            + "\"file_capabilities\":{\"format\":{\"options\":[\"pdf\",\"jpeg\",\"tiff\"],\"default\":\"pdf\"},"
            + "\"compression_ratio\":{\"options\":[\"high\",\"middle\",\"low\"],\"default\":\"middle\"}}}";

    // ---- what a person at the printer does ----
    /** Starts a copy, print from memory, native scan or fax job; returns its id, or an error text. */
    synchronized Object userJob(String type, int pages, boolean color, boolean duplex, String dest) {
        String need = type.equals(jobtype.COPY.toString()) ? "copy" : type.equals(jobtype.MEM_PRINT.toString()) ? "mem_print"
                : destination.FAX.toString().equals(dest) ? "fax" : "scan";
        if (!loggedIn) return "nobody is logged in";
        if (!has(need) || color && !type.equals(jobtype.SCAN.toString()) && !has("color_print")) return need + (color ? " in colour" : "") + " is not allowed";
        Job j = newJob(type, pages, color);
        j.duplex = duplex;
        j.dest = dest;
        if (type.equals(jobtype.MEM_PRINT.toString())) j.docName = "document" + j.id + ".pdf";
        if (dest != null && !dest.equals(destination.FAX.toString())) scanner = "busy";
        else printer = "busy";
        tell("user starts " + type + (dest != null ? " to " + dest : "") + " job " + j.id + ", " + pages + " pages");
        dirty(HelloKey.JOB_STATE.toString());
        return j.id;
    }

    boolean has(String function) {
        for (JsonNode f : functions) if (f.asText().equals(function)) return true;
        return false;
    }

    synchronized void touchCard(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        touchCount++;
        cardValue = java.util.Base64.getEncoder().encodeToString(b);
        if (!awaiting.isEmpty()) idle();
        tell("card touched: " + hex);
        dirty(HelloKey.IDCARD_STATE.toString());
    }

    /** Native screen: user name and password typed in. */
    synchronized void sfpLogin(String user, String password) {
        String card = awaiting.equals(HelloKey.AUTH_FOR_REGISTRATION.toString()) ? nsaCard : "";
        idle();
        nsaState = (card.isEmpty() ? native_screen_auth.WAIT_AUTH : native_screen_auth.WAIT_REGISTRATION).toString();
        nsaUser = user;
        nsaPassword = password;
        nsaCard = card;
        tell("native screen: user " + user + " logs in");
        dirty(HelloKey.NATIVE_SCREEN_AUTH.toString());
    }

    /** Native screen: an ID number and/or a PIN typed in (a PIN answers the app's last PIN request). */
    synchronized void sfpId(String id, String pin) {
        String was = awaiting, card = nsaCard, number = id != null && !id.isEmpty() ? id : nsaId;
        idle();
        if (was.equals(HelloKey.PIN_FOR_AUTH.toString())) nsaState = native_screen_auth.WAIT_PIN_AUTH.toString();
        else if (was.equals(HelloKey.PIN_FOR_REGISTRATION.toString())) nsaState = native_screen_auth.WAIT_PIN_REGISTRATION.toString();
        else nsaState = native_screen_auth.WAIT_AUTH.toString();
        if (!nsaState.equals(native_screen_auth.WAIT_AUTH.toString()) && (id == null || id.isEmpty())) nsaCard = card;
        nsaId = nsaCard.isEmpty() ? number : "";
        nsaPin = pin == null ? "" : pin;
        tell("native screen: " + nsaState + " id " + nsaId + " card " + nsaCard);
        dirty(HelloKey.NATIVE_SCREEN_AUTH.toString());
    }

    /** Native-screen printer boots: no card touched yet and no domain list. */
    synchronized void boot() {
        idle();
        domainListSet = false;
        touchCount = 0;
        cardValue = "";
        system = deviceState.WAKE.toString();
    }

    synchronized ObjectNode snapshot() {
        ObjectNode r = deviceData(M.valueToTree(new String[] { HelloKey.DEVICE_STATE.toString(), HelloKey.AUTHORIZATION.toString(),
                HelloKey.JOB_STATE.toString(), HelloKey.JOB_LOG.toString(), HelloKey.IDCARD_STATE.toString(),
                HelloKey.QUERY_OPERATION.toString(), HelloKey.NATIVE_SCREEN_AUTH.toString() }));
        r.put("awaiting", awaiting);
        r.set("config", config);
        return r;
    }
}
