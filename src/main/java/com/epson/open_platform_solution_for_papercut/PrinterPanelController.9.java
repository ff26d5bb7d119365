package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseDeviceData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizationData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceCapabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;
import com.epson.open_platform_solution_for_papercut.hello.data.GetdevicePostData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {

    private Logger logger;

    /**
     * Initializes a real panel in a fixed order: SNMP name, hello capabilities, PaperCut config,
     * registration, locale, hello settings, final config and transaction. Failures shown to the
     * user remove the device, set displayMessage and return ALERT_TIMEOUT. A plain ERROR from the
     * PaperCut calls returns without removing the device.
     */
    private Util.ResultCode initializeDeviceCoreRealDevice(final HttpServletRequest servletRequest,
                                                           final String addressIP,
                                                           final String addressIPv6,
                                                           final Device device) {

        final DeviceManager deviceManager = DeviceManager.getInstance();
        String printerName = null;

        // Initialize Local Host Name
        Util.initializeLocalHostName();

        // Get Printer Name using SNMP
        if (Util.Constants.usePrinterName) {
            // When usePrinterName is on, this SNMP name replaces the hello device id as the unique
            // name sent at registration. A null name ends initialization with access_denied.
            printerName = new UtilSnmp(addressIP).getPrinterNameFromOid();
            if (printerName == null) {
                deviceManager.removeDevice(device);
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("access_denied");
                return Util.ResultCode.ALERT_TIMEOUT;
            }
        }

        // パラメータチェック
        final String uniqueName = Util.getHelloDeviceId(servletRequest);
        final String helloVersion = Util.getHelloDeviceVersion(servletRequest);

        String deviceUniqueName = uniqueName;
        if (Util.Constants.usePrinterName) {
            deviceUniqueName = printerName;
        }

        // Only ALERT stops here; CHANGED and UNCHANGED both continue. This must run before
        // setHelloAllowFunctions2, which reads helloSupportingFunctions filled by this call.
        Util.ResultCode isValid = getDeviceCapability(device);
        if (isValid == Util.ResultCode.ALERT) {
            deviceManager.removeDevice(device);
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("initialize_fail");
            return Util.ResultCode.ALERT_TIMEOUT;
        }

        // First pass builds the allow list from device support alone, because PaperCut config is
        // not loaded yet. For a registered device the list is rebuilt with the PaperCut function
        // flags after both config reads.
        setHelloAllowFunctions2(device, true);
        device.defineDeviceTypeAndSetLanguage();

        Util.ResultCode resultCode;
        Util.ResultCode resultCode2;
        // Only a device already registered with PaperCut has an id here. In this block ERROR
        // returns and leaves the device in the manager, while any other non-success result removes
        // it first.
        if (device.deviceCommon1.deviceIDPaperCut != null && !device.deviceCommon1.deviceIDPaperCut.equals("")) {
            // PaperCutデバイス登録済み
            resultCode = paperCutGetDeviceOtherConfig(device);
            if (Util.ResultCode.ERROR == resultCode) {
                return resultCode;
            }
            if (Util.ResultCode.SUCCESS != resultCode) {
                deviceManager.removeDevice(device);
                return resultCode;
            }

            resultCode = paperCutGetAllDeviceConfig(device);
            if (Util.ResultCode.ERROR == resultCode) {
                return resultCode;
            }
            if (Util.ResultCode.SUCCESS != resultCode) {
                deviceManager.removeDevice(device);
                return resultCode;
            }

            setHelloAllowFunctions2(device, false);
        }

        // PaperCutデバイス登録
        resultCode2 = paperCutRegisterDevice(servletRequest, addressIP, addressIPv6, deviceUniqueName, device);
        // For a registered device with no admin password, the other config is read again after
        // registration. A rejected access token then gets exactly one more registration attempt.
        // In this branch an ERROR from registration does not end the method; only the else branch
        // returns it.
        if (device.deviceCommon1.deviceIDPaperCut != null && !device.deviceCommon1.deviceIDPaperCut.equals("")
            && (device.deviceCommon1.getAdminPassword() == null || device.deviceCommon1.getAdminPassword().equals(""))) {

            // depIDがnullでなく 管理者パスワード未設定の場合、最新状態を取得する

            resultCode = paperCutGetDeviceOtherConfig(device);
            if (resultCode == Util.ResultCode.ERROR) {
                return resultCode;
            }
            if (resultCode != Util.ResultCode.SUCCESS) {
                return resultCode;
            }

            if (resultCode2 == Util.ResultCode.ERROR_ACCESSTOKEN) {
                // アクセストークンが変更されているか
                resultCode2 = paperCutRegisterDevice(servletRequest, addressIP, addressIPv6, deviceUniqueName, device);
            }
        } else {
            if (Util.ResultCode.ERROR == resultCode2) {
                return resultCode2;
            }
        }

        device.deviceCommon1.scanCancelEnable = Util.getHelloSupportFunctionScanCancelEnable(helloVersion);

        // The locale is always set to "en" here, whatever helloLanguage the device reported.
        resultCode = device.setUserLocale(device.deviceCommon1.deviceIDPaperCut, "en");
        if (resultCode == Util.ResultCode.ERROR) {
            return resultCode;
        }
        if (resultCode != Util.ResultCode.SUCCESS) {
            deviceManager.removeDevice(device);
            return resultCode;
        }

        final Integer operationTimeout = device.deviceCommon1.getOperationTimeoutMs();
        // Converts the timeout into a count of processing periods with integer division. For
        // example 60000 ms with a 500 ms period gives 120, and 1200 ms with 500 ms gives 2.
        device.deviceCommon1.threadProcessingTimes = operationTimeout / Util.Constants.processingPeriodMs.intValue();
        device.deviceCommon1.threadProcessingWithStringTimes = Util.Constants.defaultWithStringOperationTimeoutMs / Util.Constants.processingPeriodMs.intValue();

        final List<String> matchList = Arrays.asList(
                new String[]{"ext-device.epson.admin-password"});
        // Hello settings are pushed again only when the token was rejected or the current
        // other-config differs from the snapshot saved below on an earlier initialization. The
        // admin-password key is the one listed for the comparison.
        final Boolean isNeedChangeOpenPlatformSettings = !Util.sameMapStringObject(device.deviceCommon1.deviceOtherConfigPaperCut, device.deviceCommon1.deviceLastOtherConfigPaperCut, matchList);

        if (resultCode2 == Util.ResultCode.ERROR_ACCESSTOKEN
            || isNeedChangeOpenPlatformSettings
        ) {


            // A null or empty token is replaced by a generated one inside initializeDeviceHello2.
            // The device may settle on a different token, so the one it reports is written back to
            // PaperCut to keep both sides equal.
            final String paperCutAccessToken = device.deviceCommon1.getAccessToken();
            resultCode = initializeDeviceHello2(addressIP, servletRequest.getLocalAddr(), device.deviceCommon1.getAdminPassword(), paperCutAccessToken, device);
            if (resultCode == Util.ResultCode.ERROR) {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("initialize_fail");
                return Util.ResultCode.ALERT_TIMEOUT;
            }
            final String helloAccessToken = device.deviceCommon1.helloAccessToken;

            if (!paperCutAccessToken.equals(helloAccessToken)) {
                // PaperCutデバイスのAccessTokenを変更する
                device.setDeviceAccessToken(device.deviceCommon1.deviceIDPaperCut, helloAccessToken);
            }
        }

        resultCode = paperCutGetConfig(device);
        if (Util.ResultCode.SUCCESS != resultCode) {
            return resultCode;
        }

        // A deep copy keeps later changes to the live config map out of the snapshot that line 136
        // compares against next time.
        device.deviceCommon1.deviceLastOtherConfigPaperCut = (Map<String, Object>) Util.deepCopy(device.deviceCommon1.deviceOtherConfigPaperCut);

        // Must run after paperCutGetConfig, because it reads the config map just loaded.
        heldJobOrderPageInitiateForceParameter(device);

        // Any result other than SUCCESS removes the device and shows access_denied.
        resultCode = device.encoreDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, -1.0d, "");
        if (resultCode != Util.ResultCode.SUCCESS) {
            deviceManager.removeDevice(device);
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("access_denied");
            return Util.ResultCode.ALERT_TIMEOUT;
        }

        if (resultCode == Util.ResultCode.MISS_PAPER_SIZE) {
            deviceManager.removeDevice(device);
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            return Util.ResultCode.ALERT_TIMEOUT;
        }

        return Util.ResultCode.SUCCESS;
    }

    /**
     * Held Job Order Page Initiate.
     *
     * @param device　Device Object.
     */
    private void heldJobOrderPageInitiateForceParameter(
            final Device device) {

        // --------------------------------------------
        // 印刷ジョブ変更
        // --------------------------------------------
        if (Util.Constants.changePrintJobSettings) {
            /// 印刷デフォルト値＜カラーとグレースケール＞ "ext-device.print-as-grayscale-by-default":"N"｜"Y"
            if (device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.print-as-grayscale-by-default").toString().equalsIgnoreCase("Y")) {
                // デフォルトでモノクロ印刷のチェック
                device.deviceCommon1.heldJobSelectGrayscaleState = "true";
            } else {
                // デフォルトでモノクロ印刷のチェック無し
                device.deviceCommon1.heldJobSelectGrayscaleState = "false";
            }

            /// 印刷デフォルト値＜両面印刷＞ "ext-device.print-as-duplex-by-default":"N"｜"Y"
            if (device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.print-as-duplex-by-default").toString().equalsIgnoreCase("Y")) {
                // デフォルトで両面印刷のチェック
                device.deviceCommon1.heldJobSelectDuplexState = "true";
            } else {
                // デフォルトで両面印刷のチェック無し
                device.deviceCommon1.heldJobSelectDuplexState = "false";
            }
        }

    }

    /**
     * On success, stores the token the device accepted and its Kerberos flag. Every failure
     * returns ERROR; ERR_PARAM only adds a log line.
     */
    private Util.ResultCode initializeDeviceHello2(final String deviceIp,
                                                   final String serverIp,
                                                   final String password,
                                                   final String accessToken,
                                                   Device device) {
        InitialSettingProcess2 isp2 = null;
        String accessTokenTemp = accessToken;
        if (accessTokenTemp == null || accessTokenTemp.equals("")) {
            accessTokenTemp = Util.generationAccessToken();
        }
        isp2 = new InitialSettingProcess2(deviceIp, serverIp, accessTokenTemp);

        isp2.setPassword(password);
        Util.loggerRemarkInfo(this.logger, deviceIp, "isp.initial1 start");
        if (isp2.initialSettings(device)) {
            Util.loggerRemarkInfo(this.logger, deviceIp, "isp.initial1 end");
            device.deviceCommon1.helloAccessToken = isp2.getAccessToken();
            device.deviceCommon1.isHelloKerberos = isp2.isKerberos();
        } else {
            if (isp2.getError() == Util.EpsonHelloConstants.HelloError.ERR_PARAM) {
                Util.loggerRemarkInfo(this.logger, deviceIp, "Error Occurred HelloError.ERR_PARAM");
                return Util.ResultCode.ERROR;
            } else {
                return Util.ResultCode.ERROR;
            }

        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Reads only the device state, to test whether the current token is accepted. ERR_TOKEN maps
     * to ERROR_ACCESSTOKEN, any other device error maps to ALERT, and no error means SUCCESS.
     */
    private Util.ResultCode checkAccessToken(Device device) {

        String resJson;
        ParseDeviceData csp;
        GetdevicePostData postData = new GetdevicePostData(Arrays.asList(new String[]{Util.EpsonHelloConstants.HelloKey.DEVICE_STATE.toString()}), false);
        resJson = EpsonHelloBasicAPI.getdevicedata(device.deviceCommon1.addressIP, postData, false);
        csp = new ParseDeviceData();
        csp.parseData(resJson);
        if (csp.errorOccurred()) {
            ErrorResponseData error = csp.getErrorData();
            if (error.getError() == Util.EpsonHelloConstants.HelloError.ERR_TOKEN) {
                return Util.ResultCode.ERROR_ACCESSTOKEN;
            } else {
                return Util.ResultCode.ALERT;
            }
        } else {
            return Util.ResultCode.SUCCESS;
        }
    }

    /**
     * Fills fixed capability values for the three named test devices. Any other name leaves the
     * fields unchanged.
     */
    private void getDeviceCapabilityDummy(Device device, String uniqueName) {
        if (uniqueName.equals("testDevice1")) {
            device.deviceCommon1.helloLanguage = "en";
            device.deviceCommon1.helloSupportingFunctions = Util.Constants.defaultSupportingFunctions;
            device.deviceCommon1.deviceIDHello = "UML4000152";
            device.deviceCommon1.helloScreenHorizontalPixel = Util.Constants.defaultScreenHorizontalPixel;
            device.deviceCommon1.helloScreenVerticalPixel = Util.Constants.defaultScreenVerticalPixel;
        } else if (uniqueName.equals("testDevice100")) {
            device.deviceCommon1.helloLanguage = "en";
            device.deviceCommon1.helloSupportingFunctions = Util.Constants.defaultSupportingFunctions;
            device.deviceCommon1.deviceIDHello = "0000000000";
            device.deviceCommon1.helloScreenHorizontalPixel = Util.Constants.defaultScreenHorizontalPixel_100;
            device.deviceCommon1.helloScreenVerticalPixel = Util.Constants.defaultScreenVerticalPixel_100;
        } else if (uniqueName.equals("testDevice110")) {
            device.deviceCommon1.helloLanguage = "en";
            device.deviceCommon1.helloSupportingFunctions = Util.Constants.defaultSupportingFunctions;
            device.deviceCommon1.deviceIDHello = "0000000000";
            device.deviceCommon1.helloScreenHorizontalPixel = Util.Constants.defaultScreenHorizontalPixel_110;
            device.deviceCommon1.helloScreenVerticalPixel = Util.Constants.defaultScreenVerticalPixel_110;
        }
    }

    /**
     * Returns ALERT without touching stored fields when no capability data is parsed. Otherwise it
     * always overwrites the stored id, language, screen size and supporting functions with the
     * device values. It then returns UNCHANGED if any one stored field equalled the new value, and
     * CHANGED otherwise.
     */
    public Util.ResultCode getDeviceCapability(Device device) {

        String resJson;
        ParseDeviceData csp;
        List<Object> ret;

        GetdevicePostData postData = new GetdevicePostData(Arrays.asList(new String[]{Util.EpsonHelloConstants.HelloKey.DEVICE_CAPABILITIES.toString()}), true);
        resJson = EpsonHelloBasicAPI.getdevicecapabilities(device.deviceCommon1.addressIP, postData);
        // Get Device Capability
        Util.loggerRemarkInfo(this.logger, device.deviceCommon1.addressIP, "resJson_device_capabilities" + resJson);
        csp = new ParseDeviceData();
        ret = csp.parseData(resJson);
        DeviceCapabilitiesData data;
        data = (DeviceCapabilitiesData) Util.getDataObject("DeviceCapabilitiesData", ret);
        Boolean same = false;
        if (data == null) {
            return Util.ResultCode.ALERT;
        } else {
            if (device.deviceCommon1.deviceIDHello != null && device.deviceCommon1.deviceIDHello.equals(data.getDevice_id())) {
                same = true;
            }
            if (device.deviceCommon1.helloLanguage != null && device.deviceCommon1.helloLanguage.equals(data.getSetting_language())) {
                same = true;
            }
            if (device.deviceCommon1.helloScreenHorizontalPixel != null && device.deviceCommon1.helloScreenHorizontalPixel.intValue() == data.getScreen_horizontal_pixel()) {
                same = true;
            }
            if (device.deviceCommon1.helloScreenVerticalPixel != null && device.deviceCommon1.helloScreenVerticalPixel.intValue() == data.getScreen_vertical_pixel()) {
                same = true;
            }
            if (device.deviceCommon1.helloSupportingFunctions != null && device.deviceCommon1.helloSupportingFunctions.equals(data.getSupporting_functions())) {
                same = true;
            }

            device.deviceCommon1.deviceIDHello = data.getDevice_id();
            device.deviceCommon1.helloLanguage = data.getSetting_language();
            device.deviceCommon1.helloScreenHorizontalPixel = data.getScreen_horizontal_pixel();
            device.deviceCommon1.helloScreenVerticalPixel = data.getScreen_vertical_pixel();
            device.deviceCommon1.helloSupportingFunctions = data.getSupporting_functions();
            // A missing scan_password_max_size block also gives 10 digits, the same as a reported
            // 0.
            if (data.getScan_password_max_size() != null) {
                // 0が返却された場合は10桁とする
                if (data.getScan_password_max_size().getScan_to_folder() == 0) {
                    device.deviceCommon1.scan_to_folder_password_max_size = 10;
                } else {
                    device.deviceCommon1.scan_to_folder_password_max_size = data.getScan_password_max_size().getScan_to_folder();
                }
            } else {
                // scan_password_max_sizeが含まれない場合は10桁とする
                device.deviceCommon1.scan_to_folder_password_max_size = 10;
            }

            if (same == true) {
                return Util.ResultCode.UNCHANGED;
            } else {
                return Util.ResultCode.CHANGED;
            }
        }
    }

    /**
     * Stores the device's authorization state. Returns ALERT when no authorization data is parsed,
     * leaving the stored state as it was.
     */
    public Util.ResultCode getDeviceAuthorization(Device device) {

        String resJson;
        ParseDeviceData csp;
        List<Object> ret;
        //get device authorization
        GetdevicePostData postData = new GetdevicePostData(Arrays.asList(new String[]{Util.EpsonHelloConstants.HelloKey.AUTHORIZATION.toString()}), false);
        resJson = EpsonHelloBasicAPI.getdevicedata(device.deviceCommon1.addressIP, postData, false);
        Util.loggerRemarkInfo(this.logger, device.deviceCommon1.addressIP, "resJson_authorization" + resJson);
        csp = new ParseDeviceData();
        ret = csp.parseData(resJson);
        AuthorizationData data;
        data = (AuthorizationData) Util.getDataObject("AuthorizationData", ret);
        if (data == null) {
            return Util.ResultCode.ALERT;
        } else {
            device.deviceCommon1.helloAuthorizeState = data.getState();
            return Util.ResultCode.SUCCESS;
        }
    }

    /**
     * Appends to the current list without clearing it, and mem_print is added on every call.
     */
    private void setHelloAllowFunctions(Device device) {
        // Add to the Allow Functions
        if (device.deviceCommon1.getDeviceFunctionCOPIER()) {
            device.deviceCommon1.helloAllowFunctions.add("copy");
        }
        if (device.deviceCommon1.getDeviceFunctionSCANNER()) {
            device.deviceCommon1.helloAllowFunctions.add("scan");
        }
        if (device.deviceCommon1.getDeviceFunctionFAX()) {
            device.deviceCommon1.helloAllowFunctions.add("fax");
        }
        if (device.deviceCommon1.getDeviceFunctionRELEASE_STATION()) {
            device.deviceCommon1.helloAllowFunctions.add("com_print");
        }
        // Add to the Allow Functions
        device.deviceCommon1.helloAllowFunctions.add("mem_print");
    }

    /**
     * Rebuilds the list from empty, and mem_print is always included. With true, a function is
     * allowed if the device supports it. With false, it must also be enabled in PaperCut's device
     * function flags.
     */
    public void setHelloAllowFunctions2(Device device, Boolean beforeGetPaperCutConfig) {
        // Add to the Allow Functions
        device.deviceCommon1.helloAllowFunctions = new ArrayList<>();
        if (beforeGetPaperCutConfig) {
            if (device.deviceCommon1.helloSupportingFunctions.contains("copy")) {
                device.deviceCommon1.helloAllowFunctions.add("copy");
            }
            if (device.deviceCommon1.helloSupportingFunctions.contains("scan")) {
                device.deviceCommon1.helloAllowFunctions.add("scan");
            }
            if (device.deviceCommon1.helloSupportingFunctions.contains("fax")) {
                device.deviceCommon1.helloAllowFunctions.add("fax");
            }
            if (device.deviceCommon1.helloSupportingFunctions.contains("com_print")) {
                device.deviceCommon1.helloAllowFunctions.add("com_print");
            }
            device.deviceCommon1.helloAllowFunctions.add("mem_print");
        } else {
            if (device.deviceCommon1.getDeviceFunctionCOPIER() && device.deviceCommon1.helloSupportingFunctions.contains("copy")) {
                device.deviceCommon1.helloAllowFunctions.add("copy");
            }
            if (device.deviceCommon1.getDeviceFunctionSCANNER() && device.deviceCommon1.helloSupportingFunctions.contains("scan")) {
                device.deviceCommon1.helloAllowFunctions.add("scan");
            }
            if (device.deviceCommon1.getDeviceFunctionFAX() && device.deviceCommon1.helloSupportingFunctions.contains("fax")) {
                device.deviceCommon1.helloAllowFunctions.add("fax");
            }
            if (device.deviceCommon1.getDeviceFunctionRELEASE_STATION() && device.deviceCommon1.helloSupportingFunctions.contains("com_print")) {
                device.deviceCommon1.helloAllowFunctions.add("com_print");
            }

            device.deviceCommon1.helloAllowFunctions.add("mem_print");
        }
    }

    /**
     * Reloads the PaperCut session before the auto-login call. color_print is added at most once,
     * only when the user may color copy. A failed device-side authorize overrides any earlier
     * result with ALERT.
     */
    private Util.ResultCode loginAutoLogin(final String addressIP,
                                           final String addressIPv6,

                                           final Device device) {

        Util.ResultCode resultCode;

        // load paperCut registered data
        resessionPaperCut(addressIP);

        resultCode = device.authenticateAsAutoLogin(device.deviceCommon1.deviceIDPaperCut);
        if (resultCode == Util.ResultCode.SUCCESS) {
            resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
            if (resultCode != Util.ResultCode.ALERT && resultCode != Util.ResultCode.ERROR) {
                if (device.deviceCommon1.getUserCanColorCopy()) {
                    if (device.deviceCommon1.helloAllowFunctions.indexOf("color_print") == -1) {
                        device.deviceCommon1.helloAllowFunctions.add("color_print");
                    }
                }

                // Device-side authorize is skipped for the IPv6 and IPv4 loopback addresses and
                // for the emulation device address.
                if (!addressIP.equals("0:0:0:0:0:0:0:1") && !addressIP.equals("127.0.0.1") && !addressIP.equals(Util.Constants.emulationDeviceIp)) {
                    // Authentication
                    AuthorizePostData authData = (new DataBuilder()).createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGIN, device);
                    String resJson = EpsonHelloBasicAPI.authorize(device.deviceCommon1.addressIP, authData);
                    ParseDeviceData parser = new ParseDeviceData();
                    parser.parseData(resJson);
                    if (parser.errorOccurred()) {
                        parser.getErrorData();
                        device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_device_authentication");
                        return Util.ResultCode.ALERT;
                    }
                    Util.loggerRemarkInfo(this.logger, addressIP, "Authentication success(/epsonhello/authorize)");
                }
            }
        }
        return resultCode;
    }

    /**
     * Card login without a PIN. ERROR and UNKNOWN_CARD_REQUEST_ASSOCIATION from PaperCut are
     * returned unchanged. Other results go through user details and device authorize only on
     * SUCCESS.
     */
    public Util.ResultCode loginCardWithoutPin(final String addressIP,
                                               final String addressIPv6,

                                               final Device device) {

        String validateMessage_card_number;
        Util.ResultCode resultCode;

        // A null card number is reported as a busy device instead of a validation error.
        if (device.deviceCommon1.card_number == null) {
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("device_busy_and_try_again");
            return Util.ResultCode.ALERT;
        } else {
            // A non-null message means the card number failed the length check, and it is shown as
            // is.
            validateMessage_card_number = Util.validateStringLength(device, "card_number", device.deviceCommon1.card_number);
            if (validateMessage_card_number != null) {
                device.deviceCommon1.displayMessage = validateMessage_card_number;
                return Util.ResultCode.ALERT;
            } else {

                // load paperCut registered data
                resessionPaperCut(addressIP);

                resultCode = device.authorizeCard(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.card_number, "");
                if (resultCode == Util.ResultCode.ERROR) {
                    return resultCode;
                } else if (resultCode == Util.ResultCode.SUCCESS) {
                    resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
                    if (resultCode != Util.ResultCode.ALERT && resultCode != Util.ResultCode.ERROR) {
                        if (device.deviceCommon1.getUserCanColorCopy()) {
                            if (device.deviceCommon1.helloAllowFunctions.indexOf("color_print") == -1) {
                                device.deviceCommon1.helloAllowFunctions.add("color_print");
                            }
                        }

                        if (!addressIP.equals("0:0:0:0:0:0:0:1") && !addressIP.equals("127.0.0.1") && !addressIP.equals(Util.Constants.emulationDeviceIp)) {
                            // Authentication
                            AuthorizePostData authData = (new DataBuilder()).createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGIN, device);
                            String resJson = EpsonHelloBasicAPI.authorize(device.deviceCommon1.addressIP, authData);
                            ParseDeviceData parser = new ParseDeviceData();
                            parser.parseData(resJson);
                            if (parser.errorOccurred()) {
                                parser.getErrorData();
                                device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_device_authentication");
                                return Util.ResultCode.ALERT;
                            }
                            Util.loggerRemarkInfo(this.logger, addressIP, "Authentication success(/epsonhello/authorize)");
                        }
                    }
                } else if (resultCode == Util.ResultCode.UNKNOWN_CARD_REQUEST_ASSOCIATION) {
                    return resultCode;
                }
            }
        }
        return resultCode;
    }

    private Util.ResultCode loginCardWithPin(final String addressIP,
                                             final String addressIPv6,

                                             final Device device) {
        Util.ResultCode resultCode;
        String pin = device.servletRequest.getParameter("pin");
        // A length-check message takes precedence over the empty-PIN message. The PIN is stored on
        // the device only after it passes both checks, because loginCardCore reads it from there.
        String validateMessage = Util.validateStringLength(device, "pin", pin);
        if (validateMessage != null || pin.equals("")) {
            if (validateMessage != null) {
                device.deviceCommon1.displayMessage = validateMessage;
            } else {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("pin_required");
            }
            return Util.ResultCode.ALERT;
        }
        device.deviceCommon1.pin = pin;
        resultCode = loginCardCore(addressIP, addressIPv6, device);
        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()) && resultCode == Util.ResultCode.ALERT_TOP) {
            // DeviceType100TypeでALERT_TOPの場合はALERT_BACK2を返す
            resultCode = Util.ResultCode.ALERT_BACK2;
        }
        return resultCode;
    }

}
