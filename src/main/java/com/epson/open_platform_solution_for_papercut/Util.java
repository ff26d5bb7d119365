/*
 * Holds the process-wide settings and helpers shared by the printer-facing server: mutable static
 * settings in Constants, the printer API's wire strings as enums, conversion of scan settings and
 * paper sizes between the print-management server and the printer, and small string, network and
 * logging helpers. setProperty is the single entry that loads application.yml values; it records
 * the raw text for getProperty and copies the recognised keys into Constants fields, which keep
 * their built-in defaults until it runs. Scan menus start from setScanSettingInitialOption, which
 * fills full option lists, and are then pruned by validateScanMenuItem against the capability
 * objects the printer reported. Device lookups go through the DeviceManager singleton, keyed by IP
 * address.
 */
package com.epson.open_platform_solution_for_papercut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.epson.open_platform_solution_for_papercut.hello.ResponseCheck;
import com.epson.open_platform_solution_for_papercut.hello.data.File_capabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesData;

/**
 * 共通ユーティリティ (static members only).
 */
public class Util {

    /**
     * 定数。application.yml から来る値は setProperty で上書きされる。
     */
    public static class Constants {

        /**
         * The two device families each get their own prefixed key list and default map below,
         * built with "ext-device.epson." and "ext-device.generic_user_add." respectively.
         */
        public enum paperCutDevice { EPSON, GENERIC_USER_ADD }

        /**
         * setProperty has no key for this field, so it keeps EPSON unless code assigns it
         * directly.
         */
        public static paperCutDevice paperCutDeviceType = paperCutDevice.EPSON;

        public static String applicationVersion = "1.0.0";

        // ---- application.yml (settings.*), filled by setProperty ----
        public static boolean isDebug = false;
        /**
         * setProperty stores the trimmed LANGUAGE text here, and "" when the value is null, so
         * this field is never null.
         */
        public static String optionalLanguage = "";
        /**
         * These three keep the raw yml text with no parsing; they stay null until setProperty
         * receives their keys.
         */
        public static String serverConnectionTimeoutMs = null;
        public static String papercutServerIp = null;
        public static String papercutServerPort = null;
        public static boolean usePrinterName = false;
        public static boolean integratedScanning = true;
        public static boolean changePrintJobSettings = false;
        public static boolean selectAccountAtPrintRelease = false;
        public static boolean promptForMorePages = false;
        public static boolean convertAreaToSizeForCopy = false;
        /**
         * setProperty replaces this through toLong, so text that is not a number keeps the current
         * 60000.
         */
        public static long deviceAssumeDisconnectedTimeMs = 60000;
        /**
         * setProperty parses this as a long and then narrows it to int.
         */
        public static int emulationDeviceNumber = 1;
        public static boolean emulationScanSimulate = false;
        public static boolean isDumpJobstateJoblog = false;
        public static boolean checkRequestAddress = false;
        public static boolean useDeviceSenderOnNative = false;
        // password of the printers' "PaperCut" access-control user, which this server sets up and logs in with
        public static String printerUserPassword = "epson-hello";

        /**
         * setProperty has no key for these two flags.
         */
        public static boolean FTP_MODE_ACTIVE = false;
        public static boolean isForcePapersizeAuto = false;

        // requests from this address take the emulation path, like loopback
        public static String emulationDeviceIp = "127.0.0.9";

        // ---- PaperCut server ----
        public static String defaultPapercutServerIp = "127.0.0.1";
        public static int defaultPapercutServerPort = 9191;
        public static int defaultPaperCutConnectionTimeoutMs = 10000;
        public static int standardHttpPort = 8080;
        public static long startUpWaitTimeMs = 30000;
        public static long paperCutServerWaitMs1 = 100;
        public static int paperCutGetScanCostModelRetryTimes = 3;
        public static long paperCutGetScanCostModelRetryIntervalMs = 1000;

        // ---- panel ----
        public static Integer processingPeriodMs = 500;
        public static int defaultWithStringOperationTimeoutMs = 60000;
        public static long threadProcessingKickTime = 1000;
        public static long threadProcessingWithStringKickTime = 1000;
        public static long threadWaitingNextPageTime = 1000;
        public static long resetAllTimeoutMs = 30000;
        public static long reSessionCycleMin = 60;
        public static int messageTimeoutDurationMs = 5000;
        public static int urlStackMax = 50;

        public static int defaultScreenHorizontalPixel = 800;
        public static int defaultScreenVerticalPixel = 480;
        public static int defaultScreenHorizontalPixel_100 = 1024;
        public static int defaultScreenVerticalPixel_100 = 600;
        public static int defaultScreenHorizontalPixel_110 = 1024;
        public static int defaultScreenVerticalPixel_110 = 600;

        /**
         * Fixed-size list from Arrays.asList: contains and get work, but add or remove throws
         * UnsupportedOperationException.
         */
        public static List<Integer> DeviceType100Type = Arrays.asList(100, 110);

        public static int accountsPageListNumber = 5;
        public static int accountsType100PageListNumber = 10;
        public static int accountsType100SearchPageListNumber = 10;
        public static int heldJobsType100PageListNumber = 5;
        public static int heldJobsChPSType100PageListNumber = 5;
        public static int scanActionsNumberPerPage = 6;

        /**
         * Read as maxLength/displayLength pairs for displayAcountName: a parent longer than 24
         * becomes 21 characters plus "...", which is 24 in total, so a shortened name never passes
         * the column limit; the 16/13 pair likewise gives 16.
         */
        public static int parentAccountColumnMaxStringLength = 24;
        public static int parentAccountColumnDisplayStringLength = 21;
        public static int parentAccount2ColumnMaxStringLength = 16;
        public static int parentAccount2ColumnDisplayStringLength = 13;

        // message keys whose text is shown as an in-frame alert (none)
        public static List<String> iFrameAlertStringKeyList = new ArrayList<String>();

        // worker-thread switches: false = the request runs the operation itself
        public static boolean processingDisplayRoot = false;
        public static boolean processingDisplayNative = false;
        public static boolean processingLoginAutoLogin = false;
        public static boolean processingLoginCardWithoutPin = false;
        public static boolean processingLoginCardWithPin = false;
        public static boolean processingLoginSwipeCardCreatePinConfirmInput = false;
        public static boolean processingLoginSwipeCardAssociateUsername = false;
        public static boolean processingLoginUsernameInput = false;
        public static boolean processingLoginIdInput = false;
        public static boolean processingLoginIDCreatePinConfirmInput = false;
        public static boolean processingHeldJob = false;
        public static boolean processingMenuFunction = false;
        public static boolean processingHeldJobPrintSelected = false;
        public static boolean processingHeldJobPrint = false;
        public static boolean processingHeldJobDetailPrint = false;
        public static boolean processingHeldJobDetailPrintV22 = false;
        public static boolean processingHeldJobDetailCancel = false;
        public static boolean processingHeldJobDetailCancelV22 = false;
        public static boolean processingHeldJobPrintAll = false;
        public static boolean processingHeldJobCancelSelected = false;
        public static boolean processingSelectAccount = false;
        public static boolean processingSelectAccountSearchInput = false;
        public static boolean processingSelectAccountPinSearchInput = false;
        public static boolean processingSelectAccountPinInput = false;
        public static boolean processingScanActions = false;
        public static boolean processingScanStart = true;   // startScan/scanMore answer PROCESSING_WITH_STRING_THREAD, whose page polls the thread
        public static boolean waitingSendScan = false;

        // ---- functions ----
        public static List<String> defaultSupportingFunctions = Arrays.asList("copy", "scan", "fax", "com_print", "mem_print");
        /**
         * This is the default list without "mem_print".
         */
        public static List<String> sfpDefaultSupportingFunctions = Arrays.asList("copy", "scan", "fax", "com_print");

        // ---- device config (ext-device.*) ----
        public static String defaultAdminPassword = "";
        /**
         * "Y"/"N" text rather than booleans, because setConfigs writes them as config values. They
         * must stay above the deviceSetConfigs* fields so they are already set when those maps are
         * built.
         */
        public static String defaultCurrencySymbolSideEnable = "N";
        public static String defaultCurrencySymbolSide = "LEFT";
        public static String defaultSeparateSearchAccount = "N";
        public static String defaultAccountConfirmationBySearchCode = "N";
        public static String defaultConfigureDevice = "N";

        /**
         * Each of these full keys equals a prefix plus "access-token" or "configure-device", so it
         * names an entry of the matching setConfigs map.
         */
        public static String accessTokenSetConfigEpson = "ext-device.epson.access-token";
        public static String accessTokenSetConfigGenericUserAdd = "ext-device.generic_user_add.access-token";
        public static String configureDeviceSetConfigEpson = "ext-device.epson.configure-device";
        public static String configureDeviceSetConfigGenericUserAdd = "ext-device.generic_user_add.configure-device";

        /**
         * Fifteen per-family suffixes; otherConfigList and setConfigs add the family prefix to
         * each one.
         */
        private static final String[] OWN_CONFIG_KEYS = {
                "access-token", "account-confirmation-by-search-code", "admin-password", "compression-ratio",
                "config-refresh-interval-min", "configure-device", "convert_area_to_size_for_copy",
                "convert_area_to_size_for_copy_paper_size", "convert_area_to_size_for_copy_printed_area",
                "convert_area_to_size_for_copy_round", "currency-symbol-side", "currency-symbol-side-enable",
                "operation-timeout-ms", "scan-prompt-send-timeout-ms", "separate-searchaccount" };

        /**
         * Full keys shared by both families; they are added without a prefix.
         */
        private static final String[] COMMON_CONFIG_KEYS = {
                "ext-device.self-registration-request-pin", "ext-device.allow-new-pin-for-id-num",
                "ext-device.print-as-grayscale-by-default", "ext-device.print-as-duplex-by-default",
                "ext-device.change-print-job-settings.account.enabled",
                "ext-device.change-print-job-settings.grayscale.enabled",
                "ext-device.change-print-job-settings.duplex.enabled",
                "ext-device.change-print-job-settings.copies.enabled" };

        /**
         * Static fields initialise in the order they appear, so OWN_CONFIG_KEYS,
         * COMMON_CONFIG_KEYS and the default* strings must stay above these calls. If they were
         * moved below, the arrays would still be null and otherConfigList would throw, and the
         * maps would hold null defaults. Each list has 23 keys: 15 prefixed and 8 common.
         */
        public static List<String> deviceOtherConfigListEpson = otherConfigList("ext-device.epson.");
        public static List<String> deviceOtherConfigListGenericUserAdd = otherConfigList("ext-device.generic_user_add.");

        /**
         * The SFP maps differ only in configure-device, which is forced to "Y"; the others take
         * defaultConfigureDevice, which is "N".
         */
        public static Map<String, Object> deviceSetConfigsEpson = setConfigs("ext-device.epson.", false);
        public static Map<String, Object> deviceSetConfigsGenericUserAdd = setConfigs("ext-device.generic_user_add.", false);
        public static Map<String, Object> deviceSetConfigsSFPEpson = setConfigs("ext-device.epson.", true);
        public static Map<String, Object> deviceSetConfigsSFPGenericUserAdd = setConfigs("ext-device.generic_user_add.", true);

        // integratedScanJobCompleted reason
        public static Map<String, String> reasonString = new HashMap<String, String>();
        static {
            // Each reason maps to itself; any other reason gives null from get.
            reasonString.put("SUCCESS", "SUCCESS");
            reasonString.put("CANCELLED", "CANCELLED");
        }

        /**
         * Example: the prefix "ext-device.epson." and the suffix "admin-password" give
         * "ext-device.epson.admin-password". The returned list is unmodifiable, so callers that
         * add to it get UnsupportedOperationException.
         */
        private static List<String> otherConfigList(String prefix) {
            List<String> list = new ArrayList<String>();
            for (String key : OWN_CONFIG_KEYS) {
                list.add(prefix + key);
            }
            list.addAll(Arrays.asList(COMMON_CONFIG_KEYS));
            return Collections.unmodifiableList(list);
        }

        // default values, written only where the server has none
        private static Map<String, Object> setConfigs(String prefix, boolean sfp) {
            // This writes the same 23 keys that otherConfigList lists, so a key added to
            // OWN_CONFIG_KEYS or COMMON_CONFIG_KEYS also needs a default here to keep the list and
            // the map aligned.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(prefix + "access-token", "");
            map.put(prefix + "account-confirmation-by-search-code", defaultAccountConfirmationBySearchCode);
            map.put(prefix + "admin-password", defaultAdminPassword);
            map.put(prefix + "compression-ratio", "");
            map.put(prefix + "config-refresh-interval-min", "0");
            // Only the SFP variant forces "Y"; otherwise the configurable default applies.
            map.put(prefix + "configure-device", sfp ? "Y" : defaultConfigureDevice);
            map.put(prefix + "convert_area_to_size_for_copy", "N");
            map.put(prefix + "convert_area_to_size_for_copy_paper_size", "A4");
            map.put(prefix + "convert_area_to_size_for_copy_printed_area", "N");
            map.put(prefix + "convert_area_to_size_for_copy_round", "N");
            map.put(prefix + "currency-symbol-side", defaultCurrencySymbolSide);
            map.put(prefix + "currency-symbol-side-enable", defaultCurrencySymbolSideEnable);
            map.put(prefix + "operation-timeout-ms", "15000");
            map.put(prefix + "scan-prompt-send-timeout-ms", "30000");
            map.put(prefix + "separate-searchaccount", defaultSeparateSearchAccount);
            map.put("ext-device.self-registration-request-pin", "N");
            map.put("ext-device.allow-new-pin-for-id-num", "N");
            map.put("ext-device.print-as-grayscale-by-default", "N");
            map.put("ext-device.print-as-duplex-by-default", "N");
            map.put("ext-device.change-print-job-settings.account.enabled", "Y");
            map.put("ext-device.change-print-job-settings.grayscale.enabled", "Y");
            map.put("ext-device.change-print-job-settings.duplex.enabled", "Y");
            map.put("ext-device.change-print-job-settings.copies.enabled", "Y");
            return Collections.unmodifiableMap(map);
        }
    }

    /**
     * 処理結果。順序は画面から送られる resultcode (ordinal) に使われるので変えないこと。
     */
    public enum ResultCode {
        SUCCESS,
        ERROR,
        ALERT,
        ALERT_BACK2,
        ALERT_JUMP_URL,
        ALERT_TIMEOUT,
        ALERT_TOP,
        ALERT_NO_BACK,
        NO_JOB,
        PIN_REQUIRED,
        NEW_PIN_REQUIRED,
        UNKNOWN_CARD_REQUEST_ASSOCIATION,
        ACCOUNT_CONFIRMATION_SHARED_ACCOUNT,
        NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT,
        ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT,
        ACCOUNT_PIN,
        NO_ACCOUNT,
        PROCESSING,
        PROCESSING_THREAD,
        PROCESSING_WITH_STRING_THREAD,
        BACK,
        BACKBACK,
        TEST_PAGE,
        TEST_SCAN_SIMULATE,
        HELD_JOB_ORDER_PAGE,
        HELD_JOB_DOC,
        HELD_JOB_PRINT,
        HELD_JOB_PRINT_BUTTON,
        HELD_JOB_SELECTED_PRINT,
        HELD_JOB_DETAIL_ACCOUNT,
        SELECT_ACCOUNT_SEARCH,
        SELECT_ACCOUNT_PIN_SEARCH,
        SELECT_ACCOUNT_ORDER_PAGE,
        SELECT_ACCOUNT_SEARCH_ORDER_PAGE,
        SELECT_ACCOUNT_BY_FORCE,
        SCAN_ACTIONS,
        SCAN_ONE_ACTION,
        SCAN_MORE_UPDATE,
        BLANK_PAGE,
        LOGOUT,
        ERROR_NOTIFICATION,
        ERROR_ACCESSTOKEN,
        ERROR_NON_COMUNICATION,
        MISS_PAPER_SIZE,
        INSUFFICIENT_CREDIT,
        CHANGED,
        /**
         * A new code belongs after UNCHANGED; inserting one earlier shifts every later ordinal the
         * screens send.
         */
        UNCHANGED
    }

    public enum ProvidedFunction {
        Print,
        SelectedPrint,
        Scan,
        DeviceFunction,
        HeldJobDetailSelectAccount
    }

    /**
     * setProperty copies only some of these keys into Constants. The rest, such as PROTOCOL, PORT,
     * KEYSTORE_FILE and REQUEST_DNS_NAME_ADDRESS_ON_PRINTER, are read back as text through
     * getProperty.
     */
    public enum ymlSettings {
        PROTOCOL,
        PORT,
        MAX_IDLE_SEC,
        CONNECTION_TIMEOUT_MS,
        KEYSTORE_FILE,
        KEYSTORE_PASSWORD,
        KEY_PASSWORD,
        PORT_BROWSER,
        DEBUG,
        LANGUAGE,
        SERVER_CONNECTION_TIMEOUT_MS,
        PAPERCUT_SERVER_IP,
        PAPERCUT_SERVER_PORT,
        USE_PRINTER_NAME,
        FORCE_MINUS_EXPRESSION,
        INTEGRATED_SCANNING,
        CHANGE_PRINT_JOB_SETTINGS,
        SELECT_ACCOUNT_AT_PRINT_RELEASE,
        PROMPT_FOR_MORE_PAGES,
        CONVERT_AREA_TO_SIZE_FOR_COPY,
        DEVICE_ASSUME_DISCONNECTED_TIME_MS,
        EMULATION_DEVICE_NUMBER,
        EMULATION_SCAN_SIMULATE,
        DUMP_JOBSTATE_JOBLOG,
        CHECK_REQUEST_ADDRESS,
        REQUEST_DNS_NAME_ADDRESS_ON_PRINTER,
        USE_DEVICE_SENDER_ON_NATIVE,
        PRINTER_USER_PASSWORD
    }

    /**
     * Unlike defaultSupportingFunctions, this list also grants "color_print".
     */
    public static class InitialParam {
        // functions allowed to the "PaperCut" access-control user of the printer
        public static List<String> FUNC_CONTROL_FLAG = Arrays.asList("copy", "scan", "fax", "com_print", "mem_print", "color_print");
    }

    /**
     * Printer API (hello) constants.
     * Each enum keeps its wire string: toString() gives it, getEnum() maps it back by exact
     * (case-sensitive) match and never returns null; unknown text gives the fallback constant.
     */
    public static class EpsonHelloConstants {

        /** The constant whose wire string (toString) is value, else unknown. */
        private static <E extends Enum<E>> E byValue(E[] values, String value, E unknown) {
            // Linear scan in declaration order that returns the first constant whose wire string
            // equals value. A null value never equals a string, so it falls through to unknown.
            for (E v : values) {
                if (v.toString().equals(value)) return v;
            }
            return unknown;
        }

        /** JSON keys, section names and authresult values of the printer API. */
        public enum HelloKey {
            // device data sections (getdevicedata / getdevicecapabilities)
            DEVICE_CAPABILITIES("device_capabilities"), DEVICE_STATE("device_state"), AUTHORIZATION("authorization"),
            JOB_LOG("job_log"), JOB_STATE("job_state"), IDCARD_STATE("idcard_state"), PRINTING_INFO("printing_info"),
            QUERY_OPERATION("query_operation"), NATIVE_SCREEN_AUTH("native_screen_auth"), DOMAIN_LIST("domain_list"),
            PRINT_INFO("print_info"), LARGE_FORMAT_PAPER_INFO("large_format_paper_info"), SCAN_INFO("scan_info"),
            SURFACES("surfaces"),
            // device data fields
            SEQUENTIAL_NUMBER("sequential_number"), JOB_ID("job_id"), USER_ID("user_id"), SSO_USER_ID("sso_user_id"),
            LOGGED_IN_SERVER("logged_in_server"), START_TIME("start_time"), STATE("state"),
            ABORTED_REASON("aborted_reason"), JOB_TYPE("job_type"), NUM_SHEETS("num_sheets"),
            NUM_IMPRESSIONS("num_impressions"), LAST_PAGE_SIZE("last_page_size"), JOB_TAG("job_tag"),
            CANCELABLE("cancelable"), DESTINATION("destination"), FAX_TO("fax_to"), EMAIL_TO("email_to"),
            FOLDER_TO("folder_to"), DOCUMENT_NAME("document_name"), DOCUMENT_USERNAME("document_username"),
            COLOR("color"), MAX_PAPER_WIDTH("max_paper_width"), TOTAL_PAPER_LENGTH("total_paper_length"),
            MAX_PRINTED_AREA_WIDTH("max_printed_area_width"), TOTAL_PRINTED_AREA_LENGTH("total_printed_area_length"),
            PAPER_SIZE("paper_size"), TWO_SIDED("two_sided"), NUM_SURFACES("num_surfaces"),
            TOUCH_COUNT("touch_count"), CARD_VALUE("card_value"), AVAILABLE_FUNCTIONS("available_functions"),
            PRINTER("printer"), SCANNER("scanner"), SCREEN("screen"), SYSTEM("system"),
            SELECTED_SERVER("selected_server"), DEVICE_ID("device_id"), CONFIG_TAG("config_tag"),
            PLATFORM_VERSION("platform_version"), FIRMWARE_VERSION("firmware_version"),
            SETTING_LANGUAGE("setting_language"), SCREEN_HORIZONTAL_PIXEL("screen_horizontal_pixel"),
            SCREEN_VERTICAL_PIXEL("screen_vertical_pixel"), SCREEN_HORIZONTAL_MICRONS("screen_horizontal_microns"),
            SCREEN_VERTICAL_MICRONS("screen_vertical_microns"), SUPPORTING_FUNCTIONS("supporting_functions"),
            // inner keys of scan_password_max_size
            SCAN_PASSWORD_MAX_SIZE_SCAN_TO_FOLDER("scan_to_folder"), SCAN_PASSWORD_MAX_SIZE_SCAN_TO_EMAIL("scan_to_email"),
            SCAN_QUERY("scan_query"), ERROR("error"),
            // scan capabilities
            SCAN_CAPABILITIES("scan_capabilities"), FILE_CAPABILITIES("file_capabilities"),
            INVALID_COMBINATIONS("invalid_combinations"), OPTIONS("options"), DEFAULT("default"),
            COLOR_MODE("color_mode"), RESOLUTION("resolution"), DENSITY("density"), DOCUMENT_TYPE("document_type"),
            DOCUMENT_SIZE("document_size"), ORIENTATION("orientation"), BINDING_DIRECTION("binding_direction"),
            CONTRAST("contrast"), SHARPNESS("sharpness"), ADF_CONTINUOUS_SCAN("adf_continuous_scan"),
            FORMAT("format"), COMPRESSION_RATIO("compression_ratio"),
            // getconfig / configure (variable names of the config data classes)
            GETCONFIG("getconfig"), NETWORK_SETTINGS("NetworkSettings"), LDAPSERVER("LDAPServer"),
            USELDAPSERVER("UseLDAPServer"), AUTHMETHOD("AuthMethod"), SYSTEM_SETTINGS("SystemSettings"),
            LANGUAGE("Language"), ACCESS_CONTROL_SETTINGS("AccessControlSettings"),
            ACCESS_CONTROL_BASIC("AccessControlBasic"), ACCESS_CONTROL_USER_SETTING("AccessControlUserSetting"),
            USER_NAME("UserName"), PASSWORD("Password"), FUNC_CONTROL_FLAG("FuncControlFlag"),
            OPEN_PLATFORM_SETTINGS("OpenPlatformSettings"), PRODUCT_KEY("ProductKey"), KEY("Key"),
            SERVER_CONNECTION("ServerConnection"), SERVER_SETTINGS("ServerSettings"),
            INITIAL_WEB_PAGEURL("InitialWebPageURL"), REPRESENTATIVE_WEB_PAGEURL("RepresentativeWebPageURL"),
            ACCESS_TOKEN("AccessToken"), NOTIFICATION_URL("NotificationURL"), NOTIFICATION_TIMEOUT("NotificationTimeout"),
            VERIFY_CERT_FOR_BROWSER("VerifyCertForBrowser"), ENABLE_QUOTA_MANAGEMENT("EnableQuotaManagement"),
            REDUNDANT_CONNECTIONS("RedundantConnections"), APPS_LAUNCH_BUTTON("AppsLaunchButton"),
            INTERRUPTION_JOB("InterruptionJob"), DEVICE_CONFIG_TAG("DeviceConfigTag"),
            LOG_LIMIT_OPERATION("LogLimitOperation"),
            // configure: the key Jackson writes for getIDNumberAuth() and the variable name it is replaced with
            ID_NUMBER_AUTH("IDNumberAuth"), IdnumberAuth("IdnumberAuth"),
            // authresult action
            SHOW_BUILTIN_MESSAGE("show_builtin_message"), SET_DOMAIN_LIST("set_domain_list"),
            PIN_FOR_AUTH("pin_for_auth"), PIN_FOR_REGISTRATION("pin_for_registration"),
            AUTH_FOR_REGISTRATION("auth_for_registration"),
            // authresult message_id
            AUTH_SUCCEEDED("auth_succeeded"), AUTH_FAILED("auth_failed"), SERVER_ERROR("server_error"),
            FORBIDDEN_DEVICE("forbidden_device"), DISABLED_DEVICE("disabled_device"),
            PRINTJOB_EMPTY("printjob_empty"), QUOTA_EXCEEDED("quota_exceeded"),
            // 未知のキー (root key "" etc.)
            UNKNOWN("unknown");

            private final String value;
            private HelloKey(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            /**
             * Example: getEnum("job_log") gives JOB_LOG, while "Job_Log", "" and null all give
             * UNKNOWN.
             */
            public static HelloKey getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** "error" value of a printer reply; the others are set by this app. */
        public enum HelloError {
            ERR_NOERROR("no_error"), ERR_COM("communication_error"), ERR_PARAM("invalid_parameter"),
            ERR_TOKEN("invalid_token"), ERR_BUSY("busy"), ERR_DEVICE("device_error"), ERR_TICKET("invalid_ticket"),
            ERR_DENY("deny"), ERR_PAPERCUT_API("papercut_api_error"), ERR_ADF_OUT("adf_out"),
            ERR_PAPER_JAM_ADF("paper_jam_adf"), UNKNOWN("unknown");

            private final String value;
            private HelloError(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            /**
             * Example: "busy" gives ERR_BUSY. A reason string such as "adf_out" is found here as
             * well as in HelloErrorReason, because each enum does its own lookup.
             */
            public static HelloError getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** "reason" value of a printer error reply. */
        public enum HelloErrorReason {
            ERR_REASON_ADF_OUT("adf_out"), ERR_PAPER_JAM_ADF("paper_jam_adf"), UNKNOWN("unknown");

            private final String value;
            private HelloErrorReason(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static HelloErrorReason getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** job_type (INTEGRATED_SCAN is set by this app only). */
        public enum jobtype {
            COPY("copy"), MEM_PRINT("mem_print"), NETWORK_PRINT("network_print"), USB_PRINT("usb_print"),
            SCAN("scan"), INTEGRATED_SCAN("integrated_scan"), FAX("fax"), UNKNOWN("unknown");

            private final String value;
            private jobtype(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static jobtype getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** state of a job_state / job_log entry. */
        public enum jobstate {
            PENDING("pending"), APPROVED("approved"), DENIED("denied"), CANCELING("canceling"),
            DONE("done"), ABORTED("aborted"), UNKNOWN("unknown");

            private final String value;
            private jobstate(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static jobstate getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** printer / scanner / screen / system of device_state. */
        public enum deviceState {
            IDLE("idle"), STOPPED("stopped"), NATIVE("native"), WAKE("wake"), UNKNOWN("unknown");

            private final String value;
            private deviceState(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static deviceState getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** state of authorization. */
        public enum authorizeState {
            LOGIN("logged_in"), LOGOUT("logged_out"), UNKNOWN("unknown");

            private final String value;
            private authorizeState(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static authorizeState getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** Keys of the native screen authentication and the values of its state. */
        public enum native_screen_auth {
            // keys
            STATE("state"), USER_ID("user_id"), PASSWORD("password"), DOMAIN("domain"), ID_NUMBER("id_number"),
            PIN("pin"), CARD_ID("card_id"),
            // state values
            IDLE("idle"), WAIT_AUTH("wait_auth"), WAIT_REGISTRATION("wait_registration"),
            WAIT_PIN_AUTH("wait_pin_auth"), WAIT_PIN_REGISTRATION("wait_pin_registration"),
            UNKNOWN("unknown");

            private final String value;
            private native_screen_auth(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static native_screen_auth getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** scan_query; sent by Jackson as the lower-cased name. */
        public enum scanquery {
            CONTINUATION("continuation"), PAGELIMIT("pagelimit"), UNKNOWN("unknown");

            private final String value;
            private scanquery(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
            public static scanquery getEnum(String value) { return byValue(values(), value, UNKNOWN); }
        }

        /** answer of nextaction; sent by Jackson as the lower-cased name. */
        public enum answer { YES, NO }

        /** startjob action. */
        public enum jobaction {
            /**
             * This enum and the ones below without getEnum are only ever turned into text, never
             * parsed back.
             */
            APPROVE("approve"), DENY("deny");

            private final String value;
            private jobaction(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
        }

        /** changescreen action. */
        public enum changescreenAction {
            BROWSE("browse"), NATIVE("native");

            private final String value;
            private changescreenAction(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
        }

        /** authorize action. */
        public enum authorizeAction {
            LOGIN("login"), LOGOUT("logout");

            private final String value;
            private authorizeAction(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
        }

        /** access control settings to build for configure. */
        public enum accessControlSet { INIT }

        /** scan_info destination. */
        public enum destination {
            FAX("fax");

            private final String value;
            private destination(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
        }

        /** basic API methods; toString() is the URL path. */
        public enum BASIC_API {
            /**
             * toString joins the fixed prefix with name(), so getdevicedata becomes
             * "/epsonhello/getdevicedata"; renaming a constant changes the request path.
             */
            authorize, authresult, canceljob, changescreen, checkforupdate, configure, getconfig,
            getdevicecapabilities, getdevicedata, idcardaccess, showmessage, startjob;

            @Override
            public String toString() { return "/epsonhello/" + name(); }
        }

        /** scan API methods; toString() is the URL path. */
        public enum SCAN_API {
            /**
             * Example: tofolder becomes "/epsonhello/scan/tofolder".
             */
            getemailcapabilities, getfoldercapabilities, nextaction, toemail, tofolder;

            @Override
            public String toString() { return "/epsonhello/scan/" + name(); }
        }

        /** Keys of the integrated scan settings (PaperCut). */
        public enum scanparamPapeCut {
            /**
             * These strings are the capability map keys that filterScanMenuItem looks up, so they
             * must match the literal keys written by setScanSettingInitialOption, such as
             * "scan-dpi" and "scan-file-type".
             */
            COLOR_MODE("scan-color-mode"), DPI("scan-dpi"), PAPER_SIZE("scan-paper-size"),
            ORIENTATION("scan-orientation"), DUPLEX("scan-duplex"), FILE_TYPE("scan-file-type"),
            COMPRESSION_RATIO("compression-ratio");

            private final String value;
            private scanparamPapeCut(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
        }

        /** scan-color-mode values (PaperCut). */
        public enum scancolorPapeCut {
            /**
             * validateScanMenuItem removes BANDW's string from the colour list when the printer
             * cannot read in "text" document type.
             */
            BANDW("BLACK_AND_WHITE"), GRAY("GRAYSCALE");

            private final String value;
            private scancolorPapeCut(String value) { this.value = value; }
            @Override
            public String toString() { return value; }
        }

        /** PaperCut scan setting value -> printer scan API value (values not listed are sent as they are, e.g. dpi). */
        private static final Map<String, String> scanParamMap = new HashMap<String, String>();
        /** printer paper size -> PaperCut paper size. */
        private static final Map<String, String> paperSizeMap = new java.util.LinkedHashMap<String, String>();
        /** valid compression-ratio values; the first is the default. */
        private static final List<String> compressionRatios = Arrays.asList("middle", "high", "low");
        static {
            // Several values share a target: GRAYSCALE and BLACK_AND_WHITE both become
            // "monochrome". As a result filterScanMenuItem keeps or drops the two together.
            scanParamMap.put("PDF", "pdf");
            scanParamMap.put("TIFF", "tiff");
            scanParamMap.put("JPEG", "jpeg");
            scanParamMap.put("COLOR", "color");
            scanParamMap.put("GRAYSCALE", "monochrome");
            scanParamMap.put("BLACK_AND_WHITE", "monochrome");
            scanParamMap.put("AUTO", "auto_size_detection");
            scanParamMap.put("A3", "iso_a3_297x420mm");
            scanParamMap.put("A4", "iso_a4_210x297mm");
            scanParamMap.put("A5", "iso_a5_148x210mm");
            scanParamMap.put("LETTER", "na_letter_8.5x11in");
            scanParamMap.put("LEGAL", "na_legal_8.5x14in");
            scanParamMap.put("11X17", "na_ledger_11x17in");
            scanParamMap.put("PORTRAIT", "portrait");
            scanParamMap.put("LANDSCAPE", "landscape");
            scanParamMap.put("ENABLED", "on");
            scanParamMap.put("DISABLED", "off");

            // Keys are lower case because getPaperSizeString lowercases its input before the
            // lookup. Rotated variants map to the same name as the upright size, and LinkedHashMap
            // keeps insertion order for getAllPaperSizeString.
            paperSizeMap.put("iso_a3_297x420mm", "A3");
            paperSizeMap.put("iso_a4_210x297mm", "A4");
            paperSizeMap.put("iso_a4_rotated_297x210mm", "A4");
            paperSizeMap.put("iso_a5_148x210mm", "A5");
            paperSizeMap.put("iso_a5_rotated_210x148mm", "A5");
            paperSizeMap.put("iso_a6_105x148mm", "A6");
            paperSizeMap.put("jis_b4_257x364mm", "B4");
            paperSizeMap.put("jis_b5_182x257mm", "B5");
            paperSizeMap.put("jis_b5_rotated_257x182mm", "B5");
            paperSizeMap.put("na_letter_8.5x11in", "LETTER");
            paperSizeMap.put("na_letter_rotated_11x8.5in", "LETTER");
            paperSizeMap.put("na_legal_8.5x14in", "LEGAL");
            paperSizeMap.put("na_ledger_11x17in", "11X17");
            paperSizeMap.put("om_8k_270x390mm", "8K");
            paperSizeMap.put("om_16k_195x270mm", "16K");
        }

        /**
         * PaperCutのスキャン設定値をデバイスの値に変換する
         * @param paperCutValues the selected value (one element)
         * @return the printer value, or null when there is no value
         */
        public static String convertScanParam(List<String> paperCutValues) {
            // Only the first element counts. Example: ["GRAYSCALE"] gives "monochrome", while
            // ["300"] has no entry and comes back as "300".
            if (paperCutValues == null || paperCutValues.isEmpty() || paperCutValues.get(0) == null) {
                return null;
            }
            String value = paperCutValues.get(0);
            String deviceValue = scanParamMap.get(value);
            return (deviceValue != null) ? deviceValue : value;
        }

        /**
         * デバイスの用紙サイズをPaperCutの用紙サイズに変換する
         * A size "x/y" names both orientations: first picks x, otherwise y.
         * @return the PaperCut paper size, "CUSTOM" when unknown
         */
        public static String getPaperSizeString(String paperSize, boolean first) {
            if (paperSize == null) {
                return "CUSTOM";
            }
            // Example: "ISO_A4_210x297mm/NA_LETTER_8.5x11in" is lowercased and split; first=true
            // takes the first piece and gives "A4", and first=false takes the last piece and gives
            // "LETTER". trim removes spaces around the "/", and a piece missing from paperSizeMap
            // gives "CUSTOM".
            String size = paperSize.toLowerCase();
            if (size.indexOf("/") != -1) {
                String[] sizes = size.split("/");
                size = first ? sizes[0] : sizes[sizes.length - 1];
            }
            String converted = paperSizeMap.get(size.trim());
            return (converted != null) ? converted : "CUSTOM";
        }

        /**
         * Every PaperCut paper size getPaperSizeString can return (except "CUSTOM"); both
         * orientations give the same names.
         */
        public static List<String> getAllPaperSizeString(boolean first) {
            // The 15 keys collapse to 11 names in insertion order: A3, A4, A5, A6, B4, B5, LETTER,
            // LEGAL, 11X17, 8K, 16K. The contains check drops the repeats that rotated sizes
            // produce.
            List<String> sizes = new ArrayList<String>();
            for (String size : paperSizeMap.values()) {
                if (!sizes.contains(size)) {
                    sizes.add(size);
                }
            }
            return sizes;
        }

        /**
         * 有効値のみにフィルタリング: removes from the scan menu lists in capa the PaperCut values
         * the printer does not offer. A list the printer did not report is left as it is.
         */
        public static void validateScanMenuItem(List<Object> parsed, HashMap<String, Object> capa) {
            // The capability objects are found by simple class name among the parsed reply
            // objects. When one is absent, its filters are skipped and those menu lists stay
            // whole.
            Scan_capabilitiesData scan = (Scan_capabilitiesData) getDataObject(Scan_capabilitiesData.class.getSimpleName(), parsed);
            File_capabilitiesData file = (File_capabilitiesData) getDataObject(File_capabilitiesData.class.getSimpleName(), parsed);
            if (file != null) {
                filterScanMenuItem(capa, scanparamPapeCut.FILE_TYPE, file.getFormat().getOptions());
            }
            if (scan != null) {
                filterScanMenuItem(capa, scanparamPapeCut.COLOR_MODE, scan.getColor_mode().getOptions());
                filterScanMenuItem(capa, scanparamPapeCut.DPI, scan.getResolution().getOptions());
                filterScanMenuItem(capa, scanparamPapeCut.PAPER_SIZE, scan.getDocument_size().getOptions());
                filterScanMenuItem(capa, scanparamPapeCut.ORIENTATION, scan.getOrientation().getOptions());
                filterScanMenuItem(capa, scanparamPapeCut.DUPLEX, scan.getTwo_sided().getOptions());
                // 白黒は document_type "text" で読み取るため、text がなければ外す
                List<String> docTypes = scan.getDocument_type().getOptions();
                Object colorModes = capa.get(scanparamPapeCut.COLOR_MODE.toString());
                // This runs after the colour filter. It removes BLACK_AND_WHITE only when the
                // printer lists document types and "text" is not among them; a missing or empty
                // type list leaves it in place.
                if (docTypes != null && !docTypes.isEmpty() && !docTypes.contains("text") && colorModes instanceof List) {
                    ((List<?>) colorModes).remove(scancolorPapeCut.BANDW.toString());
                }
            }
        }

        /**
         * Each menu value is converted with convertScanParam and kept only if the printer's
         * stringified options contain the result. Example: [COLOR, BLACK_AND_WHITE, GRAYSCALE]
         * with printer options ["color"] keeps COLOR, and the other two become "monochrome", which
         * is not offered, so they are removed.
         */
        private static void filterScanMenuItem(HashMap<String, Object> capa, scanparamPapeCut key, List<?> deviceOptions) {
            Object item = capa.get(key.toString());
            if (!(item instanceof List) || deviceOptions == null || deviceOptions.isEmpty()) {
                return;
            }
            List<String> deviceValues = new ArrayList<String>();
            for (Object option : deviceOptions) {
                deviceValues.add(String.valueOf(option));
            }
            List<?> values = (List<?>) item;
            // The loop walks a copy because removing from the list being iterated would throw
            // ConcurrentModificationException. The list inside capa is changed in place, so it
            // must be mutable.
            for (Object value : new ArrayList<Object>(values)) {
                if (!deviceValues.contains(convertScanParam(Arrays.asList(String.valueOf(value))))) {
                    values.remove(value);
                }
            }
        }

        /**
         * Checks a PaperCut device config value for the key.
         * @return value when it is valid, otherwise the default (compression-ratio: "middle")
         */
        public static String ValidateAdvancedConfigValue(scanparamPapeCut key, String value) {
            switch (key) {
            case COMPRESSION_RATIO:
                // Example: "high" is kept, while "ultra" or null gives "middle". Every other key
                // passes its value through unchanged.
                return compressionRatios.contains(value) ? value : compressionRatios.get(0);
            default:
                return value;
            }
        }
    }

    /**
     * Raw text of each yml key, guarded by synchronizing on the map itself in setProperty and
     * getProperty. A key that was never set, or was set to null, reads back as null.
     */
    private static final Map<ymlSettings, String> properties = new EnumMap<ymlSettings, String>(ymlSettings.class);

    /**
     * null means the name has not been looked up yet. After a failed lookup the field holds "",
     * which is non-null, so the lookup is not repeated.
     */
    private static String localHostName = null;

    //****************************************
    // logger
    //****************************************
    public static Logger getLogger(Object owner) {
        // The logger is named after the runtime class, so a subclass instance logs under its own
        // name.
        return LoggerFactory.getLogger(owner.getClass());
    }

    public static Logger getLogger(Class<?> c) {
        return LoggerFactory.getLogger(c);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    private static String remark(String ip, String msg) {
        // Prefixes the message with "[ip] " for per-device log lines, and returns msg unchanged
        // when ip is null or empty.
        return (ip == null || ip.isEmpty()) ? msg : "[" + ip + "] " + msg;
    }

    public static void loggerRemarkInfo(Logger logger, String ip, String msg) {
        logger.info(remark(ip, msg));
    }

    public static void loggerRemarkError(Logger logger, String ip, String msg) {
        logger.error(remark(ip, msg));
    }

    public static void loggerRemarkDebug(Logger logger, String ip, String msg) {
        logger.debug(remark(ip, msg));
    }

    public static void loggerURLInfo(Logger logger, String ip, String method, String url) {
        logger.info(remark(ip, method + " " + url));
    }

    //****************************************
    // application.yml
    //****************************************
    public static void setProperty(ymlSettings key, Object value) {
        // The raw text is recorded first so that getProperty sees every key, and then the
        // recognised keys are copied into Constants. Blank or unparsable values keep the field's
        // current value.
        String text = (value == null) ? null : value.toString();
        synchronized (properties) {
            properties.put(key, text);
        }
        switch (key) {
        // With Boolean.parseBoolean, "TRUE" gives true but "yes" or "1" gives false; only blank
        // text keeps the current setting.
        case DEBUG: Constants.isDebug = toBoolean(text, Constants.isDebug); break;
        case LANGUAGE: Constants.optionalLanguage = (text == null) ? "" : text.trim(); break;
        case SERVER_CONNECTION_TIMEOUT_MS: Constants.serverConnectionTimeoutMs = text; break;
        case PAPERCUT_SERVER_IP: Constants.papercutServerIp = text; break;
        case PAPERCUT_SERVER_PORT: Constants.papercutServerPort = text; break;
        case USE_PRINTER_NAME: Constants.usePrinterName = toBoolean(text, Constants.usePrinterName); break;
        case INTEGRATED_SCANNING: Constants.integratedScanning = toBoolean(text, Constants.integratedScanning); break;
        case CHANGE_PRINT_JOB_SETTINGS: Constants.changePrintJobSettings = toBoolean(text, Constants.changePrintJobSettings); break;
        case SELECT_ACCOUNT_AT_PRINT_RELEASE: Constants.selectAccountAtPrintRelease = toBoolean(text, Constants.selectAccountAtPrintRelease); break;
        case PROMPT_FOR_MORE_PAGES: Constants.promptForMorePages = toBoolean(text, Constants.promptForMorePages); break;
        case CONVERT_AREA_TO_SIZE_FOR_COPY: Constants.convertAreaToSizeForCopy = toBoolean(text, Constants.convertAreaToSizeForCopy); break;
        case DEVICE_ASSUME_DISCONNECTED_TIME_MS: Constants.deviceAssumeDisconnectedTimeMs = toLong(text, Constants.deviceAssumeDisconnectedTimeMs); break;
        case EMULATION_DEVICE_NUMBER: Constants.emulationDeviceNumber = (int) toLong(text, Constants.emulationDeviceNumber); break;
        case EMULATION_SCAN_SIMULATE: Constants.emulationScanSimulate = toBoolean(text, Constants.emulationScanSimulate); break;
        case DUMP_JOBSTATE_JOBLOG: Constants.isDumpJobstateJoblog = toBoolean(text, Constants.isDumpJobstateJoblog); break;
        case CHECK_REQUEST_ADDRESS: Constants.checkRequestAddress = toBoolean(text, Constants.checkRequestAddress); break;
        case USE_DEVICE_SENDER_ON_NATIVE: Constants.useDeviceSenderOnNative = toBoolean(text, Constants.useDeviceSenderOnNative); break;
        // An empty or null password leaves the built-in one in place.
        case PRINTER_USER_PASSWORD: if (!isEmpty(text)) Constants.printerUserPassword = text; break;
        // Keys without a case, such as PROTOCOL, PORT and KEYSTORE_FILE, are only recorded for
        // getProperty.
        default: break;
        }
    }

    public static String getProperty(ymlSettings key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    private static boolean toBoolean(String text, boolean defaultValue) {
        // Examples: " true " gives true, "on" gives false, and null or "  " gives defaultValue.
        return (text == null || text.trim().isEmpty()) ? defaultValue : Boolean.parseBoolean(text.trim());
    }

    private static long toLong(String text, long defaultValue) {
        // null makes trim throw, which the catch turns into the default; " 250 " gives 250, and
        // "1e3" or "" gives defaultValue.
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // printer API scheme, e.g. "http://"
    public static String getUrlScheme() {
        String protocol = getProperty(ymlSettings.PROTOCOL);
        return (isEmpty(protocol) ? "http" : protocol.trim()) + "://";
    }

    // ":" + port, or "" when unset
    public static String getPortNumber(ymlSettings key) {
        String port = getProperty(key);
        // Example: " 8443 " gives ":8443", which is appended straight after a host name.
        return isEmpty(port) ? "" : ":" + port.trim();
    }

    public static long getMaxIdleSec() {
        // Falls back to 30 when MAX_IDLE_SEC is unset or not a number.
        return toLong(getProperty(ymlSettings.MAX_IDLE_SEC), 30);
    }

    public static int getConnectionTimeoutMs() {
        // Falls back to 10000, and a parsed long is narrowed to int.
        return (int) toLong(getProperty(ymlSettings.CONNECTION_TIMEOUT_MS), 10000);
    }

    //****************************************
    // device
    //****************************************
    public static Device getDeviceObject(String ip) {
        // getAccessToken treats a null result here as an address with no registered device.
        return DeviceManager.getInstance().searchRegisteredDeviceByIP(ip);
    }

    /**
     * Hello access token of the device at ip, null when unknown. A call from the device monitor does
     * not count as an access to the device.
     */
    public static String getAccessToken(String ip, boolean fromDeviceMonitor) {
        Device device = getDeviceObject(ip);
        if (device == null) {
            return null;
        }
        if (!fromDeviceMonitor) {
            // Only calls that do not come from the device monitor refresh the device's access
            // time.
            device.updateDeviceAccessTime();
        }
        return device.deviceCommon1.helloAccessToken;
    }

    public static String generationAccessToken() {
        // randomUUID gives a random 36-character form; dropping its four hyphens leaves 32 hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // User-Agent: "... EOP/<version> DeviceID/<id> ..."
    private static String getUserAgentToken(String userAgent, String name) {
        if (userAgent == null) {
            return null;
        }
        // indexOf finds name anywhere in the header, and the token runs to the next space or to
        // the end. Example: in "Mozilla/5.0 EOP/1.2 DeviceID/X9 Other", "EOP/" gives "1.2" and
        // "DeviceID/" gives "X9".
        int start = userAgent.indexOf(name);
        if (start < 0) {
            return null;
        }
        start += name.length();
        int end = userAgent.indexOf(' ', start);
        return (end < 0) ? userAgent.substring(start) : userAgent.substring(start, end);
    }

    public static String getDeviceId(String userAgent) {
        return getUserAgentToken(userAgent, "DeviceID/");
    }

    public static String getProtocolVersion(String userAgent) {
        return getUserAgentToken(userAgent, "EOP/");
    }

    public static String getHelloDeviceId(HttpServletRequest request) {
        // A request without a User-Agent header passes null on, so the result is null.
        return getDeviceId(request.getHeader("User-Agent"));
    }

    public static String getHelloDeviceVersion(HttpServletRequest request) {
        return getProtocolVersion(request.getHeader("User-Agent"));
    }

    private static boolean isVersionAtLeast(String version, float min) {
        try {
            // The version is compared as a float. Examples: "1.2" and "2.0" pass against 1.2,
            // "1.1" fails, and null or "v1" gives false.
            return version != null && Float.parseFloat(version) >= min;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean getHelloSFPFunctionSupport(String eopVersion) {
        // SFP functions need EOP version 1.2 or later; scan cancel below needs 1.1 or later.
        return isVersionAtLeast(eopVersion, 1.2f);
    }

    public static boolean getHelloSupportFunctionScanCancelEnable(String helloVersion) {
        return isVersionAtLeast(helloVersion, 1.1f);
    }

    /**
     * URL of a page of this application for the printer's browser.
     * path starts with "/", e.g. "/epson-ops-papercut/menu_function".
     */
    public static String makeChangeScreenURL(String localIp, String path) {
        // https is used only when a keystore file is configured; otherwise the URL uses http.
        String scheme = isEmpty(getProperty(ymlSettings.KEYSTORE_FILE)) ? "http" : "https";
        String host = localIp;
        // The local host name replaces localIp only when the yml switch is true and a non-empty
        // name was found.
        if (toBoolean(getProperty(ymlSettings.REQUEST_DNS_NAME_ADDRESS_ON_PRINTER), false)
                && !isEmpty(getLocalHostName())) {
            host = getLocalHostName();
        }
        // An IPv6 literal gets brackets so its colons are not read as the port separator; a host
        // that already starts with "[" is left alone.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return scheme + "://" + host + getPortNumber(ymlSettings.PORT_BROWSER) + path;
    }

    /**
     * Host part of a URL ("http://host:port/path") or of a bare "host[:port][/path]"; null for null
     * or unparsable input. IPv6 brackets are removed.
     */
    public static String getHostNameOrIPaddress(String urlOrHost) {
        if (urlOrHost == null) {
            return null;
        }
        String s = urlOrHost.trim();
        if (s.indexOf("://") < 0 && !s.startsWith("[") && s.indexOf(':') != s.lastIndexOf(':')) {
            return s;   // bare IPv6 address
        }
        String host = null;
        try {
            if (s.indexOf("://") >= 0) {
                host = new URI(s).getHost();
            } else {
                host = new URI("http://" + s).getHost();
            }
        } catch (Exception e) {
            host = null;
        }
        if (host == null) {
            return null;
        }
        // URI.getHost keeps the brackets of an IPv6 literal, so they are stripped here.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return host;
    }

    /**
     * synchronized so that concurrent explicit calls do not interleave their lookups. Any failure
     * stores "" instead of leaving null.
     */
    public static synchronized void initializeLocalHostName() {
        try {
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            localHostName = "";
        }
    }

    public static String getLocalHostName() {
        // The first caller triggers the lookup, and its result is kept for all later calls,
        // including "" after a failure.
        if (localHostName == null) {
            initializeLocalHostName();
        }
        return localHostName;
    }

    /**
     * True when hostOrIp denotes this machine (its host name, or an address of a local interface).
     */
    public static boolean checkRequestAddress(String hostOrIp, String localHostName, Logger log) {
        // Empty input never matches. The host-name comparison ignores case before any name
        // resolution happens.
        if (hostOrIp == null || hostOrIp.isEmpty()) {
            return false;
        }
        if (localHostName != null && hostOrIp.equalsIgnoreCase(localHostName)) {
            return true;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(hostOrIp)) {
                // An address counts as local when it is loopback, the wildcard address, or bound
                // to one of this machine's network interfaces. Every address a name resolves to is
                // tried in turn.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Resolution or interface errors are logged at info level and end in false.
            loggerRemarkInfo(log, null, "checkRequestAddress " + hostOrIp + ": " + e.toString());
        }
        return false;
    }

    /**
     * X-Forwarded-For as a proxy on this machine, reached over loopback, wrote it: only its last
     * entry, the address that proxy took the request from. Null for any other request, since its
     * sender may have written the header with whatever address it likes.
     */
    public static String getForwardedFor(HttpServletRequest request) {
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        try {
            // Only a loopback peer is believed. A failure to parse the remote address also yields
            // null.
            if (xForwardedFor == null || !InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        // Example: "a, b, c" gives "c". A single entry has no comma, so lastIndexOf returns -1 and
        // the whole trimmed value comes back.
        return xForwardedFor.substring(xForwardedFor.lastIndexOf(',') + 1).trim();
    }

    // true when the URL points at this application
    public static boolean isEpsonOPSPapercut(String url) {
        // This is a substring test, so the marker matches anywhere in the URL, including in a
        // query string.
        return url != null && url.indexOf("/epson-ops-papercut") >= 0;
    }

    public static String memoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Integer division truncates each figure, so 1.9 MB shows as 1MB.
        return "total=" + runtime.totalMemory() / mb + "MB free=" + runtime.freeMemory() / mb
                + "MB used=" + (runtime.totalMemory() - runtime.freeMemory()) / mb
                + "MB max=" + runtime.maxMemory() / mb + "MB";
    }

    //****************************************
    // data
    //****************************************
    // first element whose simple class name is simpleClassName, or null
    public static Object getDataObject(String simpleClassName, List<Object> list) {
        // Matching is by simple name only, so classes of the same name in different packages both
        // match and the first one in the list wins. null elements are skipped.
        if (list == null) {
            return null;
        }
        for (Object o : list) {
            if (o != null && o.getClass().getSimpleName().equals(simpleClassName)) {
                return o;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T autoCast(Object obj) {
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // assigns the result, not here.
        return (T) obj;
    }

    // deep copy by serialization; the original is returned when it cannot be copied
    public static Object deepCopy(Object obj) {
        // Every object reachable from obj must be Serializable. Otherwise the exception is logged
        // and the same instance is returned, so the caller then shares it instead of owning a
        // copy. null copies to null.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            Object copy = in.readObject();
            in.close();
            return copy;
        } catch (Exception e) {
            getLogger(Util.class).error("deepCopy: " + e.toString());
            return obj;
        }
    }

    /**
     * True when both maps hold equal values for every key; no snapshot (null) counts as different.
     */
    public static boolean sameMapStringObject(Map<String, Object> a, Map<String, Object> b, List<String> keys) {
        // Only the listed keys are compared, and a missing key counts as null. With an empty key
        // list, any two non-null maps compare equal.
        if (a == null || b == null) {
            return false;
        }
        for (String key : keys) {
            Object va = a.get(key);
            Object vb = b.get(key);
            // null-safe equality: both null counts as equal, and one null against a value counts
            // as different.
            if (va == null ? vb != null : !va.equals(vb)) {
                return false;
            }
        }
        return true;
    }

    // first match of regex in input (whole match), "" when none
    public static String matchStrRegex(String regex, String input) {
        if (input == null) {
            return "";
        }
        // The pattern is compiled on every call, and a malformed regex throws
        // PatternSyntaxException to the caller. Example: "\\d+" on "abc12de34" gives "12".
        Matcher m = Pattern.compile(regex).matcher(input);
        return m.find() ? m.group() : "";
    }

    // true when the printer's reply is not an error
    public static boolean responseCheck(String json) {
        // True means ResponseCheck found no error in the reply text.
        return !new ResponseCheck().errorOccurred(json);
    }

    // full option lists for the integrated scan capabilities
    public static void setScanSettingInitialOption(HashMap<String, Object> capa) {
        // Fresh ArrayLists are used because filterScanMenuItem removes entries from them; a bare
        // Arrays.asList list would throw UnsupportedOperationException. Existing entries are
        // overwritten. "scan" has no scanparamPapeCut key, so validateScanMenuItem never prunes
        // it.
        capa.put("scan", new ArrayList<String>(Arrays.asList("ENABLED")));
        capa.put("scan-duplex", new ArrayList<String>(Arrays.asList("ENABLED", "DISABLED")));
        capa.put("scan-dpi", new ArrayList<String>(Arrays.asList("100", "200", "300", "600")));
        capa.put("scan-file-type", new ArrayList<String>(Arrays.asList("PDF", "TIFF", "JPEG")));
        capa.put("scan-color-mode", new ArrayList<String>(Arrays.asList("COLOR", "BLACK_AND_WHITE", "GRAYSCALE")));
        capa.put("scan-paper-size", new ArrayList<String>(Arrays.asList("AUTO", "A3", "A4", "A5", "LETTER", "LEGAL", "11X17")));
        capa.put("scan-orientation", new ArrayList<String>(Arrays.asList("PORTRAIT", "LANDSCAPE")));
    }

    //****************************************
    // string
    //****************************************
    // "/a/b/3" -> 3; 0 when the tail is not a number
    public static Integer getStringTailIndex(String url) {
        try {
            // Examples: "/a/b/-2" gives -2, while "/a/b/", "/a/b/x" and null all end in an
            // exception and give 0.
            return Integer.valueOf(getStringTailIndexString(url));
        } catch (Exception e) {
            return 0;
        }
    }

    // "/a/b/3" -> "3"
    public static String getStringTailIndexString(String url) {
        if (url == null) {
            return null;
        }
        // Without any "/", lastIndexOf is -1, so the whole string comes back.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    // "/a/b/3" -> "/a/b"
    public static String getStringExceptForTailIndexString(String url) {
        if (url == null || url.lastIndexOf('/') < 0) {
            // Example: "/x" gives "", and "abc" with no slash is returned unchanged.
            return url;
        }
        return url.substring(0, url.lastIndexOf('/'));
    }

    // part of s before the first sep
    public static String extractPrefixStringBySeparator(String sep, String s) {
        if (s == null) {
            return null;
        }
        // Example: sep "," and "a,b,c" give "a"; when sep is absent, s is returned whole.
        int index = s.indexOf(sep);
        return (index < 0) ? s : s.substring(0, index);
    }

    // replaces a leading prefix of s with its localized text
    public static String localizePrefixString(String prefix, String localized, String s) {
        // Example: prefix "DEF:", localized "Default: " and s "DEF:abc" give "Default: abc". Text
        // without the prefix, or null, is returned unchanged.
        if (s != null && s.startsWith(prefix)) {
            return localized + s.substring(prefix.length());
        }
        return s;
    }

    public static String replaceSpaceToUnderscore(String s) {
        // Only the space character is replaced; tabs and other whitespace stay.
        return (s == null) ? null : s.replace(' ', '_');
    }

    /**
     * Shared account name "parent/sub"; a parent longer than maxLength is cut to displayLength
     * characters and "..." (親nameが長い場合は短縮して表示する).
     */
    public static String displayAcountName(String parentName, String subName, int maxLength, int displayLength, boolean withSubName) {
        String name = (parentName == null) ? "" : parentName;
        // Example with 24/21: a 30-character parent becomes its first 21 characters plus "...", 24
        // in all, while a 24-character parent is kept whole. substring needs displayLength to be
        // no larger than the name's length, which holds whenever displayLength does not exceed
        // maxLength + 1.
        if (name.length() > maxLength) {
            name = name.substring(0, displayLength) + "...";
        }
        // The sub name is appended after shortening, so only the parent is cut. "/" appears only
        // when withSubName is true and subName is non-empty.
        if (withSubName && subName != null && !subName.isEmpty()) {
            name = name + "/" + subName;
        }
        return name;
    }

    /**
     * Length limits per input field name; a field not listed here has no limit in
     * validateStringLength.
     */
    private static final Map<String, Integer> maxStringLength = new HashMap<String, Integer>();
    static {
        maxStringLength.put("card_number", 64);
        maxStringLength.put("pin", 32);
        maxStringLength.put("username", 128);
        maxStringLength.put("password", 128);
        maxStringLength.put("id_number", 64);
        maxStringLength.put("copies", 3);
        maxStringLength.put("search_txt", 64);
        maxStringLength.put("pin_code", 64);
        maxStringLength.put("subject", 128);
        maxStringLength.put("filename", 64);
        maxStringLength.put("fax_number", 64);
    }

    /**
     * null when value fits the field, otherwise the message to display. null and "" pass.
     */
    public static String validateStringLength(Device device, String field, String value) {
        Integer max = maxStringLength.get(field);
        // Length is counted in String.length() units. Example: "copies" with "1000" has 4
        // characters, which is more than 3, so it fails.
        if (value == null || max == null || value.length() <= max) {
            return null;
        }
        // device is only used here, so it may be null for input that passes. The message text is
        // formatted with the limit, for instance 3 for copies.
        return String.format(device.messageSource.getMessage("input_too_long"), max);
    }
}
