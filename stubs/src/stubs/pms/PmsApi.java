/*
 * Stand-in for the print-management server, used to run and test this app on one machine.
 * The XML-RPC methods "api.<name>" that papercut_client.ServerConnection calls, with the
 * parameters and replies of its member of that name. Every answer is computed from the state loaded from the
 * data file; all calls (and the REST handler) run under this object's lock.
 */
package stubs.pms;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

class PmsApi implements XmlRpcHandlerMapping, XmlRpcHandler {

    static final List<String> FUNCTIONS = Arrays.asList("COPIER", "SCANNER", "FAX", "RELEASE_STATION", "VALUE_LOADER");
    static final List<String> DEFAULT_FUNCTIONS = Arrays.asList("COPIER", "SCANNER", "FAX", "RELEASE_STATION");
    static final List<String> SCAN_SETTINGS = Arrays.asList(
            "scan-duplex", "scan-file-type", "scan-orientation", "scan-dpi", "scan-paper-size", "scan-color-mode");

    /** Address of the client of the current request (set by the servlet). */
    static final ThreadLocal<String> caller = new ThreadLocal<>();

    final PmsData data;
    /**
     * Devices, transactions and scan jobs live only in these in-memory maps, so they are gone when
     * the stub restarts and each run begins with no registered device, unlike the print-management
     * server, which keeps device registrations in its database.
     */
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Txn> transactions = new LinkedHashMap<>();
    final Map<String, ScanJob> scanJobs = new LinkedHashMap<>();
    final List<String> events = new ArrayList<>();
    private int nextId = 1;
    /** XML-RPC method whose next call fails with a fault, as when the server has an internal error. */
    String failNext;

    static class Device {
        String id, name, from, locale = "", status = "";
        List<String> functions;
        Map<String, Object> capabilities = new HashMap<>();
        Map<String, String> config;
    }

    static class Txn {
        String id, deviceId, user, account;
        boolean completed, invoiced;
        double cost;
        String comment = "";
        List<String> jobs = new ArrayList<>();
    }

    static class ScanJob {
        String id, deviceId, user, action, destination = "", settings = "", status = "NEW";
        Map<String, byte[]> files = new LinkedHashMap<>();
    }

    PmsApi(PmsData data) {
        this.data = data;
        for (PmsData.Job j : data.jobs) {
            j.original = j.copy();
        }
    }

    synchronized void log(String text) {
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text;
        events.add(line);
        System.out.println("[pms] " + line);
    }

    // ---- XML-RPC dispatch ----

    @Override
    public XmlRpcHandler getHandler(String name) throws XmlRpcNoSuchHandlerException {
        if (!name.startsWith("api.")) {
            throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
        }
        return this;
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        String m = request.getMethodName().substring(4);
        if (m.equals(failNext)) {
            failNext = null;
            log("internal error in " + m + " (as asked)");
            throw new XmlRpcException(500, "Internal server error");
        }
        switch (m) {
            case "getAllGlobalConfig": return globalConfig();
            case "getRegisteredDevices": return deviceNames(null);
            case "getLocalRegisteredDevices": return deviceNames(caller.get());
            case "registerDevice": return register(s(p, 0), Arrays.asList((Object[]) p[1]), null);
            case "registerDeviceWithCapabilities": return register(s(p, 0), null, map(p[1]));
            case "getAllDeviceConfig": return new HashMap<String, Object>(device(s(p, 0)).config);
            case "getDeviceConfig": return orEmpty(device(s(p, 0)).config.get(s(p, 1)));
            case "setDeviceConfig": return setConfig(device(s(p, 0)), s(p, 1), s(p, 2));
            case "authenticateUserWithPassword": return loginPassword(device(s(p, 0)), s(p, 1), s(p, 2));
            case "authenticateUserWithCard": return loginCard(device(s(p, 0)), s(p, 1), s(p, 2));
            case "authenticateUserWithID": return loginId(device(s(p, 0)), s(p, 1), s(p, 2));
            case "authenticateAsAutoLogin": return loginAuto(device(s(p, 0)));
            case "associateCardNoWithUserWithPassword": return associateCard(device(s(p, 0)), s(p, 1), s(p, 2), s(p, 3));
            case "resetUserIDPin": return resetPin(device(s(p, 0)), byId(s(p, 1)), s(p, 2));
            case "resetUserCardPin": return resetPin(device(s(p, 0)), byCard(s(p, 1)), s(p, 2));
            case "getUserDetails": return userDetails(device(s(p, 0)), s(p, 1));
            case "getUserReleaseStationJobs": return heldJobVectors(device(s(p, 0)), s(p, 1), n(p, 2), n(p, 3));
            case "releaseAllReleaseStationJobs": return release(device(s(p, 0)), s(p, 1), null);
            case "releaseReleaseStationJob": return release(device(s(p, 0)), s(p, 1), new Object[] {p[2]});
            case "releaseReleaseStationJobs": return release(device(s(p, 0)), s(p, 1), (Object[]) p[2]);
            case "cancelReleaseStationJob": return cancel(device(s(p, 0)), s(p, 1), new Object[] {p[2]});
            case "cancelReleaseStationJobs": return cancel(device(s(p, 0)), s(p, 1), (Object[]) p[2]);
            case "getUserSharedAccounts": return accounts(s(p, 0), b(p, 1), null, false, n(p, 2), n(p, 3));
            case "searchUserSharedAccounts": return accounts(s(p, 0), b(p, 1), s(p, 2), b(p, 3), n(p, 4), n(p, 5));
            case "getSharedAccountById": return findAccount(s(p, 0), s(p, 1), null, null);
            case "getSharedAccountByFullCode": return findAccount(s(p, 0), null, s(p, 1), null);
            case "getSharedAccountByCode": return findAccount(s(p, 0), null, s(p, 1), s(p, 2));
            case "calculateCopierPageCosts": return pageCosts(device(s(p, 0)), s(p, 1), (Object[]) p[3]);
            case "calculateCopierPageCost":
                device(s(p, 0));
                return pagePrice(s(p, 2), b(p, 4), b(p, 3)) * multiplier(user(s(p, 1)));
            case "getScanCostModel": return costModel(device(s(p, 0)), s(p, 1), data.scan, true);
            case "getFaxCostModel": return costModel(device(s(p, 0)), s(p, 1), data.fax, false);
            case "beginDeviceTransaction": return beginTransaction(device(s(p, 0)), s(p, 1), s(p, 2));
            case "completeDeviceTransaction":
                return completeTransaction(device(s(p, 0)), s(p, 1), ((Number) p[2]).doubleValue(), (Object[]) p[3], s(p, 4), b(p, 5));
            case "setUserLocale":
                device(s(p, 0)).locale = s(p, 1);
                return Boolean.TRUE;
            case "updateDeviceStatus": return deviceStatus(device(s(p, 0)), b(p, 1), b(p, 2), s(p, 3));
            case "getIntegratedScanActions": return scanActions(device(s(p, 0)), s(p, 1));
            case "getIntegratedScanActionDetails": return scanActionDetails(device(s(p, 0)), s(p, 1), s(p, 3));
            case "integratedScanJobStarted": return scanStarted(device(s(p, 0)), s(p, 1), s(p, 3), map(p[4]));
            case "sendFilePaperCutServer": return scanFiles(device(s(p, 0)), s(p, 1), (Object[]) p[2]);
            case "integratedScanJobCompleted": return scanCompleted(device(s(p, 0)), s(p, 1), s(p, 2));
            case "getIntegratedScanJobStatus":
                device(s(p, 0));
                return scanJobs.containsKey(s(p, 1)) ? scanJobs.get(s(p, 1)).status : "FAILED";
            default:
                throw new XmlRpcException(1, "No such method: " + request.getMethodName());
        }
    }

    private static String s(Object[] p, int i) {
        return p[i] == null ? "" : p[i].toString();
    }

    private static int n(Object[] p, int i) {
        return ((Number) p[i]).intValue();
    }

    private static boolean b(Object[] p, int i) {
        return Boolean.TRUE.equals(p[i]);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }

    /** A struct from key, value, key, value... */
    static Map<String, Object> struct(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---- lookups and money ----

    Device device(String id) throws XmlRpcException {
        Device d = devices.get(id);
        if (d == null) {
            throw new XmlRpcException(2, "Unknown device id: " + id);
        }
        return d;
    }

    PmsData.User user(String name) {
        return data.users.stream().filter(u -> u.userName.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    PmsData.User byCard(String card) {
        return data.users.stream().filter(u -> u.cards.stream().anyMatch(card::equalsIgnoreCase)).findFirst().orElse(null);
    }

    PmsData.User byId(String idNumber) {
        return data.users.stream().filter(u -> !idNumber.isEmpty() && idNumber.equals(u.idNumber)).findFirst().orElse(null);
    }

    PmsData.Account account(String id) {
        return data.sharedAccounts.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    PmsData.Job job(String id) {
        return data.jobs.stream().filter(j -> j.jobId.equals(id)).findFirst().orElse(null);
    }

    boolean mayUse(PmsData.User u, PmsData.Account a) {
        return u != null && a != null && (u.sharedAccounts.contains("*") || u.sharedAccounts.contains(a.id));
    }

    static double multiplier(PmsData.User u) {
        return u == null ? 1.0 : u.costMultiplier;
    }

    String money(double v) {
        PmsData.Global g = data.global;
        String n = String.format(Locale.ROOT, "%." + g.balanceDecimals + "f", Math.abs(v)).replace(".", g.decimalSymbol);
        String t = g.symbolAtStart ? g.currencySymbol + n : n + g.currencySymbol;
        return v < 0 ? "-" + t : t;
    }

    /** Price of one printed side. */
    double pagePrice(String paperSize, boolean duplex, boolean grayscale) {
        Map<String, Double> row = data.prices.get(paperSize.trim().toUpperCase(Locale.ROOT));
        if (row == null) {
            row = data.prices.get(data.defaultPaperSize);
        }
        return row.get((duplex ? "duplex" : "simplex") + (grayscale ? "Gray" : "Color"));
    }

    double jobCost(PmsData.Job j) {
        return j.pages * j.copies * pagePrice(j.paperSize, j.duplex, j.grayscale) * multiplier(user(j.owner));
    }

    /** Credit the account (null = personal) may still spend; < 0 = unlimited. */
    double available(PmsData.User u, PmsData.Account a) {
        boolean restricted = a == null ? u.restricted : a.restricted;
        double balance = a == null ? u.balance : a.balance;
        return restricted ? Math.max(0.0, balance) : -1.0;
    }

    /** Charges the user's personal account (a == null) or the shared account; returns a log text. */
    String charge(PmsData.User u, PmsData.Account a, double cost) {
        if (a == null) {
            u.balance -= cost;
            return money(cost) + " to " + u.userName + " (balance " + money(u.balance) + ")";
        }
        a.balance -= cost;
        return money(cost) + " to shared account " + a.fullName() + " (balance " + money(a.balance) + ")";
    }

    List<PmsData.Job> heldJobs(PmsData.User u) {
        return data.jobs.stream().filter(j -> u != null && j.owner.equalsIgnoreCase(u.userName) && j.state.equals("HELD"))
                .sorted((x, y) -> x.submitted.compareTo(y.submitted)).collect(Collectors.toList());
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = limit <= 0 ? list.size() : Math.min(list.size(), from + limit);
        return list.subList(from, to);
    }

    static Date time(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
        } catch (ParseException e) {
            return new Date();
        }
    }

    // ---- config and devices ----

    Map<String, Object> globalConfig() {
        PmsData.Global g = data.global;
        return struct("app-server-version", g.appServerVersion, "currency-symbol", g.currencySymbol,
                "currency-symbol-position-start", g.symbolAtStart, "decimal-symbol", g.decimalSymbol,
                "balance-decimals", g.balanceDecimals);
    }

    Object[] deviceNames(String from) {
        return devices.values().stream().filter(d -> from == null || from.equals(d.from)).map(d -> d.name).toArray();
    }

    Map<String, Object> register(String name, List<Object> functions, Map<String, Object> capabilities) {
        Device d = devices.values().stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
        if (functions != null) {
            for (Object f : functions) {
                if (!FUNCTIONS.contains(f)) {
                    return struct("errorCode", "INVALID_TYPE", "errorMessage", "Unknown device function: " + f);
                }
            }
        }
        if (d == null) {
            if (devices.size() >= data.maxDevices) {
                log("refused to register device " + name + ": no licence left");
                return struct("errorCode", "NOT_LICENSED", "errorMessage", "No device licence left (" + data.maxDevices + " in use)");
            }
            d = new Device();
            d.id = "D" + nextId++;
            d.name = name;
            d.from = caller.get();
            d.config = new HashMap<>(data.deviceConfig);
            devices.put(d.id, d);
            log("registered device " + name + " as " + d.id);
        }
        if (functions == null && d.functions == null) {
            functions = new ArrayList<Object>(DEFAULT_FUNCTIONS);
        }
        if (functions != null) {
            d.functions = new ArrayList<>();
            for (Object f : new LinkedHashSet<>(functions)) {
                d.functions.add((String) f);
            }
            d.config.put("system.device-function", String.join(",", d.functions));
        }
        if (capabilities != null) {
            d.capabilities = capabilities;
        }
        return struct("deviceId", d.id);
    }

    Boolean setConfig(Device d, String key, String value) {
        if (!value.equals(d.config.put(key, value))) {
            log("device " + d.id + " config " + key + " = " + value);
        }
        return Boolean.TRUE;
    }

    String deviceStatus(Device d, boolean inUse, boolean inError, String description) {
        String status = (inUse ? "in use" : "idle") + (inError ? ", error" : "") + (description.isEmpty() ? "" : ": " + description);
        if (!status.equals(d.status)) {
            log("device " + d.id + " status: " + status);
        }
        d.status = status;
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // ---- login ----

    boolean modeAllowed(Device d, String mode) {
        return Arrays.asList(orEmpty(d.config.get("system.allowed-auth-modes")).split(" *, *")).contains(mode);
    }

    Map<String, Object> authReply(Device d, String how, PmsData.User u, String status, String message) {
        Map<String, Object> r = struct("status", status, "statusMessage", message);
        if (status.equals("SUCCESS")) {
            r.put("userName", u.userName);
            log(u.userName + " logged in on " + d.id + " by " + how);
            int released = 0;
            if ("Y".equals(d.config.get("system.release-all-on-login"))) {
                released = (Integer) release(d, u.userName, null).get("jobsReleased");
            }
            r.put("autoReleasedJobs", released);
        } else {
            log("login by " + how + " on " + d.id + ": " + status + (message.isEmpty() ? "" : " (" + message + ")"));
        }
        return r;
    }

    Map<String, Object> loginPassword(Device d, String name, String password) {
        PmsData.User u = user(name);
        String how = "password as " + name;
        if (!modeAllowed(d, "USERNAME_PASSWORD")) {
            return authReply(d, how, u, "ACCESS_DENIED", "Username and password login is not allowed on this device");
        }
        if (u == null || !u.password.equals(password)) {
            return authReply(d, how, u, "FAILED", "Invalid username or password");
        }
        if (!u.enabled) {
            return authReply(d, how, u, "USER_DISABLED", "The user is disabled");
        }
        return authReply(d, how, u, "SUCCESS", "");
    }

    Map<String, Object> loginCard(Device d, String card, String pin) {
        PmsData.User u = byCard(card);
        String how = "card " + card;
        if (!modeAllowed(d, "CARD")) {
            return authReply(d, how, u, "ACCESS_DENIED", "Card login is not allowed on this device");
        }
        if (u == null) {
            return authReply(d, how, u, "Y".equals(d.config.get("system.card-self-association"))
                    ? "UNKNOWN_CARD_REQUEST_ASSOCIATION" : "FAILED", "Unknown card");
        }
        if (!u.enabled) {
            return authReply(d, how, u, "USER_DISABLED", "The user is disabled");
        }
        if (u.cardNeedsPin) {
            String status = pinStatus(u, pin, true);
            if (status != null) {
                return authReply(d, how, u, status, status.equals("FAILED") ? "Wrong PIN" : "");
            }
        }
        return authReply(d, how, u, "SUCCESS", "");
    }

    Map<String, Object> loginId(Device d, String idNumber, String pin) {
        PmsData.User u = byId(idNumber);
        String how = "ID " + idNumber;
        if (!modeAllowed(d, "ID")) {
            return authReply(d, how, u, "ACCESS_DENIED", "ID login is not allowed on this device");
        }
        if (u == null) {
            return authReply(d, how, u, "FAILED", "Unknown ID number");
        }
        if (!u.enabled) {
            return authReply(d, how, u, "USER_DISABLED", "The user is disabled");
        }
        if ("Y".equals(d.config.get("system.auth-id-login-requires-pin"))) {
            String status = pinStatus(u, pin, !"N".equals(d.config.get("ext-device.allow-new-pin-for-id-num")));
            if (status != null) {
                return authReply(d, how, u, status, status.equals("FAILED") ? "Wrong PIN" : "");
            }
        }
        return authReply(d, how, u, "SUCCESS", "");
    }

    /** null when the PIN is right; otherwise the login status. */
    static String pinStatus(PmsData.User u, String pin, boolean newPinAllowed) {
        if (u.pin.isEmpty()) {
            return newPinAllowed ? "NEW_PIN_REQUIRED" : "FAILED";
        }
        if (pin.isEmpty()) {
            return "PIN_REQUIRED";
        }
        return u.pin.equals(pin) ? null : "FAILED";
    }

    Map<String, Object> loginAuto(Device d) {
        PmsData.User u = user(orEmpty(d.config.get("system.auto-login-user")));
        if (modeAllowed(d, "AUTO_LOGIN") && u != null && u.enabled) {
            return authReply(d, "auto login", u, "SUCCESS", "");
        }
        return authReply(d, "auto login", u, "FAILED", "Auto login is not set up for this device");
    }

    String associateCard(Device d, String name, String password, String card) {
        PmsData.User u = user(name);
        PmsData.User owner = byCard(card);
        if (u == null || !u.enabled || !u.password.equals(password) || card.isEmpty() || (owner != null && owner != u)) {
            log("card " + card + " not associated with " + name + " on " + d.id);
            return "FAILED";
        }
        if (owner == null) {
            u.cards.add(card.toLowerCase(Locale.ROOT));
        }
        log("card " + card + " associated with " + u.userName);
        return "SUCCESS";
    }

    Map<String, Object> resetPin(Device d, PmsData.User u, String pin) {
        if (u == null || !u.enabled || !u.pin.isEmpty()) {
            return struct("status", "INVALID_CREDENTIALS", "statusMessage", "No user waiting for a new PIN");
        }
        if (!pin.matches("\\d{4,8}")) {
            return struct("status", "INVALID_PIN", "statusMessage", "The PIN must have 4 to 8 digits");
        }
        u.pin = pin;
        log("new PIN set for " + u.userName + " on " + d.id);
        return struct("status", "SUCCESS", "statusMessage", "");
    }

    // ---- users and held jobs ----

    Map<String, Object> userDetails(Device d, String name) throws XmlRpcException {
        PmsData.User u = user(name);
        if (u == null) {
            throw new XmlRpcException(3, "Unknown user: " + name);
        }
        PmsData.Account a = account(u.defaultSharedAccountId);
        return struct("userName", u.userName, "fullName", u.fullName, "emailAddress", u.email, "balance", u.balance,
                "restricted", u.restricted, "canChargePersonal", u.canChargePersonal,
                "canChargeSharedWithCode", u.canChargeSharedWithCode, "canChargeSharedFromList", u.canChargeSharedFromList,
                "autoChargeToSharedWithId", u.autoChargeToSharedWithId,
                "defaultSharedAccount", mayUse(u, a) ? accountVector(a) : new Object[0],
                "hasAdvancedAccountOptions", u.hasAdvancedAccountOptions, "costMultiplier", u.costMultiplier,
                "canColorCopy", u.canColorCopy, "heldPrintJobCount", heldJobs(u).size(),
                "hasScanActions", ((Object[]) scanActions(d, u.userName).get("scanActions")).length > 0);
    }

    Object[] heldJobVectors(Device d, String name, int offset, int limit) {
        List<Object> list = new ArrayList<>();
        for (PmsData.Job j : page(heldJobs(user(name)), offset, limit)) {
            double cost = jobCost(j);
            list.add(new Object[] {j.jobId, j.documentName, j.pages * j.copies, money(cost), j.clientMachine,
                    j.owner, j.printerName, cost, time(j.submitted)});
        }
        return list.toArray();
    }

    /** Releases the listed jobs (null = all held jobs) in order; stops at the first job without credit. */
    Map<String, Object> release(Device d, String name, Object[] jobIds) {
        PmsData.User u = user(name);
        List<PmsData.Job> jobs = new ArrayList<>();
        String status = "SUCCESS";
        String message = "";
        if (jobIds == null) {
            jobs = heldJobs(u);
        } else {
            for (Object id : jobIds) {
                PmsData.Job j = job(String.valueOf(id));
                if (j == null || u == null || !j.owner.equalsIgnoreCase(u.userName) || !j.state.equals("HELD")) {
                    status = "FAILED";
                    message = "Job " + id + " is not a held job of " + name;
                    log("release on " + d.id + " failed: " + message);
                } else {
                    jobs.add(j);
                }
            }
        }
        int released = 0;
        for (PmsData.Job j : jobs) {
            PmsData.Account a = j.account.matches("\\d+") ? account(j.account) : null;
            double cost = jobCost(j);
            double credit = available(u, a);
            if (credit >= 0 && credit + 0.0001 < cost) {
                if (status.equals("SUCCESS")) {
                    status = "NO_CREDIT";
                    message = "Not enough credit to print " + j.documentName + " (" + money(cost) + ")";
                }
                log("release of job " + j.jobId + " (" + j.documentName + ") for " + j.owner + " on " + d.id
                        + " refused: not enough credit for " + money(cost));
                break;
            }
            j.state = "RELEASED";
            released++;
            log("released job " + j.jobId + " (" + j.documentName + ") for " + j.owner + " on " + d.id + ", charged "
                    + charge(u, a, cost));
        }
        return struct("status", status, "statusMessage", message, "jobsReleased", released);
    }

    Boolean cancel(Device d, String name, Object[] jobIds) {
        for (Object id : jobIds) {
            PmsData.Job j = job(String.valueOf(id));
            if (j != null && j.owner.equalsIgnoreCase(name) && j.state.equals("HELD")) {
                j.state = "CANCELLED";
                log("cancelled job " + j.jobId + " (" + j.documentName + ") for " + j.owner + " on " + d.id);
            }
        }
        return Boolean.TRUE;
    }

    // ---- shared accounts ----

    Object[] accountVector(PmsData.Account a) {
        int subs = (int) data.sharedAccounts.stream()
                .filter(x -> a.subName.isEmpty() && !x.subName.isEmpty() && x.parentCode.equals(a.parentCode)).count();
        return new Object[] {a.id, a.parentName, a.subName, a.enabled, a.parentCode, a.subCode, subs,
                a.invoiceOption, a.commentOption};
    }

    Object[] accounts(String name, boolean parentsOnly, String search, boolean startsWith, int offset, int limit) {
        PmsData.User u = user(name);
        List<PmsData.Account> list = new ArrayList<>();
        String text = search == null ? null : search.toLowerCase(Locale.ROOT);
        for (PmsData.Account a : data.sharedAccounts) {
            if (!mayUse(u, a) || (parentsOnly && !a.subName.isEmpty())) {
                continue;
            }
            if (text != null) {
                boolean hit = false;
                for (String t : new String[] {a.fullName(), a.subName, a.fullCode(), a.subCode}) {
                    t = t.toLowerCase(Locale.ROOT);
                    hit |= !t.isEmpty() && (startsWith ? t.startsWith(text) : t.contains(text));
                }
                if (!hit) {
                    continue;
                }
            }
            list.add(a);
        }
        list.sort((x, y) -> x.fullName().compareToIgnoreCase(y.fullName()));
        List<Object> out = new ArrayList<>();
        for (PmsData.Account a : page(list, offset, limit)) {
            out.add(accountVector(a));
        }
        return out.toArray();
    }

    /** By id, by full code (or account PIN), or by parent and sub code ("" parent = by sub code only). */
    Object[] findAccount(String name, String id, String code, String subCode) {
        PmsData.User u = user(name);
        for (PmsData.Account a : data.sharedAccounts) {
            boolean hit;
            if (id != null) {
                hit = a.id.equals(id);
            } else if (subCode == null) {
                hit = code.equalsIgnoreCase(a.fullCode()) || (!a.pin.isEmpty() && code.equals(a.pin));
            } else if (code.isEmpty()) {
                hit = !subCode.isEmpty() && subCode.equalsIgnoreCase(a.subCode);
            } else {
                hit = code.equalsIgnoreCase(a.parentCode) && subCode.equalsIgnoreCase(a.subCode);
            }
            if (hit && mayUse(u, a)) {
                return accountVector(a);
            }
        }
        return new Object[0];
    }

    // ---- prices and device transactions ----

    Object[] pageCosts(Device d, String name, Object[] lines) {
        double m = multiplier(user(name));
        Object[] out = new Object[lines.length];
        for (int i = 0; i < lines.length; i++) {
            Object[] v = (Object[]) lines[i];
            out[i] = pagePrice((String) v[0], Boolean.TRUE.equals(v[1]), Boolean.TRUE.equals(v[2])) * m;
        }
        return out;
    }

    Map<String, Object> costModel(Device d, String name, PmsData.CostModel model, boolean scan) throws XmlRpcException {
        if (scan && !d.functions.contains("SCANNER")) {
            throw new XmlRpcException(4, "Scan tracking has been disabled.");
        }
        double m = multiplier(user(name));
        return struct("costPerPage", model.costPerPage * m, "volumePageLimit", model.volumePageLimit,
                "volumeCostPerPage", model.volumeCostPerPage * m);
    }

    Map<String, Object> beginTransaction(Device d, String name, String accountId) {
        PmsData.User u = user(name);
        PmsData.Account a = accountId.isEmpty() ? null : account(accountId);
        if (u == null || !u.enabled || (!accountId.isEmpty() && (a == null || !a.enabled || !mayUse(u, a)))) {
            return struct("status", "FAILED", "statusMessage", u == null ? "Unknown user: " + name : "The account is not available",
                    "transactionId", "", "balance", 0.0, "availableCredit", 0.0, "userName", name, "sharedAccountId", accountId);
        }
        Txn t = new Txn();
        t.id = "T" + nextId++;
        t.deviceId = d.id;
        t.user = u.userName;
        t.account = accountId;
        transactions.put(t.id, t);
        return struct("status", "SUCCESS", "statusMessage", "", "transactionId", t.id, "balance", a == null ? u.balance : a.balance,
                "availableCredit", available(u, a), "userName", u.userName, "sharedAccountId", accountId);
    }

    Boolean completeTransaction(Device d, String id, double costOverride, Object[] jobs, String comment, boolean invoiced)
            throws XmlRpcException {
        Txn t = transactions.get(id);
        if (t == null || t.completed) {
            throw new XmlRpcException(5, "Unknown escrow transaction id: " + id);
        }
        PmsData.User u = user(t.user);
        double m = multiplier(u);
        double cost = 0.0;
        for (Object o : jobs) {
            Object[] v = (Object[]) o;
            String type = (String) v[0];
            int pages = ((Number) v[v.length - 1]).intValue();
            if (type.equals("COPY")) {
                boolean duplex = Boolean.TRUE.equals(v[2]);
                boolean gray = Boolean.TRUE.equals(v[3]);
                cost += pages * pagePrice((String) v[1], duplex, gray) * m;
                t.jobs.add("COPY " + v[1] + (duplex ? " duplex" : "") + (gray ? " grayscale" : " color") + " " + pages + " page(s)");
            } else {
                cost += (type.equals("FAX") ? data.fax : data.scan).cost(pages) * m;
                t.jobs.add(type + (((String) v[1]).isEmpty() ? "" : " to " + v[1]) + " " + pages + " page(s)");
            }
        }
        if (costOverride >= 0) {
            cost = costOverride;
        }
        t.completed = true;
        t.cost = cost;
        t.comment = comment;
        t.invoiced = invoiced;
        log("transaction " + t.id + " on " + d.id + " for " + t.user + " completed: " + t.jobs + ", charged "
                + charge(u, t.account.isEmpty() ? null : account(t.account), cost));
        return Boolean.TRUE;
    }

    // ---- integrated scanning ----

    PmsData.ScanAction scanAction(Device d, String name, String id) {
        if (!"Y".equals(d.config.get("system.integrated-scanning.enabled"))) {
            return null;
        }
        PmsData.User u = user(name);
        for (PmsData.ScanAction a : data.scanActions) {
            if ((id == null || a.id.equals(id)) && u != null && (a.users.contains("*") || a.users.contains(u.userName))) {
                return a;
            }
        }
        return null;
    }

    Map<String, Object> scanActions(Device d, String name) {
        List<Object> list = new ArrayList<>();
        for (PmsData.ScanAction a : data.scanActions) {
            if (scanAction(d, name, a.id) != null) {
                list.add(struct("id", a.id, "label", a.label, "type", a.type));
            }
        }
        return struct("userId", name, "scanActions", list.toArray());
    }

    Map<String, Object> scanActionDetails(Device d, String name, String id) throws XmlRpcException {
        PmsData.ScanAction a = scanAction(d, name, id);
        if (a == null) {
            throw new XmlRpcException(6, "java.lang.NullPointerException: no such scan action " + id);
        }
        PmsData.User u = user(name);
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> f : a.fields) {
            Map<String, Object> m = new HashMap<>(f);
            m.put("value", String.valueOf(f.get("value")).replace("{user}", u.userName).replace("{email}", u.email));
            m.put("canEdit", Boolean.TRUE.equals(f.get("canEdit")));
            fields.add(m);
        }
        Map<String, Object> settings = new HashMap<>();
        for (String opt : SCAN_SETTINGS) {
            PmsData.ScanOption so = data.scanOptions.get(opt);
            List<String> values = new ArrayList<>(so.options.keySet());
            Object cap = d.capabilities.get(opt);
            if (cap instanceof Object[]) {
                List<String> kept = new ArrayList<>(values);
                kept.retainAll(Arrays.asList((Object[]) cap));
                values = kept.isEmpty() ? values : kept;
            }
            List<Object> options = new ArrayList<>();
            for (String v : values) {
                options.add(struct("label", so.options.get(v), "value", v));
            }
            settings.put(opt + ".label", so.label);
            settings.put(opt + ".options", options.toArray());
            settings.put(opt + ".selected", String.valueOf(Math.max(0, values.indexOf(a.settings.get(opt)))));
            settings.put(opt + ".canEdit", !a.locked.contains(opt));
        }
        return struct("scanAction", struct("id", a.id, "label", a.label, "type", a.type, "fields", fields.toArray(),
                "settings", settings));
    }

    Map<String, Object> scanStarted(Device d, String name, String actionId, Map<String, Object> params) {
        PmsData.ScanAction a = scanAction(d, name, actionId);
        Map<String, Object> r = new HashMap<>();
        if (a == null) {
            log("scan action " + actionId + " refused for " + name + " on " + d.id);
            return r;
        }
        ScanJob job = new ScanJob();
        job.id = "S" + nextId++;
        job.deviceId = d.id;
        job.user = user(name).userName;
        job.action = a.label;
        List<String> given = new ArrayList<>();
        if (params.get("fields") instanceof Object[]) {
            for (Object f : (Object[]) params.get("fields")) {
                Map<String, Object> m = map(f);
                if (String.valueOf(m.get("id")).contains("action")) {
                    job.destination = String.valueOf(m.get("value"));
                } else {
                    given.add(m.get("id") + "=" + m.get("value"));
                }
            }
        }
        Map<String, Object> settings = map(params.get("settings"));
        List<String> chosen = new ArrayList<>();
        for (String opt : SCAN_SETTINGS) {
            try {
                Object[] options = (Object[]) settings.get(opt + ".options");
                chosen.add(String.valueOf(map(options[Integer.parseInt((String) settings.get(opt + ".selected"))]).get("value")));
            } catch (RuntimeException e) {
                chosen.add("?");
            }
        }
        job.settings = String.join(" ", chosen);
        scanJobs.put(job.id, job);
        log("scan job " + job.id + " started by " + job.user + " on " + d.id + ": " + a.label + " to " + job.destination
                + " " + given + " [" + job.settings + "]");
        r.put("scanJobId", job.id);
        return r;
    }

    String scanFiles(Device d, String id, Object[] files) {
        ScanJob job = scanJobs.get(id);
        if (job == null || !job.status.equals("NEW") && !job.status.equals("IN_PROGRESS")) {
            log("scan files for unknown or finished scan job " + id + " refused");
            return "FAILED";
        }
        for (Object f : files) {
            Map<String, Object> m = map(f);
            byte[] bytes = (byte[]) m.get("data");
            job.files.put(String.valueOf(m.get("name")), bytes);
            log("scan job " + id + " received file " + m.get("name") + " (" + bytes.length + " bytes)");
        }
        job.status = "IN_PROGRESS";
        return "SUCCESS";
    }

    Boolean scanCompleted(Device d, String id, String reason) {
        ScanJob job = scanJobs.get(id);
        if (job == null) {
            return Boolean.FALSE;
        }
        job.status = !reason.equals("SUCCESS") ? "CANCELLED" : job.files.isEmpty() ? "FAILED" : "COMPLETED";
        log("scan job " + id + " " + job.status + ": " + job.files.size() + " file(s) for " + job.destination);
        return Boolean.TRUE;
    }
}
