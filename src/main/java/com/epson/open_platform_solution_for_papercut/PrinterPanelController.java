package com.epson.open_platform_solution_for_papercut;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import com.epson.open_platform_solution_for_papercut.Util.Constants;
import com.epson.open_platform_solution_for_papercut.Util.ResultCode;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
    private Logger logger;
    private static PrinterPanelController instance = new PrinterPanelController();
    private static Object lock = new Object();

    private Timer resetAllTimer = null;
    private Date lastReSessionDate = null;

    public static PrinterPanelController getInstance() {
        return instance;
    }

    PrinterPanelController() {
        logger = Util.getLogger(this);
    }

    class LoginAutoLoginThread extends PrinterPanelThread {
        public LoginAutoLoginThread(String requestIP, String requestURL, Device device) {
            this.requestIP = requestIP;
            this.requestURL = requestURL;
            this.device = device;
        }

        @Override
        public void run() {
            resultCode = loginAutoLogin(requestIP, requestURL, device);
        }
    }

    /**
     * Execute the thread
     * @param requestIP
     * @param requestURL
     * @param device
     * @param thread
     * @return
     */
    private String executeThread(String requestIP, String requestURL, Device device, PrinterPanelThread thread) {
        synchronized (lock) {
            device.deviceCommon1.processingThread = thread;
            device.deviceCommon1.processingCount = 0;
            device.deviceCommon1.processingThread.start();
        }
        try {
            device.deviceCommon1.processingThread.join(Constants.threadProcessingKickTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ResultCode resultCode = device.deviceCommon1.processingThread.getResultCode();
        if (resultCode == null) {
            return printerPanelReturn(requestURL, device, ResultCode.PROCESSING_THREAD);
        } else {
            return printerPanelReturn(requestURL, device, resultCode);
        }
    }

    /**
     * Execute the thread which needs to return processing URL
     * @param requestIP
     * @param requestURL
     * @param device
     * @param thread
     * @return
     */
    private String executeThreadWithString(String requestIP, String requestURL, Device device, PrinterPanelThread thread) {
        synchronized (lock) {
            device.deviceCommon1.processingThread = thread;
            device.deviceCommon1.processingCount = 0;
            device.deviceCommon1.processingThread.start();
        }
        try {
            device.deviceCommon1.processingThread.join(Constants.threadProcessingWithStringKickTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ResultCode resultCode = device.deviceCommon1.processingThread.getResultCode();
        if (resultCode == null) {
            return printerPanelReturn(requestURL, device, ResultCode.PROCESSING_WITH_STRING_THREAD);
        } else {
            return printerPanelReturn(requestURL, device, resultCode);
        }
    }

    /**
     * Execute the thread and wait for the next page
     * @param requestIP
     * @param requestURL
     * @param device
     * @param thread
     * @return
     */
    private String executeThreadWatingNextPage(String requestIP, String requestURL, Device device, PrinterPanelThread thread) {
        synchronized (lock) {
            device.deviceCommon1.processingThread = thread;
            device.deviceCommon1.processingCount = 0;
            device.deviceCommon1.processingThread.start();
        }
        try {
            Thread.sleep(Constants.threadWaitingNextPageTime);
        } catch (InterruptedException e) {
        }
        ResultCode resultCode = device.deviceCommon1.processingThread.getResultCode();
        if (resultCode == null) {
            return printerPanelReturn(requestURL, device, ResultCode.PROCESSING_WITH_STRING_THREAD);
        } else {
            return printerPanelReturn(requestURL, device, resultCode);
        }
    }

    /**
     * If ProcessingThread exists, check if it is terminated
     * @param request
     * @param requestIP
     * @param requestURL
     * @return
     */
    private String checkPrinterPanelThreadTerminate(HttpServletRequest request, String requestIP, String requestURL) {
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }
        PrinterPanelThread printerPanelThread = device.deviceCommon1.processingThread;

        device.deviceCommon1.processingCount++;

        if (Thread.State.TERMINATED == printerPanelThread.getState()) {
            return printerPanelReturn(printerPanelThread.getRequestURL(), device, printerPanelThread.getResultCode());
        }

        if (device.deviceCommon1.processingCount < device.deviceCommon1.threadProcessingTimes) {
            return printerPanelReturn(requestURL, device, ResultCode.PROCESSING_THREAD);
        }

        device.deviceCommon1.displayMessage = device.messageSource.getMessage("operation_timeout_occurred");
        return printerPanelReturn(requestURL, device, ResultCode.ALERT_TOP);
    }

    /**
     * If ProcessingWithStringThread exists, check if it is terminated
     * @param request
     * @param requestIP
     * @param requestURL
     * @return return URL
     */
    private String checkPrinterPanelWithStringThreadTerminate(HttpServletRequest request, String requestIP, String requestURL) {
        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }
        PrinterPanelThread printerPanelThread = device.deviceCommon1.processingThread;

        device.deviceCommon1.processingCount++;

        if (Thread.State.TERMINATED == printerPanelThread.getState()) {
            return printerPanelReturn(requestURL, device, printerPanelThread.getResultCode());
        }

        if (device.deviceCommon1.processingCount < device.deviceCommon1.threadProcessingWithStringTimes) {
            return printerPanelReturn(requestURL, device, ResultCode.PROCESSING_WITH_STRING_THREAD);
        }

        device.deviceCommon1.displayMessage = device.messageSource.getMessage("operation_timeout_occurred");
        return printerPanelReturn(requestURL, device, ResultCode.ALERT_TOP);
    }

    /**
     * Return the nextURL by the ResultCode
     * @param requestURL
     * @param device
     * @param resultCode
     * @return return URL
     */
    private String printerPanelReturn(String requestURL, Device device, ResultCode resultCode) {
        if(resultCode == ResultCode.SUCCESS) {
            device.changeState(requestURL, resultCode);
            Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP , "changeState nextURL: " + device.deviceState_2.getNextURLWithDirection());
            return device.deviceState_2.getNextURLWithDirection();
        } else if(resultCode == ResultCode.ERROR) {
            Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP , "Kick ResetAllTask");
            synchronized(lock) {
                resetAllTimer = new Timer(true);
                resetAllTimer.schedule(new ResetAllTask(), Constants.resetAllTimeoutMs);
            }
        }

        device.changeState(requestURL, resultCode);

        if(device.deviceCommon1.displayMessage == null) device.deviceCommon1.displayMessage = "";
        device.servletRequest.setAttribute("alertMessage", device.deviceCommon1.displayMessage);
        Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP , "changeState nextURL: " + device.deviceState_2.getNextURLWithDirection());
        return device.deviceState_2.getNextURLWithDirection();
    }
    
    /**
     * Kick ResetAllTask
     */
    public void ResetAllTaskForNotificationSFP(String requestIP) {
        Util.loggerRemarkInfo(logger, requestIP , "Kick ResetAllTaskForNotification");
        synchronized(lock) {
            resetAllTimer = new Timer(true);
            resetAllTimer.schedule(new ResetAllTask(), Constants.resetAllTimeoutMs);
        }
    }
    
    private class ResetAllTask extends TimerTask {
        @Override
        public void run() {
            panelResetAll();
            logger.info("Done RestAllTask");
        }
    }
    /**
     * Remove all devices and set up PaperCut again
     */
    private String panelResetAll() {
        synchronized (lock) {
            DeviceManager deviceManager = DeviceManager.getInstance();
            deviceManager.removeAllDevices();
            deviceManager.paperCutSetUp();
            if(resetAllTimer != null) {
                resetAllTimer.cancel();
                resetAllTimer = null;
            }
        }
        logger.info("panelResetAll");
        return "redirect:/epson-ops-papercut";
    }

    
	/**
	 * Show unexpected error message
	 * @param request
	 * @return
	 */
	private String unexpectedError(HttpServletRequest request) {
	    ECMessageSource messageSource = new ECMessageSource(Locale.ENGLISH, "type0_");
	    request.setAttribute("fontFamily", "font-family:'NimbusSansNo2';");
	    request.setAttribute("alert", messageSource.getMessage("alert"));
	    request.setAttribute("alertMessage", messageSource.getMessage("device_not_recognized"));
	    request.setAttribute("ok", messageSource.getMessage("ok"));
	    return "forward:/type0/alert_msg_unexpected_step";
	}
    @RequestMapping({
            "/job_confirmation_release_on_login",
            "/login_swipecard_unknown/button",
            "/login_swipecard_pin.html",
            "/login_username/button",
            "/login_id/button",
            "held_job/back",
            "held_job_detail_v22",
            "held_job_confirmation_nojob_with_refresh/back",
            "held_job_confirmation_nojob/back",
            "held_job_confirmation_with_refresh/back",
            "held_job_confirmation/back",
            "held_job_confirmation_with_refresh_v22",
            "/select_account_pin_search/button",
            "/select_account_pin/button",
            "/select_account_pin",
            "/select_account_search/button",
            "/select_account_search",
            "/select_account_search_no_result",
            "/select_account_pin_search",
            "/select_account_pin_search_no_result",
            "/select_account/back",
            "/account_confirmation/back",
            "/scan_more/prompt_timeout",
            "/scan_finish",
            "/message_timeout",
            "/scan_send_query",
            "/scan_details/settings/button",
            "/scan_settings/back",
            "/scan_test/button",
            "/native/back",

            "alert_msg_back2",
            "alert_msg_jump_url",
            "alert_msg_no_back",
            "alert_msg_server",
            "alert_msg_timeout",
            "alert_msg",
            "alert_top"

    })
    private String change_url_only(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);

        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }
        
        ResultCode resultCode;
        switch(requestURL) {
            case "/epson-ops-papercut/alert_msg_back2":
                resultCode = ResultCode.ALERT_BACK2;
                break;
            case "/epson-ops-papercut/alert_msg_jump_url":
                resultCode = ResultCode.ALERT_JUMP_URL;
                break;
            case "/epson-ops-papercut/alert_msg_no_back":
                resultCode = ResultCode.ALERT_NO_BACK;
                break;
            case "/epson-ops-papercut/alert_msg_server":
                resultCode = ResultCode.ERROR;
                break;
            case "/epson-ops-papercut/alert_msg_timeout":
                resultCode = ResultCode.ALERT_TIMEOUT;
                break;
            case "/epson-ops-papercut/alert_msg":
                resultCode = ResultCode.ALERT;
                break;
            case "/epson-ops-papercut/alert_top":
                resultCode = ResultCode.ALERT_TOP;
                break;
            default:
                resultCode = ResultCode.SUCCESS;
                break;
        }
        
        return printerPanelReturn(requestURL, device, resultCode);
    }
    
    public void resessionPaperCut(String requestIP) {
        if(lastReSessionDate == null) { // First time
            lastReSessionDate = new Date();
        } else {
            long elapsedMin = (new Date().getTime() - lastReSessionDate.getTime()) / (1000*60);
            if(elapsedMin > Constants.reSessionCycleMin) { //Re-session each re-session cycle
                Util.loggerRemarkInfo(logger, requestIP, "Re-session");
                DeviceManager.getInstance().resetAllWithoutRemoveDevices();
                lastReSessionDate = new Date();
            }
        }
    }
    
	@RequestMapping(value = {"", "/background"}, method = RequestMethod.GET)
	private String root(HttpServletRequest request) {
	    String requestURL = request.getRequestURI();
	    String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

	    
        String method = request.getMethod();
        
        Util.loggerRemarkInfo(logger, requestIP , "Version: " + Constants.applicationVersion);
        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        
        Util.loggerRemarkInfo(logger, requestIP, "root IPAdress: " + requestIP);
        Util.loggerRemarkInfo(logger, requestIP, "root Port: " + request.getServerPort());
        Util.loggerRemarkInfo(logger, requestIP, "root URL: " + requestURL);
        
        PrinterNotification printerNotification = PrinterNotification.getInstance();
        printerNotification.setLocalIPAddress(request.getLocalAddr());
        
        DeviceManager deviceManager = DeviceManager.getInstance();

        if (deviceManager.isSuccess() == false) { // PaperCut server can not be recognized
            // reset again
            deviceManager.resetAllWithoutRemoveDevices();
            deviceManager.removeAllDevices();
            if (deviceManager.isSuccess() == false) {
                ECMessageSource messageSource = new ECMessageSource(Locale.ENGLISH, "type0_");
                request.setAttribute("fontFamily", "font-family:'NimbusSansNo2';");
                request.setAttribute("alert", messageSource.getMessage("alert"));
                request.setAttribute("alertMessage", messageSource.getMessage("server_unavailable"));
                request.setAttribute("ok", messageSource.getMessage("ok"));
                return "forward:/type0/alert_msg_server";
            }
        }
        
        resessionPaperCut(requestIP);

        Device device;
        synchronized (lock) {
            device = deviceManager.getDeviceInstance(request, requestIP);
        }
        if(requestIP.equals("0:0:0:0:0:0:0:1") ||
                requestIP.equals("127.0.0.1") ||
                requestIP.equals(Constants.emulationDeviceIp)
                ) {
        } else {
            if(device != null && requestURL.equals("/epson-ops-papercut") && device.deviceCommon1.username != null) {
                ResultCode result = getDeviceAuthorization(device);
                if (result != ResultCode.SUCCESS) {
                    device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
                    deviceManager.removeDevice(device);
                    return printerPanelReturn(requestURL, device, ResultCode.ALERT);
                }
                if (device.deviceCommon1.helloAuthorizeState.toString().equals("logged_in")) {
                    return printerPanelReturn(requestURL, device, logout(requestIP, requestURL, device, deviceManager));
                }
            }
        }

        if(Constants.processingDisplayRoot) {
            if(requestURL.equals("/epson-ops-papercut")) {
                synchronized (lock) {
                    device = deviceManager.newDeviceWithoutBasicConfig(request, requestIP);
                }
                if (device == null) {
                    return unexpectedError(request);
                }
                return printerPanelReturn(requestURL, device, initializeDeviceProcessing(request, requestIP, requestURL, device));
            } else {
                synchronized (lock) {
                    device = deviceManager.getDeviceInstance(request, requestIP);
                    if (device == null) {
                        return unexpectedError(request);
                    }
                }
                return printerPanelReturn(requestURL, device, initializeDeviceBackground(request, requestIP, requestURL, device));
            }
        } else {
            synchronized (lock) {
                device = deviceManager.newDeviceWithoutBasicConfig(request, requestIP);
            }
            if (device == null) {
                return unexpectedError(request);
            }
            return printerPanelReturn(requestURL, device, initializeDevice(request, requestIP, requestURL, device) );
        }
    }

	@RequestMapping("/processing")
	private String processing(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        
        return checkPrinterPanelThreadTerminate(request, requestIP, requestURL);
	}

	@RequestMapping("/processing_with_string")
    private String processing_with_string(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        

	    return checkPrinterPanelWithStringThreadTerminate(request, requestIP, requestURL);
    }

    @RequestMapping(value = "/back/button", method = RequestMethod.GET)
    private String back(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        

        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }
	    return printerPanelReturn(requestURL, device, ResultCode.BACK);
    }

    @RequestMapping(value = "/back_back/button", method = RequestMethod.GET)
    private String back_back(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        

        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }
        return printerPanelReturn(requestURL, device, ResultCode.BACKBACK);
    }

    @RequestMapping("/alert_msg_server_notification")
    private String alert_msg_server_notification(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        

        DeviceManager deviceManager = DeviceManager.getInstance();
        Device device;
        synchronized (lock) {
            device = deviceManager.getDeviceInstance(request, requestIP);

            if (device == null) {
                device = deviceManager.newDevice(request, requestIP);
                ECMessageSource messageSource = new ECMessageSource(Locale.ENGLISH, "type0_");
                request.setAttribute("fontFamily", "font-family:'NimbusSansNo2';");
                request.setAttribute("alert", messageSource.getMessage("alert"));
                request.setAttribute("alertMessage", messageSource.getMessage("generic_error"));
                request.setAttribute("ok", messageSource.getMessage("ok"));

                return "forward:/type0/alert_msg_server_notification";
            }
        }
        device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error"); 
        return printerPanelReturn(requestURL, device, ResultCode.ERROR_NOTIFICATION);
    }

    @RequestMapping(value = {"/reset_all"}, method = RequestMethod.GET)
    private String reset_all(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        return panelResetAll();
    }
    
    @RequestMapping(value = {"/login_without_authentication_start/button"}, method = RequestMethod.GET)
	private String login_without_authentication_button(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if(xForwardedFor != null && ! xForwardedFor.isEmpty()) {
            Util.loggerRemarkInfo(logger, requestIP , "http header address:" + xForwardedFor);
            String xForwardedForList[] = xForwardedFor.split(",");
            requestIP = xForwardedForList[0]; //取得したIPアドレスを使用
        }

        String method = request.getMethod();

        Util.loggerURLInfo(logger, requestIP , method, requestURL);
        

        Device device;
        synchronized (lock) {
            device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
            if (device == null) {
                return unexpectedError(request);
            }
        }
        if(Constants.processingLoginAutoLogin == false) {
            return printerPanelReturn(requestURL, device, loginAutoLogin(requestIP, requestURL, device));
        } else {
            LoginAutoLoginThread thread = new LoginAutoLoginThread(requestIP, requestURL, device);
            return executeThread(requestIP, requestURL, device, thread);
        }
	}
	
    
}
