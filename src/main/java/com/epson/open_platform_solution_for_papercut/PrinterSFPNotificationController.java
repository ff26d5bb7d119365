/*
 * Handles status notifications that a printer posts to this endpoint. It finds or creates the
 * Device for the sender's address and makes sure the device is registered with the
 * print-management server with a token and configuration. It then reads the device's current state
 * snapshot and acts on it: it sends a domain list, or runs an auto login, a card login or a panel
 * login (user and password, ID number, PIN, or card and PIN registration). After a successful
 * login it releases the user's held jobs and logs the device session out again. Outcomes reach the
 * device through PrinterSFPNotification.sendAuthResult, while the HTTP body only carries "OK"; any
 * failing step ends the flow, and a result of ERROR also triggers ResetAllTaskForNotificationSFP
 * for that address.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseDeviceData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthenticationData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizationData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.IDCardStateData;
import com.epson.open_platform_solution_for_papercut.hello.data.JobLogArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.JobStateArrayList;
import com.epson.open_platform_solution_for_papercut.hello.data.NativeScreenAuthenticationData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnection;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The collaborators are process-wide instances fetched once in the constructor, so the controller
 * keeps no per-request state in its fields beyond the logger.
 */
@RestController
@RequestMapping("epson-ops-papercut-notification-sfp")
public class PrinterSFPNotificationController {

    private Logger logger = Util.getLogger(this);
    /**
     * Static, so one monitor covers every instance of this controller; it makes the
     * look-up-then-create of a Device for an address atomic, so two notifications from one printer
     * arriving together cannot each create a Device.
     */
    public static final Object lock = new Object();
    /**
     * Every outcome of the flow, success or error, is reported to the device through this object's
     * sendAuthResult.
     */
    private PrinterSFPNotification psn = null;
    /**
     * Provides the device state snapshot (checkDeviceUpdate) and the card value check used by the
     * card login.
     */
    private PrinterNotification pnf = null;
    /**
     * Does the server-side session work: re-session, config fetches, card login, and
     * ResetAllTaskForNotificationSFP after an ERROR result.
     */
    private PrinterPanelController ppc = null;
    /**
     * Used only by the token step to register the device with the server when it has no
     * server-side ID or its config fetch fails.
     */
    private PrinterSFPNotificationSetupController psnsc = null;

    /**
     * Package-private, which still lets Spring instantiate it; the four singletons are looked up
     * once here and shared by all requests.
     */
    PrinterSFPNotificationController() {
        this.psn = PrinterSFPNotification.getInstance();
        this.pnf = PrinterNotification.getInstance();
        this.ppc = PrinterPanelController.getInstance();
        this.psnsc = PrinterSFPNotificationSetupController.getInstance();
        logger = Util.getLogger(this);
    }

    /**
     * The empty value maps the class path itself, and with no method attribute any HTTP method is
     * accepted. The request is handled on the calling thread, so the device's HTTP call stays open
     * until the whole login and release flow below has finished.
     */
    @RequestMapping(value="")
    void sfp_notification(HttpServletRequest request, HttpServletResponse response) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();
        String xForwardedFor = Util.getForwardedFor(request);
        if (null != xForwardedFor && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(this.logger, requestIP, "http header address:" + xForwardedFor);
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String localIP = request.getLocalAddr();
        // Both the device ID and the protocol version are parsed from the same User-Agent header.
        String deviceId = Util.getDeviceId(request.getHeader("User-Agent"));
        String eopVersion = Util.getProtocolVersion(request.getHeader("User-Agent"));
        String method = request.getMethod();

        Util.loggerRemarkInfo(this.logger, requestIP, "Version: " + Util.Constants.applicationVersion);
        Util.loggerURLInfo(this.logger, requestIP, method, requestURL);
        Util.loggerRemarkInfo(this.logger, requestIP,"sfp_notification IPAdress: " + requestIP);
        Util.loggerRemarkInfo(this.logger, requestIP,"sfp_notification Port: " + request.getServerPort());
        Util.loggerRemarkInfo(this.logger, requestIP,"sfp_notification URL: " + requestURL);
        // Done before any processing, since isToBeProcessed later compares the device's selected
        // server with Util.getLocalHostName.
        Util.initializeLocalHostName();

        try {
            // "OK" is written first, so the HTTP body is the same for success and failure; errors
            // are reported through sendAuthResult instead of the response.
            response.getWriter().write("OK");
            // A protocol version without support for this function gets only the "OK" body and no
            // further action.
            if (! Util.getHelloSFPFunctionSupport(eopVersion)) return;

            DeviceManager deviceManager = DeviceManager.getInstance();
            // If the manager reports no server connection, all devices are reset and dropped and
            // the state is checked once more; a second failure is reported as SERVER_ERROR and
            // ends the request.
            if (!deviceManager.isSuccess()) {
                deviceManager.resetAllWithoutRemoveDevices();
                deviceManager.removeAllDevices();
                if (!deviceManager.isSuccess()) {
                    Util.loggerRemarkError(this.logger, requestIP, "Can't get PaperCut Server Connection.");
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                    return;
                }
            }

            Device device = null;
            // Look-up and creation happen under the shared lock so that concurrent notifications
            // from one address end up with a single Device.
            synchronized (lock) {
                device = Util.getDeviceObject(requestIP);
                if (null == device) {
                    device = deviceManager.newDeviceWithoutBasicConfig(request, requestIP);
                }
            }
            Util.loggerRemarkInfo(this.logger, requestIP, " sfp_notification :" + deviceId + ":eop_" + eopVersion + ((device != null) ? " *sended1" : ""));
            // A null Device here means creation failed; the device then receives only the "OK"
            // body.
            if (null != device) {
                // Message lookups for this device use English texts and the "type1_" device type,
                // both set before handleSFPNotifyMessage reads any message.
                device.messageSource.setLocale(Locale.ENGLISH);
                device.messageSource.setDeviceType("type1_");
                device.deviceCommon1.helloProtocolVersion = eopVersion;
                Message<String> message = null;
                // handleSFPNotifyMessage reads these values back by the same header names
                // ("requestURL", "deviceId") and takes the address from the payload, so both sides
                // must change together.
                synchronized (lock) {
                    message = MessageBuilder
                            .withPayload(requestIP)
                            .setHeader("localIP", localIP)
                            .setHeader("requestURL", requestURL)
                            .setHeader("deviceId", deviceId)
                            .build();
                }
                this.handleSFPNotifyMessage(message);
                Util.loggerRemarkInfo(this.logger, requestIP, " sfp_notification :" + deviceId + ":eop_" + eopVersion + ((device != null) ? " *sended2" : ""));
            }
        } catch (Exception e) {
            Util.loggerRemarkError(this.logger, requestIP, " sfp_notification error: "+ e.toString() + "," + e.getMessage());
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
        }
    }

    /**
     * Runs the full flow for one notification, in this order: re-session, printer name, token,
     * device config, state snapshot, address check, then login and printing. Each failing step
     * sends a message to the device and returns, so later steps can rely on the earlier ones
     * having succeeded. The Device is looked up again by the address in the payload, the same key
     * sfp_notification used.
     */
    void handleSFPNotifyMessage(Message<String> message) {
        boolean executePrintFlag = false;
        String requestIP = (String) message.getPayload();
        String requestURL = (String) message.getHeaders().get("requestURL");
        String deviceId = (String) message.getHeaders().get("deviceId");
        List<Object> mesDataList = null;
        Util.ResultCode resultCode;
        DeviceStateData deviceStateData;
        AuthorizationData authorizationData;
        IDCardStateData idcardStateData;
        NativeScreenAuthenticationData nativescreenauthStateData;
        JobLogArrayList loglist;
        JobStateArrayList stateList;

        Util.loggerRemarkInfo(this.logger, requestIP, "  sfp_notify_msg ");
        Device device = Util.getDeviceObject(requestIP);
        //resession
        this.ppc.resessionPaperCut(requestIP);

        // printer name
        String printerName = null;
        // The printer name is resolved only while it is null or empty. With usePrinterName it is
        // read over SNMP, otherwise the User-Agent device ID is used. A null SNMP result is stored
        // before the check, so the next notification tries SNMP again, while this one is refused
        // with FORBIDDEN_DEVICE and the access_denied text.
        if (null == device.deviceCommon1.getPrinterName() || device.deviceCommon1.getPrinterName().isEmpty()) {
            if (Util.Constants.usePrinterName) {
                printerName = new UtilSnmp(requestIP).getPrinterNameFromOid();
                device.deviceCommon1.setPrinterName(printerName);
                if (null == printerName) {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.FORBIDDEN_DEVICE, null, null, requestIP);
                    device.deviceCommon1.displayMessage = device.messageSource.getMessage("access_denied");
                    Util.loggerRemarkError(this.logger, requestIP, "Can't get snmp printer name");
                    return;
                }
            } else {
                device.deviceCommon1.setPrinterName(deviceId);
            }
        }

        // get accessToken
        resultCode = this.getPaperCutAccessToken(device.deviceCommon1.getPrinterName(), Util.Constants.sfpDefaultSupportingFunctions, ppc, false, device);
        // Token step without force: it registers or fetches config only when no server-side ID or
        // token is cached. As in every step below, only the ERROR result resets the address's
        // tasks; other failures just report SERVER_ERROR.
        if (Util.ResultCode.SUCCESS != resultCode) {
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
            Util.loggerRemarkError(this.logger, requestIP, "Can't get accessToken");
            if (resultCode == Util.ResultCode.ERROR) {
                this.ppc.ResetAllTaskForNotificationSFP(requestIP);
            }
            return;
        }
        // After the token step, the device-facing token is copied from the cached access token, so
        // later calls to the device use the current value.
        device.deviceCommon1.helloAccessToken = device.deviceCommon1.getAccessToken();

        // get all device config
        if (null == device.deviceCommon1.allDeviceConfigPaperCut ||
                !device.deviceCommon1.allDeviceConfigPaperCut.containsKey("system.allowed-auth-modes") ||
                !device.deviceCommon1.allDeviceConfigPaperCut.containsKey("system.release-all-on-login")) {
            // The server config is fetched only when the cached map is null or lacks either of the
            // two keys tested above. On failure deviceIDHello is cleared as well as SERVER_ERROR
            // being shown.
            resultCode = this.ppc.paperCutGetAllDeviceConfig(device);
            if (Util.ResultCode.SUCCESS != resultCode) {
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                device.deviceCommon1.deviceIDHello = "";
                Util.loggerRemarkError(this.logger, requestIP, "Can't get device config on papercut");
                if (resultCode == Util.ResultCode.ERROR) {
                    this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                }
                return;
            }
        }

        // A null snapshot is treated as a failed call to the device: the token is refreshed with
        // force set and the snapshot is requested once more. A second null is then rejected by
        // isToBeProcessed.
        List<Object> retList = this.pnf.checkDeviceUpdate(requestIP, false);
        if (null == retList) {
            // Force true makes the token step re-fetch config (and re-register if that fails) even
            // when a token is cached.
            resultCode = this.getPaperCutAccessToken(device.deviceCommon1.getPrinterName(), Util.Constants.sfpDefaultSupportingFunctions, ppc, true, device);
            if (Util.ResultCode.SUCCESS != resultCode) {
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                Util.loggerRemarkError(this.logger, requestIP, "Can't get accessToken");
                if (resultCode == Util.ResultCode.ERROR) {
                    this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                }
                return;
            }
            device.deviceCommon1.helloAccessToken = device.deviceCommon1.getAccessToken();
            retList = this.pnf.checkDeviceUpdate(requestIP, false);
        }

        // Stops unless the snapshot has device state and, when address checking is on, the
        // device's selected server is this host.
        if (! this.isToBeProcessed(requestIP, retList, device)) return;

        // Each object is picked out of the snapshot by its simple class name, giving null when the
        // snapshot lacks that kind, so every one of these may be null.
        deviceStateData = (DeviceStateData) Util.getDataObject(DeviceStateData.class.getSimpleName(), retList);
        authorizationData = (AuthorizationData) Util.getDataObject(AuthorizationData.class.getSimpleName(), retList);
        idcardStateData = (IDCardStateData) Util.getDataObject(IDCardStateData.class.getSimpleName(), retList);
        nativescreenauthStateData = (NativeScreenAuthenticationData) Util.getDataObject(NativeScreenAuthenticationData.class.getSimpleName(), retList);
        loglist = (JobLogArrayList) Util.getDataObject(JobLogArrayList.class.getSimpleName(), retList);
        stateList= (JobStateArrayList) Util.getDataObject(JobStateArrayList.class.getSimpleName(), retList);

        // Nothing is done without device state; the other objects only choose the branch below.
        if (null != deviceStateData) {
            Util.loggerRemarkInfo(this.logger, requestIP, "* devStateData* "
                    + deviceStateData.getScreen() + ":" +
                    deviceStateData.getSystem() + ":" +
                    deviceStateData.getPrinter() + ":" +
                    deviceStateData.getScanner() + ":" +
                    deviceStateData.getSelected_server());

            // A boot is recognised by card data with zero touches and an empty card value plus
            // panel-auth data whose domain list is still null. The device then receives its domain
            // list and no login is tried.
            if (null != idcardStateData && 0 == idcardStateData.getTouch_count()
                    && idcardStateData.getCard_value().isEmpty() && null != nativescreenauthStateData && null == nativescreenauthStateData.getDomain_list()) {
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SET_DOMAIN_LIST, null, null, null, requestIP);
                Util.loggerRemarkInfo(this.logger, requestIP, "Device Boot process.");
                return;
            }
            // Card data present selects the card branch; in auto-login mode the card itself is not
            // checked and the server-side device ID alone is authenticated.
            if (null != idcardStateData) {
                if (device.deviceCommon1.getAuthModeAutoLogin()) {
                    resultCode = device.authenticateAsAutoLogin(device.deviceCommon1.deviceIDPaperCut);

                    if (resultCode == Util.ResultCode.SUCCESS) {
                        executePrintFlag = true;
                        Util.loggerRemarkInfo(this.logger, requestIP, "auth success auto login mode");
                    } else {
                        Util.loggerRemarkInfo(this.logger, requestIP, "auth failed auto login mode");
                        this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                        if (resultCode == Util.ResultCode.ERROR) {
                            this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                        }
                        return;
                    }
                } else {
                    // authorizeByIDCard reads this list by position: authorization state, card
                    // state, address, URL.
                    mesDataList = Arrays.asList(authorizationData, idcardStateData, requestIP, requestURL);
                    Message<List<Object>> mse = null;
                    synchronized (lock) {
                        mse = MessageBuilder
                                .withPayload(mesDataList)
                                .build();
                    }
                    // The card login decides whether printing runs; it sends its own messages on
                    // failure.
                    executePrintFlag = this.authorizeByIDCard(mse);
                }
            } else if (null != nativescreenauthStateData) {
                // Panel branch; authorizeByNativeScreen reads by position and receives the Device
                // itself at index 3 instead of the URL.
                mesDataList = Arrays.asList(authorizationData, nativescreenauthStateData, requestIP, device);
                Message<List<Object>> mse = null;
                synchronized (lock) {
                    mse = MessageBuilder
                            .withPayload(mesDataList)
                            .build();
                }
                executePrintFlag = this.authorizeByNativeScreen(mse);
            } else if (null == loglist && null ==stateList && deviceStateData.getSystem() == Util.EpsonHelloConstants.deviceState.WAKE) {
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SET_DOMAIN_LIST, null, null, null, requestIP);
            }
            //Execute print process
            if (executePrintFlag) {
                // Printing runs only after a successful login, and the device session is logged
                // out afterwards, whatever the release result.
                this.executePrint(device, requestIP);
                // clear session on device
                this.logoutPrinter(device, requestIP);
            }
        } else {
            // Reached when the snapshot had no device state object.
            Util.loggerRemarkError(this.logger, requestIP, " device state is null ");
        }
    }

    /**
     * Logs in with the card the device reported and returns true only when the server login and
     * the device session login both succeed; every other outcome sends the device a message and
     * returns false.
     */
    boolean authorizeByIDCard(Message<List<Object>> message) {
        PrinterNotification pnf = PrinterNotification.getInstance();
        PrinterPanelController ppc = PrinterPanelController.getInstance();
        // Positions 0 to 3 follow the order built in handleSFPNotifyMessage; index 1 must be
        // IDCardStateData.
        List<Object> dataList = (List<Object>) message.getPayload();
        AuthorizationData authorizationData = (AuthorizationData) dataList.get(0);
        IDCardStateData idCardState = (IDCardStateData) dataList.get(1);
        String requestIP = (String) dataList.get(2);
        String requestURL = (String) dataList.get(3);
        Device device = Util.getDeviceObject(requestIP);
        boolean executePrintFlag = false;

        // A device still logged in is logged out first, which also clears the cached held jobs, so
        // the new card starts its own session; logged-out or missing state needs no action.
        if ((null != authorizationData) &&
                (authorizationData.getState() == Util.EpsonHelloConstants.authorizeState.LOGIN)) {
            // Logged in
            Util.loggerRemarkInfo(logger, requestIP, " Already logged in state!!");
            this.logoutPrinter(device, requestIP);
        } else if ((null != authorizationData) &&
                (authorizationData.getState() == Util.EpsonHelloConstants.authorizeState.LOGOUT)) {
            // Logged out
            Util.loggerRemarkInfo(logger, requestIP, " Now,logged_out state!!");
        } else {
            // Logged out
            Util.loggerRemarkInfo(logger, requestIP, " None authorization state, logged_out state!!");
        }

        // Card values failing PrinterNotification's check are reported as AUTH_FAILED without
        // contacting the server.
        if (pnf.cardValueCheck(idCardState)) {
            if (null != device) {
                // The card value arrives as Base64 and is stored as lowercase hex, e.g. "AQI="
                // decodes to bytes 01 02 and becomes "0102".
                String base64 = idCardState.getCard_value();
                byte[] decVal = Base64Utils.decodeFromString(base64);
                device.deviceCommon1.card_number = new String(Hex.encodeHex(decVal));

                if (null == device.deviceCommon1.card_number || device.deviceCommon1.card_number.isEmpty()) {

                    Util.loggerRemarkError(logger, requestIP, " auth failed");
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                }
                else {
                    // The login runs after card_number has been stored on the device.
                    Util.ResultCode resultCode = ppc.loginCardWithoutPin(requestIP, requestURL, device);

                    Util.loggerRemarkInfo(logger, requestIP, "loginCardWithoutPin resule code:" + resultCode.toString());
                    if (Util.ResultCode.SUCCESS != resultCode) {
                        // Unknown card, new PIN and PIN prompts pass the original Base64 card
                        // value back to the device with the prompt; ERROR shows SERVER_ERROR and
                        // resets tasks; any other failure shows DISABLED_DEVICE.
                        if (resultCode == Util.ResultCode.UNKNOWN_CARD_REQUEST_ASSOCIATION) {
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.AUTH_FOR_REGISTRATION, null, base64, null, requestIP);
                        } else if (resultCode == Util.ResultCode.NEW_PIN_REQUIRED) {
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.PIN_FOR_REGISTRATION, null, base64, null, requestIP);
                        } else if (resultCode == Util.ResultCode.PIN_REQUIRED) {
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.PIN_FOR_AUTH, null, base64, null, requestIP);
                        } else if (resultCode == Util.ResultCode.ERROR){
                            Util.loggerRemarkError(logger, requestIP, "papercut auth connection error");
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                            this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                        } else {
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.DISABLED_DEVICE, null, null, requestIP);
                        }
                    } else {
                        // Printing is allowed only if the device-side session login also succeeds.
                        executePrintFlag = this.loginPrinter(device, requestIP);
                    }
                }
            } else {
                Util.loggerRemarkError(logger, requestIP, " device not found");
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
            }
        } else {
            Util.loggerRemarkError(logger, requestIP, " ID Card ceck:NG!!  null or empty");
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
        }
        return executePrintFlag;
    }

    /**
     * Acts on the panel authentication state and returns true only when printing should follow.
     */
    boolean authorizeByNativeScreen(Message<List<Object>> message) {
        List<Object> dataList = (List<Object>) message.getPayload();
        AuthorizationData authorizationData = (AuthorizationData) dataList.get(0);
        NativeScreenAuthenticationData nativeScreenAuthData = (NativeScreenAuthenticationData) dataList.get(1);
        String requestIP = (String) dataList.get(2);
        Device device = (Device) dataList.get(3);
        boolean executePrintFlag = false;

        // A null state means nothing to act on; no message is sent.
        Util.EpsonHelloConstants.native_screen_auth state = nativeScreenAuthData.getAuthentication().getState();
        if (null == state) {
            Util.loggerRemarkInfo(this.logger, requestIP, "* nativeScreenAuthDataState* null");
            return executePrintFlag;
        }
        Util.loggerRemarkInfo(this.logger, requestIP, "* nativeScreenAuthDataState* " + state.toString());
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;

        // IDLE with no cached held jobs resends the domain list; IDLE with a cached list
        // (logoutPrinter sets it to null) asks the caller to print. States not listed are ignored.
        switch (state) {
            case IDLE:
                if (null == heldPrintJobs)  {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SET_DOMAIN_LIST, null, null, null, requestIP);
                    Util.loggerRemarkInfo(this.logger, requestIP, "* nativeScreenAuthDataState* " + state.toString());
                } else {
                    executePrintFlag = true;
                }
                break;

            // All four waiting states first log out a session that is still logged in, then hand
            // the entered data to executeAuth.
            case WAIT_AUTH:
            case WAIT_REGISTRATION:
            case WAIT_PIN_AUTH:
            case WAIT_PIN_REGISTRATION:
                if ((null != authorizationData) &&
                        (authorizationData.getState() == Util.EpsonHelloConstants.authorizeState.LOGIN)) {
                    // Logged in
                    Util.loggerRemarkInfo(this.logger, requestIP, " Already logged in state!!");
                    this.logoutPrinter(device, requestIP);
                } else if ((null != authorizationData) &&
                        (authorizationData.getState() == Util.EpsonHelloConstants.authorizeState.LOGOUT)) {
                    // Logged out
                    Util.loggerRemarkInfo(this.logger, requestIP, " Now,logged_out state!!");
                } else {
                    // Logged out
                    Util.loggerRemarkInfo(this.logger, requestIP, " None authorization state, logged_out state!!");
                }
                executePrintFlag = this.executeAuth(device, nativeScreenAuthData.getAuthentication(), requestIP);
                break;
            default:
                break;
        }
        return executePrintFlag;
    }

    /**
     * Picks the server call from the panel state and the filled-in fields, then maps its result.
     * Returns true only after SUCCESS and a successful loginPrinter; prompts and registration
     * outcomes return false early. Empty and null fields are treated alike.
     */
    boolean executeAuth(Device device, AuthenticationData authenticationData, String requestIP) {
        boolean executePrintFlag = false;
        String userid = authenticationData.getUser_id();
        String password = authenticationData.getPassword();
        String cardid = authenticationData.getCard_id();
        String idnumber = authenticationData.getId_number();
        String pin = authenticationData.getPin();
        Util.ResultCode resultCode = null;

        switch (authenticationData.getState()) {
            case WAIT_AUTH:
                // User name and password take precedence over an ID number; with neither,
                // AUTH_FAILED is shown.
                if (null != userid && !userid.isEmpty() && null != password && !password.isEmpty()) {

                    resultCode = device.authorizeUsernamePassword(device.deviceCommon1.deviceIDPaperCut, userid, password);
                } else if (null != idnumber && !idnumber.isEmpty()) {
                    resultCode = device.authorizeIdNumber(device.deviceCommon1.deviceIDPaperCut, idnumber, pin);
                    // PIN prompts carry the ID number back to the device (fourth argument) and
                    // return without the shared result handling below.
                    if (resultCode == Util.ResultCode.PIN_REQUIRED) {
                        this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.PIN_FOR_AUTH, null, null, idnumber, requestIP);
                        return executePrintFlag;
                    } else if (resultCode == Util.ResultCode.NEW_PIN_REQUIRED) {
                        this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.PIN_FOR_REGISTRATION, null, null, idnumber, requestIP);
                        return executePrintFlag;
                    } else if (resultCode == Util.ResultCode.ERROR){
                        this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                    }
                } else {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                    return executePrintFlag;
                }
                break;

            // Card registration needs user name, password and card ID together; a missing card ID
            // is refused like missing credentials.
            case WAIT_REGISTRATION:
                if (null != userid && !userid.isEmpty() && null != password && !password.isEmpty()) {
                    if (null != cardid && !cardid.isEmpty()) {
                        // Same Base64-to-hex conversion as the card login, e.g. "AQI=" becomes
                        // "0102".
                        byte[] decVal = Base64Utils.decodeFromString(cardid);
                        device.deviceCommon1.card_number = new String(Hex.encodeHex(decVal));
                        resultCode = device.associateCardNoWithUserWithPassword(device.deviceCommon1.deviceIDPaperCut, userid, password, device.deviceCommon1.card_number);

                        // A completed association shows AUTH_SUCCEEDED but returns false, so no
                        // login or printing follows.
                        if (resultCode == Util.ResultCode.SUCCESS) {
                            Util.loggerRemarkInfo(this.logger, requestIP, " completed associate card.");
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_SUCCEEDED, null, null, requestIP);
                            return executePrintFlag;
                        } else if (resultCode == Util.ResultCode.ERROR){
                            this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                        }
                    } else {
                        this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                        return executePrintFlag;
                    }
                } else {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                    return executePrintFlag;
                }
                break;

            // PIN login prefers the card ID over the ID number; either is checked together with
            // the entered PIN.
            case WAIT_PIN_AUTH:
                if (null != cardid && !cardid.isEmpty()) {
                    byte[] decVal = Base64Utils.decodeFromString(cardid);
                    device.deviceCommon1.card_number = new String(Hex.encodeHex(decVal));
                    resultCode = device.authorizeCard(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.card_number, pin);
                } else if (null != idnumber && !idnumber.isEmpty()) {
                    resultCode = device.authorizeIdNumber(device.deviceCommon1.deviceIDPaperCut, idnumber, pin);
                    if (resultCode == Util.ResultCode.ERROR){
                        this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                    }
                } else {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                    return executePrintFlag;
                }
                break;

            // Setting a new PIN prefers the card ID over the ID number; success shows
            // AUTH_SUCCEEDED and returns false like registration does.
            case WAIT_PIN_REGISTRATION:
                if (null != cardid && !cardid.isEmpty()) {
                    byte[] decVal = Base64Utils.decodeFromString(cardid);
                    device.deviceCommon1.card_number = new String(Hex.encodeHex(decVal));
                    resultCode = device.resetUserCardPin(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.card_number, pin);
                    if (resultCode == Util.ResultCode.SUCCESS) {
                        Util.loggerRemarkInfo(this.logger, requestIP, " completed reset card pin.");
                        this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_SUCCEEDED, null, null, requestIP);
                        return executePrintFlag;
                    } else if (resultCode == Util.ResultCode.ERROR){
                        this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                    }
                } else if (null != idnumber && !idnumber.isEmpty()) {
                    resultCode = device.resetUserIDPin(device.deviceCommon1.deviceIDPaperCut, idnumber, pin);
                    if (resultCode == Util.ResultCode.SUCCESS) {
                        Util.loggerRemarkInfo(this.logger, requestIP, " completed reset idnumber pin.");
                        this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_SUCCEEDED, null, null, requestIP);
                        return executePrintFlag;
                    } else if (resultCode == Util.ResultCode.ERROR){
                        this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                    }
                } else {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                    return executePrintFlag;
                }
                break;

            // Any state without a case here is refused with AUTH_FAILED.
            default:
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                return executePrintFlag;
        }
        // Shared result handling: SUCCESS continues to the device login, ERROR shows SERVER_ERROR,
        // any other code shows AUTH_FAILED.
        if (resultCode == Util.ResultCode.SUCCESS) {
            executePrintFlag = this.loginPrinter(device, requestIP);
        } else if (resultCode == Util.ResultCode.ERROR){
            Util.loggerRemarkError(logger, requestIP, "papercut auth connection error");
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
        } else {
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
        }
        return executePrintFlag;
    }

    /**
     * Loads the user's details from the server, then opens a login session on the device; returns
     * true only when both succeed.
     */
    boolean loginPrinter(Device device, String requestIP) {
        boolean executePrintFlag = false;
        Util.ResultCode resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
        // Only ALERT stops the login here; every other result code continues to the device session
        // step.
        if (resultCode == Util.ResultCode.ALERT) {
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
        } else {
            // Loopback and emulation addresses skip the device call and return false, so no
            // printing follows for them.
            if (! requestIP.equals("0:0:0:0:0:0:0:1") && ! requestIP.equals("127.0.0.1") && ! requestIP.equals(Util.Constants.emulationDeviceIp)) {
                // Set auth session
                AuthorizePostData authData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGIN, device);
                // The device's authorize response is parsed, and any parse error is shown as
                // AUTH_FAILED.
                String resJson = EpsonHelloBasicAPI.authorize(device.deviceCommon1.addressIP, authData);
                Util.loggerRemarkInfo(logger, requestIP, "authresult:" + resJson);
                ParseDeviceData parser = new ParseDeviceData();
                parser.parseData(resJson);
                if (parser.errorOccurred()) {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_FAILED, null, null, requestIP);
                    Util.loggerRemarkError(logger, requestIP, " * invalid_device_authentication *" + resJson);
                } else {
                    executePrintFlag = true;
                    Util.loggerRemarkInfo(this.logger, requestIP, "Authentication success(/epsonhello/authorize)");
                }
            }
        }
        return executePrintFlag;
    }

    /**
     * Ends the device session. The held-job cache is cleared first, so a later IDLE state in
     * authorizeByNativeScreen no longer triggers printing. The response is only logged.
     */
    void logoutPrinter(Device device, String requestIP) {
        device.deviceCommon1.heldPrintJobs = null;
        AuthorizePostData authData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGOUT, device);
        String resJson = EpsonHelloBasicAPI.authorize(device.deviceCommon1.addressIP, authData);
        Util.loggerRemarkInfo(logger, requestIP, "  authresult: " + resJson);
    }

    /**
     * In release-all-on-login mode the device is only told AUTH_SUCCEEDED and no job release is
     * requested here. Otherwise the user's held jobs are fetched and all of them are released.
     */
    void executePrint(Device device, String requestIP) {
        if (device.deviceCommon1.getReleaseAllOnLogin()) {
            Util.loggerRemarkInfo(this.logger, requestIP, " auto print mode");
            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_SUCCEEDED, null, null, requestIP);
        } else {
            // On SUCCESS this call leaves the held jobs in heldPrintJobs, which the size checks
            // below read.
            Util.ResultCode resultCode = device.getUserReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
            if (resultCode == Util.ResultCode.SUCCESS) {
                Util.loggerRemarkInfo(this.logger, requestIP, " job count:" + device.deviceCommon1.heldPrintJobs.size());
                // An empty job list is reported as PRINTJOB_EMPTY and no release is requested.
                if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                    this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.PRINTJOB_EMPTY, null, null, requestIP);
                    Util.loggerRemarkInfo(this.logger, requestIP, " print job empty authresult");
                } else {
                    String resultStatus = this.releaseAllReleaseStationJobsSFP(device, device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
                    Util.loggerRemarkInfo(this.logger, requestIP,"  print status: " + resultStatus);
                    // The status strings come from the server's release result. "SERVER_ERROR" is
                    // also what releaseAllReleaseStationJobsSFP returns on a connection failure,
                    // and only that case resets tasks.
                    switch (resultStatus) {
                        case "SUCCESS":
                            Util.loggerRemarkInfo(this.logger, requestIP,"  print success ");
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.AUTH_SUCCEEDED, null, null, requestIP);
                            break;
                        case "NO_CREDIT":
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.QUOTA_EXCEEDED, null, null, requestIP);
                            Util.loggerRemarkInfo(this.logger, requestIP,"  authresult quota exceeded. ");
                            break;
                        case "SERVER_ERROR":
                            this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                            Util.loggerRemarkInfo(this.logger, requestIP,"  print failed by other error. ");
                            break;
                        case "NO_POTENTIAL_REDIRECT_QUEUES":
                        case "FAILED":
                        case "FILTER_RESTRICTION":
                        default:
                            this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                            Util.loggerRemarkInfo(this.logger, requestIP,"  print failed by other error. ");
                            break;
                    }
                }
            } else {
                this.psn.sendAuthResult(Util.EpsonHelloConstants.HelloKey.SHOW_BUILTIN_MESSAGE, Util.EpsonHelloConstants.HelloKey.SERVER_ERROR, null, null, requestIP);
                if (resultCode == Util.ResultCode.ERROR) {
                    this.ppc.ResetAllTaskForNotificationSFP(requestIP);
                }
            }
        }
    }

    /**
     * Asks the server to release every held job of the user at this device and returns the
     * server's status string, or "SERVER_ERROR" when the call fails.
     */
    String releaseAllReleaseStationJobsSFP(Device device, String deviceIDPaperCut, String username) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        ServerConnection papercut = deviceManager.getPaperCutServer();
        Map<String, Object> result;

        try {
            result = papercut.releaseAllReleaseStationJobs(deviceIDPaperCut, username);
        } catch (XmlRpcException e) {
            e.printStackTrace();
            Util.loggerRemarkError(this.logger, device.deviceCommon1.addressIP, e.toString());
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("server_unavailable");
            return "SERVER_ERROR";
        }

        // The status message and the released-job count are stored on the device before the status
        // is returned.
        device.deviceCommon1.deviceMessage = (String) result.get("statusMessage");
        Util.loggerRemarkInfo(this.logger, device.deviceCommon1.addressIP, "releaseAllReleaseStationJobs: " + device.deviceCommon1.deviceMessage);
        device.deviceCommon1.releasedJobs = (Integer) result.get("jobsReleased");
        String resultStatus = (String) result.get("status");
        return resultStatus;
    }

    /**
     * Makes sure the device has a server-side ID and current config, returning the first
     * non-SUCCESS code. Without an ID it registers and then fetches config. With an ID and a
     * cached token, and force false, it returns SUCCESS with no server call.
     */
    Util.ResultCode getPaperCutAccessToken(String uniqueName, List<String> functions, PrinterPanelController ppc, Boolean force, Device device) {
        Util.ResultCode resultCode;

        if (device.deviceCommon1.deviceIDPaperCut == null || device.deviceCommon1.deviceIDPaperCut.equals("")) {
            // Registration
            resultCode = psnsc.paperCutRegisterDevice(uniqueName, device);
            if (Util.ResultCode.SUCCESS != resultCode) {
                return resultCode;
            }
            resultCode = ppc.paperCutGetDeviceOtherConfig(device);
            if (Util.ResultCode.SUCCESS != resultCode) {
                return resultCode;
            }
        } else {
            // With a missing token or force set, the config is fetched first, and only if that
            // fails is the device registered again and the config fetched a second time.
            if ((device.deviceCommon1.getAccessToken() == null || device.deviceCommon1.getAccessToken().equals("")) || force) {
                // Re-register only when fetching the config fails
                resultCode = ppc.paperCutGetDeviceOtherConfig(device);
                if (Util.ResultCode.SUCCESS != resultCode) {
                    resultCode = psnsc.paperCutRegisterDevice(uniqueName, device);
                    if (Util.ResultCode.SUCCESS != resultCode) {
                        return resultCode;
                    }
                    resultCode = ppc.paperCutGetDeviceOtherConfig(device);
                    if (Util.ResultCode.SUCCESS != resultCode) {
                        return resultCode;
                    }
                }
            }
        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Decides whether a state snapshot belongs to this host. A null list or a list without device
     * state is refused. When checkRequestAddress is off, any snapshot with device state passes.
     */
    public boolean isToBeProcessed(String requestIP, List<Object> devStateList, Device device) {
        String server;
        if (devStateList == null) {
            Util.loggerRemarkError(this.logger, null, " * Communication error1 * ");
            return false;
        } else {
            DeviceStateData state = (DeviceStateData) Util.getDataObject(DeviceStateData.class.getSimpleName(), devStateList);
            if (state == null) {
                Util.loggerRemarkError(this.logger, null, " * Communication error2 * ");
                return false;
            } else {
                if (! Util.Constants.checkRequestAddress) {
                    Util.loggerRemarkInfo(this.logger, null, "isToBeProcessed SFP request address check: false");
                } else {
                    server = state.getSelected_server();
                    // An empty selected server cannot be matched and is refused.
                    if (null == server || server.length() == 0) {
                        Util.loggerRemarkInfo(this.logger, null, " * The destination is difference. break!* server null");
                        return false;
                    } else {
                        PrinterNotification pnf = PrinterNotification.getInstance();
                        // The selected server is resolved first, and a null resolution is refused.
                        String serverIP = Util.getHostNameOrIPaddress(server);
                        String deviceIP = requestIP;
                        String hostName = Util.getLocalHostName();
                        Util.loggerRemarkInfo(this.logger, null, "isToBeProcessed SFP serverIP:" + serverIP + " / deviceIP:" + deviceIP + " / hostName:" + hostName);
                        if (serverIP == null) {
                            Util.loggerRemarkInfo(this.logger, null," skipp 1");
                            return false;
                        } else {
                            // The snapshot passes if the resolved server equals this host's local
                            // IP, the local host name, or the device's own address. Only when all
                            // three differ is Util.checkRequestAddress consulted, and a false
                            // result refuses it. For example, a selected server resolving to the
                            // local IP passes without that call.
                            if (! serverIP.equals(pnf.getLocalIPAddress())) {
                                if ((hostName != null && ! serverIP.equals(hostName)) || (hostName == null)) {
                                    if ((deviceIP != null && ! serverIP.equals(deviceIP)) || (deviceIP == null)) {
                                        if (! Util.checkRequestAddress(serverIP, hostName, this.logger)) {
                                            Util.loggerRemarkInfo(this.logger, null, "isToBeProcessed SFP skipp 2");
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                        Util.loggerRemarkInfo(this.logger, null, "isToBeProcessed SFP request address check: pass");
                    }
                }
            }
        }
        return true;
    }
}
