/*
 * Wraps the calls of the shared XML-RPC ServerConnection, taken from the DeviceManager singleton,
 * in methods that take the calling Device, write each reply into that device's deviceCommon1 state
 * and return a Util.ResultCode that tells the screen flow what to do next. On an XmlRpcException
 * most methods log against the device's IP address, put the localized server_unavailable text into
 * displayMessage and return ERROR. Status strings in successful replies are mapped to SUCCESS, one
 * of the ALERT codes or a PIN code, each with a matching localized message.
 * defineDeviceTypeAndSetLanguage must run first, because every later getMessage call and font
 * lookup depends on the type and locale it sets.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnection;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;

public class ActionType1 {

    private Logger logger = Util.getLogger(this);

    /**
     * Builds the Locale used for message lookup. A configured optional language, when non-empty,
     * replaces the argument before parsing. The text is split only at the first hyphen: "en-US"
     * gives hyphenIndex 2 and Locale("en", "US"), while "de" has no hyphen and gives Locale("de").
     * An underscore is not treated as a separator, so "en_US" is passed whole as the language
     * part.
     */
    public Locale makeLocale(
            String language
    ) {
        Util.loggerRemarkInfo(logger, null,
                "language1: " +
                        language);

        // The override is applied between the two log lines, so the log shows both the language
        // received and the one actually used.
        if (! Util.Constants.optionalLanguage.equals("")) {
            language =          Util.Constants.optionalLanguage;
        }

        Util.loggerRemarkInfo(logger, null,
                "language2: " +
                        language);

        Integer             hyphenIndex =   language.indexOf("-");
        Integer             length =        language.length();

        if (hyphenIndex == -1) {
            return new Locale(language);
        }
        else {
            // Everything after the first hyphen becomes the country part, so a value with two
            // hyphens such as "zh-Hant-TW" yields the country string "Hant-TW".
            return new Locale(language.substring(0, hyphenIndex), language.substring(hyphenIndex + 1, length));
        }
    }

    /**
     * Returns a CSS font-family declaration for the language, looked up in the font table of the
     * device's type. The same optional-language override as in makeLocale applies.
     * device.deviceType must already be set, since the table is read from it. Example: "ja_JP" is
     * normalized to "ja-jp", matches a table key "ja-JP", and the result reads font-family:'<font
     * name>';.
     */
    public String getFontString(
            String          language,
            Device          device
    ) {
        if (! Util.Constants.optionalLanguage.equals("")) {
            language =          Util.Constants.optionalLanguage;
        }

        // Lower-casing and turning underscores into hyphens makes "EN_us", "en_US" and "en-US" all
        // look up the same key.
        language =              language.toLowerCase();
        language =              language.replaceAll("_", "-");
        Map<String, String> langFont = device.deviceType.getDeviceLangFont();
        // A lower-cased copy of the table is rebuilt on each call so keys match regardless of
        // case; if two keys differ only in case, whichever is iterated last wins.
        Map<String, String> langFontIgnoreCase = new HashMap<String, String>();

        for (String key : langFont.keySet()) {
            langFontIgnoreCase.put(key.toLowerCase(), langFont.get(key));
        }

        String              fontName = langFontIgnoreCase.get(language);

        // Languages missing from the table, and entries mapped to an empty font name, fall back to
        // the table's "other" entry.
        if (fontName == null || fontName.equals("")) {
            fontName =          langFontIgnoreCase.get("other");
        }

        String fontString =   "font-family:'" + fontName + "';";

        return fontString;
    }

    /**
     * Chooses the device type and sets up localization for the device. A non-zero horizontal pixel
     * count in the hello data means the panel size is known, so the type is looked up from both
     * panel dimensions and the first three characters of the hello device id, and the hello
     * language drives locale and font. Otherwise the lookup gets 0, 0 and an empty name, and
     * English is used for both locale and font.
     */
    public void defineDeviceTypeAndSetLanguage(
            Device          device
    ) {
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "defineDeviceTypeAndSetLanguage");

        DeviceTypeManager  deviceTypeManager = DeviceTypeManager.getInstance();

        if (device.deviceCommon1.helloScreenHorizontalPixel != 0) {
            Integer             horizontalPixel = device.deviceCommon1.helloScreenHorizontalPixel;
            Integer             verticalPixel = device.deviceCommon1.helloScreenVerticalPixel;
            // substring(0, 3) needs a hello device id of at least three characters; a shorter one
            // throws StringIndexOutOfBoundsException.
            String              deviceName =    device.deviceCommon1.deviceIDHello.substring(0, 3);

            // The type is assigned before the message source and font steps below, because both
            // read device.deviceType; reordering them would use the previous type or fail on a
            // null one.
            device.deviceType =   deviceTypeManager.getDeviceTypeByPanelSizeAndDeviceName(horizontalPixel, verticalPixel, deviceName);

            Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                    "device.deviceType.getDeviceTypeString:" + device.deviceType.getDeviceTypeString());

            // Locale and device-type prefix are both set on the message source, so every later
            // getMessage call for this device depends on these two lines.
            device.messageSource.setLocale(makeLocale(device.deviceCommon1.helloLanguage));
            device.messageSource.setDeviceType(device.deviceType.getDevicePreFix());

            device.deviceCommon1.fontString = getFontString(device.deviceCommon1.helloLanguage, device);
        } else {
            // Panel size unknown: the manager is asked with zero size and an empty name, and
            // whatever type it returns for that case is used as is.
            device.deviceType =   deviceTypeManager.getDeviceTypeByPanelSizeAndDeviceName(0, 0, "");

            Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                    "device.deviceType.getDeviceTypeString:" + device.deviceType.getDeviceTypeString());

            device.messageSource.setLocale(makeLocale("en"));
            device.messageSource.setDeviceType(device.deviceType.getDevicePreFix());

            device.deviceCommon1.fontString = getFontString("en", device);
        }
    }

    /**
     * Points the shared server connection at a new host, port and timeout in milliseconds. The
     * device passed in is used only for logging and for the error message shown on failure.
     */
    public Util.ResultCode changeServerConnectionConfig(
            Device          device,
            String          host,
            int             port,
            int             timeoutMillis
    ) {
        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            // Only MalformedURLException is caught; it is reported the same way as an unreachable
            // server, with the server_unavailable message and ERROR.
            papercut.changeServerConnectionConfig(host, port, timeoutMillis);
        } catch (MalformedURLException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Fetches the server's list of locally registered devices into the device's state. On failure
     * the stored list keeps its previous value, the server_unavailable text is shown and ERROR is
     * returned.
     */
    public Util.ResultCode getLocalRegisteredDevices(
            Device          device
    ) {
        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.localRegisteredDevicesPaperCut = papercut.getLocalRegisteredDevices();
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;
    }


    /**
     * Same pattern as getLocalRegisteredDevices, but for the full registered-device list and its
     * own field on the device.
     */
    public Util.ResultCode getRegisteredDevices(
            Device          device
    ) {
        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.registeredDevicesPaperCut = papercut.getRegisteredDevices();
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Registers the device under uniqueName with the functions chosen in its settings, then stores
     * the device id the server assigns. Function names are translated twice: from settings names
     * to server names, then to DeviceFunction values. Returns ERROR on a connection failure or an
     * unlicensed device, SUCCESS when an id comes back, and ALERT_TIMEOUT with access_denied
     * otherwise.
     */
    public Util.ResultCode registerDevice( Device device, String uniqueName, List<String> functions ) {

        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "registerDevice");

        DeviceManager deviceManager = DeviceManager.getInstance();


        List<String> setFunctions = new ArrayList<>();
        // Settings names to server names: "all" expands to copier, scanner, fax and release
        // station; "mem_print" and "color_print" add nothing; names not listed are dropped, since
        // the switch has no default. Duplicates are kept, so ["all", "copy"] yields COPIER twice.
        for(String item: functions)
        {
            switch (item) {
                case "all":
                    setFunctions.add("COPIER");
                    setFunctions.add("SCANNER");
                    setFunctions.add("FAX");
                    setFunctions.add("RELEASE_STATION");
                    break;
                case "copy":
                    setFunctions.add("COPIER");
                    break;
                case "scan":
                    setFunctions.add("SCANNER");
                    break;
                case "fax":
                    setFunctions.add("FAX");
                    break;
                case "com_print":
                    setFunctions.add("RELEASE_STATION");
                    break;
                case "mem_print":
                    break;
                case "color_print":
                    break;
            }
        }

        ServerConnection papercut = deviceManager.getPaperCutServer();

        //Build into a usable format
        List<ServerConnectionTypes.DeviceFunction> defaultFunctions = new ArrayList<>();
        // Each server name becomes its DeviceFunction enum value in the same order; for example
        // ["copy", "com_print", "mem_print"] ends as [COPIER, RELEASE_STATION].
        for(String item: setFunctions)
        {
            switch (item) {
                case "COPIER":
                    defaultFunctions.add(ServerConnectionTypes.DeviceFunction.COPIER);
                    break;
                case "SCANNER":
                    defaultFunctions.add(ServerConnectionTypes.DeviceFunction.SCANNER);
                    break;
                case "FAX":
                    defaultFunctions.add(ServerConnectionTypes.DeviceFunction.FAX);
                    break;
                case "VALUE_LOADER":
                    defaultFunctions.add(ServerConnectionTypes.DeviceFunction.VALUE_LOADER);
                    break;
                case "RELEASE_STATION":
                    defaultFunctions.add(ServerConnectionTypes.DeviceFunction.RELEASE_STATION);
                    break;
            }
        }


        ServerConnectionTypes.RegisterResult result = null;
        try {
            result = papercut.registerDevice(uniqueName, defaultFunctions);
        }
        catch (XmlRpcException e) {

            // Unlike most handlers here, this one only logs through the logger and does not print
            // the stack trace.
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    "registerDevice: " + e.toString());
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        // For an unlicensed device the server's own error message is shown as is, not a localized
        // text, and registration counts as failed.
        if (result.getErrorCode() != null
                && result.getErrorCode() == ServerConnectionTypes.RegisterResult.ErrorCode.NOT_LICENSED) {

            // NOT_LICENSED:The device has not registered device. The reason (eg. no licenses available)
            device.deviceCommon1.displayMessage =       result.getErrorMessage();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    "NOT_LICENSED: " + result.getErrorMessage());
            return Util.ResultCode.ERROR;

        }

        // Any other reply that carries a non-empty device id counts as success, whatever error
        // code accompanies it; the id is stored for later server calls.
        if (result.getDeviceId() != null && ! result.getDeviceId().equals("")) {

            device.deviceCommon1.deviceIDPaperCut =                 result.getDeviceId();
            return Util.ResultCode.SUCCESS;

        }

        // No device id and no licensing error: the localized access_denied text is shown and
        // ALERT_TIMEOUT returned.
        device.deviceCommon1.displayMessage =       device.messageSource.getMessage("access_denied");
        return Util.ResultCode.ALERT_TIMEOUT;
    }


    /**
     * Same outcome rules as registerDevice, but the capabilities map is sent unchanged instead of
     * a translated function list, and an unlicensed result sets the server's message without
     * logging it.
     */
    public Util.ResultCode registerDeviceWithCapabilities(
            Device          device,
            String          deviceUniqueName,
            Map<String,Object>  capabilities
    ) {
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "registerDeviceWithCapabilities");

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.RegisterResult result = null;
        try {
            result = papercut.registerDeviceWithCapabilities(deviceUniqueName, capabilities);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        if (result.getErrorCode() != null
                && result.getErrorCode() == ServerConnectionTypes.RegisterResult.ErrorCode.NOT_LICENSED) {
            // NOT_LICENSED:The device has not registered device. The reason (eg. no licenses available)
            device.deviceCommon1.displayMessage =     result.getErrorMessage();
            return Util.ResultCode.ERROR;
        }

        // A non-empty device id is stored on the device; an empty or missing one shows
        // access_denied and returns ALERT_TIMEOUT before reaching SUCCESS.
        if (result.getDeviceId() != null && ! result.getDeviceId().equals("")) {
            device.deviceCommon1.deviceIDPaperCut =          result.getDeviceId();
        }
        else {
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("access_denied");
            return Util.ResultCode.ALERT_TIMEOUT;
        }

        return Util.ResultCode.SUCCESS;

    }

    /**
     * Loads every global configuration entry from the server into the device. Unlike most methods
     * here, a failure sets no display message; it only clears the stored map to null and returns
     * ERROR.
     */
    public Util.ResultCode getAllGlobalConfig(
            Device          device
    ) {
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "getAllGlobalConfig");

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        Map<String,Object> result = null;

        try {
            result = papercut.getAllGlobalConfig();
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.allGlobalConfigPaperCut =             null;
            return Util.ResultCode.ERROR;

        }

        // The reply is copied into a new HashMap, so the device holds its own map rather than the
        // object returned by the connection; the copy is shallow and nested values are shared.
        device.deviceCommon1.allGlobalConfigPaperCut = new HashMap<String, Object>(result);

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Same pattern as getAllGlobalConfig for the configuration of one server-side device id: the
     * stored map becomes null on failure with no display message, and a shallow HashMap copy on
     * success.
     */
    public Util.ResultCode getAllDeviceConfig(
            Device          device,
            String          deviceID
    ) {
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "getAllDeviceConfig");

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        Map<String,Object>  result = null;

        try {
            result = papercut.getAllDeviceConfig(deviceID);
        }
        catch (XmlRpcException e) {

            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    "getAllDeviceConfig: " +
                            e.toString());
            device.deviceCommon1.allDeviceConfigPaperCut =             null;
            return Util.ResultCode.ERROR;
        }

        device.deviceCommon1.allDeviceConfigPaperCut = new HashMap<String, Object>(result);

        return Util.ResultCode.SUCCESS;
    }

    /**
     * Convenience overload that passes the device's stored server device id and its own list of
     * extra config names to the three-argument version; registration must have stored that id
     * first.
     */
    public Util.ResultCode getDeviceOtherConfig(
            Device          device
    ) {

        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "getDeviceOtherConfig");

        Util.ResultCode result = getDeviceOtherConfig(device, device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.deviceOtherConfigList);

        return result;
    }

    /**
     * Seeds server-side device settings with defaults without overwriting values already present.
     * Each key costs one read and, when needed, one write, so n keys take between n and 2n remote
     * calls. The first failure returns ERROR at once with no display message, and writes already
     * made stay on the server.
     */
    public Util.ResultCode setDeviceOwnConfig(
            Device              device,
            String              deviceID,
            Map<String,Object> deviceSetConfigs
    ) {

        DeviceManager deviceManager = DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();

        String current = null;

        // Example: with {"a": "1", "b": "2"} and a server that already holds "x" for a, a keeps
        // "x" while b reads back empty and is set to "2".
        for (String key : deviceSetConfigs.keySet()) {
            try {

                current = papercut.getDeviceConfig(deviceID, key);
            }
            catch (XmlRpcException e) {

                // XML-RPC Server is not available
                e.printStackTrace();
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                        e.toString());
                return Util.ResultCode.ERROR;
            }

            // Values must be Strings; any other type in the map throws ClassCastException at this
            // cast.
            String defaultValue = (String) deviceSetConfigs.get(key);

            // A null and an empty current value are both treated as unset and receive the default.
            if (current == null || current.equals("")) {

                try {

                    papercut.setDeviceConfig(deviceID, key, defaultValue);
                }
                catch (XmlRpcException e) {

                    // XML-RPC Server is not available
                    e.printStackTrace();
                    Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                            e.toString());
                    return Util.ResultCode.ERROR;
                }
            }

        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Writes the access token under the configuration key that belongs to the configured device
     * type. If that type is neither of the two handled constants, nothing is written and SUCCESS
     * is still returned. Failures are logged and return ERROR without a display message.
     */
    public Util.ResultCode setDeviceAccessToken(
            Device          device,
            String          deviceID,
            String          accessToken
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD )
                papercut.setDeviceConfig(deviceID, Util.Constants.accessTokenSetConfigGenericUserAdd, accessToken);
            else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON )
                papercut.setDeviceConfig(deviceID, Util.Constants.accessTokenSetConfigEpson, accessToken);
        }
        catch (XmlRpcException e) {
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            return Util.ResultCode.ERROR;
        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Same key selection as setDeviceAccessToken, writing the configure-device value under the key
     * for the configured device type, with the same SUCCESS when neither type matches.
     */
    public Util.ResultCode setDeviceConfigureDevice(
            Device          device,
            String          deviceID,
            String          configureDevice
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD )
                papercut.setDeviceConfig(deviceID, Util.Constants.configureDeviceSetConfigGenericUserAdd, configureDevice);
            else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON )
                papercut.setDeviceConfig(deviceID, Util.Constants.configureDeviceSetConfigEpson, configureDevice);
        }
        catch (XmlRpcException e) {
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            return Util.ResultCode.ERROR;
        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Reads each named device config value, one remote call per name, and puts it into the
     * device's other-config map, which must already exist. A failure replaces the whole map with
     * null and returns ERROR, so values read before it are no longer reachable from the device. A
     * null value from the server is stored under its name.
     */
    public Util.ResultCode getDeviceOtherConfig(
            Device          device,
            String          deviceID,
            List<String>    deviceOtherConfigList
    ) {

        DeviceManager deviceManager = DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();

        String name = null;
        String result = null;

        // List order sets call order; a name listed twice is fetched twice and the later value
        // overwrites the earlier one.
        for (String name1 : deviceOtherConfigList) {
            name = name1;
            try {
                result = papercut.getDeviceConfig(deviceID, name);
            }
            catch (XmlRpcException e) {

                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                        "getDeviceOtherConfig: " +
                                e.toString());
                device.deviceCommon1.deviceOtherConfigPaperCut =             null;
                return Util.ResultCode.ERROR;
            }

            device.deviceCommon1.deviceOtherConfigPaperCut.put(name, result);
        }
        return Util.ResultCode.SUCCESS;
    }


    /**
     * Authenticates by card number and optional PIN and translates the server's status into a
     * screen result. Status message, user name and auto-released job count are copied onto the
     * device before the status is examined, so they are overwritten even when authentication
     * fails.
     */
    public Util.ResultCode authorizeCard(
            Device          device,
            String          deviceID,
            String          cardNumber,
            String          pin
    ) {

        DeviceManager deviceManager = DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();

        Map<String, Object> result = null;
        try{

            result = papercut.authenticateUserWithCard(deviceID, cardNumber, pin);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage = (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "authorizeCard: " +
                        device.deviceCommon1.deviceMessage);
        device.deviceCommon1.username =            (String) result.get("userName");
        device.deviceCommon1.displayUsername =     device.deviceCommon1.username;
        // The cast needs autoReleasedJobs to be an Integer or absent; a missing key stores null.
        device.deviceCommon1.releasedJobs =        (Integer) result.get("autoReleasedJobs");

        String status =         (String) result.get("status");

        // NEW_PIN_REQUIRED and UNKNOWN_CARD_REQUEST_ASSOCIATION return without touching the
        // display message, leaving the next screen to the caller. The listed unknown-card and
        // failure statuses, and any status not named here, all show error_auth_card with
        // ALERT_TOP.
        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("authorize_success");
                return Util.ResultCode.SUCCESS;

            case "PIN_REQUIRED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("pin_required");
                return Util.ResultCode.PIN_REQUIRED;

            case "NEW_PIN_REQUIRED":
                return Util.ResultCode.NEW_PIN_REQUIRED;

            case "USER_DISABLED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("user_disabled");
                return Util.ResultCode.ALERT;

            case "ACCESS_DENIED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("access_denied");
                return Util.ResultCode.ALERT_TIMEOUT;

            case "UNKNOWN_CARD_REQUEST_ASSOCIATION":
                return Util.ResultCode.UNKNOWN_CARD_REQUEST_ASSOCIATION;

            case "UNKNOWN_CARD_REQUEST_REGISTRATION":
            case "UNKNOWN_CARD_INVALID_TYPE":
            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("error_auth_card");
                return Util.ResultCode.ALERT_TOP;

        }

    }

    /**
     * Links a card number to a user after the server checks the user's password. The server
     * replies with a plain status string; only "SUCCESS" records the user name on the device and
     * shows card_associate_success, and every other reply shows card_associate_fail with ALERT.
     */
    public Util.ResultCode associateCardNoWithUserWithPassword(
            Device          device,
            String          deviceID,
            String          username,
            String          password,
            String          cardNumber
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        String result = null;
        try{
            result = papercut.associateCardNoWithUserWithPassword
                    (deviceID, username, password, cardNumber);
        }
        catch (XmlRpcException e) {
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        switch (result) {
            case "SUCCESS":
                device.deviceCommon1.username = username;
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("card_associate_success");
                return Util.ResultCode.SUCCESS;

            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =         device.messageSource.getMessage("card_associate_fail");
                return Util.ResultCode.ALERT;

        }
    }


    /**
     * Password login that copies status message, user name and released-job count onto the device
     * as authorizeCard does. There are no PIN outcomes: a PIN status, like any unlisted one, falls
     * into the default and shows invalid_authentication with ALERT.
     */
    public Util.ResultCode authorizeUsernamePassword(
            Device          device,
            String          deviceID,
            String          username,
            String          password
    ) {
        DeviceManager deviceManager =   DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();

        Map<String, Object> result = null;
        try{
            result = papercut.authenticateUserWithPassword(deviceID, username, password);
        }
        catch (XmlRpcException e) {
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage = (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "authorizeUsernamePassword: " +
                        device.deviceCommon1.deviceMessage);
        device.deviceCommon1.username =         (String) result.get("userName");
        device.deviceCommon1.displayUsername =     device.deviceCommon1.username;
        device.deviceCommon1.releasedJobs =        (Integer) result.get("autoReleasedJobs");

        String status =         (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("authorize_success");
                return Util.ResultCode.SUCCESS;

            case "USER_DISABLED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("user_disabled");
                return Util.ResultCode.ALERT;

            case "ACCESS_DENIED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("access_denied");
                return Util.ResultCode.ALERT_TIMEOUT;

            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_authentication");
                return Util.ResultCode.ALERT;


        }

    }


    /**
     * ID-number login with optional PIN. Status handling matches authorizeCard except that there
     * are no unknown-card statuses, and the fallback shows invalid_authentication with ALERT
     * instead of error_auth_card with ALERT_TOP.
     */
    public Util.ResultCode authorizeIdNumber(
            Device          device,
            String          deviceID,
            String          idNumber,
            String          pin
    ) {
        DeviceManager deviceManager =   DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();
        Map<String, Object> result = null;

        try {
            result = papercut.authenticateUserWithID(deviceID, idNumber, pin);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage = (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "authorizeIdNumber: " +
                        device.deviceCommon1.deviceMessage);
        device.deviceCommon1.username =         (String) result.get("userName");
        device.deviceCommon1.displayUsername =     device.deviceCommon1.username;
        device.deviceCommon1.releasedJobs =        (Integer) result.get("autoReleasedJobs");

        String status =         (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("authorize_success");
                return Util.ResultCode.SUCCESS;

            case "PIN_REQUIRED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("pin_required");
                return Util.ResultCode.PIN_REQUIRED;

            case "NEW_PIN_REQUIRED":
                return Util.ResultCode.NEW_PIN_REQUIRED;

            case "USER_DISABLED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("user_disabled");
                return Util.ResultCode.ALERT;

            case "ACCESS_DENIED":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("access_denied");
                return Util.ResultCode.ALERT_TIMEOUT;

            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_authentication");
                return Util.ResultCode.ALERT;


        }
    }


    /**
     * Logs in without credentials for the given device id, copying the same reply fields as the
     * other logins. Only "SUCCESS" is accepted; every other status, including USER_DISABLED and
     * ACCESS_DENIED, shows invalid_authentication and returns ALERT.
     */
    public Util.ResultCode authenticateAsAutoLogin(
            Device          device,
            String          deviceID
    ) {
        DeviceManager deviceManager =   DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();
        Map<String, Object> result = null;

        try {
            result = papercut.authenticateAsAutoLogin(deviceID);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage =    (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "authenticateAsAutoLogin: " +
                        device.deviceCommon1.deviceMessage);
        device.deviceCommon1.username =         (String) result.get("userName");
        device.deviceCommon1.displayUsername =     device.deviceCommon1.username;
        device.deviceCommon1.releasedJobs =        (Integer) result.get("autoReleasedJobs");

        String status =         (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("authorize_success");
                return Util.ResultCode.SUCCESS;

            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_authentication");
                return Util.ResultCode.ALERT;


        }
    }

    /**
     * Sets a new PIN for an ID-number user. Unlike the login methods it copies only the status
     * message onto the device, so user name and released-job count stay as an earlier login left
     * them.
     */
    Util.ResultCode             resetUserIDPin(
            Device          device,
            String          deviceID,
            String          idNumber,
            String          pin
    ) {
        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        Map<String, Object> result = null;
        try {
            result = papercut.resetUserIDPin(deviceID, idNumber, pin);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage =    (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "resetUserIDPin: " +
                        device.deviceCommon1.deviceMessage);

        String status =        (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("authorize_success");
                return Util.ResultCode.SUCCESS;

            // INVALID_CREDENTIALS and INVALID_PIN get distinct messages; FAILED and any unlisted
            // status fall back to invalid_authentication, and all failures return ALERT.
            case "INVALID_CREDENTIALS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_id_number");
                return Util.ResultCode.ALERT;

            case "INVALID_PIN":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_pin");
                return Util.ResultCode.ALERT;

            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_authentication");
                return Util.ResultCode.ALERT;


        }

    }

    /**
     * Card-number counterpart of resetUserIDPin with the same status mapping, including the
     * invalid_id_number message for INVALID_CREDENTIALS.
     */
    Util.ResultCode             resetUserCardPin(
            Device          device,
            String          deviceID,
            String          cardNumber,
            String          pin
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        Map<String, Object> result = null;
        try {
            result = papercut.resetUserCardPin(deviceID, cardNumber, pin);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage =    (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "resetUserCardPin: " +
                        device.deviceCommon1.deviceMessage);

        String status =        (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("authorize_success");
                return Util.ResultCode.SUCCESS;

            case "INVALID_CREDENTIALS":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_id_number");
                return Util.ResultCode.ALERT;

            case "INVALID_PIN":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_pin");
                return Util.ResultCode.ALERT;

            case "FAILED":
            default:
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("invalid_authentication");
                return Util.ResultCode.ALERT;

        }

    }


    /**
     * Stores the server's user details object on the device exactly as returned, null included,
     * and returns SUCCESS for any reply that arrives without an exception.
     */
    public Util.ResultCode getUserDetails(
            Device          device,
            String          deviceID,
            String          userName
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.UserDetails result = null;

        try {
            result = papercut.getUserDetails(deviceID, userName);
        } catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.userDetailsPaperCut = result;
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Fetches the user's held print jobs and recomputes job and page totals on the device. The
     * arguments 0 and -1 are passed to the connection unchanged.
     */
    public Util.ResultCode getUserReleaseStationJobs(
            Device          device,
            String          deviceID,
            String          userName
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        List<ServerConnectionTypes.HeldPrintJob> result = null;

        try {
            result = papercut.getUserReleaseStationJobs(deviceID, userName, 0, -1);
        } catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        // If this is for change print-job settings, and printjob list is not empty, do not update printjob list
        // Use existing printjob list
        if (Util.Constants.changePrintJobSettings) {
            // When there are no printjobs in the existing list
            if (device.deviceCommon1.heldPrintJobs == null || device.deviceCommon1.heldPrintJobs.size() == 0) {
                // A fresh ArrayList copy is taken in both branches, so later changes to the
                // device's list do not reach the list returned by the connection.
                device.deviceCommon1.heldPrintJobs = new ArrayList<ServerConnectionTypes.HeldPrintJob>(result);
            }
        }
        else {
            device.deviceCommon1.heldPrintJobs = new ArrayList<ServerConnectionTypes.HeldPrintJob>(result);
        }

        // Totals always describe the list the device ends up holding, which in change-settings
        // mode may be the kept list rather than the new reply. Example: jobs with 3 and 5 pages
        // give numberOfJobs 2 and numberOfPages 8.
        device.deviceCommon1.numberOfJobs =     device.deviceCommon1.heldPrintJobs.size();

        device.deviceCommon1.numberOfPages =    0;

        // The loop index starts from numberOfPages, which was set to 0 just above, so every job
        // from index 0 is counted.
        for (Integer i =                device.deviceCommon1.numberOfPages; i < device.deviceCommon1.numberOfJobs; i++) {
            device.deviceCommon1.numberOfPages +=    device.deviceCommon1.heldPrintJobs.get(i).pages;
        }
        return Util.ResultCode.SUCCESS;
    }


    /**
     * Releases every held job of the user and builds the result message from the count of jobs the
     * server reports as released.
     */
    public Util.ResultCode releaseAllReleaseStationJobs(
            Device          device,
            String          deviceID,
            String          userName
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        Map<String, Object> result = null;
        try {
            result = papercut.releaseAllReleaseStationJobs(deviceID, userName);
        } catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage =     (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "releaseAllReleaseStationJobs: " +
                        device.deviceCommon1.deviceMessage);
        // jobsReleased is stored as an Integer and drives the choice between singular and plural
        // wording below.
        device.deviceCommon1.releasedJobs =      (Integer) result.get("jobsReleased");

        String status =     (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                // More than one job uses the plural template, otherwise the singular one, so 0 and
                // 1 both read as singular. The count is substituted with String.format; 3 gives
                // the n_printjob_released text formatted with 3.
                if (device.deviceCommon1.releasedJobs > 1) {
                    device.deviceCommon1.displayMessage =       String.format(device.messageSource.getMessage("n_printjob_released"), device.deviceCommon1.releasedJobs);
                }
                else {
                    device.deviceCommon1.displayMessage =       String.format(device.messageSource.getMessage("n_printjob_released_singular"), device.deviceCommon1.releasedJobs);
                }
                return Util.ResultCode.SUCCESS;

            case "NO_CREDIT":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("insufficient_release_credit");
                return Util.ResultCode.ALERT;

            case "NO_POTENTIAL_REDIRECT_QUEUES":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("cannot_print");
                return Util.ResultCode.ALERT;

            case "FAILED":
            case "FILTER_RESTRICTION":
            default:
                // For generic failures the server's status message is shown when non-empty, and
                // the localized print_release_misc_fail text is used only as a fallback.
                if (device.deviceCommon1.deviceMessage != null && ! device.deviceCommon1.deviceMessage.equals("")) {
                    device.deviceCommon1.displayMessage =       device.deviceCommon1.deviceMessage;
                }
                else {
                    device.deviceCommon1.displayMessage =       device.messageSource.getMessage("print_release_misc_fail");
                }
                return Util.ResultCode.ALERT;

        }

    }


    /**
     * Releases a single job by id. The released count is fixed at 1 before the status is examined,
     * so it reads 1 even when the release fails.
     */
    public Util.ResultCode releaseReleaseStationJob(
            Device          device,
            String          deviceID,
            String          userName,
            String          jobID
    ) {

        DeviceManager deviceManager = DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();

        Map<String, Object> result = null;
        try {
            result = papercut.releaseReleaseStationJob(deviceID, userName, jobID);
        } catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage =    (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "releaseReleaseStationJob: " +
                        device.deviceCommon1.deviceMessage);
        device.deviceCommon1.releasedJobs = 1;

        String status =     (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                device.deviceCommon1.displayMessage =       String.format(device.messageSource.getMessage("n_printjob_released_singular"), device.deviceCommon1.releasedJobs);
                return Util.ResultCode.SUCCESS;

            case "NO_CREDIT":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("insufficient_release_credit");
                return Util.ResultCode.ALERT;

            case "NO_POTENTIAL_REDIRECT_QUEUES":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("cannot_print");
                return Util.ResultCode.ALERT;

            case "FAILED":
            case "FILTER_RESTRICTION":
            default:
                if (device.deviceCommon1.deviceMessage != null && ! device.deviceCommon1.deviceMessage.equals("")) {
                    device.deviceCommon1.displayMessage =       device.deviceCommon1.deviceMessage;
                }
                else {
                    device.deviceCommon1.displayMessage =       device.messageSource.getMessage("print_release_misc_fail");
                }
                return Util.ResultCode.ALERT;

        }

    }


    /**
     * Releases a chosen set of job ids. Outcomes match releaseAllReleaseStationJobs except
     * NO_CREDIT, which also picks the screen to return to after the alert by inspecting the
     * device's URL stack.
     */
    public Util.ResultCode releaseReleaseStationJobs(
            Device          device,
            String          deviceID,
            String          userName,
            List<String>    jobIds
    ) {

        DeviceManager deviceManager = DeviceManager.getInstance();
        ServerConnection papercut =     deviceManager.getPaperCutServer();


        Map<String, Object> result = null;
        try {
            result = papercut.releaseReleaseStationJobs(deviceID, userName, jobIds);
        } catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.deviceMessage =    (String) result.get("statusMessage");
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP,
                "releaseReleaseStationJobs: " +
                        device.deviceCommon1.deviceMessage);
        device.deviceCommon1.releasedJobs =      (Integer) result.get("jobsReleased");

        String status =     (String) result.get("status");

        switch (status) {

            case "SUCCESS":
                if (device.deviceCommon1.releasedJobs > 1) {
                    device.deviceCommon1.displayMessage =       String.format(device.messageSource.getMessage("n_printjob_released"), device.deviceCommon1.releasedJobs);
                }
                else {
                    device.deviceCommon1.displayMessage =       String.format(device.messageSource.getMessage("n_printjob_released_singular"), device.deviceCommon1.releasedJobs);
                }
                return Util.ResultCode.SUCCESS;

            case "NO_CREDIT":
                // The insufficient-credit message is set before any return screen is chosen, so
                // every NO_CREDIT path shows it, including the plain ALERT at the end.
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("insufficient_release_credit");
                // When the dialog is closed, display the page to be returned.
                String backURL =  device.deviceState_2.urlStack.pop();

                // The top URL popped just above is not pushed back, so the stack is one entry
                // shorter whatever branch follows. Any URL containing held_job, held_job_v22
                // included, goes straight to the refresh_job path.
                if(backURL.contains("held_job"))
                {
                    // printjob list window
                    device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
                    return Util.ResultCode.ALERT_JUMP_URL;
                }

                // Coming from the function menu returns to the menu_function path.
                if(backURL.contains("menu_function"))
                {
                    device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
                    return Util.ResultCode.ALERT_JUMP_URL;
                }

                // From an account screen, the screen chosen is whichever of the held-job list and
                // the function menu lies nearer the top of the remaining stack, with the search
                // results compared as depths.
                if(backURL.contains("account_confirmation") || backURL.contains("select_account"))
                {
                    // depth_menu_function is measured here, before any further pops, so it stays
                    // relative to the stack as it was after the first pop.
                    int depth_menu_function = device.deviceState_2.urlStack.search("menu_function");
                    int depth_held_job = 0;
                    // Device types found in DeviceType100Type search for the full held_job path
                    // and drop entries; other types search for held_job_v22 without changing the
                    // stack.
                    if(-1!= Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
                        depth_held_job = device.deviceState_2.urlStack.search("/epson-ops-papercut/held_job");
                        // Pop down to and including the topmost held_job, then look for another one below it
                        int n1 = depth_held_job;
                        // These pops are permanent; with held_job at depth 2, two entries are
                        // removed and the search is repeated on the shorter stack.
                        for (int i = 0; i < n1; i++) {
                            device.deviceState_2.urlStack.pop();
                        }
                        depth_held_job = device.deviceState_2.urlStack.search("/epson-ops-papercut/held_job");
                        // A second held_job entry below the first is then reported as depth 1, so
                        // it wins against any menu_function depth greater than 1.
                        if(depth_held_job>0){
                            depth_held_job = 1;
                        }
                    }else{
                        depth_held_job = device.deviceState_2.urlStack.search("held_job_v22");
                    }

                    // Both present: the smaller depth wins. Example: held_job 2 and menu_function
                    // 4 give refresh_job, held_job 5 and menu_function 3 give menu_function; equal
                    // depths go to menu_function.
                    if(depth_held_job>0 && depth_menu_function>0){
                        if(depth_held_job < depth_menu_function){
                            // printjob list window
                            device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
                            return Util.ResultCode.ALERT_JUMP_URL;
                        }else{
                            device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
                            return Util.ResultCode.ALERT_JUMP_URL;
                        }
                    }else if(depth_menu_function>0){
                        device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
                        return Util.ResultCode.ALERT_JUMP_URL;
                    }else if(depth_held_job>0){
                        // printjob list window
                        device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
                        return Util.ResultCode.ALERT_JUMP_URL;
                    }
                }

                // No matching screen found: the alert shows the insufficient-credit message and
                // returns plain ALERT.
                return Util.ResultCode.ALERT;

            case "NO_POTENTIAL_REDIRECT_QUEUES":
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("cannot_print");
                return Util.ResultCode.ALERT;

            case "FAILED":
            case "FILTER_RESTRICTION":
            default:
                if (device.deviceCommon1.deviceMessage != null && ! device.deviceCommon1.deviceMessage.equals("")) {
                    device.deviceCommon1.displayMessage =       device.deviceCommon1.deviceMessage;
                }
                else {
                    device.deviceCommon1.displayMessage =       device.messageSource.getMessage("print_release_misc_fail");
                }
                return Util.ResultCode.ALERT;

        }

    }


    /**
     * Cancels one held job. The call's outcome is not inspected, so only a connection failure
     * gives a result other than SUCCESS. Package-private, like the PIN reset methods.
     */
    Util.ResultCode cancelReleaseStationJob(
            Device          device,
            String          deviceID,
            String          userName,
            String          jobID
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            papercut.cancelReleaseStationJob(deviceID, userName, jobID);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;

    }


    /**
     * Multi-job counterpart of cancelReleaseStationJob with the same result rules: ERROR with
     * server_unavailable on a connection failure, SUCCESS otherwise.
     */
    public Util.ResultCode cancelReleaseStationJobs(
            Device                  device,
            String                  deviceID,
            String                  userName,
            List<String>            jobIds
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            papercut.cancelReleaseStationJobs(deviceID, userName, jobIds);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;

    }


    /**
     * Loads the shared accounts available to the user, optionally parent accounts only, into a
     * fresh list on the device. The arguments 0 and -1 are passed to the connection unchanged.
     */
    public Util.ResultCode getUserSharedAccounts(
            Device          device,
            String          userName,
            Boolean         parentsOnly
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        List<ServerConnectionTypes.SharedAccount> result = null;

        try {
            result = papercut.getUserSharedAccounts(userName, parentsOnly, 0, -1);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        } catch (Exception e) {

            // Exceptions other than XmlRpcException are logged here but are not turned into ERROR
            // or a display message.
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());

        }
        device.deviceCommon1.usersSharedAccounts = new ArrayList<ServerConnectionTypes.SharedAccount>(result);

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Looks up one shared account by parent and sub code and stores the reply as the current
     * lookup result; a null reply is stored too and still returns SUCCESS.
     */
    public Util.ResultCode getSharedAccountByCode(
            Device          device,
            String          userName,
            String          sharedAccountParentCode,
            String          sharedAccountSubCode
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.SharedAccount result = null;

        try {
            result = papercut.getSharedAccountByCode(userName, sharedAccountParentCode, sharedAccountSubCode);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;


        }
        device.deviceCommon1.sharedAccountGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Same as getSharedAccountByCode but with a single full code; the reply, null included,
     * replaces the current lookup result.
     */
    public Util.ResultCode getSharedAccountByFullCode(
            Device          device,
            String          userName,
            String          sharedAccountFullCode
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.SharedAccount result = null;

        try {
            result = papercut.getSharedAccountByFullCode(userName, sharedAccountFullCode);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        device.deviceCommon1.sharedAccountGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Looks up a shared account by id. Unlike the code lookups, a null reply counts as not found:
     * account_not_found is shown, ALERT returned, and the previous lookup result is kept.
     */
    public Util.ResultCode getSharedAccountById(
            Device          device,
            String          userName,
            String          accountId
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.SharedAccount result = null;

        try {
            result = papercut.getSharedAccountById(userName, accountId);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        if (result == null) {
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("account_not_found");
            return Util.ResultCode.ALERT;
        }

        device.deviceCommon1.sharedAccountGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Searches the user's shared accounts by name, passing parentsOnly and the startsWith flag
     * through along with 0 and -1, and stores the matches as a fresh list in a field separate from
     * the full account list.
     */
    public Util.ResultCode searchUserSharedAccounts(
            Device          device,
            String          userName,
            Boolean         parentsOnly,
            String          accountNameSearch,
            Boolean         startsWith
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        List<ServerConnectionTypes.SharedAccount> result = null;

        try {
            result = papercut.searchUserSharedAccounts(userName, parentsOnly, accountNameSearch, startsWith, 0, -1);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        device.deviceCommon1.sharedAccountsSearchResult = new ArrayList<ServerConnectionTypes.SharedAccount>(result);

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Prices a list of copy price lines for the user and shared account; the returned map from
     * each price line to its cost is stored as is, without copying.
     */
    public Util.ResultCode calculateCopierPageCosts(
            Device                  device,
            String                  deviceID,
            String                  userName,
            String                  sharedAccountId,
            List<ServerConnectionTypes.PriceLine> priceLines
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        Map<ServerConnectionTypes.PriceLine, Double> result = null;

        try {
            result = papercut.calculateCopierPageCosts(deviceID, userName, sharedAccountId, priceLines);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.costsGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Prices a page of the given paper size, colour mode and duplex setting and stores the cost; a
     * failed call leaves the previously stored cost in place.
     */
    public Util.ResultCode calculateCopierPageCost(
            Device          device,
            String          deviceID,
            String          userName,
            String          paperSize,
            boolean         grayScale,
            boolean         duplex
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        double              result = 0;

        try {
            result = papercut.calculateCopierPageCost(deviceID, userName, paperSize, grayScale, duplex);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        device.deviceCommon1.costGetResult =        result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Stores the fax cost model for the user; the override account key may be null and is
     * forwarded unchanged.
     */
    public Util.ResultCode getFaxCostModel(
            Device          device,
            String          deviceID,
            String          userName,
            String          maybeNull_overrideSharedAccountKey
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.FaxCostModel result = null;

        try {
            result = papercut.getFaxCostModel(deviceID, userName, maybeNull_overrideSharedAccountKey);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.faxCostGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Fetches the scan cost model once. A connection error whose text contains the
     * scan-tracking-disabled notice becomes ALERT with scan_disabled rather than a server outage.
     * On either failure the previously stored model is left untouched.
     */
    public Util.ResultCode getScanCostModel(
            Device          device,
            String          deviceID,
            String          userName,
            String          maybeNull_overrideSharedAccountKey
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.ScanCostModel result = null;

        try {
            result = papercut.getScanCostModel(deviceID, userName, maybeNull_overrideSharedAccountKey);
        }
        catch (XmlRpcException e) {

            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                "XmlRpcException ActionType1::getScanCostModel");

            String xmlRpcExceptionString = e.toString();
            // The disabled case is recognised only by this substring in the exception text; any
            // other wording is reported as server_unavailable with ERROR.
            if (-1 != xmlRpcExceptionString.indexOf("Scan tracking has been disabled.")) {
                device.deviceCommon1.displayMessage =         device.messageSource.getMessage("scan_disabled");
                return Util.ResultCode.ALERT;
            }

            // XML-RPC Server is not available
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString() + e);
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.scanCostGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Variant of getScanCostModel that tries up to the configured retry count, sleeping the
     * configured interval after every failed attempt, including the last. Only the outcome of the
     * final attempt decides the result, and unlike getScanCostModel a final failure clears the
     * stored model.
     */
    public Util.ResultCode getScanCostModelWithRetry(
            Device          device,
            String          deviceID,
            String          userName,
            String          maybeNull_overrideSharedAccountKey
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.ScanCostModel result = null;

        boolean             isXmlRpcException = false;

        // Get scan cost model with retry
        for (Integer i = 0; i < Util.Constants.paperCutGetScanCostModelRetryTimes; i++) {
            try {
                // The flag is reset at the start of each attempt, so an earlier failure does not
                // count once a later attempt succeeds. Example: with three tries, a failure then a
                // success stores the model and returns SUCCESS, while displayMessage still holds
                // the server_unavailable text from the first try.
                isXmlRpcException = false;
                result = papercut.getScanCostModel(deviceID, userName, maybeNull_overrideSharedAccountKey);
                // break ends the loop on the first reply that arrives without an exception.
                break;
            }
            catch (XmlRpcException e) {

                isXmlRpcException = true;
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    "XmlRpcException ActionType1::getScanCostModel");

                String xmlRpcExceptionString = e.toString();
                if (-1 != xmlRpcExceptionString.indexOf("Scan tracking has been disabled.")) {
                    device.deviceCommon1.displayMessage =         device.messageSource.getMessage("scan_disabled");
                }
                else {
                    // XML-RPC Server is not available
                    Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                            e.toString() + e);
                    device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
                }

                try {
                    Thread.sleep(Util.Constants.paperCutGetScanCostModelRetryIntervalMs);
                } catch (InterruptedException e1) {
                    // An interrupted sleep is logged and the loop goes on to its next attempt.
                    Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                            e1.toString() + e1);
                }

            }
        }
        // getScanCostModel failed, return error
        if (isXmlRpcException) {
            device.deviceCommon1.scanCostGetResult =      null;
            // After every try failed, the last attempt's message decides: if it equals the
            // localized scan_disabled text the result is ALERT, otherwise ERROR.
            if (device.deviceCommon1.displayMessage.equals
                    (device.messageSource.getMessage("scan_disabled"))) {
                return Util.ResultCode.ALERT;
            }
            else {
                return Util.ResultCode.ERROR;
            }
        }

        device.deviceCommon1.scanCostGetResult =      result;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Opens a transaction for the user, optionally against a shared account. The reply is stored
     * only when its status is exactly "SUCCESS"; any other status shows cannot_begin_transaction
     * and returns ALERT, leaving the previous transaction details on the device.
     */
    public Util.ResultCode beginDeviceTransaction(
            Device          device,
            String          deviceID,
            String          userName,
            String          sharedAccountId
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        ServerConnectionTypes.DeviceTransactionDetails result = null;

        try {
            result = papercut.beginDeviceTransaction(deviceID, userName, sharedAccountId);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        if (result.status.equals("SUCCESS")) {
            device.deviceCommon1.transacionGetResult =      result;
            return Util.ResultCode.SUCCESS;
        }

        {
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("cannot_begin_transaction");
            return Util.ResultCode.ALERT;

        }
    }


     /**
      * Closes a transaction with the given cost override, job details, comment and invoiced flag.
      * Nothing from the server is stored; only the result code reports the outcome.
      */
     public Util.ResultCode completeDeviceTransaction(
            Device          device,
            String          deviceID,
            String          transactionId,
            double          costOverride,
            ServerConnectionTypes.JobDetails
                            jobDetails,
            String          comment,
            Boolean         invoiced
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            papercut.completeDeviceTransaction(deviceID, transactionId, costOverride, jobDetails, comment, invoiced);
        }
        catch (XmlRpcException e) {

            // The server no longer knows this transaction: report it as having no job
            if (e.getMessage().indexOf("Unknown escrow transaction id:") != -1
                || e.getMessage().indexOf("java.lang.Exception: An Internal error occurred.") != -1) {
                // When either text appears in the exception message, NO_JOB is returned without
                // setting a display message; any other failure is reported as an unavailable
                // server.
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                        "completeTransaction_no_job" + e.toString());
                return Util.ResultCode.NO_JOB;
            }
            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;

    }


    /**
     * Does not call the server connection: it hands the device to the PrinterNotification
     * singleton's completeJobArray and returns whatever that reports.
     */
    public Util.ResultCode encoreDeviceTransaction(
            Device  device,
            String  deviceID,
            double  costOverride,
            String  comment
    ) {

        return PrinterNotification.getInstance().completeJobArray(device);

    }


    /**
     * Sends the language and country the user chose for the given device id and stores the handled
     * flag the call returns.
     */
    public Util.ResultCode setUserLocale(
            Device          device,
            String          deviceID,
            String          languageCountry
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.setUserLocaleHandled = papercut.setUserLocale(deviceID, languageCountry);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;
    }


    /**
     * Reports in-use and error state with a description; the value the call returns is stored on
     * the device as the time of the last status update.
     */
    public Util.ResultCode updateDeviceStatus(
            Device          device,
            String          deviceID,
            boolean         inUse,
            boolean         inError,
            String          statusDescription
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.lastUpdateDeviceStatusTime =    papercut.updateDeviceStatus(deviceID, inUse, inError, statusDescription);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;
    }


    /**
     * Loads the scan actions available to the user. isScanAction is cleared first and set only
     * after a successful reply, so it is true only when the stored actions came from this call.
     */
    public Util.ResultCode getIntegratedScanActions(
            Device          device,
            String          deviceID,
            String          userName,
            String          maybeNull_overrideSharedAccountKey
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        device.deviceCommon1.isScanAction = false;

        try {
            device.deviceCommon1.integratedScanActions = papercut.getIntegratedScanActions(deviceID, userName, maybeNull_overrideSharedAccountKey);
        }
        catch (XmlRpcException e) {

            // A message containing nullpointerexception in any letter case, such as one naming
            // java.lang.NullPointerException, is taken to mean no scan actions: SUCCESS with
            // isScanAction false and the previous actions left in place.
            if (e.getMessage().toLowerCase().indexOf("nullpointerexception") != -1) {
                device.deviceCommon1.isScanAction = false;
                return Util.ResultCode.SUCCESS;
            }

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP, e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.isScanAction = true;

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Loads the details of one scan action, records its id, and, when forced, rewrites the
     * paper-size options so Auto is offered first and preselected.
     */
    public Util.ResultCode getIntegratedScanActionDetails(
            Device          device,
            String          deviceID,
            String          userName,
            String          maybeNull_overrideSharedAccountKey,
            String          scanActionId
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        // Clearing the recorded id first means a failed call never leaves the id of an earlier
        // action behind.
        device.deviceCommon1.integratedScanActionDetailsScanActionId = null;

        try {
            device.deviceCommon1.integratedScanActionDetails =      papercut.getIntegratedScanActionDetails(deviceID, userName, maybeNull_overrideSharedAccountKey, scanActionId);
        }
        catch (XmlRpcException e) {

            // Here the null-pointer text means the action cannot be used, so
            // scan_action_unavailable is shown with ALERT instead of a server outage.
            if (e.getMessage().toLowerCase().indexOf("nullpointerexception") != -1) {
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP, "XmlRpcException ActionType1::getIntegratedScanActionDetails");
                device.deviceCommon1.displayMessage =         device.messageSource.getMessage("scan_action_unavailable");
                return Util.ResultCode.ALERT;
            }

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP, e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        // The reply must hold a scanAction map with an id. The id is recorded before the
        // paper-size rewrite, so it stays set even if the rewrite below returns ALERT_TOP.
        device.deviceCommon1.integratedScanActionDetailsScanActionId = (String) ((Map) device.deviceCommon1.integratedScanActionDetails.get("scanAction")).get("id");

        // Modify papercut response for "scan-paper-size.options" to set "Auto" as default selected option
        if (Util.Constants.isForcePapersizeAuto) {
            // These casts need the reply maps to be HashMap instances and the options to be an
            // Object array; other types throw ClassCastException. The rewrite changes the stored
            // reply in place.
            HashMap<String, Object> scanAction = (HashMap<String, Object>)device.deviceCommon1.integratedScanActionDetails.get("scanAction");
            HashMap<String, Object> settings = (HashMap<String, Object>)scanAction.get("settings");
            Object[] options = (Object[])settings.get("scan-paper-size.options");
            // Without paper-size options there is nothing to rewrite, so generic_error is shown
            // and ALERT_TOP returned.
            if (options == null){
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP, "getIntegratedScanActionDetails():scan-paper-size.options:null");
                device.deviceCommon1.displayMessage =       device.messageSource.getMessage("generic_error");
                return Util.ResultCode.ALERT_TOP;
            }
            else {
                // Builds a comma-separated list of the options for the log only; it is not used
                // after the log call.
                String read_options = "";
                for (int i = 0; i < options.length; i++) {
                    if (i != 0) {
                        read_options += ", ";
                    }
                    read_options += options[i];
                }
                Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP, "getIntegratedScanActionDetails():scan-paper-size.options:" + read_options);
            }
            // The Auto entry is inserted at index 0 and the existing options shift up by one.
            // Example: [A4, Letter] becomes [Auto, A4, Letter], and the selected value is set to
            // the string "0" so the first entry, Auto, is chosen.
            HashMap<String, Object> item = new HashMap<String, Object>();
            Object[] optionsAdded = new Object[options.length + 1];
            item.put("label", "Auto");
            item.put("value", "AUTO");
            optionsAdded[0] = item;
            for (int i = 0; i < options.length; i++) {
                optionsAdded[i + 1] = options[i];
            }
            settings.remove("scan-paper-size.options");
            settings.put("scan-paper-size.options", optionsAdded);
            settings.remove("scan-paper-size.selected");
            settings.put("scan-paper-size.selected", "0");
        }
        return Util.ResultCode.SUCCESS;
    }


    /**
     * Starts a scan job for the chosen action with the user's parameters and keeps the server
     * reply on the device. The reply must be a HashMap; its scanJobId is then checked and
     * fingerprinted.
     */
    public Util.ResultCode integratedScanJobStarted(
            Device          device,
            String          deviceID,
            String          userName,
            String          maybeNull_overrideSharedAccountKey,
            String          scanActionId,
            Map<String,Object>
            userParameters
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.integratedScanJobStartedResponse =     (HashMap) papercut.integratedScanJobStarted(deviceID, userName, maybeNull_overrideSharedAccountKey, scanActionId, userParameters);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    "XmlRpcException ActionType1::integratedScanJobStarted");
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }

        device.deviceCommon1.scanJobId = (String) device.deviceCommon1.integratedScanJobStartedResponse.get("scanJobId");
        // A reply without a scanJobId means the scan is not allowed: scan_not_permit is shown and
        // ALERT_TOP returned, with the reply still stored.
        if (device.deviceCommon1.scanJobId == null) {
            device.deviceCommon1.displayMessage =     device.messageSource.getMessage("scan_not_permit");
            return Util.ResultCode.ALERT_TOP;
        }
        // The CRC32 of the job id's bytes in the platform default charset is kept as lowercase hex
        // with no leading zeros, so a checksum of 0x0000abcd is stored as "abcd".
        CRC32 crc = new CRC32();
        crc.update(device.deviceCommon1.scanJobId.getBytes());
        device.deviceCommon1.scanJobIdCRC32 = Long.toHexString(crc.getValue());

        return Util.ResultCode.SUCCESS;
    }


    /**
     * Reports the end of a scan job with a reason and message, and stores the handled flag the
     * call returns.
     */
    public Util.ResultCode integratedScanJobCompleted(
            Device          device,
            String          deviceID,
            String          scanJobId,
            String          reason,
            String          reasonMessage
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.integratedScanJobCompletedHandled =     papercut.integratedScanJobCompleted(deviceID, scanJobId, reason, reasonMessage);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;

    }

    /**
     * Asks the connection to send the device's file for the given device id. Any exception, not
     * only XmlRpcException, becomes ERROR with server_unavailable. A reply of exactly "SUCCESS"
     * gives SUCCESS; any other reply gives ALERT without setting a display message, so whatever
     * message was set before remains.
     */
    public Util.ResultCode  sendFilePaperCutServer(
            Device device,
            String deviceID) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        String sRet = null;
        try {
            sRet = papercut.sendFilePaperCutServer(device,deviceID);
        }catch (Exception e){
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    "sendFilePaperCutServer:" + e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        if(sRet.equals("SUCCESS")) {
            return Util.ResultCode.SUCCESS;
        }else{
            return Util.ResultCode.ALERT;
        }

    }

    /**
     * Polls the status of a scan job and stores the reply on the device for the caller to read;
     * the stored status keeps its previous value when the call fails.
     */
    public Util.ResultCode getIntegratedScanJobStatus(
            Device          device,
            String          deviceId,
            String          scanJobId
    ) {

        DeviceManager       deviceManager = DeviceManager.getInstance();
        ServerConnection    papercut =      deviceManager.getPaperCutServer();

        try {
            device.deviceCommon1.integratedScanJobStatus =     papercut.getIntegratedScanJobStatus(deviceId, scanJobId);
        }
        catch (XmlRpcException e) {

            // XML-RPC Server is not available
            e.printStackTrace();
            Util.loggerRemarkError(logger, device.deviceCommon1.addressIP,
                    e.toString());
            device.deviceCommon1.displayMessage =         device.messageSource.getMessage("server_unavailable");
            return Util.ResultCode.ERROR;

        }
        return Util.ResultCode.SUCCESS;

    }

}
