/*
 * Wraps each print-management server call the app makes in a typed Java method over one XML-RPC
 * client. A caller first gets an instance from createConnection, which sets the endpoint and
 * timeouts through changeServerConnectionConfig and, if asked, probes the server with
 * getAllGlobalConfig. Every other method then goes through call, which prefixes the short method
 * name and executes it on the shared client. Arguments are guarded on the way out by orEmpty,
 * orFalse or wire, and replies are cast back by struct, strings, accounts, registerResult, dbl and
 * bool, which turn missing numbers into 0 and missing or unreadable flags into false. The client's
 * config is the only state that changes after creation, and changeServerConnectionConfig replaces
 * it whole.
 */
package com.epson.open_platform_solution_for_papercut.papercut_client;

import com.epson.open_platform_solution_for_papercut.Device;
import com.epson.open_platform_solution_for_papercut.UtilFtp;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.DeviceFunction;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.DeviceTransactionDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.FaxCostModel;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.HeldPrintJob;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.JobDetails;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.PriceLine;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.RegisterResult;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.ScanCostModel;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.SharedAccount;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes.UserDetails;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * @brief XML-RPC connection to the print-management server
 *
 * One instance is shared by all device threads. Every member sends one call named "api." + the
 * member name to http://host:port/rpc/api/xmlrpc. The XML-RPC client does not accept null
 * parameters, so a null String is sent as "" and a null Boolean as false; the server reads ""
 * as "none". Faults come back as XmlRpcException with the server's fault text as message.
 */
public class ServerConnection
{
    /**
     * Path on the server that answers XML-RPC; changeServerConnectionConfig appends it after host
     * and port to build the endpoint URL.
     */
    private static final String XMLRPC_PATH = "/rpc/api/xmlrpc";
    /**
     * Every request name is this prefix plus the short name handed to call, so
     * call("getRegisteredDevices") executes api.getRegisteredDevices on the server.
     */
    private static final String METHOD_PREFIX = "api.";

    /**
     * The single client all methods use; changeServerConnectionConfig swaps its config but keeps
     * the object, so a caller holding this instance reaches the new endpoint on its next call.
     */
    private final XmlRpcClient client = new XmlRpcClient();

    /**
     * Private, so instances come only from createConnection, which always sets a config before
     * handing one out.
     */
    private ServerConnection() {
    }

    /**
     * @brief Create the connection
     * @param[in] host             Server host
     * @param[in] port             Server port
     * @param[in] timeoutMs        Connection and reply timeout in milliseconds
     * @param[in] checkConnection  true: call the server once, so that an unreachable server fails here
     * @return Connection
     */
    public static ServerConnection createConnection(String host, Integer port, Integer timeoutMs, boolean checkConnection)
            throws MalformedURLException, XmlRpcException {
        ServerConnection connection = new ServerConnection();
        // Sets URL and timeouts first, because the optional probe below sends a real request and
        // needs them.
        connection.changeServerConnectionConfig(host, port, timeoutMs);
        // getAllGlobalConfig serves only as a round trip here and its reply is dropped; an
        // unreachable server or a timeout then throws XmlRpcException from createConnection rather
        // than from some later call.
        if (checkConnection) {
            connection.getAllGlobalConfig();
        }
        return connection;
    }

    public void changeServerConnectionConfig(String host, int port, int timeoutMillis) throws MalformedURLException {
        // A fresh config is built on every change instead of editing the current one, and is
        // installed in one setConfig call at the end.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://" + host + ":" + port + XMLRPC_PATH));
        // The same timeoutMillis bounds both opening the connection and waiting for the reply.
        config.setConnectionTimeout(timeoutMillis);
        config.setReplyTimeout(timeoutMillis);
        client.setConfig(config);
    }

    public List<String> getLocalRegisteredDevices() throws XmlRpcException {
        // The reply is an array of names; strings copies it into a new List, casting each element
        // to String.
        return strings(call("getLocalRegisteredDevices"));
    }

    public List<String> getRegisteredDevices() throws XmlRpcException {
        return strings(call("getRegisteredDevices"));
    }

    public RegisterResult registerDevice(String uniqueName, List<DeviceFunction> functions) throws XmlRpcException {
        // Only each function's enum name() is sent, in list order; two functions become a
        // two-element array of their names, and an empty list sends an empty array.
        Object[] names = new Object[functions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = functions.get(i).name();
        }
        return registerResult(call("registerDevice", orEmpty(uniqueName), names));
    }

    public RegisterResult registerDeviceWithCapabilities(String uniqueName, Map<String, Object> capabilities) throws XmlRpcException {
        // capabilities passes through wire, so nested lists become arrays and null values become
        // empty strings in the copy that is sent.
        return registerResult(call("registerDeviceWithCapabilities", orEmpty(uniqueName), wire(capabilities)));
    }

    public Map<String, Object> getAllGlobalConfig() throws XmlRpcException {
        return struct(call("getAllGlobalConfig"));
    }

    public Map<String, Object> getAllDeviceConfig(String deviceID) throws XmlRpcException {
        return struct(call("getAllDeviceConfig", orEmpty(deviceID)));
    }

    public String getDeviceConfig(String deviceID, String key) throws XmlRpcException {
        // The reply is cast straight to String; a null reply returns null.
        return (String) call("getDeviceConfig", orEmpty(deviceID), orEmpty(key));
    }

    public void setDeviceConfig(String deviceID, String key, String value) throws XmlRpcException {
        call("setDeviceConfig", orEmpty(deviceID), orEmpty(key), orEmpty(value));
    }

    public Map<String, Object> authenticateUserWithCard(String deviceID, String cardNumber, String pin) throws XmlRpcException {
        return struct(call("authenticateUserWithCard", orEmpty(deviceID), orEmpty(cardNumber), orEmpty(pin)));
    }

    public String associateCardNoWithUserWithPassword(String deviceID, String userName, String password, String cardNumber) throws XmlRpcException {
        return (String) call("associateCardNoWithUserWithPassword", orEmpty(deviceID), orEmpty(userName), orEmpty(password), orEmpty(cardNumber));
    }

    public Map<String, Object> authenticateUserWithPassword(String deviceID, String userName, String password) throws XmlRpcException {
        return struct(call("authenticateUserWithPassword", orEmpty(deviceID), orEmpty(userName), orEmpty(password)));
    }

    public Map<String, Object> authenticateUserWithID(String deviceID, String idNumber, String pin) throws XmlRpcException {
        return struct(call("authenticateUserWithID", orEmpty(deviceID), orEmpty(idNumber), orEmpty(pin)));
    }

    public Map<String, Object> authenticateAsAutoLogin(String deviceID) throws XmlRpcException {
        return struct(call("authenticateAsAutoLogin", orEmpty(deviceID)));
    }

    public Map<String, Object> resetUserIDPin(String deviceID, String idNumber, String pin) throws XmlRpcException {
        return struct(call("resetUserIDPin", orEmpty(deviceID), orEmpty(idNumber), orEmpty(pin)));
    }

    public Map<String, Object> resetUserCardPin(String deviceID, String cardNumber, String pin) throws XmlRpcException {
        return struct(call("resetUserCardPin", orEmpty(deviceID), orEmpty(cardNumber), orEmpty(pin)));
    }

    public UserDetails getUserDetails(String deviceID, String userName) throws XmlRpcException {
        Map<String, Object> r = struct(call("getUserDetails", orEmpty(deviceID), orEmpty(userName)));
        UserDetails details = new UserDetails();
        // Absent string keys leave their field null, dbl turns an absent balance into 0.0, and
        // bool turns absent flags into false.
        details.userName = (String) r.get("userName");
        details.fullName = (String) r.get("fullName");
        details.emailAddress = (String) r.get("emailAddress");
        details.balance = dbl(r.get("balance"));
        details.restricted = bool(r.get("restricted"));
        details.canChargePersonal = bool(r.get("canChargePersonal"));
        details.canChargeSharedWithCode = bool(r.get("canChargeSharedWithCode"));
        details.canChargeSharedFromList = bool(r.get("canChargeSharedFromList"));
        details.autoChargeToSharedWithId = (String) r.get("autoChargeToSharedWithId");
        // An empty array (or none) means no default account.
        details.defaultSharedAccount = SharedAccount.createFromVectorInfoLevel1((Object[]) r.get("defaultSharedAccount"));
        details.hasAdvancedAccountOptions = bool(r.get("hasAdvancedAccountOptions"));
        // costMultiplier falls back to 1.0 rather than dbl's 0.0 when the key is absent.
        details.costMultiplier = r.get("costMultiplier") == null ? 1.0 : dbl(r.get("costMultiplier"));
        details.canColorCopy = bool(r.get("canColorCopy"));
        // Read through Number so any integer type the client decodes is accepted; an absent count
        // means 0.
        details.heldPrintJobCount = r.get("heldPrintJobCount") == null ? 0 : ((Number) r.get("heldPrintJobCount")).intValue();
        details.hasScanActions = bool(r.get("hasScanActions"));
        return details;
    }

    public List<HeldPrintJob> getUserReleaseStationJobs(String deviceID, String userName, int offset, int limit) throws XmlRpcException {
        List<HeldPrintJob> jobs = new ArrayList<>();
        // offset and limit go to the server unchanged for paging; each element is an array parsed
        // by HeldPrintJob, and elements it turns into null are left out, so the list can be
        // shorter than the reply.
        for (Object v : (Object[]) call("getUserReleaseStationJobs", orEmpty(deviceID), orEmpty(userName), offset, limit)) {
            HeldPrintJob job = HeldPrintJob.createFromVectorInfoLevel1((Object[]) v);
            if (job != null) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    public Map<String, Object> releaseAllReleaseStationJobs(String deviceID, String userName) throws XmlRpcException {
        return struct(call("releaseAllReleaseStationJobs", orEmpty(deviceID), orEmpty(userName)));
    }

    public Map<String, Object> releaseReleaseStationJob(String deviceID, String userName, String jobID) throws XmlRpcException {
        return struct(call("releaseReleaseStationJob", orEmpty(deviceID), orEmpty(userName), orEmpty(jobID)));
    }

    public Map<String, Object> releaseReleaseStationJobs(String deviceID, String userName, List<String> jobIds) throws XmlRpcException {
        // wire turns the id list into an array; a null list is sent as an empty string.
        return struct(call("releaseReleaseStationJobs", orEmpty(deviceID), orEmpty(userName), wire(jobIds)));
    }

    public void cancelReleaseStationJob(String deviceID, String userName, String jobID) throws XmlRpcException {
        call("cancelReleaseStationJob", orEmpty(deviceID), orEmpty(userName), orEmpty(jobID));
    }

    public void cancelReleaseStationJobs(String deviceID, String userName, List<String> jobIds) throws XmlRpcException {
        call("cancelReleaseStationJobs", orEmpty(deviceID), orEmpty(userName), wire(jobIds));
    }

    public List<SharedAccount> getUserSharedAccounts(String userName, Boolean parentsOnly, int offset, int limit) throws XmlRpcException {
        // A null parentsOnly is sent as false; accounts drops any reply element that does not
        // parse to an account.
        return accounts(call("getUserSharedAccounts", orEmpty(userName), orFalse(parentsOnly), offset, limit));
    }

    /**
     * @return The account, or null when not found
     */
    public SharedAccount getSharedAccountByCode(String userName, String parentCode, String subCode) throws XmlRpcException {
        return SharedAccount.createFromVectorInfoLevel1((Object[]) call("getSharedAccountByCode", orEmpty(userName), orEmpty(parentCode), orEmpty(subCode)));
    }

    public SharedAccount getSharedAccountByFullCode(String userName, String fullCode) throws XmlRpcException {
        // The reply array is parsed the same way as in getSharedAccountByCode.
        return SharedAccount.createFromVectorInfoLevel1((Object[]) call("getSharedAccountByFullCode", orEmpty(userName), orEmpty(fullCode)));
    }

    public SharedAccount getSharedAccountById(String userName, String accountId) throws XmlRpcException {
        // The reply array is parsed the same way as in getSharedAccountByCode.
        return SharedAccount.createFromVectorInfoLevel1((Object[]) call("getSharedAccountById", orEmpty(userName), orEmpty(accountId)));
    }

    public List<SharedAccount> searchUserSharedAccounts(String userName, Boolean parentsOnly, String search, Boolean startsWith,
                                                        int offset, int limit) throws XmlRpcException {
        // Both Boolean flags are sent as false when null, and a null search text as an empty
        // string.
        return accounts(call("searchUserSharedAccounts", orEmpty(userName), orFalse(parentsOnly), orEmpty(search), orFalse(startsWith), offset, limit));
    }

    /**
     * @return Cost per page for each price line (the server answers one cost per line, in order)
     */
    public Map<PriceLine, Double> calculateCopierPageCosts(String deviceID, String userName, String sharedAccountId,
                                                          List<PriceLine> priceLines) throws XmlRpcException {
        // Each PriceLine is flattened with toVector; the reply's costs come back in this order,
        // which the loop below relies on to pair them by index.
        Object[] lines = new Object[priceLines.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = priceLines.get(i).toVector();
        }
        Object[] costs = (Object[]) call("calculateCopierPageCosts", orEmpty(deviceID), orEmpty(userName), orEmpty(sharedAccountId), lines);
        // For example lines [A4 duplex, A3 simplex] with reply [0.10, 0.20] give A4 duplex mapped
        // to 0.10 and A3 simplex to 0.20.
        Map<PriceLine, Double> result = new HashMap<>();
        for (int i = 0; i < lines.length; i++) {
            PriceLine line = priceLines.get(i);
            // a plain PriceLine key: a CopyDetails key (equal only with the page count) would not match a PriceLine lookup
            result.put(new PriceLine(line.getPaperSize(), line.isDuplex(), line.isGrayScale()), dbl(costs[i]));
        }
        return result;
    }

    public double calculateCopierPageCost(String deviceID, String userName, String paperSize, boolean grayScale, boolean duplex) throws XmlRpcException {
        // On the wire grayScale comes before duplex, the reverse of the argument order the
        // PriceLine constructor takes.
        return dbl(call("calculateCopierPageCost", orEmpty(deviceID), orEmpty(userName), orEmpty(paperSize), grayScale, duplex));
    }

    public FaxCostModel getFaxCostModel(String deviceID, String userName, String maybeNull_overrideSharedAccountKey) throws XmlRpcException {
        Map<String, Object> r = struct(call("getFaxCostModel", orEmpty(deviceID), orEmpty(userName), orEmpty(maybeNull_overrideSharedAccountKey)));
        // costPerPage and volumeCostPerPage fall back to 0.0 through dbl; volumePageLimit is read
        // as any Number and truncated with intValue.
        return new FaxCostModel(dbl(r.get("costPerPage")), ((Number) r.get("volumePageLimit")).intValue(), dbl(r.get("volumeCostPerPage")));
    }

    public ScanCostModel getScanCostModel(String deviceID, String userName, String maybeNull_overrideSharedAccountKey) throws XmlRpcException {
        Map<String, Object> r = struct(call("getScanCostModel", orEmpty(deviceID), orEmpty(userName), orEmpty(maybeNull_overrideSharedAccountKey)));
        // Same reply shape and parsing as getFaxCostModel.
        return new ScanCostModel(dbl(r.get("costPerPage")), ((Number) r.get("volumePageLimit")).intValue(), dbl(r.get("volumeCostPerPage")));
    }

    public DeviceTransactionDetails beginDeviceTransaction(String deviceID, String userName, String sharedAccountId) throws XmlRpcException {
        Map<String, Object> r = struct(call("beginDeviceTransaction", orEmpty(deviceID), orEmpty(userName), orEmpty(sharedAccountId)));
        DeviceTransactionDetails details = new DeviceTransactionDetails();
        // A reply without status reads as FAILED, so callers checking status never get null.
        details.status = r.get("status") == null ? "FAILED" : (String) r.get("status");
        details.statusMessage = (String) r.get("statusMessage");
        details.transactionId = (String) r.get("transactionId");
        // An absent balance or availableCredit reads as 0.0 through dbl.
        details.balance = dbl(r.get("balance"));
        details.availableCredit = dbl(r.get("availableCredit"));
        details.userName = (String) r.get("userName");
        details.sharedAccountId = (String) r.get("sharedAccountId");
        return details;
    }

    /**
     * @param[in] costOverride  Cost to charge; below 0 lets the server price the jobs
     */
    public void completeDeviceTransaction(String deviceID, String transactionId, double costOverride, JobDetails jobDetails,
                                          String comment, Boolean invoiced) throws XmlRpcException {
        // jobDetails is flattened with toVector; a null comment goes out as an empty string and a
        // null invoiced as false.
        call("completeDeviceTransaction", orEmpty(deviceID), orEmpty(transactionId), costOverride, jobDetails.toVector(), orEmpty(comment), orFalse(invoiced));
    }

    public boolean setUserLocale(String deviceID, String languageCountry) throws XmlRpcException {
        // The reply goes through bool, so a reply that is neither a boolean nor a number reads as
        // false.
        return bool(call("setUserLocale", orEmpty(deviceID), orEmpty(languageCountry)));
    }

    public String updateDeviceStatus(String deviceID, boolean inUse, boolean inError, String statusDescription) throws XmlRpcException {
        // inUse and inError are primitives and go out unchanged; only the strings need the null
        // guard.
        return (String) call("updateDeviceStatus", orEmpty(deviceID), inUse, inError, orEmpty(statusDescription));
    }

    // The scan replies are returned as the client built them (HashMap and Object[]): the callers
    // cast to those types and change them in place.
    public Map<String, Object> getIntegratedScanActions(String deviceID, String userName, String maybeNull_overrideSharedAccountKey) throws XmlRpcException {
        return struct(call("getIntegratedScanActions", orEmpty(deviceID), orEmpty(userName), orEmpty(maybeNull_overrideSharedAccountKey)));
    }

    public Map<String, Object> getIntegratedScanActionDetails(String deviceID, String userName, String maybeNull_overrideSharedAccountKey,
                                                              String scanActionId) throws XmlRpcException {
        return struct(call("getIntegratedScanActionDetails", orEmpty(deviceID), orEmpty(userName), orEmpty(maybeNull_overrideSharedAccountKey), orEmpty(scanActionId)));
    }

    public Map<String, Object> integratedScanJobStarted(String deviceID, String userName, String maybeNull_overrideSharedAccountKey,
                                                        String scanActionId, Map<String, Object> userParameters) throws XmlRpcException {
        // userParameters passes through wire, so the server receives a copy with string keys and
        // the caller's map is left as it was.
        return struct(call("integratedScanJobStarted", orEmpty(deviceID), orEmpty(userName), orEmpty(maybeNull_overrideSharedAccountKey), orEmpty(scanActionId),
                wire(userParameters)));
    }

    public boolean integratedScanJobCompleted(String deviceID, String scanJobId, String reason, String reasonMessage) throws XmlRpcException {
        // A null reason or reasonMessage is sent as an empty string.
        return bool(call("integratedScanJobCompleted", orEmpty(deviceID), orEmpty(scanJobId), orEmpty(reason), orEmpty(reasonMessage)));
    }

    /**
     * @brief Send the scanned files of the open scan job to the server
     *
     * The printer puts them in the FTP folder named by its own device id (deviceIDHello).
     * @param[in] deviceID  Device ID on the server
     * @return "SUCCESS" when the server stored them; "NO_FILES" when the folder holds none
     */
    public String sendFilePaperCutServer(Device device, String deviceID) throws XmlRpcException, IOException {
        // listFiles returns null when the folder is missing or cannot be listed; the null check
        // below treats that as holding no files.
        File[] files = new File(UtilFtp.getSubFtpDir(device.deviceCommon1.deviceIDHello)).listFiles();
        List<Object> sent = new ArrayList<>();
        if (files != null) {
            // File sorts by path name, so files go out in a stable order, e.g. scan_001 before
            // scan_002.
            Arrays.sort(files);
            for (File file : files) {
                // Subfolders are skipped; only regular files are read.
                if (file.isFile()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("name", file.getName());
                    // Each file is read whole into memory and sent as a byte array member of its
                    // struct, which XML-RPC carries as base64.
                    item.put("data", Files.readAllBytes(file.toPath()));
                    sent.add(item);
                }
            }
        }
        // Returns before any request, so an empty or missing folder costs no round trip.
        if (sent.isEmpty()) {
            return "NO_FILES";
        }
        // The scan job id is taken from the device state, not from a parameter; a null id is sent
        // as an empty string.
        Object reply = call("sendFilePaperCutServer", orEmpty(deviceID), orEmpty(device.deviceCommon1.scanJobId), sent.toArray());
        // Any non-null reply is returned in its string form; a null reply reads as FAILED.
        return reply == null ? "FAILED" : reply.toString();
    }

    public String getIntegratedScanJobStatus(String deviceId, String scanJobId) throws XmlRpcException {
        // The reply is cast straight to String; a null reply returns null.
        return (String) call("getIntegratedScanJobStatus", orEmpty(deviceId), orEmpty(scanJobId));
    }

    private Object call(String method, Object... params) throws XmlRpcException {
        // Every request passes here, so any server fault or transport error surfaces as
        // XmlRpcException from this one line.
        return client.execute(METHOD_PREFIX + method, params);
    }

    private static String orEmpty(String value) {
        // Applied to each String argument before sending.
        return value == null ? "" : value;
    }

    private static Boolean orFalse(Boolean value) {
        // Applied to each Boolean argument before sending.
        return value == null ? Boolean.FALSE : value;
    }

    /**
     * Copies maps and lists for sending: lists become arrays and nulls become "".
     */
    private static Object wire(Object value) {
        // A null anywhere in the tree, map value or array element alike, becomes an empty string,
        // e.g. a map with ids [1, null] goes out with ids [1, ""].
        if (value == null) {
            return "";
        }
        if (value instanceof Map) {
            // Builds a new map, so the caller's map is never modified; keys become strings through
            // String.valueOf, e.g. key 7 becomes "7".
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), wire(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            // A list is turned into an array and then falls through to the array branch, which
            // copies it element by element.
            value = ((List<?>) value).toArray();
        }
        if (value instanceof Object[]) {
            Object[] src = (Object[]) value;
            Object[] array = new Object[src.length];
            for (int i = 0; i < src.length; i++) {
                array[i] = wire(src[i]);
            }
            return array;
        }
        // Any other value, such as a String, number or Boolean, is sent unchanged.
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object reply) {
        // The cast to Map is checked at run time, so a reply of another type throws
        // ClassCastException here; a null reply passes as null.
        return (Map<String, Object>) reply;
    }

    private static List<String> strings(Object reply) {
        List<String> list = new ArrayList<>();
        // Each element is cast to String as it is copied; a null reply throws NullPointerException
        // in the loop.
        for (Object o : (Object[]) reply) {
            list.add((String) o);
        }
        return list;
    }

    private static List<SharedAccount> accounts(Object reply) {
        List<SharedAccount> list = new ArrayList<>();
        for (Object v : (Object[]) reply) {
            // Each element is an account array; elements parsed to null are left out, so the list
            // can be shorter than the reply.
            SharedAccount account = SharedAccount.createFromVectorInfoLevel1((Object[]) v);
            if (account != null) {
                list.add(account);
            }
        }
        return list;
    }

    private static RegisterResult registerResult(Object reply) {
        Map<String, Object> r = struct(reply);
        // Keys the server leaves out give null fields in the result.
        return new RegisterResult((String) r.get("deviceId"), (String) r.get("errorCode"), (String) r.get("errorMessage"));
    }

    private static double dbl(Object value) {
        // Accepts any Number, e.g. Integer 2 gives 2.0; null gives 0.0.
        return value == null ? 0.0 : ((Number) value).doubleValue();
    }

    // Booleans may also arrive as 0/1 ints.
    private static boolean bool(Object value) {
        // For example 1 and Boolean.TRUE give true, while 0, null and the string "true" give
        // false.
        return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.TRUE.equals(value);
    }
}
