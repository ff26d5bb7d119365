package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
    private Logger logger;
    private static Object lock = new Object();

    class HeldPrintJobSettingsRequestResultCode {
        ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest;
        Util.ResultCode resultCode;
    }

    @RequestMapping(value = {"/select_account/button", "/device_function/button", "/held_job_detail_select_account_step/button", "/held_job_select_account"})
    private String select_account(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        switch (requestURL) {
        case "/epson-ops-papercut/held_job_detail_select_account_step/button":
            device.deviceCommon1.selectedFunction = Util.ProvidedFunction.HeldJobDetailSelectAccount;
            break;
        case "/epson-ops-papercut/held_job_select_account":
            device.deviceCommon1.selectedFunction = Util.ProvidedFunction.SelectedPrint;
            break;
        case "/epson-ops-papercut/device_function/button":
            device.deviceCommon1.selectedFunction = Util.ProvidedFunction.DeviceFunction;
            break;
        case "/epson-ops-papercut/select_account/button":
        default:
            break;
        }

        if (!Util.Constants.processingSelectAccount) {
            return printerPanelReturn(requestURL, device, this.selectAccount(requestIP, requestURL, device));
        }

        SelectAccountThread thread = new SelectAccountThread(requestIP, requestURL, device);
        return executeThread(requestIP, requestURL, device, thread);
    }

    @RequestMapping(value = {"/held_job_detail_select_account/button"})
    private String held_job_detail_select_account(HttpServletRequest request,
            @RequestParam("copies") String copies,
            @RequestParam("pages") String pages,
            @RequestParam("duplexMode") String duplexMode,
            @RequestParam("colorMode") String colorMode) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        if (Util.Constants.changePrintJobSettings) { //允许修改打印设置
            if (device.deviceCommon1.heldPrintJobSettingsRequest == null) {
                device.deviceCommon1.heldPrintJobSettingsRequest = new ServerConnectionTypes.HeldPrintJobSettingsRequest();
            }

            ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
            HeldPrintJobSettingsRequestResultCode heldPrintJobSettingsRequestResultCode = heldJobDetailParamSet(requestIP, requestURL, settingsRequest, copies, duplexMode, colorMode, device);
            if(heldPrintJobSettingsRequestResultCode.resultCode != Util.ResultCode.SUCCESS) {
                return printerPanelReturn(requestURL, device, heldPrintJobSettingsRequestResultCode.resultCode);
            }
            device.deviceCommon1.heldPrintJobSettingsRequest = heldPrintJobSettingsRequestResultCode.settingsRequest;
        }

        device.deviceCommon1.selectedFunction = Util.ProvidedFunction.HeldJobDetailSelectAccount;

        if (!Util.Constants.processingSelectAccount) {
            return printerPanelReturn(requestURL, device, this.selectAccount(requestIP, requestURL, device));
        }
        
        SelectAccountThread thread = new SelectAccountThread(requestIP, requestURL, device);
        return executeThread(requestIP, requestURL, device, thread);
    }
    
    @RequestMapping("/select_account/scan_function")
    private String select_account_integrated_scan(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);

        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        device.deviceCommon1.selectedFunction = Util.ProvidedFunction.Scan;

        if (!UtilFtp.IsFtpServerAvailable()) { //FTPサーバーが利用できないとき
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("server_unavailable");
            device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
            return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
        }

        device.deviceCommon1.selectedFunction = Util.ProvidedFunction.Scan;
        device.deviceCommon1.integratedScanActionDetails = null;
        device.deviceCommon1.integratedScanActionDetailsScanActionId = null;

        if(device.deviceCommon1.getDeviceFunctionSCANNER()) {
            Util.ResultCode result;
            if(device.deviceCommon1.scanCostGetResult == null) {
                result = device.getScanCostModelWithRetry(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, "");
            } else {
                result = Util.ResultCode.SUCCESS;
            }
            if(Util.ResultCode.SUCCESS == result) {
                if(device.deviceCommon1.scanCostGetResult.calculateCost(1) >= 0) { //1枚のスキャン料金が0以上のときはアカウント選択へ
                    if (!Util.Constants.processingSelectAccount) {
                        return printerPanelReturn(requestURL, device, this.selectAccount(requestIP, requestURL, device));
                    }

                    SelectAccountThread thread = new SelectAccountThread(requestIP, requestURL, device);
                    return executeThread(requestIP, requestURL, device, thread);
                } else {
                    return printerPanelReturn(requestURL, device, accountConfirmation(request, requestIP, requestURL, device));
                }
            } else {
                return printerPanelReturn(requestURL, device, result);
            }
        } else {
            device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
            device.deviceCommon1.transactionSharedAccountId = "";
            return printerPanelReturn(requestURL, device, Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT);
        }
    }

    class SelectAccountThread extends PrinterPanelThread {
        public SelectAccountThread(String requestIP, String requestURL, Device device) {
            this.requestIP = requestIP;
            this.requestURL = requestURL;
            this.device = device;
        }
        
        @Override
        public void run() {
            resultCode = selectAccount(requestIP, requestURL, device);
        }
    }
    
    @RequestMapping(value = "/select_account_order", method = RequestMethod.GET)
    private String select_account_order(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        return printerPanelReturn(requestURL, device, Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE);
    }
    
    @RequestMapping(value = {"/select_account_order_page/*", "select_account/up_arrow/button", "select_account/down_arrow/button"}, method = RequestMethod.GET)
    private String select_account_order_page(HttpServletRequest request, ModelMap modelMap) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);

        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
            if (-1 != requestURL.indexOf("/select_account_order_page/")) {
                return printerPanelReturn(requestURL, device, selectAccountOrderPageType100(device, modelMap, false, Util.getStringTailIndex(requestURL), "page"));
            } else if (requestURL.equals("/epson-ops-papercut/select_account/up_arrow/button")) {
                return printerPanelReturn(requestURL, device, selectAccountOrderPageType100(device, modelMap, false, 0, "up"));
            } else if (requestURL.equals("/epson-ops-papercut/select_account/down_arrow/button")) {
                return printerPanelReturn(requestURL, device, selectAccountOrderPageType100(device, modelMap, false, 0, "down"));
            } else {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
            }
        } else {
            Integer page = Util.getStringTailIndex(requestURL);
            return printerPanelReturn(requestURL, device, selectAccountOrderPage(device, modelMap, false, page));
        }
    }

    @RequestMapping(value = "/select_account_search_order", method = RequestMethod.GET)
    private String select_account_search_order(HttpServletRequest request, ModelMap modelMap) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        return printerPanelReturn(requestURL, device, this.selectAccountSearchOrder(device, modelMap));
    }
    
    @RequestMapping(value = {"/select_account_search_order_page/*", "select_account_search/up_arrow/button", "select_account_search/down_arrow/button"}, method = RequestMethod.GET)
    private String select_account_search_order_page(HttpServletRequest request, ModelMap modelMap) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
            if (-1 != requestURL.indexOf("/select_account_search_order_page/")) {
                return printerPanelReturn(requestURL, device, selectAccountOrderPageType100(device, modelMap, true, Util.getStringTailIndex(requestURL), "page"));
            } else if (requestURL.equals("/epson-ops-papercut/select_account_search/up_arrow/button")) {
                return printerPanelReturn(requestURL, device, selectAccountOrderPageType100(device, modelMap, true, 0, "up"));
            } else if (requestURL.equals("/epson-ops-papercut/select_account_search/down_arrow/button")) {
                return printerPanelReturn(requestURL, device, selectAccountOrderPageType100(device, modelMap, true, 0, "down"));
            } else {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
            }
        } else {
            Integer index = Util.getStringTailIndex(requestURL);
            return printerPanelReturn(requestURL, device, selectAccountOrderPage(device, modelMap, true, index));
        }
    }
    
    @RequestMapping(value = {"/select_account_search/input"})
	private String select_account_search_input(HttpServletRequest request) {
    	String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        if (!Util.Constants.processingSelectAccountSearchInput) {
            return printerPanelReturn(requestURL, device, selectAccountSearchInput(requestIP, requestURL, device));
        }

        SelectAccountSearchInputThread thread = new SelectAccountSearchInputThread(requestIP, requestURL, device);
        return executeThread(requestIP, requestURL, device, thread);
	}

    class SelectAccountSearchInputThread extends PrinterPanelThread {
        public SelectAccountSearchInputThread(String requestIP, String requestURL, Device device) {
            this.requestIP = requestIP;
            this.requestURL = requestURL;
            this.device = device;
        }

        @Override
        public void run() {
            resultCode = selectAccountSearchInput(requestIP, requestURL, device);
        }
    }
	    
    @RequestMapping(value = {"/select_account_pin_search/input"})
    private String select_account_pin_search_input(HttpServletRequest request) {
    	String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        if (!Util.Constants.processingSelectAccountPinSearchInput) {
            return printerPanelReturn(requestURL, device, this.selectAccountPinSearchInput(requestIP, requestURL, device));
        }

        SelectAccountPinSearchInputThread thread = new SelectAccountPinSearchInputThread(requestIP, requestURL, device);
        return executeThread(requestIP, requestURL, device, thread);
    }

    class SelectAccountPinSearchInputThread extends PrinterPanelThread {
        public SelectAccountPinSearchInputThread(String requestIP, String requestURL, Device device) {
            this.requestIP = requestIP;
            this.requestURL = requestURL;
            this.device = device;
        }

        @Override
        public void run() {
            resultCode = selectAccountPinSearchInput(requestIP, requestURL, device);
        }
    }

    @RequestMapping(value = {"/select_account_pin/input"})
    private String select_account_pin_input(HttpServletRequest request) {
    	String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        if (!Util.Constants.processingSelectAccountPinInput) {
            return printerPanelReturn(requestURL, device, this.selectAccountPinInput(requestIP, requestURL, device));
        }

        SelectAccountPinInputThread thread = new SelectAccountPinInputThread(requestIP, requestURL, device);
        return executeThread(requestIP, requestURL, device, thread);
    }

    class SelectAccountPinInputThread extends PrinterPanelThread {
        public SelectAccountPinInputThread(String requestIP, String requestURL, Device device) {
            this.requestIP = requestIP;
            this.requestURL = requestURL;
            this.device = device;
        }

        @Override
        public void run() {
            resultCode = selectAccountPinInput(requestIP, requestURL, device);
        }
    }

    @RequestMapping(value = {"/select_account_id/button/*"})
    private String select_account_id(HttpServletRequest request) {
    	String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        String indexString = Util.getStringTailIndexString(requestURL);
        return printerPanelReturn(Util.getStringExceptForTailIndexString(requestURL), device, this.select_account_id(request, requestIP, Util.getStringExceptForTailIndexString(requestURL), device, indexString));
    }

    @RequestMapping(value = {"account_confirmation_sharedaccount"})
    private String account_confirmation_sharedaccount(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        AccountConfirmationSharedAccountThread thread = new AccountConfirmationSharedAccountThread(requestIP, requestURL, device);
        return executeThread(requestIP, requestURL, device, thread);
    }

    class AccountConfirmationSharedAccountThread extends PrinterPanelThread {
        public AccountConfirmationSharedAccountThread(String requestIP, String requestURL, Device device) {
            this.requestIP = requestIP;
            this.requestURL = requestURL;
            this.device = device;
        }

        @Override
        public void run() {
            resultCode = accountConfirmationSharedAccount(device.servletRequest, requestIP, requestURL, device);
        }
    }

    @RequestMapping(value = {"account_confirmation"})
    private String account_confirmation(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if ((xForwardedFor != null) && !xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
            
            //X-Forwarded-For中第一个地址为客户端IP
            String[] xForwardedForList = xForwardedFor.split(",");
            requestIP = xForwardedForList[0];
        }
        String method = request.getMethod();
        Util.loggerURLInfo(logger, requestIP, method, requestURL);
        
        //同期開始
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }

        return printerPanelReturn(requestURL, device, accountConfirmation(request, requestIP, requestURL, device));
    }

}
