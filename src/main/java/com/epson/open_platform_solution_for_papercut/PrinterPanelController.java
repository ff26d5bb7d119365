package com.epson.open_platform_solution_for_papercut;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import com.epson.open_platform_solution_for_papercut.Util.Constants;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.answer;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.scanquery;
import com.epson.open_platform_solution_for_papercut.Util.ResultCode;
import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloScanAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseDeviceData;
import com.epson.open_platform_solution_for_papercut.hello.ParseScanCapabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizationData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.ChangeScreenPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.DeviceCapabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;
import com.epson.open_platform_solution_for_papercut.hello.data.GetdevicePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.NextactionPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesPostData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import com.epson.open_platform_solution_for_papercut.papercut_client.json.RestfulConnection;

/**
 * Handles panel requests under /epson-ops-papercut. Steps report their outcome as a ResultCode,
 * and alert targets are stored on the device.
 * Panel login flows for card, card PIN creation, card association, username and ID number.
 * Failures set deviceCommon1.displayMessage and return a ResultCode.
 * Panel request handling under /epson-ops-papercut; state for each printer is kept on
 * device.deviceCommon1 between requests.
 * The handlers keep per-device state in device.deviceCommon1 between requests, such as page
 * numbers, search text and the index lists behind the buttons.
 */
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
                if(resetAllTimer == null) {
                    resetAllTimer = new Timer(true);
                    resetAllTimer.schedule(new ResetAllTask(), Constants.resetAllTimeoutMs);
                }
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
            if(resetAllTimer == null) {
                resetAllTimer = new Timer(true);
                resetAllTimer.schedule(new ResetAllTask(), Constants.resetAllTimeoutMs);
            }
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

        String xForwardedFor = Util.getForwardedFor(request);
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
        synchronized (lock) {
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
    }
    
	@RequestMapping(value = {"", "/background"}, method = RequestMethod.GET)
	private String root(HttpServletRequest request) {
	    String requestURL = request.getRequestURI();
	    String requestIP = request.getRemoteAddr();

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

	@RequestMapping(value="/touch_card", method = RequestMethod.GET)
	private String login_touch_card(HttpServletRequest request) {
		/**
		 * Process : cardSwipeScreen -> login
		 */ 
		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingLoginCardWithoutPin == false) {
			return printerPanelReturn(requestURL, device, loginCardWithoutPin(requestIP, requestURL, device));
		}
		else {
			LoginCardWithoutPinThread thread = new LoginCardWithoutPinThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class LoginCardWithoutPinThread extends PrinterPanelThread {
		public LoginCardWithoutPinThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginCardWithoutPin(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value="/login_swipecard_pin/input")
	private String login_swipecard_pin(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}
		if ((Util.Constants.processingLoginCardWithPin == false)) {
			return printerPanelReturn(requestURL, device, loginCardWithPin(requestIP, requestURL, device));
		}
		else {
			LoginCardWithPinThread thread = new LoginCardWithPinThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class LoginCardWithPinThread extends PrinterPanelThread {
		public LoginCardWithPinThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginCardWithPin(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value="/login_swipecard_create_pin/input")
	private String login_swipecard_create_pin(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		return printerPanelReturn(requestURL, device, loginSwipeCardCreatePin(requestIP, requestURL, device));
	}
	
	@RequestMapping(value="/login_swipecard_create_pin_confirm/input")
	private String login_swipecard_create_pin_confirm_input(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingLoginSwipeCardCreatePinConfirmInput == false) {
			return printerPanelReturn(requestURL, device, loginSwipeCardCreatePinConfirmInput(requestIP, requestURL, device));
		}
		else {
			LoginSwipeCardCreatePinConfirmInputThread thread = new LoginSwipeCardCreatePinConfirmInputThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}
	
	class LoginSwipeCardCreatePinConfirmInputThread extends PrinterPanelThread {
		public LoginSwipeCardCreatePinConfirmInputThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginSwipeCardCreatePinConfirmInput(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value="/login_swipecard_associate_username/input")
	private String login_swipecard_associate_username(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingLoginSwipeCardAssociateUsername == false) {
			return printerPanelReturn(requestURL, device, loginSwipeCardAssociateUsername(requestIP, requestURL, device));
		}
		else {
			LoginSwipeCardAssociateUsernameThread thread = new LoginSwipeCardAssociateUsernameThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class LoginSwipeCardAssociateUsernameThread extends PrinterPanelThread {
		public LoginSwipeCardAssociateUsernameThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginSwipeCardAssociateUsername(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value="/login_username/input")
	private String login_username_input(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingLoginUsernameInput == false) {
			return printerPanelReturn(requestURL, device, loginUsernameInput(requestIP, requestURL, device));
		}
		else {
			LoginUsernameInputThread thread = new LoginUsernameInputThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class LoginUsernameInputThread extends PrinterPanelThread {
		public LoginUsernameInputThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginUsernameInput(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value={"/login_id/input", "/login_id_pin/input"})
	private String login_id(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingLoginIdInput == false) {
			return printerPanelReturn(requestURL, device, loginIDInput(requestIP, requestURL, device));
		}
		else {
			LoginIDInputThread thread = new LoginIDInputThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class LoginIDInputThread extends PrinterPanelThread {
		public LoginIDInputThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginIDInput(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value="/login_id_create_pin/input")
	private String login_id_create_pin_input(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		return printerPanelReturn(requestURL, device, loginIDCreatePinInput(request, requestIP, requestURL, device));
	}

	@RequestMapping(value="/login_id_create_pin_confirm/input")
	private String login_id_create_pin_confirm_input(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingLoginIDCreatePinConfirmInput == false) {
			return printerPanelReturn(requestURL, device, loginIDCreatePinConfirmInput(requestIP, requestURL, device));
		}
		else {
			LoginIDCreatePinConfirmInputThread thread = new LoginIDCreatePinConfirmInputThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class LoginIDCreatePinConfirmInputThread extends PrinterPanelThread {
		public LoginIDCreatePinConfirmInputThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		public void run() {
			this.resultCode = loginIDCreatePinConfirmInput(this.requestIP, this.requestURL, this.device);
		}
	}

	@RequestMapping(value="/held_job")
	private String held_job(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingHeldJob == false) {
			return printerPanelReturn(requestURL, device, heldJob(requestIP, requestURL, false, device));
		}
		else {
			HeldJobThread thread = new HeldJobThread(requestIP, requestURL, false, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	@RequestMapping(value="/refresh_job")
	private String refresh_job(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.heldPrintJobs = null;
		if (Util.Constants.processingHeldJob == false) {
			return printerPanelReturn(requestURL, device, heldJob(requestIP, requestURL, false, device));
		}
		else {
			HeldJobThread thread = new HeldJobThread(requestIP, requestURL, false, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	@RequestMapping(value="/refresh_job_v22")
	private String refresh_job_v22(HttpServletRequest request, 
								@RequestParam("selectAllState")String selectAllState, 
								@RequestParam("selectGrayscaleState") String selectGrayscaleState,
								@RequestParam("selectDuplexState") String selectDuplexState,
								@RequestParam("selectedJobsIndices") String selectedJobsIndices, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		/* get current state */
		device.deviceCommon1.heldJobSelectAllState = selectAllState;
		device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
		device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;
		
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		}
		else {
			heldJobSetSelection(device, selectedJobsIndices);
		}
		
		if (Util.Constants.processingHeldJob == false) {
			return printerPanelReturn(requestURL, device, heldJob(requestIP, requestURL, true, device));
		}
		else {
			HeldJobThread thread = new HeldJobThread(requestIP, requestURL, true, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	@RequestMapping(value="/menu_function")
	private String menu_function(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();
		
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.processingMenuFunction == false) {
			return printerPanelReturn(requestURL, device, menuFunction(requestIP, requestURL, false, device));
		}
		else {
			MenuFunctionThread thread = new MenuFunctionThread(requestIP, requestURL, false, device, modelMap);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class MenuFunctionThread extends PrinterPanelThread {
		Boolean refreshJob;
		ModelMap modelMap;
		public MenuFunctionThread(String requestIP, String requestURL, Boolean refreshJob, Device device, ModelMap modelMap) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.refreshJob = refreshJob;
			this.device = device;
			this.modelMap = modelMap;
		}

		public void run() {
			this.resultCode = menuFunction(this.requestIP, this.requestURL, this.refreshJob, this.device);
		}
	}

	@RequestMapping(value="/menu_function_clear_jobs")
	private String menu_function_clear_jobs(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if ((xForwardedFor != null) && !(xForwardedFor.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Device device = null;
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (null == device) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.heldPrintJobs = null;

		if (Util.Constants.processingMenuFunction == false) {
			return printerPanelReturn(requestURL, device, menuFunction(requestIP, requestURL, false, device));
		}
		else {
			MenuFunctionThread thread = new MenuFunctionThread(requestIP, requestURL, false, device, modelMap);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	@RequestMapping(value = "/menu_function_selected_job", method = RequestMethod.POST)
	private String menu_function_selected_job(HttpServletRequest request,
														@RequestParam("selectAllState") String selectAllState,
														@RequestParam("selectGrayscaleState") String selectGrayscaleState,
														@RequestParam("selectDuplexState") String selectDuplexState,
														@RequestParam("selectedJobsIndices") String selectedJobsIndices,
														ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.heldJobSelectAllState = selectAllState;
		device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
		device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// T100
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		} else {
			heldJobSetSelection(device, selectedJobsIndices);
		}

		if (!Util.Constants.processingMenuFunction) {
			return printerPanelReturn(requestURL, device, menuFunction(requestIP, requestURL, true, device));
		} else {
			PrinterPanelThread thread = new MenuFunctionThread(requestIP, requestURL, true, device, modelMap);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	@RequestMapping(value = "/logout/button")
	private String held_job_logout_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		return printerPanelReturn(requestURL, device, logout(requestIP, requestURL, device, deviceManager));
	}

	@RequestMapping(value = "/cancel/button")
	private String cancel(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		return printerPanelReturn(requestURL, device, cancel(request, requestIP, requestURL, device));
	}

	/* -------------------------------------------------------------------------
  	Held print jobs.
	 ------------------------------------------------------------------------- */
	@RequestMapping(value = {"/held_job_order", "/held_job_order_v22"})
	private String held_job_order(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		return printerPanelReturn(requestURL, device, heldJobOrder(request, requestIP, requestURL, device, modelMap));
	}

	@RequestMapping(value = {"/held_job_order_page/*", "/held_job_order_page_v22/*", "/held_job/up_arrow/button", "/held_job/down_arrow/button"})
	private String held_job_order_page(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// T100
			modelMap.addAttribute("selectGrayscaleState", device.deviceCommon1.heldJobSelectGrayscaleState);
			modelMap.addAttribute("selectDuplexState", device.deviceCommon1.heldJobSelectDuplexState);
			if (-1 != requestURL.indexOf("/held_job_order_page")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, Util.getStringTailIndex(requestURL), "page"));
			} else if (requestURL.equals("/epson-ops-papercut/held_job/up_arrow/button")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, 0, "up"));
			} else if (requestURL.equals("/epson-ops-papercut/held_job/down_arrow/button")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, 0, "down"));
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
				return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
			}
		} else {
			// Other than T100
			if (-1 != requestURL.indexOf("/held_job_order_page")) {
				Integer page = Util.getStringTailIndex(requestURL);
				return printerPanelReturn(requestURL, device, heldJobOrderPage(device, modelMap, page));
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
				return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
			}			
		}
	}

	@RequestMapping(value = {"/held_job/up_arrow_v22/button", "/held_job/down_arrow_v22/button", "/held_job/job_cost_v22"})
	private String held_job_order_page_v22(HttpServletRequest request,
														@RequestParam("selectAllState") String selectAllState,
														@RequestParam("selectGrayscaleState") String selectGrayscaleState,
														@RequestParam("selectDuplexState") String selectDuplexState,
														@RequestParam("selectedJobsIndices") String selectedJobsIndices,
														ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.heldJobSelectAllState = selectAllState;
		device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
		device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// T100
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
			modelMap.addAttribute("selectGrayscaleState", device.deviceCommon1.heldJobSelectGrayscaleState);
			modelMap.addAttribute("selectDuplexState", device.deviceCommon1.heldJobSelectDuplexState);
			modelMap.addAttribute("selectAllState", selectAllState);
		} else {
			heldJobSetSelection(device, selectedJobsIndices);
		}
		
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// T100
			if (-1 != requestURL.indexOf("/held_job_order_page")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, Util.getStringTailIndex(requestURL), "page"));
			} else if (requestURL.equals("/epson-ops-papercut/held_job/up_arrow_v22/button")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, 0, "up"));
			} else if (requestURL.equals("/epson-ops-papercut/held_job/down_arrow_v22/button")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, 0, "down"));
			} else if (requestURL.equals("/epson-ops-papercut/held_job/job_cost_v22")) {
				return printerPanelReturn(requestURL, device, heldJobOrderPageType100(requestIP, requestURL, device, modelMap, 0, "cost"));
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
				return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
			}
		} else {
			// Other than T100
			if (-1 != requestURL.indexOf("/held_job_order_page")) {
				Integer page = Util.getStringTailIndex(requestURL);
				return printerPanelReturn(requestURL, device, heldJobOrderPage(device, modelMap, page));
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
				return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
			}			
		}
	}

	@RequestMapping(value = "/held_job_doc/button/*")
	private String held_job_doc_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		Integer index = Util.getStringTailIndex(requestURL);
		return printerPanelReturn(requestURL, device, heldJobDoc(request, requestIP, requestURL, device, index));
	}

	@RequestMapping(value = "/held_job_doc_v22/button/*")
	private String held_job_doc_v22_button(HttpServletRequest request,
														@RequestParam("selectAllState") String selectAllState,
														@RequestParam("selectGrayscaleState") String selectGrayscaleState,
														@RequestParam("selectDuplexState") String selectDuplexState,
														@RequestParam("selectedJobsIndices") String selectedJobsIndices) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.heldJobSelectAllState = selectAllState;
		device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
		device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// T100
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		} else {
			heldJobSetSelection(device, selectedJobsIndices);
		}
		
		Integer index = Util.getStringTailIndex(requestURL);
		return printerPanelReturn(requestURL, device, heldJobDoc(request, requestIP, requestURL, device, index));
	}

	@RequestMapping(value = {"/held_job_detail", "held_job_detail_page_v22"})
	private String held_job_detail(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		return printerPanelReturn(requestURL, device, heldJobDetail(request, requestIP, requestURL, device, modelMap));
	}

	@RequestMapping(value = {"/held_job_detail_set_account", "/held_job_detail_set_account_print"})
	private String held_job_detail_set_account(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		Integer index = device.deviceCommon1.heldJobIndex;
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
		ServerConnectionTypes.HeldPrintJob heldPrintJob = heldPrintJobs.get(index);
		heldPrintJob.accountId = device.deviceCommon1.transactionSharedAccountId;
		heldPrintJob.accountName = device.deviceCommon1.transactionSharedAccountName;
		ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
		settingsRequest = setAccountOverride(settingsRequest, device);
		device.deviceCommon1.heldPrintJobSettingsRequest = settingsRequest;
		device.deviceCommon1.heldPrintJobs.set(index, updateHeldPrintJobSettings(heldPrintJob, settingsRequest));
		return printerPanelReturn(requestURL, device, Util.ResultCode.HELD_JOB_DOC);
	}

	@RequestMapping(value = {"/held_job_set_account_selected_print"})
	private String held_job_set_account_selected_print(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = Util.getForwardedFor(request);
		if ((http_header_x_forwarded_for != null) && !(http_header_x_forwarded_for.isEmpty())) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + http_header_x_forwarded_for);
			String[] address_list = http_header_x_forwarded_for.split(",");
			requestIP = address_list[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		DeviceManager deviceManager = DeviceManager.getInstance();
		Device device = null;

		synchronized (lock) {
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		// Check for selected jobs that have not been assigned accounts.
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
		Boolean account_needed = false;
		for (int index = 0; index < heldPrintJobs.size(); index++) {
			if ((heldPrintJobs.get(index).selected_job) && (heldPrintJobs.get(index).accountId == null)) {
				account_needed = true;
			}
		}
		if (account_needed) {
			// Set an account to the selected jobs.
			if (device.deviceCommon1.heldPrintJobSettingsRequest == null) {
				device.deviceCommon1.heldPrintJobSettingsRequest = new ServerConnectionTypes.HeldPrintJobSettingsRequest();
			}
			ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
			// Send an update request with redundant settings set to null.
			settingsRequest.copies = null;
			settingsRequest.duplex = null;
			settingsRequest.grayscale = null;
			settingsRequest = setAccountOverride(settingsRequest, device);
			device.deviceCommon1.heldPrintJobSettingsRequest = settingsRequest;
			Util.ResultCode resultCode = updateHeldPrintJobs(requestIP, requestURL, settingsRequest, true, device);
			if (resultCode != Util.ResultCode.SUCCESS) {
				// Choose the message depending on the number of jobs.
				int jobCount = heldPrintJobs.size();
				if (jobCount > 1) {
					device.deviceCommon1.displayMessage
						= String.format(device.messageSource.getMessage("one_some_jobs_were_released_canceled_plural"), jobCount);
				}
				else {
					device.deviceCommon1.displayMessage =
						device.messageSource.getMessage("one_some_jobs_were_released_canceled");
				}
				device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
				return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
			}
			// Assign the shared account to the selected jobs that have none.
			for (int index = 0; index < heldPrintJobs.size(); index++) {
				if ((heldPrintJobs.get(index).selected_job) && (heldPrintJobs.get(index).accountId == null)) {
					heldPrintJobs.get(index).accountId = device.deviceCommon1.transactionSharedAccountId;
					heldPrintJobs.get(index).accountName = device.deviceCommon1.transactionSharedAccountName;
					account_needed = true;
				}
			}
		}
		if (!Util.Constants.processingHeldJobPrintSelected) {
			return printerPanelReturn(requestURL, device, heldJobPrintSelected(device, requestIP, requestURL));
		} else {
			PrinterPanelThread thread = new HeldJobPrintSelectedThread(device, requestIP, requestURL);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

//--------------------------------------------------
//	private function
//--------------------------------------------------

	private ServerConnectionTypes.HeldPrintJobSettingsRequest setAccountOverride(ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest, Device device) {
		if (device.deviceCommon1.transactionSharedAccountId != null) {
			settingsRequest.accountOverride = new ServerConnectionTypes.AccountOverride();
			settingsRequest.accountOverride.account = new ServerConnectionTypes.AccountRequest();
			if (device.deviceCommon1.transactionSharedAccountId.equals("")) {
				// Set to personal account.
				settingsRequest.accountOverride.account.accountId = 0;
			} else {
				// Set to shared account.
				settingsRequest.accountOverride.account.accountId = Integer.valueOf(device.deviceCommon1.transactionSharedAccountId);
			}
			settingsRequest.accountOverride.account.comment = "";
			boolean invoiced;
			if (device.deviceCommon1.sharedAccountGetResult != null &&
				device.deviceCommon1.sharedAccountGetResult.invoiceOption != null &&
				!device.deviceCommon1.sharedAccountGetResult.invoiceOption.equals("")) {
				invoiced = true;
			} else {
				invoiced = false;
			}
			settingsRequest.accountOverride.account.invoiced = invoiced;
		} else {
			// Nullify accountOverride because either personal or shared account is not specified.
			settingsRequest.accountOverride = null;
		}
		return settingsRequest;
	}

	private ServerConnectionTypes.HeldPrintJob updateHeldPrintJobSettings(ServerConnectionTypes.HeldPrintJob heldPrintJob, ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest) {
		// Set New Settings
		heldPrintJob.settings.copies = settingsRequest.copies;
		heldPrintJob.settings.duplex = settingsRequest.duplex;
		heldPrintJob.settings.grayscale = settingsRequest.grayscale;
		heldPrintJob.settings.account = new ServerConnectionTypes.Account();
		heldPrintJob.settings.account.sharedAccount = new ServerConnectionTypes.SharedAccount1();
		if (settingsRequest.accountOverride.account.accountId == 0) {
			// Set to personal account.
			heldPrintJob.settings.account.isPersonal = true;
			heldPrintJob.settings.account.sharedAccount.accountId = "";
		} else {
			// Set to shared account.
			heldPrintJob.settings.account.isPersonal = false;
			heldPrintJob.settings.account.sharedAccount.accountId = String.valueOf(settingsRequest.accountOverride.account.accountId);
		}
		heldPrintJob.settings.account.sharedAccount.comment = settingsRequest.accountOverride.account.comment;
		heldPrintJob.settings.account.sharedAccount.invoiced = settingsRequest.accountOverride.account.invoiced;
		return heldPrintJob;
	}

//--------------------------------------------------
//	request handlers
//--------------------------------------------------

	// **** Held Job List Page ****
	@RequestMapping("/held_job_print/button/*")
	private String held_job_print_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		// Search index and print a document.
		Integer index = Util.getStringTailIndex(requestURL);
		return printerPanelReturn(requestURL, device, heldJobPrintButton(request, requestIP, requestURL, device, index));
	}

	@RequestMapping("/held_job_print")
	private String held_job_print(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		// Prints a document.
		if (!Util.Constants.processingHeldJobPrint) {
			return printerPanelReturn(requestURL, device, heldJobPrint(requestIP, requestURL, device));
		} else {
			HeldJobPrintThread thread = new HeldJobPrintThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class HeldJobPrintThread extends PrinterPanelThread {
		public HeldJobPrintThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		@Override
		public void run() {
			this.resultCode = PrinterPanelController.this.heldJobPrint(requestIP, requestURL, device);
		}
	}

	// **** Held Job Details Page ****
	@RequestMapping("/held_job_detail_print/button")
	private String held_job_detail_print_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		// Prints a document.
		if (!Util.Constants.processingHeldJobDetailPrint) {
			if (Util.Constants.changePrintJobSettings) {
				ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex);
				return printerPanelReturn(requestURL, device,
					heldJobDetailPrint(requestIP, requestURL, String.valueOf(heldPrintJob.settings.copies), String.valueOf(heldPrintJob.settings.duplex),
						String.valueOf(heldPrintJob.settings.grayscale.booleanValue() == false), device));
			} else {
				return printerPanelReturn(requestURL, device, heldJobDetailPrint(requestIP, requestURL, null, null, null, device));
			}
		} else {
			HeldJobDetailPrintThread thread = null;
			if (Util.Constants.changePrintJobSettings) {
				ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex);
				thread = new HeldJobDetailPrintThread(requestIP, requestURL, String.valueOf(heldPrintJob.settings.copies), String.valueOf(heldPrintJob.settings.duplex),
					String.valueOf(heldPrintJob.settings.grayscale.booleanValue() == false), device);
			} else {
				thread = new HeldJobDetailPrintThread(requestIP, requestURL, null, null, null, device);
			}
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class HeldJobDetailPrintThread extends PrinterPanelThread {
		String copies = null;
		String duplexMode = null;
		String colorMode = null;

		public HeldJobDetailPrintThread(String requestIP, String requestURL, String copies, String duplexMode, String colorMode, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.copies = copies;
			this.duplexMode = duplexMode;
			this.colorMode = colorMode;
			this.device = device;
		}

		@Override
		public void run() {
			this.resultCode = PrinterPanelController.this.heldJobDetailPrint(requestIP, requestURL, copies, duplexMode, colorMode, device);
		}
	}

	// for v22
	@RequestMapping("/held_job_detail_print_v22/button")
	private String held_job_detail_print_button(
		HttpServletRequest request,
		@RequestParam("copies") String copies,
		@RequestParam("pages") String pages,
		@RequestParam("duplexMode") String duplexMode,
		@RequestParam("colorMode") String colorMode) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		String selectedJobsIndices = makeSelectedJobsIndices(device.deviceCommon1.heldPrintJobs, false);
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
		{
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		}
		else
		{
			heldJobSetSelection(device, selectedJobsIndices);
		}

		// Prints a document.
		if (!Util.Constants.processingHeldJobDetailPrintV22) {
			return printerPanelReturn(requestURL, device,
				heldJobDetailPrintV22(requestIP, requestURL, copies, duplexMode, colorMode, true, device));
		} else {
			HeldJobDetailPrintV22Thread thread = new HeldJobDetailPrintV22Thread(requestIP, requestURL, copies, duplexMode, colorMode, true, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class HeldJobDetailPrintV22Thread extends PrinterPanelThread {
		String copies = null;
		String duplexMode = null;
		String colorMode = null;
		Boolean refresh_job = false;

		public HeldJobDetailPrintV22Thread(String requestIP, String requestURL, String copies, String duplexMode, String colorMode, Boolean refresh_job, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.copies = copies;
			this.duplexMode = duplexMode;
			this.colorMode = colorMode;
			this.refresh_job = refresh_job;
			this.device = device;
		}

		@Override
		public void run() {
			this.resultCode = PrinterPanelController.this.heldJobDetailPrintV22(requestIP, requestURL, copies, duplexMode, colorMode, refresh_job, device);
		}
	}

	@RequestMapping("/held_job_detail_print_update_release_v22")
	private String held_job_detail_print_update_release_v22(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		// release a held print job
		return printerPanelReturn(requestURL, device, heldJobDetailPrintUpdateRelease(requestIP, requestURL, device));
	}

	@RequestMapping("/held_job_detail_cancel/button")
	private String held_job_detail_cancel_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		// Cancels a document.
		if (!Util.Constants.processingHeldJobDetailCancel) {
			return printerPanelReturn(requestURL, device, heldJobDetailCancel(requestIP, requestURL, device));
		} else {
			HeldJobDetailCancelThread thread = new HeldJobDetailCancelThread(requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class HeldJobDetailCancelThread extends PrinterPanelThread {
		public HeldJobDetailCancelThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		@Override
		public void run() {
			this.resultCode = PrinterPanelController.this.heldJobDetailCancel(requestIP, requestURL, device);
		}
	}

	// for v22
	@RequestMapping("/held_job_detail_cancel_v22/button")
	private String held_job_detail_cancel_v22_button(HttpServletRequest request, ModelMap map) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		String selectedJobsIndices = makeSelectedJobsIndices(device.deviceCommon1.heldPrintJobs, false);
		if ( -1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()) )
		{
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		}
		else
		{
			heldJobSetSelection(device, selectedJobsIndices);
		}
		
		// Cancels a document.
		if (!Util.Constants.processingHeldJobDetailCancelV22) {
			return printerPanelReturn(requestURL, device, heldJobDetailCancelV22(requestIP, requestURL, true, device));
		} else {
			HeldJobDetailCancelV22Thread thread = new HeldJobDetailCancelV22Thread(requestIP, requestURL, true, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}

	class HeldJobDetailCancelV22Thread extends PrinterPanelThread {
		Boolean refresh_job;

		public HeldJobDetailCancelV22Thread(String requestIP, String requestURL, Boolean refresh_job, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.refresh_job = refresh_job;
			this.device = device;
		}

		@Override
		public void run() {
			this.resultCode = PrinterPanelController.this.heldJobDetailCancelV22(requestIP, requestURL, refresh_job, device);
		}
	}

	@RequestMapping("/held_job_detail_reset_to_original/button")
	private String held_job_detail_reset_to_original_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor);
			String xForwardedForList[] = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		request.getMethod();

		// Check Device
		Device device;
		synchronized (lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		// Search index and reset the document's settings.
		Integer index = device.deviceCommon1.heldJobIndex;
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
		ServerConnectionTypes.HeldPrintJob heldPrintJob = heldPrintJobs.get(index);
		// Set Copies, Duplex, Grayscale, AccountId, AccountName to the original settings
		if (heldPrintJob.originalSettings != null) {
			heldPrintJob.settings = new ServerConnectionTypes.Settings(heldPrintJob.originalSettings);
		}
		heldPrintJob.accountId = null;
		heldPrintJob.accountName = null;
		if (heldPrintJob.settings.account != null && heldPrintJob.settings.account.sharedAccount != null && heldPrintJob.settings.account.sharedAccount.accountId != null) {
			// If shared Account are used.
			device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
			device.deviceCommon1.transactionSharedAccountId = heldPrintJob.settings.account.sharedAccount.accountId;
			// if My Personal Account
			if (heldPrintJob.settings.account.sharedAccount.accountId.equals("")) {
				heldPrintJob.accountId = "";
				heldPrintJob.accountName = device.messageSource.getMessage("my_personal_account");
			} else {
				heldPrintJob.accountId = device.deviceCommon1.transactionSharedAccountId;
				if (Util.ResultCode.SUCCESS == device.getSharedAccountById(device.deviceCommon1.username, heldPrintJob.accountId) ) {
					device.deviceCommon1.transactionSharedAccountName = device.deviceCommon1.sharedAccountGetResult.getFullAccountName();
				} else {
					Util.loggerRemarkError(logger, requestIP, "Fail in getSharedAccountById");
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
					return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT);
				}
				heldPrintJob.accountName = device.deviceCommon1.transactionSharedAccountName;
			}
			if (heldPrintJob.accountName == null) {
				heldPrintJob.accountId = null;
				heldPrintJob.accountName = device.messageSource.getMessage("select_an_account");
			}
		} else {
			// if Select An Account
			heldPrintJob.accountId = null;
			heldPrintJob.accountName = device.messageSource.getMessage("select_an_account");
		}
		heldPrintJob.serverUpdated = false;
		device.deviceCommon1.heldPrintJobs.set(index, heldPrintJob);
		return printerPanelReturn(requestURL, device, Util.ResultCode.SUCCESS);
	}

	class HeldJobThread extends PrinterPanelThread {
		Boolean refreshJob;
		public HeldJobThread(String requestIP, String requestURL, Boolean refreshJob, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.refreshJob = refreshJob;
			this.device = device;
		}

		@Override
		public void run() {
			resultCode = heldJob(requestIP, requestURL, refreshJob, device);
		}
	}

	//********** Detail **********

	@RequestMapping({"/held_job_detail_v22_back", "/held_job_detail_v22_logout"})
	private String held_job_detail_back(
			HttpServletRequest request,
			@RequestParam(value = "copies", required = true) String copies,
			@RequestParam(value = "pages", required = true) String pages,
			@RequestParam(value = "duplexMode", required = true) String duplexMode,
			@RequestParam(value = "colorMode", required = true) String colorMode,
			ModelMap modelMap) {

		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		{
			String xForwardedFor = Util.getForwardedFor(request);

			if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
				Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

				String[] x_forwarded_for_list = xForwardedFor.split(",");
				requestIP = x_forwarded_for_list[0];
			}
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		Device device;

		DeviceManager deviceManager = DeviceManager.getInstance();

		synchronized (lock) {
			if ((device = deviceManager.getDeviceInstance(request, requestIP)) == null) {
				return unexpectedError(request);
			}
		}

		Integer index = device.deviceCommon1.heldJobIndex;
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
		ServerConnectionTypes.HeldPrintJob heldPrintJob = heldPrintJobs.get(index);

		if (!pages.equals("NOT_EDITABLE"))
			heldPrintJob.pages = Integer.valueOf(pages);
		if (!copies.equals("NOT_EDITABLE"))
			heldPrintJob.settings.copies = Integer.valueOf(copies);
		if (!duplexMode.equals("NOT_EDITABLE"))
			heldPrintJob.settings.duplex = Boolean.valueOf(duplexMode);
		if (!colorMode.equals("NOT_EDITABLE"))
			heldPrintJob.settings.grayscale = ! Boolean.valueOf(colorMode);
		//********** update the print job settings if indicated to do that **********

		if (device.deviceCommon1.heldPrintJobSettingsRequest == null) {
			device.deviceCommon1.heldPrintJobSettingsRequest = new ServerConnectionTypes.HeldPrintJobSettingsRequest();
		}
		ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
		HeldPrintJobSettingsRequestResultCode heldPrintJobSettingsRequestResultCode = heldJobDetailParamSet(requestIP, requestURL, settingsRequest, copies, duplexMode, colorMode, device);
		if (heldPrintJobSettingsRequestResultCode.resultCode != Util.ResultCode.SUCCESS) {
			return printerPanelReturn(requestURL, device, heldPrintJobSettingsRequestResultCode.resultCode);
		}
		device.deviceCommon1.heldPrintJobSettingsRequest = heldPrintJobSettingsRequestResultCode.settingsRequest;

		Util.ResultCode resultCode = updateHeldPrintOneJob(requestIP, requestURL, heldPrintJob.printJobId, index, heldPrintJobSettingsRequestResultCode.settingsRequest, device);

		if (resultCode != Util.ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("unabled_to_modify_the_print_job_settings");
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
			return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
		}

		ArrayList<String> jobIds = new ArrayList<String>();
		jobIds.add(heldPrintJob.printJobId);

		ResultRestfulHeldPrintJobsCost resultRestfulHeldPrintJobsCost = null;

		ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCost = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost(settingsRequest);
		resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCost, device);
		if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
			return printerPanelReturn(requestURL, device, resultRestfulHeldPrintJobsCost.resultCode);
		}

		heldPrintJob.cost = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
		heldPrintJob.save = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;

		device.deviceCommon1.heldPrintJobs.set(index, heldPrintJob);

		//********** make selected jobs indices **********

		String selectedJobsIndices = makeSelectedJobsIndices(device.deviceCommon1.heldPrintJobs, false);

		//********** make page range of held jobs list **********

		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		} else {
			heldJobSetSelection(device, selectedJobsIndices);
		}

		if (requestURL.equals("/epson-ops-papercut/held_job_detail_v22_back")) {
			if (! Util.Constants.processingHeldJob) {
				return printerPanelReturn(requestURL, device, heldJob(requestIP, requestURL, true, device));
			} else {
				HeldJobThread thread = new HeldJobThread(requestIP, requestURL, true, device);
				return executeThread(requestIP, requestURL, device, thread);
			}
		}
		return printerPanelReturn(requestURL, device, logout(requestIP, requestURL, device, deviceManager));
	}

	@RequestMapping({"/held_job_clear_back"})
	private String held_job_clear_back(
			HttpServletRequest request) {

		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		{
			String xForwardedFor = Util.getForwardedFor(request);

			if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
				Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

				String[] x_forwarded_for_list = xForwardedFor.split(",");
				requestIP = x_forwarded_for_list[0];
			}
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		Device device;

		synchronized (lock) {
			DeviceManager deviceManager = DeviceManager.getInstance();
			if ((device = deviceManager.getDeviceInstance(request, requestIP)) == null) {
				return unexpectedError(request);
			}
		}
		device.deviceCommon1.heldPrintJobs = null;

		return printerPanelReturn(requestURL, device, Util.ResultCode.SUCCESS);
	}

	//********** Copier **********

	@RequestMapping({"/copier/button"})
	private String copier_button(
			HttpServletRequest request) {

		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		{
			String xForwardedFor = Util.getForwardedFor(request);

			if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
				Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

				String[] x_forwarded_for_list = xForwardedFor.split(",");
				requestIP = x_forwarded_for_list[0];
			}
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		Device device;

		synchronized (lock) {
			DeviceManager deviceManager = DeviceManager.getInstance();
			if ((device = deviceManager.getDeviceInstance(request, requestIP)) == null) {
				return unexpectedError(request);
			}
		}

		if (device.deviceCommon1.getIntegratedScanningEnabled() && device.deviceCommon1.selectedFunction == Util.ProvidedFunction.Scan) {
			return printerPanelReturn(requestURL, device, Util.ResultCode.SCAN_ACTIONS);
		}

		if (device.deviceCommon1.selectedFunction == Util.ProvidedFunction.HeldJobDetailSelectAccount) {
			Integer index = device.deviceCommon1.heldJobIndex;
			List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
			ServerConnectionTypes.HeldPrintJob heldPrintJob = heldPrintJobs.get(index);

			heldPrintJob.accountId = device.deviceCommon1.transactionSharedAccountId;
			if (heldPrintJob.accountId.equals("")) {
				heldPrintJob.accountName = device.messageSource.getMessage("my_personal_account");
			} else {
				heldPrintJob.accountName = device.deviceCommon1.transactionSharedAccountName;
			}
			heldPrintJob.serverUpdated = false;
			device.deviceCommon1.heldPrintJobs.set(index, heldPrintJob);

			return printerPanelReturn(requestURL, device, Util.ResultCode.HELD_JOB_DETAIL_ACCOUNT);
		}
		if (device.deviceCommon1.selectedFunction == Util.ProvidedFunction.Print) {
			return printerPanelReturn(requestURL, device, Util.ResultCode.HELD_JOB_DOC);
		}
		if (device.deviceCommon1.selectedFunction == Util.ProvidedFunction.SelectedPrint) {
			return printerPanelReturn(requestURL, device, Util.ResultCode.HELD_JOB_SELECTED_PRINT);
		}

		if (! Util.Constants.processingDisplayNative) {	// only processing display, no processing display native
			return printerPanelReturn(requestURL, device, copier(request, requestIP, requestURL, device));
		} else {	// processing display and processing display native
			Util.ResultCode result = copier(request, requestIP, requestURL, device);
			if (result == Util.ResultCode.SUCCESS) {
				return printerPanelReturn(requestURL, device, Util.ResultCode.PROCESSING);
			} else {
				return printerPanelReturn(requestURL, device, result);
			}
		}
	}

	//********** PrintAll **********

	@RequestMapping(value = {"/held_job_print_all/button"})
	private String held_print_all_button(
			HttpServletRequest request) {

		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		{
			String xForwardedFor = Util.getForwardedFor(request);

			if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
				Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

				String[] x_forwarded_for_list = xForwardedFor.split(",");
				requestIP = x_forwarded_for_list[0];
			}
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		Device device;

		synchronized (lock) {
			DeviceManager deviceManager = DeviceManager.getInstance();
			if ((device = deviceManager.getDeviceInstance(request, requestIP)) == null) {
				return unexpectedError(request);
			}
		}

		if (Util.Constants.changePrintJobSettings) {
			String selectAllState = "true";
			String selectGrayscaleState = "false";
			String selectDuplexState = "false";

			List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
			String selectedJobsIndices = makeSelectedJobsIndices(heldPrintJobs, true);

			if (selectedJobsIndices.equals("")) {
				return printerPanelReturn(requestURL, device, Util.ResultCode.HELD_JOB_PRINT_BUTTON);
			}
			device.deviceCommon1.heldJobSelectAllState = selectAllState;
			device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
			device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;
			device.deviceCommon1.heldJobPageNumber = 1;

			if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
				selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
			} else {
				heldJobSetSelection(device, selectedJobsIndices);
			}

			List<String> printJobIndicesString = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
			ArrayList<Integer> printJobIndices = new ArrayList<>();
			if (!printJobIndicesString.get(0).equals("")) {
				for (String string : printJobIndicesString) {
					printJobIndices.add(Integer.valueOf(string));
				}
			}
			for (int i = 0; i < heldPrintJobs.size(); i++) {
				heldPrintJobs.get(i).selected_job = false;
			}
			Boolean account_needed = false;
			for (Integer i : printJobIndices) {
				heldPrintJobs.get(i).selected_job = true;
				if (heldPrintJobs.get(i).accountId == null)
					account_needed = true;
			}
			if (account_needed) {
				return printerPanelReturn("/epson-ops-papercut/held_job_select_account/button", device, Util.ResultCode.HELD_JOB_PRINT_BUTTON);
			}

			if (! Util.Constants.processingHeldJobPrintSelected) {
				return printerPanelReturn(requestURL, device, heldJobPrintSelected(device, requestIP, requestURL));
			} else {
				HeldJobPrintSelectedThread thread = new HeldJobPrintSelectedThread(device, requestIP, requestURL);
				return executeThread(requestIP, requestURL, device, thread);
			}
		} else {
			if (! Util.Constants.processingHeldJobPrintAll) {
				return printerPanelReturn(requestURL, device, heldJobPrintAll(requestIP, requestURL, device));
			} else {
				HeldJobPrintAllThread thread = new HeldJobPrintAllThread(requestIP, requestURL, device);
				return executeThread(requestIP, requestURL, device, thread);
			}
		}
	}

	private String makeSelectedJobsIndices(List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs, Boolean selectAll) {
		String selectedJobsIndices = "";
		for (int i = 0; i < heldPrintJobs.size(); i++) {
			if ((heldPrintJobs.get(i).selected_job) || selectAll) {
				selectedJobsIndices = selectedJobsIndices + String.valueOf(i) + ",";
			}
		}
		return selectedJobsIndices;
	}

	class HeldJobPrintAllThread extends PrinterPanelThread {
		public HeldJobPrintAllThread(String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		@Override
		public void run() {
			resultCode = heldJobPrintAll(requestIP, requestURL, device);
		}
	}

	@RequestMapping(value = {"/held_job_print_selected/button"}, method = RequestMethod.POST)
	private String held_print_selected_button(HttpServletRequest request,
			@RequestParam(value = "selectAllState", required = true) String selectAllState,
			@RequestParam(value = "selectGrayscaleState", required = true) String selectGrayscaleState,
			@RequestParam(value = "selectDuplexState", required = true) String selectDuplexState,
			@RequestParam(value = "selectedJobsIndices", required = true) String selectedJobsIndices) {
		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		{
			String xForwardedFor = Util.getForwardedFor(request);

			if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
				Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

				String[] x_forwarded_for_list = xForwardedFor.split(",");
				requestIP = x_forwarded_for_list[0];
			}
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		Device device;

		synchronized (lock) {
			DeviceManager deviceManager = DeviceManager.getInstance();
			if ((device = deviceManager.getDeviceInstance(request, requestIP)) == null) {
				return unexpectedError(request);
			}
		}
		if (selectedJobsIndices.equals("")) {
			return printerPanelReturn(requestURL, device, Util.ResultCode.HELD_JOB_PRINT_BUTTON);
		}
		device.deviceCommon1.heldJobSelectAllState = selectAllState;
		device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
		device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;

		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		} else {
			heldJobSetSelection(device, selectedJobsIndices);
		}
		List<String> printJobIndicesString = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
		ArrayList<Integer> printJobIndices = new ArrayList<>();
		if (!printJobIndicesString.get(0).equals("")) {
			for (String string : printJobIndicesString) {
				printJobIndices.add(Integer.valueOf(string));
			}
		}
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
		for (int i = 0; i < heldPrintJobs.size(); i++) {
			heldPrintJobs.get(i).selected_job = false;
		}
		Boolean account_needed = false;
		for (Integer i : printJobIndices) {
			heldPrintJobs.get(i).selected_job = true;
			if (heldPrintJobs.get(i).accountId == null)
				account_needed = true;
		}
		if (account_needed) {
			return printerPanelReturn("/epson-ops-papercut/held_job_select_account/button", device, Util.ResultCode.HELD_JOB_PRINT_BUTTON);
		}

		if (! Util.Constants.processingHeldJobPrintSelected) {
			return printerPanelReturn(requestURL, device, heldJobPrintSelected(device, requestIP, requestURL));
		} else {
			HeldJobPrintSelectedThread thread = new HeldJobPrintSelectedThread(device, requestIP, requestURL);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}
	class HeldJobPrintSelectedThread extends PrinterPanelThread {
		public HeldJobPrintSelectedThread(Device device, String requestIP, String requestURL) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}

		@Override
		public void run() {
			resultCode = heldJobPrintSelected(device, requestIP, requestURL);
		}
	}
	//********** CancelSelected **********

	@RequestMapping(value = {"/held_job/trash_button"}, method = RequestMethod.POST)
	private String held_job_cancel_selected(HttpServletRequest request,
			@RequestParam(value = "selectAllState", required = true) String selectAllState,
			@RequestParam(value = "selectGrayscaleState", required = true) String selectGrayscaleState,
			@RequestParam(value = "selectDuplexState", required = true) String selectDuplexState,
			@RequestParam(value = "selectedJobsIndices", required = true) String selectedJobsIndices) {

		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		{
			String xForwardedFor = Util.getForwardedFor(request);

			if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
				Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);

				String[] x_forwarded_for_list = xForwardedFor.split(",");
				requestIP = x_forwarded_for_list[0];
			}
		}

		String method = request.getMethod();

		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		Device device;

		synchronized (lock) {
			DeviceManager deviceManager = DeviceManager.getInstance();
			if ((device = deviceManager.getDeviceInstance(request, requestIP)) == null) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.heldJobSelectAllState = selectAllState;
		device.deviceCommon1.heldJobSelectGrayscaleState = selectGrayscaleState;
		device.deviceCommon1.heldJobSelectDuplexState = selectDuplexState;

		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			selectedJobsIndices = heldJobUpdateSelectionPageType100(device, selectedJobsIndices);
		} else {
			heldJobSetSelection(device, selectedJobsIndices);
		}
		if (! Util.Constants.processingHeldJobCancelSelected) {
			return printerPanelReturn(requestURL, device, heldJobCancelSelected(requestIP, requestURL, selectedJobsIndices, device));
		} else {
			HeldJobCancelSelectedThread thread = new HeldJobCancelSelectedThread(requestIP, requestURL, selectedJobsIndices, device);
			return executeThread(requestIP, requestURL, device, thread);
		}
	}
	class HeldJobCancelSelectedThread extends PrinterPanelThread {
		String selectedJobsIndices = null;
		public HeldJobCancelSelectedThread(String requestIP, String requestURL, String selectedJobsIndices, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
			this.selectedJobsIndices = selectedJobsIndices;
		}

		@Override
		public void run() {
			resultCode = heldJobCancelSelected(requestIP, requestURL, selectedJobsIndices, device);
		}
	}

    @RequestMapping(value = {"/select_account/button", "/device_function/button", "/held_job_detail_select_account_step/button", "/held_job_select_account"})
    private String select_account(HttpServletRequest request) {
        String requestURL = request.getRequestURI();
        String requestIP = request.getRemoteAddr();

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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

        String xForwardedFor = Util.getForwardedFor(request);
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


	// scan action Button
	@RequestMapping(value={"/scan_actions/button", "/scan_actions/right_arrow/button", "/scan_actions/left_arrow/button", "/scan_details/back", "/scan_details/scan_new_document"})
	private String scan_actions_button(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}

		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		{
			if (requestURL.equals("/epson-ops-papercut/scan_actions/button")) {
				device.deviceCommon1.scanActionsPageNumber = 0;
			} else if (requestURL.equals("/epson-ops-papercut/scan_actions/right_arrow/button")) {
				device.deviceCommon1.scanActionsPageNumber = device.deviceCommon1.scanActionsPageNumber + 1;
				return printerPanelReturn(requestURL, device, scanActionsButton(requestIP, requestURL, device));
			} else if (requestURL.equals("/epson-ops-papercut/scan_actions/left_arrow/button")) {
				device.deviceCommon1.scanActionsPageNumber = device.deviceCommon1.scanActionsPageNumber - 1;
				return printerPanelReturn(requestURL, device, scanActionsButton(requestIP, requestURL, device));
			} else if (requestURL.equals("/epson-ops-papercut/scan_details/back")) {
				// do nothing
			} else if (requestURL.equals("/epson-ops-papercut/scan_details/scan_new_document")) {
				// do nothing
			} else {
				// NOP
			}
		}

		if (Util.Constants.processingScanActions == false) {
			return printerPanelReturn(requestURL, device, scanActionsButton(requestIP, requestURL, device));
		} else {
			ScanActionsButtonThread scanActionsButtonThread = new ScanActionsButtonThread(request, requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, scanActionsButtonThread);
		}

	}
	class ScanActionsButtonThread extends PrinterPanelThread {
		public ScanActionsButtonThread(HttpServletRequest request, String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}
		
		@Override
		public void run() {			
			resultCode = PrinterPanelController.this.scanActionsButton(requestIP, requestURL, device);
		}
	}

	// scan action Item Button
	@RequestMapping("/scan_actions/item/*")
	private String scan_actions_item_button(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		if (Util.Constants.processingScanActions == false) {
			Integer index = Util.getStringTailIndex(requestURL);
			return printerPanelReturn(requestURL, device, scanActionsItemButton(requestIP, requestURL, device, index));
		} else {
			ScanActionsItemButtonThread scanActionsItemButtonThread = new ScanActionsItemButtonThread(request, requestIP, requestURL, device);
			return executeThread(requestIP, requestURL, device, scanActionsItemButtonThread);
		}
		
	}
	class ScanActionsItemButtonThread extends PrinterPanelThread {
		public ScanActionsItemButtonThread(HttpServletRequest request, String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}
		
		@Override
		public void run() {
			Integer index = Util.getStringTailIndex(requestURL);
			resultCode = PrinterPanelController.this.scanActionsItemButton(requestIP, requestURL, device, index);
		}
	}

	// scan details input
	@RequestMapping("/scan_details/input")
	private String scan_details_input(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		if (Util.Constants.emulationScanSimulate) {
			return printerPanelReturn(requestURL, device, Util.ResultCode.TEST_SCAN_SIMULATE);
		}

		// scan_details/input
		String input_2 = request.getParameter("input_2");
		String input_3 = request.getParameter("input_3");
		String validateMessage_subject;
		String validateMessage_filename;
		
		device.deviceCommon1.promptMorePage = true;
		if (Util.Constants.promptForMorePages) {
			// enable or disable
			String promptMorePage = request.getParameter("promptMorePage");
			if (promptMorePage == null || promptMorePage.equalsIgnoreCase("on") == false) {
				device.deviceCommon1.promptMorePage = false;
			}
		}
		
		HashMap<String, Object> scanAction;
		String type;
		scanAction = (HashMap<String, Object>)device.deviceCommon1.integratedScanActionDetails.get("scanAction");
		device.deviceCommon1.integratedScanActionLabel = (String)scanAction.get("label");   // for title
		type = ((String)scanAction.get("type")).toLowerCase();
		Object[] fields = (Object[])scanAction.get("fields");
		if (type.indexOf("email") != -1) {
			HashMap<String, Object> map = null;
			for (int i=0; i<fields.length; i++) {
				if (fields[i] != null) {
					map = (HashMap<String, Object>)fields[i];
					String id = (String)map.get("id");
					if (id.indexOf("subject") != -1) {
						validateMessage_subject = Util.validateStringLength(device, "subject", input_2);
						if (validateMessage_subject != null) {
							device.deviceCommon1.displayMessage = validateMessage_subject;
							device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
							return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
						} else {
							if (input_2 != null && input_2.isEmpty() == false) {
								map.put("value", input_2);
							}
						}
					}
					if (id.indexOf("filename") != -1) {
						validateMessage_filename = Util.validateStringLength(device, "filename", input_3);
						if (validateMessage_filename != null) {
							device.deviceCommon1.displayMessage = validateMessage_filename;
							device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
							return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
						} else {
							if (input_3 != null && input_3.isEmpty() == false) {
								map.put("value", input_3);
							}
						}
					}
					if (id.equals("fax")) {
						validateMessage_subject = Util.validateStringLength(device, "fax_number", input_2);
						if (validateMessage_subject != null) {
							device.deviceCommon1.displayMessage = validateMessage_subject;
							device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
							return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
						} else {
							if (input_2 != null && input_2.isEmpty() == false) {
								map.put("value", input_2);
							}
						}
					}
				} else {
					break;
				}
			}
		} else if (type.indexOf("folder") != -1) {
			HashMap<String, Object> map = null;
			for (int i=0; i<fields.length; i++) {
				if (fields[i] != null) {
					map = (HashMap<String, Object>)fields[i];
					String id = (String)map.get("id");
					if (id.indexOf("filename") != -1) {
						validateMessage_filename = Util.validateStringLength(device, "filename", input_2);
						if (validateMessage_filename != null) {
							device.deviceCommon1.displayMessage = validateMessage_filename;
							device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
							return printerPanelReturn(requestURL, device, Util.ResultCode.ALERT_JUMP_URL);
						} else {
							if (input_2 != null && input_2.isEmpty() == false) {
								map.put("value", input_2);
							}
						}
					}
				} else {
					break;
				}
			}
		}
		
		// settings or start a scan
		String settingsButton = request.getParameter("settings_button");
		String startButton = request.getParameter("button_name");
		if (settingsButton != null && request.getParameter("settings_button").equals(device.messageSource.getMessage("settings"))) {
			requestURL = "/epson-ops-papercut/scan_details/settings/button";
			return printerPanelReturn(requestURL, device, Util.ResultCode.SUCCESS);
		} else if (startButton != null && request.getParameter("button_name").equals(device.messageSource.getMessage("start"))) {
			device.deviceCommon1.processingWithStringTitle = device.deviceCommon1.integratedScanActionLabel;
			device.deviceCommon1.processingWithStringString = device.messageSource.getMessage("scanning");
			if (Util.Constants.processingScanStart == false) {
				return printerPanelReturn(requestURL, device, startScan(requestIP, requestURL, device));
			} else {
				StartScanThread startScanThread = new StartScanThread(request, requestIP, requestURL, device);
				return executeThreadWithString(requestIP, requestURL, device, startScanThread);
			}
		} else {
			requestURL = "/epson-ops-papercut/scan_settings/back";
			return printerPanelReturn(requestURL, device, Util.ResultCode.SUCCESS);
		}
	}

	// scan settings input
	@RequestMapping("/scan_settings/input")
	private String scan_settings_input(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		device.deviceCommon1.processingWithStringTitle = device.deviceCommon1.integratedScanActionLabel;
		device.deviceCommon1.processingWithStringString = device.messageSource.getMessage("scanning");
		if (Util.Constants.processingScanStart == false) {
			return printerPanelReturn(requestURL, device, startScan(requestIP, requestURL, device));
		} else {
			StartScanThread startScanThread = new StartScanThread(request, requestIP, requestURL, device);
			return executeThreadWithString(requestIP, requestURL, device, startScanThread);
		}
	}
	class StartScanThread extends PrinterPanelThread {
		public StartScanThread(HttpServletRequest request, String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}
		
		@Override
		public void run() {
			resultCode = PrinterPanelController.this.startScan(requestIP, requestURL, device);
		}
	}

	// scan setting Item Button
	@RequestMapping("/scan_settings/item/*/*")
	private String scan_settings_item_button(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		String method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		Util.getStringTailIndex(requestURL);
		Util.getStringTailIndex(Util.getStringExceptForTailIndexString(requestURL));
		Integer index1;
		Integer index2;
		String optionsString = null;
		index2 = Util.getStringTailIndex(requestURL);
		index1 = Util.getStringTailIndex(Util.getStringExceptForTailIndexString(requestURL));
		switch (index1) {
		case 1:
			optionsString = "scan-duplex";
			break;
		case 2:
			optionsString = "scan-file-type";
			break;
		case 3:
			optionsString = "scan-orientation";
			break;
		case 4:
			optionsString = "scan-dpi";
			break;
		case 5:
			optionsString = "scan-paper-size";
			break;
		case 6:
			optionsString = "scan-color-mode";
			break;
		default:
			break;
		}
		setIntegratedScanSettingsIndexedSelection(device, optionsString, index2);
		requestURL = "/epson-ops-papercut/scan_settings/item";
		return printerPanelReturn(requestURL, device, Util.ResultCode.SUCCESS);
	}

	// scan page finish
	@RequestMapping("/scan_page_finish/*")
	private String scan_page_finish(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		return printerPanelReturn(requestURL, device, accountConfirmation(request, requestIP, requestURL, device));
	}

	// scan job finish Button
	@RequestMapping(value={"/scan_job_finish", "/scan_job_finish/prompt_timeout"})
	private String scan_job_finish(HttpServletRequest request, @RequestParam(value="resultcode") String resultcode[]) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);
		Util.ResultCode result = Util.ResultCode.values()[Integer.valueOf(resultcode[0]).intValue()];
		
		DeviceManager deviceManager;
		Device device = null;
		deviceManager = DeviceManager.getInstance();
		synchronized(lock) {
			device = DeviceManager.getInstance().getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		if (requestURL.equals("/epson-ops-papercut/scan_job_finish")) {
			return printerPanelReturn(requestURL, device, result);
		} else if (requestURL.equals("/epson-ops-papercut/scan_job_finish/prompt_timeout")) {
			if (result == Util.ResultCode.SUCCESS) {
				return printerPanelReturn(requestURL, device, logout(requestIP, requestURL, device, deviceManager));
			} else {
				return printerPanelReturn(requestURL, device, result);
			}
		} else {
			return printerPanelReturn(requestURL, device, result);
		}
	}

	// scan more page update
	@RequestMapping(value={"/scan_more/update/*"})
	private String scan_more(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}
		
		device.deviceCommon1.scanByFlatbedThroughScanMore = true;
		return printerPanelReturn(Util.getStringExceptForTailIndexString(requestURL), device, Util.ResultCode.SCAN_MORE_UPDATE);
	}
	// scan more page Button
	@RequestMapping(value={"/scan_more/button"})
	private String scan_more_button(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.processingWithStringTitle = device.deviceCommon1.integratedScanActionLabel;
		device.deviceCommon1.processingWithStringString = device.messageSource.getMessage("scanning");
		if (Util.Constants.processingScanStart == false) {
			return printerPanelReturn(requestURL, device, scanMore(requestIP, requestURL, device));
		} else {
			ScanMoreThread scanMoreThread = new ScanMoreThread(request, requestIP, requestURL, device);
			return executeThreadWithString(requestIP, requestURL, device, scanMoreThread);
		}
	}
	class ScanMoreThread extends PrinterPanelThread {
		public ScanMoreThread(HttpServletRequest request, String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}
		
		@Override
		public void run() {
			resultCode = PrinterPanelController.this.scanMore(requestIP, requestURL, device);
		}
	}

	// send scan Button
	@RequestMapping(value={"/send_scan/button", "/send_scan/prompt_timeout", "/send_scan/scan_new_document"})
	private String send_scan(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = Util.getForwardedFor(request);
		if (xForwardedFor != null && xForwardedFor.isEmpty() == false) {
			Util.loggerRemarkInfo(logger, requestIP, "http header address:" + xForwardedFor);
			String[] xForwardedForList = xForwardedFor.split(",");
			requestIP = xForwardedForList[0];
		}
		
		method = request.getMethod();
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

		DeviceManager deviceManager;
		Device device = null;
		synchronized(lock) {
			deviceManager = DeviceManager.getInstance();
			device = deviceManager.getDeviceInstance(request, requestIP);
			if (device == null) {
				return unexpectedError(request);
			}
		}

		device.deviceCommon1.scanNewDocument = false;
		if (requestURL.equals("/epson-ops-papercut/send_scan/button")) {
			device.deviceCommon1.sendScanByButton = true;
		} else if (requestURL.equals("/epson-ops-papercut/send_scan/prompt_timeout")) {
		} else if (requestURL.equals("/epson-ops-papercut/send_scan/scan_new_document")) {
			device.deviceCommon1.scanNewDocument = true;
		}
		
		device.deviceCommon1.processingWithStringTitle = device.deviceCommon1.integratedScanActionLabel;
		device.deviceCommon1.processingWithStringString = "";   // only icon
		if (Util.Constants.waitingSendScan == false) {
			return printerPanelReturn(requestURL, device, sendScan(requestIP, requestURL, device));
		} else {
			SendScanThread sendScanThread = new SendScanThread(request, requestIP, requestURL, device);
			return executeThreadWatingNextPage(requestIP, requestURL, device, sendScanThread);
		}
	}
	class SendScanThread extends PrinterPanelThread {
		public SendScanThread(HttpServletRequest request, String requestIP, String requestURL, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}
		
		@Override
		public void run() {
			resultCode = PrinterPanelController.this.sendScan(requestIP, requestURL, device);
		}
	}

	private ResultCode startScan(String requestIP, String requestURL, Device device) {
		Util.loggerRemarkInfo(logger, requestIP, "startScan"); // Debug

		// scanAction must be present as a HashMap. Only its fields and settings are passed to the
		// scan.
		HashMap<String, Object> userParams = new HashMap<String, Object>(); // IntegratedScan 
		userParams.put(
				"fields",
				((HashMap<String, Object>)device.deviceCommon1.integratedScanActionDetails.get("scanAction")).get("fields"));
		userParams.put(
				"settings",
				((HashMap<String, Object>)device.deviceCommon1.integratedScanActionDetails.get("scanAction")).get("settings"));
		// Per-job scan state is reset before starting, so values from a previous scan cannot leak
		// into this one.
		device.deviceCommon1.scanMorePageNumber = 0;
		device.deviceCommon1.scanCostGetResult = null;
		device.deviceCommon1.scanByFlatbedThroughScanMore = false;
		device.deviceCommon1.sendScanByButton = false;

		// IntegratedScan
		PrinterNotification printerNotification = PrinterNotification.getInstance();
		switch (printerNotification.startIntegratedScannig(device, userParams)) {
		case ERR_NOERROR:
			return ResultCode.PROCESSING_WITH_STRING_THREAD;
		// A PaperCut API error jumps back to the start page and sets no new message.
		case ERR_PAPERCUT_API:
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut";
			return ResultCode.ALERT_JUMP_URL;
		case ERR_DENY:
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
			return ResultCode.ALERT_JUMP_URL;
		case ERR_ADF_OUT:
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("place_document");
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
			return ResultCode.ALERT_JUMP_URL;
		case ERR_PAPER_JAM_ADF:
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("paper_jam");
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
			return ResultCode.ALERT_JUMP_URL;
		// Busy, device and parameter errors share one message and return to scan settings.
		case ERR_BUSY:
		case ERR_DEVICE:
		case ERR_PARAM:
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("scan_action_unavailable");
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
			return ResultCode.ALERT_JUMP_URL;
		case ERR_TICKET:
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_scan_ticket_parameters");
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_settings/back";
			return ResultCode.ALERT_JUMP_URL;
		// Any unlisted code falls back to the function menu with a generic error.
		default:
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("unexpected_error");
			device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
			return ResultCode.ALERT_JUMP_URL;
		}
	}

	private ResultCode sendScan(String requestIP, String requestURL, Device device) {
		// Answering NO to the continuation query ends the job. The response is only logged, and
		// SUCCESS is returned whatever it holds.
		NextactionPostData data = new NextactionPostData(scanquery.CONTINUATION, answer.NO);
		String resJson = EpsonHelloScanAPI.nextaction(requestIP, data);
		Util.loggerRemarkInfo(logger, requestIP, "nextaction NO =  :" + resJson);
		return ResultCode.SUCCESS; 
	}
	
	private ResultCode scanMore(String requestIP, String requestURL, Device device) {
		// Answering YES asks for more pages and returns the same code as a started scan. The
		// response is only logged.
		NextactionPostData data = new NextactionPostData(scanquery.CONTINUATION, answer.YES);
		String resJson = EpsonHelloScanAPI.nextaction(requestIP, data);
		Util.loggerRemarkInfo(logger, requestIP, "nextaction YES =  :" + resJson);
		return ResultCode.PROCESSING_WITH_STRING_THREAD; 
	}

	/**
	 * This only sets the device type and language. Registration happens in initializeDeviceCore2.
	 */
	private ResultCode initializeDeviceProcessing(HttpServletRequest request,
			String requestIP, String requestURL, Device device) {
		device.defineDeviceTypeAndSetLanguage();
		return ResultCode.PROCESSING;
	}

	/**
	 * Background and foreground initialization share the same core.
	 */
	private ResultCode initializeDeviceBackground(HttpServletRequest request,
			String requestIP, String requestURL, Device device) {
		return initializeDeviceCore2(request, requestIP, requestURL, device);
	}

	public ResultCode initializeDevice(HttpServletRequest request, String requestIP, String requestURL, Device device) {
		return initializeDeviceCore2(request, requestIP, requestURL, device);
	}

	/**
	 * Both IPv4 and IPv6 loopback, as well as the configured emulation IP, take the emulation
	 * path.
	 */
	private ResultCode initializeDeviceCore2(HttpServletRequest request, String requestIP, String requestURL, Device device) {
		// Real device or Emulator
		if (device.deviceCommon1.addressIP.equals("0:0:0:0:0:0:0:1") ||
				device.deviceCommon1.addressIP.equals("127.0.0.1") ||
				requestIP.equals(Util.Constants.emulationDeviceIp)) {
			return initializeDeviceCoreEmulation(request, requestIP, requestURL, device);
		} else {
			return initializeDeviceCoreRealDevice(request, requestIP, requestURL, device);
		}
	}

	private ResultCode paperCutRegisterDevice(HttpServletRequest request, String requestIP, String requestURL, String uniqueName, Device device) {
		DeviceManager deviceManager = DeviceManager.getInstance();
		// Registers the device with PaperCut and then pushes its configuration. Integrated
		// scanning or account selection at print release requires registering with capabilities.
		HashMap<String, Object> deviceIntegratedScanCapabilities = null;
		HashMap<String, Object> capa = null;

		// Neither integrated scanning nor account selection at print release
		if (!Util.Constants.integratedScanning && !Util.Constants.selectAccountAtPrintRelease) {
			// An empty ID is treated the same as null. Both mean the device is not yet registered,
			// and registration is skipped once an ID exists.
			if (device.deviceCommon1.deviceIDPaperCut == null	|| device.deviceCommon1.deviceIDPaperCut.equals("")) {
				// Register Device
				ResultCode resultCode = device.registerDevice(uniqueName, Util.Constants.defaultSupportingFunctions);
				// ERROR returns while leaving the device in the manager. Every other non-SUCCESS
				// result removes the device first. The same split recurs in every step below.
				if (ResultCode.ERROR == resultCode) {
					return resultCode;
				} else if (ResultCode.SUCCESS != resultCode) {
					// Remove Device
					deviceManager.removeDevice(device);
					return resultCode;
				}

				// Set Configuration
				resultCode = paperCutSetConfig(device);
				if (ResultCode.ERROR == resultCode) {
					return resultCode;
				} else if (ResultCode.SUCCESS != resultCode) {
					// Remove Device
					deviceManager.removeDevice(device);
					return resultCode;
				}
			}
			Util.loggerRemarkInfo(logger, requestIP, "deviceIDPaperCut:" + device.deviceCommon1.deviceIDPaperCut);
			return ResultCode.SUCCESS;
		} else {
			// IntegratedScan
			device.deviceCommon1.helloAccessToken = device.deviceCommon1.getAccessToken();
			// Call Scan Capability
			if (device.deviceCommon1.helloAccessToken != null) {
				deviceIntegratedScanCapabilities = getIntegratedScanCapabilities2(request, requestIP, requestURL, device);
			}
			// Without a token, or if the capability call returns null, registration still goes
			// ahead with the initial scan options.
			if (deviceIntegratedScanCapabilities == null) {
				capa = new HashMap<String, Object>();
				Util.setScanSettingInitialOption(capa);
			} else {
				capa = deviceIntegratedScanCapabilities;
			}

			// The flag is sent as a one-element list holding the string "TRUE" or "FALSE", not as
			// a boolean.
			ArrayList<Object> array = new ArrayList<Object>();
			if (Util.Constants.selectAccountAtPrintRelease) {
				array.add("TRUE");
				capa.put("select-account-at-print-release", array);
			} else {
				array.add("FALSE");
				capa.put("select-account-at-print-release", array);
			}

			// registerDeviceWithCapabilities
			ResultCode resultCode = device.registerDeviceWithCapabilities(uniqueName, capa);
			if (ResultCode.ERROR == resultCode) {
				return resultCode;
			} else if (ResultCode.SUCCESS != resultCode) {
				// Remove Device
				deviceManager.removeDevice(device);
				return resultCode;
			}

			// Set Configuration
			resultCode = paperCutSetConfig(device);
			if (ResultCode.ERROR == resultCode) {
				return resultCode;
			} else if (ResultCode.SUCCESS != resultCode) {
				// Remove Device
				deviceManager.removeDevice(device);
				return resultCode;
			}
			// ERROR_ACCESSTOKEN is returned only after registration and configuration succeed with
			// the default options, so the device stays registered.
			if (deviceIntegratedScanCapabilities == null) {
				return ResultCode.ERROR_ACCESSTOKEN;
			}

			Util.loggerRemarkInfo(logger, requestIP, "deviceIDPaperCut:" + device.deviceCommon1.deviceIDPaperCut);
			return ResultCode.SUCCESS;	
		}
	}

	private ResultCode paperCutSetConfig(Device device) {
		DeviceManager deviceManager = DeviceManager.getInstance();
		Map<String, Object> deviceSetConfigs = null;

		// Set Configuration
		if (Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) { // GENERIC_USER_ADD
			// The shared defaults are copied so the removals below never alter the constant map.
			deviceSetConfigs = new HashMap<>(Util.Constants.deviceSetConfigsGenericUserAdd);
			if (Util.Constants.convertAreaToSizeForCopy == false) {
				// If "convertAreaToSizeForCopy"==false, remove settings
				deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy");
				deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy_printed_area");
				deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy_paper_size");
				deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy_round");			
			}
		} else if (Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON) { // EPSON
			deviceSetConfigs = new HashMap<>(Util.Constants.deviceSetConfigsEpson);
			if (Util.Constants.convertAreaToSizeForCopy == false) {
				// If "convertAreaToSizeForCopy"==false, remove settings
				deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy");
				deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy_printed_area");
				deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy_paper_size");
				deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy_round");			
			}
		}
		// This stays null when the device type is neither GENERIC_USER_ADD nor EPSON. That case is
		// treated as a configuration error and the device is removed.
		if (deviceSetConfigs == null) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return ResultCode.ALERT;
		}
		ResultCode resultCode = device.setDeviceOwnConfig(device.deviceCommon1.deviceIDPaperCut, deviceSetConfigs);
		if (ResultCode.ERROR == resultCode) {
			return resultCode;
		} else if (resultCode != ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return resultCode;
		}
		return resultCode;
	}

	/**
	 * This reads global, device and other config in order, and stops at the first failure.
	 */
	private ResultCode paperCutGetConfig(Device device) {
		DeviceManager deviceManager = DeviceManager.getInstance();

		// Get Global Config
		ResultCode resultCode = device.getAllGlobalConfig();
		if (ResultCode.ERROR == resultCode) {
			return resultCode;
		} else if (resultCode != ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return resultCode;
		}
		Util.loggerRemarkInfo(logger, device.deviceCommon1.addressIP, "PaperCutVersion: " + device.deviceCommon1.getPaperCutVersion());

		// Get Device Config
		resultCode = device.getAllDeviceConfig(device.deviceCommon1.deviceIDPaperCut);
		if (ResultCode.ERROR == resultCode) {
			return resultCode;
		} else if (resultCode != ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return resultCode;
		}

		// Get Device Other Config
		resultCode = device.getDeviceOtherConfig();
		if (ResultCode.ERROR == resultCode) {
			return resultCode;
		} else if (resultCode != ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return resultCode;
		}

		// Compression Ratio
		device.deviceCommon1.compressionRatio = EpsonHelloConstants.ValidateAdvancedConfigValue(
				EpsonHelloConstants.scanparamPapeCut.COMPRESSION_RATIO, device.deviceCommon1.getCompressionRatio());
		resultCode = device.deviceCommon1.setCompressionRatio(device, device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.compressionRatio);
		// Only ERROR aborts here. Other non-SUCCESS results from storing the compression ratio are
		// ignored and SUCCESS is returned.
		if (ResultCode.ERROR == resultCode) {
			return resultCode;
		}

		return ResultCode.SUCCESS;
	}

	public ResultCode paperCutGetAllDeviceConfig(Device device) {
		DeviceManager deviceManager = DeviceManager.getInstance();

		// Get Device Config
		ResultCode resultCode = device.getAllDeviceConfig(device.deviceCommon1.deviceIDPaperCut);
		if (ResultCode.ERROR == resultCode) {
			return resultCode;
		} else if (resultCode != ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return resultCode;
		}

		return ResultCode.SUCCESS;
	}

	public ResultCode paperCutGetDeviceOtherConfig(Device device) {
		DeviceManager deviceManager = DeviceManager.getInstance();

		// Get Device Other Config
		ResultCode resultCode = device.getDeviceOtherConfig();
		// Unlike the other config steps, ERROR here also sets the error_config message, but the
		// device is still not removed.
		if (ResultCode.ERROR == resultCode) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			return resultCode;
		} else if (resultCode != ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			// Remove Device 
			deviceManager.removeDevice(device);
			return resultCode;
		}

		return ResultCode.SUCCESS;
	}

	private ResultCode initializeDeviceCoreEmulation(HttpServletRequest request, String requestIP, String requestURL, Device device) {
		DeviceManager deviceManager = DeviceManager.getInstance();
		Util.initializeLocalHostName();
		// Test Page
		if (Util.Constants.isDebug) {
			String uniqueName;
			// With emulationDeviceNumber 3 the name is "testDevice3". Both branches give
			// "testDevice1" for 1.
			if (Util.Constants.emulationDeviceNumber == 1) {
				uniqueName = "testDevice1";
			} else {
				uniqueName = "testDevice" + String.valueOf(Util.Constants.emulationDeviceNumber);
			}

			// The emulated device always reports this fixed version, which decides whether scan
			// cancel is enabled.
			String helloVersion = "1.1";	

			// usePrinterName overrides the numbered name.
			if (Util.Constants.usePrinterName) {
				uniqueName = "testPrinter";
			}

			// deviceID
			if (device.deviceCommon1.deviceIDPaperCut == null ||
					device.deviceCommon1.deviceIDPaperCut.equals("")) {
				// Register Device for PaperCut
				ResultCode resultCode = paperCutRegisterDevice(request, requestIP, requestURL, uniqueName, device);
				// A missing access token is tolerated here, because registration and configuration
				// have already completed. Setup goes on with the default scan options.
				if (resultCode == ResultCode.ERROR_ACCESSTOKEN || resultCode == ResultCode.SUCCESS) {
					;
				} else {
					return resultCode;
				}
			}

			// ScanCancelEnable
			device.deviceCommon1.scanCancelEnable = Util.getHelloSupportFunctionScanCancelEnable(helloVersion);

			// User Locale
			ResultCode resultCode = device.setUserLocale(device.deviceCommon1.deviceIDPaperCut, "en");
			if (ResultCode.ERROR == resultCode) {
				return resultCode;
			} else if (ResultCode.SUCCESS != resultCode) {
				deviceManager.removeDevice(device);
				return resultCode;
			}

			// Set Configuration
			Map<String, Object> deviceSetConfigs = null;
			if (Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD) { // GENERIC_USER_ADD
				deviceSetConfigs = new HashMap<>(Util.Constants.deviceSetConfigsGenericUserAdd);
				if (Util.Constants.convertAreaToSizeForCopy == false) {
					// If "convertAreaToSizeForCopy"==false, remove settings
					deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy");
					deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy_printed_area");
					deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy_paper_size");
					deviceSetConfigs.remove("ext-device.generic_user_add.convert_area_to_size_for_copy_round");			
				}
			} else if (Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON) { // EPSON
				deviceSetConfigs = new HashMap<>(Util.Constants.deviceSetConfigsEpson);
				if (Util.Constants.convertAreaToSizeForCopy == false) {
					// If "convertAreaToSizeForCopy"==false, remove settings
					deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy");
					deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy_printed_area");
					deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy_paper_size");
					deviceSetConfigs.remove("ext-device.epson.convert_area_to_size_for_copy_round");			
				}
			}
			if (deviceSetConfigs == null) {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
				// Remove Device 
				deviceManager.removeDevice(device);
				return ResultCode.ALERT;
			}
			resultCode = device.setDeviceOwnConfig(device.deviceCommon1.deviceIDPaperCut, deviceSetConfigs);
			if (ResultCode.ERROR == resultCode) {
				return resultCode;
			} else if (resultCode != ResultCode.SUCCESS) {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
				// Remove Device 
				deviceManager.removeDevice(device);
				return resultCode;
			}

			// Get Global Config, Device Config
			resultCode = paperCutGetConfig(device);
			if (ResultCode.SUCCESS != resultCode) {
				return resultCode;
			}
			// HeldJobOrderPageInitiateForce parameter
			heldJobOrderPageInitiateForceParameter(device);

			// Copy Various Timeouts to Variables
			Integer operationTimeout = device.deviceCommon1.getOperationTimeoutMs(); 
			// Integer division converts a millisecond timeout into a number of polling periods,
			// and any remainder is dropped. For example, 60000 / 500 gives 120, while 1100 / 500
			// gives 2. A null timeout throws on unboxing.
			device.deviceCommon1.threadProcessingTimes = operationTimeout / Util.Constants.processingPeriodMs;
			device.deviceCommon1.threadProcessingWithStringTimes = Util.Constants.defaultWithStringOperationTimeoutMs / Util.Constants.processingPeriodMs;

			// Call Capability
			getDeviceCapabilityDummy(device, uniqueName);

			// Set Supported Languages
			device.defineDeviceTypeAndSetLanguage();

			// Register Device for PaperCut
			resultCode = paperCutRegisterDevice(request, requestIP, requestURL, uniqueName, device);
			// By now deviceIDPaperCut is set, so without integrated scanning or account selection
			// this call only logs and returns SUCCESS. Otherwise it registers again with
			// capabilities. Any result other than SUCCESS or ERROR, ERROR_ACCESSTOKEN included, is
			// reported as a server timeout.
			if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.ERROR) {
				return resultCode;
			} else {
				deviceManager.removeDevice(device);
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("server_unavailable");
				return ResultCode.ALERT_TIMEOUT;
			}
		}
		// Outside debug mode the emulation path does nothing and always answers TEST_PAGE.
		return ResultCode.TEST_PAGE;
	}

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

            if (paperCutAccessToken == null || !paperCutAccessToken.equals(helloAccessToken)) {
                // PaperCutデバイスのAccessTokenを変更する
                device.setDeviceAccessToken(device.deviceCommon1.deviceIDPaperCut, helloAccessToken);
            }
        }

        resultCode = paperCutGetConfig(device);
        if (Util.ResultCode.SUCCESS != resultCode) {
            return resultCode;
        }

        // A deep copy keeps later changes to the live config map out of the snapshot that
        // isNeedChangeOpenPlatformSettings compares against next time.
        device.deviceCommon1.deviceLastOtherConfigPaperCut = (Map<String, Object>) Util.deepCopy(device.deviceCommon1.deviceOtherConfigPaperCut);

        // Must run after paperCutGetConfig, because it reads the config map just loaded.
        heldJobOrderPageInitiateForceParameter(device);

        // MISS_PAPER_SIZE removes the device and shows generic_error; any other result than
        // SUCCESS removes the device and shows access_denied.
        resultCode = device.encoreDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, -1.0d, "");
        if (resultCode == Util.ResultCode.MISS_PAPER_SIZE) {
            deviceManager.removeDevice(device);
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            return Util.ResultCode.ALERT_TIMEOUT;
        }

        if (resultCode != Util.ResultCode.SUCCESS) {
            deviceManager.removeDevice(device);
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("access_denied");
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


	// login page
	private Util.ResultCode loginCardCore(String requestIP, String requestURL, Device device){

		// A null card number is rejected before any validation or server call.
		if(device.deviceCommon1.card_number == null){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("device_busy_and_try_again");
			return Util.ResultCode.ALERT;
		}
		// validation Error
		String validateMessage_card_number = Util.validateStringLength(device ,"card_number", device.deviceCommon1.card_number);
		if(validateMessage_card_number != null){
			device.deviceCommon1.displayMessage = validateMessage_card_number;
			return Util.ResultCode.ALERT;
		}

		// This runs before the server request, as it does before each login, reset and associate
		// call in this class.
		resessionPaperCut(requestIP);
		
		Util.ResultCode resultCode = device.authorizeCard(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.card_number, device.deviceCommon1.pin);
		if (resultCode == Util.ResultCode.ERROR) return resultCode;
		if (resultCode == Util.ResultCode.SUCCESS) {
			
			resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
			// Only ALERT stops here. Any other code from getUserDetails replaces the authorize
			// result and is what this method returns.
			if(resultCode == Util.ResultCode.ALERT) return Util.ResultCode.ALERT;
			
			if (device.deviceCommon1.getUserCanColorCopy() == true ) { 
				// The indexOf check keeps "color_print" from being listed twice when a user logs
				// in again on the same device.
				if(device.deviceCommon1.helloAllowFunctions.indexOf("color_print") == -1) device.deviceCommon1.helloAllowFunctions.add("color_print");
			}
			
			/* Authentication */
			if(!requestIP.equals("0:0:0:0:0:0:0:1") && 
	        !requestIP.equals("127.0.0.1") &&
	        !requestIP.equals(Util.Constants.emulationDeviceIp)){ /* not EpsonHello Emulator connect */
				// The device authorize call is made only for requests from other than IPv6 or IPv4
				// loopback or the emulator address. Local and emulator logins succeed on the
				// server result alone.
				AuthorizePostData authData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGIN, device);
				String resJson = EpsonHelloBasicAPI.authorize( device.deviceCommon1.addressIP , authData );

				ParseDeviceData parser = new ParseDeviceData();
				parser.parseData(resJson);

				// The server login has already succeeded at this point, but a device-side error
				// still turns the whole login into ALERT.
				if (parser.errorOccurred()){
					parser.getErrorData();
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_device_authentication");
					return Util.ResultCode.ALERT;
				}else{
					Util.loggerRemarkInfo(logger, requestIP, "Authentication success(/epsonhello/authorize)");
				}
			}

			return resultCode;
		}else {
			return resultCode;
		}
	}
	/**
	 * First step of PIN creation after a card swipe. It saves the entered PIN for the confirm
	 * step.
	 */
	private Util.ResultCode loginSwipeCardCreatePin(String requestIP, String requestURL, Device device){
		HttpServletRequest request = device.servletRequest;
		String new_pin = request.getParameter("new_pin");

		// validation
		String validateMessage_new_pin = Util.validateStringLength(device ,"pin", new_pin);
		if(validateMessage_new_pin != null){
			device.deviceCommon1.displayMessage = validateMessage_new_pin;
			return Util.ResultCode.ALERT;
		}

		// The empty check is separate from length validation, so an empty PIN gets pin_required.
		if (new_pin.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("pin_required");
			return Util.ResultCode.ALERT;
		}
		// The PIN is only held on the device until the confirm step. No server call is made here.
		device.deviceCommon1.pin = new_pin;
		return Util.ResultCode.SUCCESS;
	}
	/**
	 * Confirm step for card PIN creation. It checks the PIN and card number again before resetting
	 * the PIN and logging in.
	 */
	private Util.ResultCode loginSwipeCardCreatePinConfirmInput(String requestIP, String requestURL, Device device){
		HttpServletRequest request = device.servletRequest;
		String confirm_pin = request.getParameter("confirm_pin");
		
		// Validation check
		String validateMessage_confirm_pin = Util.validateStringLength(device ,"pin", confirm_pin);
		if(validateMessage_confirm_pin != null){
			device.deviceCommon1.displayMessage = validateMessage_confirm_pin;
			return Util.ResultCode.ALERT;
		}

		if (confirm_pin.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("pin_required");
			return Util.ResultCode.ALERT;
		}
		
		if(device.deviceCommon1.card_number == null){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("device_busy_and_try_again");
			return Util.ResultCode.ALERT;
		}
		// validation CardNOError
		String validateMessage_card_number = Util.validateStringLength(device ,"card_number", device.deviceCommon1.card_number);
		if(validateMessage_card_number != null){
			device.deviceCommon1.displayMessage = validateMessage_card_number;
			return Util.ResultCode.ALERT;
		}

		// The confirmation must equal the PIN saved by loginSwipeCardCreatePin. Only then is the
		// PIN reset on the server and the card login run with it.
		if (confirm_pin.equals(device.deviceCommon1.pin)) {
			resessionPaperCut(requestIP);
			Util.ResultCode resultCode = device.resetUserCardPin(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.card_number, device.deviceCommon1.pin);
			if (resultCode == Util.ResultCode.SUCCESS) {
				return loginCardCore(requestIP, requestURL, device);
			}else if (resultCode == Util.ResultCode.ALERT) {
				// A rejected reset is reported as ALERT_BACK2, not plain ALERT.
				return Util.ResultCode.ALERT_BACK2;
			}else {
				return resultCode;
			}
		}else{
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("both_same_pin");
			return Util.ResultCode.ALERT;
		}
	}
	/**
	 * Links the swiped card number to the account given by username and password.
	 */
	private Util.ResultCode loginSwipeCardAssociateUsername(String requestIP, String requestURL, Device device){
		HttpServletRequest request = device.servletRequest;
		String username = request.getParameter("username");
		String password = request.getParameter("password");

		// Validation check
		String validateMessage_username = Util.validateStringLength(device ,"username", username);
		String validateMessage_password = Util.validateStringLength(device ,"password", password);

		// The username and password messages are computed first, but a missing card number is
		// reported before them.
		if(device.deviceCommon1.card_number == null){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("device_busy_and_try_again");
			return Util.ResultCode.ALERT;
		}
		// validation CardNOError
		String validateMessage_card_number = Util.validateStringLength(device ,"card_number", device.deviceCommon1.card_number);
		
		// Errors are reported in this order: username length, empty username, password length,
		// card number length. An empty password is not rejected here.
		if(validateMessage_username != null){
			device.deviceCommon1.displayMessage = validateMessage_username;
			return Util.ResultCode.ALERT;
		}else if(username.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("username_required");
			return Util.ResultCode.ALERT;
		}else if(validateMessage_password != null){
			device.deviceCommon1.displayMessage = validateMessage_password;
			return Util.ResultCode.ALERT;
		}else if(validateMessage_card_number != null){
			device.deviceCommon1.displayMessage = validateMessage_card_number;
			return Util.ResultCode.ALERT;
		}
		resessionPaperCut(requestIP);
		return device.associateCardNoWithUserWithPassword(device.deviceCommon1.deviceIDPaperCut, username, password, device.deviceCommon1.card_number);
	}

	/**
	 * Username and password login. An empty password passes validation and is left to the server
	 * to judge.
	 */
	public Util.ResultCode loginUsernameInput(String requestIP, String requestURL, Device device){
		HttpServletRequest request = device.servletRequest;
		String username = request.getParameter("username");
		String password = request.getParameter("password");

		// Validation check
		String validateMessage_username = Util.validateStringLength(device ,"username", username);
		String validateMessage_password = Util.validateStringLength(device ,"password", password);

		if(validateMessage_username != null){
			device.deviceCommon1.displayMessage = validateMessage_username;
			return Util.ResultCode.ALERT;
		}else if(username.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("username_required");
			return Util.ResultCode.ALERT;
		}else if(validateMessage_password != null){
			device.deviceCommon1.displayMessage = validateMessage_password;
			return Util.ResultCode.ALERT;
		}

		resessionPaperCut(requestIP);		
		
		Util.ResultCode resultCode = device.authorizeUsernamePassword(device.deviceCommon1.deviceIDPaperCut, username, password);

		if (resultCode == Util.ResultCode.SUCCESS) {
			resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
			if(resultCode == Util.ResultCode.ALERT) return resultCode;
			
			if (device.deviceCommon1.getUserCanColorCopy() == true) {
				if(device.deviceCommon1.helloAllowFunctions.indexOf("color_print") == -1) device.deviceCommon1.helloAllowFunctions.add("color_print");
			}

			/* Authentication */
			if(!requestIP.equals("0:0:0:0:0:0:0:1") && 
	           !requestIP.equals("127.0.0.1") &&
	           !requestIP.equals(Util.Constants.emulationDeviceIp)) { /* not EpsonHello Emulator connect */
				AuthorizePostData authData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGIN, device);
				String resJson = EpsonHelloBasicAPI.authorize( device.deviceCommon1.addressIP , authData );
				
				ParseDeviceData parser = new ParseDeviceData();
				parser.parseData(resJson);
				
				if (parser.errorOccurred()){
					parser.getErrorData();
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_device_authentication");
					return Util.ResultCode.ALERT;
				} else {
					Util.loggerRemarkInfo(logger, requestIP, "Authentication success(/epsonhello/authorize)");
				}					
			}

			return resultCode;
		}else{
			return resultCode;
		}
	}	
	
	/**
	 * Reads id_number and pin from the request; all checks happen in loginIDCore.
	 */
	private Util.ResultCode loginIDInput(String requestIP, String requestURL, Device device){
		HttpServletRequest request = device.servletRequest;
		String id_number = request.getParameter("id_number");
		String pin = request.getParameter("pin");	
		
		return  loginIDCore(requestIP, requestURL, device, id_number, pin);
		
	}
	private Util.ResultCode loginIDCore(String requestIP, String requestURL, Device device, String id_number, String pin){
		// A missing pin becomes "", so an ID login without a PIN reaches validation and
		// authorizeIdNumber with an empty string instead of null.
		if(pin == null) pin = "";

		// Validation check
		String validateMessage_id_number = Util.validateStringLength(device ,"id_number", id_number);
		String validateMessage_pin = Util.validateStringLength(device ,"pin", pin);
		if(validateMessage_id_number != null){
			device.deviceCommon1.displayMessage = validateMessage_id_number;
			return Util.ResultCode.ALERT;
		}else if(id_number.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("id_required");
			return Util.ResultCode.ALERT;
		}else if(validateMessage_pin != null){
			device.deviceCommon1.displayMessage = validateMessage_pin;
			return Util.ResultCode.ALERT;
		}
		// These are stored before the server call because the create-PIN steps read id_number and
		// pin back from deviceCommon1.
		device.deviceCommon1.id_number = id_number;
		device.deviceCommon1.pin = pin;

		resessionPaperCut(requestIP);
		
		Util.ResultCode resultCode = device.authorizeIdNumber(device.deviceCommon1.deviceIDPaperCut, id_number, pin);
		if (resultCode == Util.ResultCode.SUCCESS) {
			resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
			if(resultCode == Util.ResultCode.ALERT) return resultCode;
			
			if (device.deviceCommon1.getUserCanColorCopy() == true ) {
				if(device.deviceCommon1.helloAllowFunctions.indexOf("color_print") == -1) device.deviceCommon1.helloAllowFunctions.add("color_print");
			}	

			/* Authentication */
			if(!requestIP.equals("0:0:0:0:0:0:0:1") && 
			        !requestIP.equals("127.0.0.1") &&
			        !requestIP.equals(Util.Constants.emulationDeviceIp)){ /* not EpsonHello Emulator connect */	
				AuthorizePostData authData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGIN, device);
				String resJson = EpsonHelloBasicAPI.authorize( device.deviceCommon1.addressIP , authData );
				
				ParseDeviceData parser = new ParseDeviceData();
				parser.parseData(resJson);
				
				if (parser.errorOccurred()){
					parser.getErrorData();
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_device_authentication");
					return Util.ResultCode.ALERT;
				}else{
					Util.loggerRemarkInfo(logger, requestIP, "Authentication success(/epsonhello/authorize)");
				}
			}
			
			return resultCode;
		}else if(resultCode == Util.ResultCode.PIN_REQUIRED){
			return resultCode;
		}else if(resultCode == Util.ResultCode.NEW_PIN_REQUIRED){
			// NEW_PIN_REQUIRED is passed on only when ID numbers may have a PIN associated.
			// Otherwise the user sees invalid_authentication.
			if(device.deviceCommon1.getAuthIDAssociatesPin()){
				return resultCode;
			}else{
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("invalid_authentication");
				return Util.ResultCode.ALERT;
			}
		}else if(resultCode == Util.ResultCode.ERROR){
			return resultCode;
		}else{
			// Any result code not handled above is reported as ALERT.
			return Util.ResultCode.ALERT;
		}
	}		
	/**
	 * Saves the new PIN for the confirm step without calling the server.
	 */
	private Util.ResultCode loginIDCreatePinInput(HttpServletRequest request, String requestIP, String requestURL, Device device){
		String new_pin = device.servletRequest.getParameter("new_pin");

		// Validation check
		String validateMessage_new_pin = Util.validateStringLength(device ,"pin", new_pin);
		if(validateMessage_new_pin != null){
			device.deviceCommon1.displayMessage = validateMessage_new_pin;
			return Util.ResultCode.ALERT;
		}
		if(new_pin.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("pin_required");
			return Util.ResultCode.ALERT;
		}
		
		device.deviceCommon1.pin = new_pin;
		return Util.ResultCode.SUCCESS;
	}
	private Util.ResultCode loginIDCreatePinConfirmInput(String requestIP, String requestURL, Device device){
		HttpServletRequest request = device.servletRequest;
		String confirm_pin = request.getParameter("confirm_pin");
		
		// Validation check
		String validateMessage_confirm_pin = Util.validateStringLength(device ,"pin", confirm_pin);
		if(validateMessage_confirm_pin != null){
			device.deviceCommon1.displayMessage = validateMessage_confirm_pin;
			return Util.ResultCode.ALERT;
		}
		if(confirm_pin.equals("")){
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("pin_required");
			return Util.ResultCode.ALERT;
		}

		if (confirm_pin.equals(device.deviceCommon1.pin)) {
			// id_number comes from deviceCommon1, where loginIDCore stored it on the first
			// attempt.
			return loginIDCreatePinCore(requestIP, requestURL, device, device.deviceCommon1.id_number, confirm_pin);
		}else{
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("both_same_pin");
			return Util.ResultCode.ALERT;
		}
	}
	private Util.ResultCode loginIDCreatePinCore(String requestIP, String requestURL, Device device, String id_number, String new_pin){
		device.deviceCommon1.id_number = id_number;
		device.deviceCommon1.pin = new_pin;

		resessionPaperCut(requestIP);

		Util.ResultCode resultCode = device.resetUserIDPin(device.deviceCommon1.deviceIDPaperCut, id_number, new_pin);
		if (resultCode == Util.ResultCode.SUCCESS) {
			// After the reset, the full ID login runs again with the new PIN, so its result codes
			// apply here.
			return loginIDCore(requestIP, requestURL, device, id_number, new_pin);
		}else if (resultCode == Util.ResultCode.ERROR) {
			return resultCode;
		}else if (resultCode == Util.ResultCode.ALERT) {
			// A rejected reset maps to ALERT_BACK2; ERROR and other codes pass through unchanged.
			return Util.ResultCode.ALERT_BACK2;
		}else {
			return resultCode;
		}
	}

	/**
	 * Jobs list set job cost with function
	 */	
	private Util.ResultCode getRestfulJobCostTable(String requestIP, String requestURL, Device device, Integer index, Integer copies){
		ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostSample = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();
		// index must be a valid position in heldPrintJobs, or get throws.
		ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(index);
		
		int accountId = 0;
		if(heldPrintJob.accountId == null)	accountId = 0;
		else if(heldPrintJob.accountId.equals(""))	accountId = 0;
		else accountId = Integer.valueOf(heldPrintJob.accountId);
		settingsRequestCostSample.account = new ServerConnectionTypes.AccountRequest();
		settingsRequestCostSample.account.accountId = accountId;
		settingsRequestCostSample.account.comment = "";
		settingsRequestCostSample.account.invoiced = true;
	
		ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostColor1Sided = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();
		ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostGray1Sided = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();
		ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostColor2Sided = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();
		ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostGray2Sided = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();

		if (copies == null) {
			settingsRequestCostColor1Sided.copies = null;
			settingsRequestCostGray1Sided.copies = null;
			settingsRequestCostColor2Sided.copies = null;
			settingsRequestCostGray2Sided.copies = null;
		} else {
			settingsRequestCostColor1Sided.copies = copies;
			settingsRequestCostGray1Sided.copies = copies;
			settingsRequestCostColor2Sided.copies = copies;
			settingsRequestCostGray2Sided.copies = copies;
		}

		// A null accountId sends no account at all. An empty one still sends an account, with id
		// 0. For example, accountId "" gives account.accountId 0, while accountId null gives
		// account null.
		if (heldPrintJob.accountId == null) {
			settingsRequestCostColor1Sided.account = null;
			settingsRequestCostGray1Sided.account = null;
			settingsRequestCostColor2Sided.account = null;
			settingsRequestCostGray2Sided.account = null;
		} else {
			settingsRequestCostColor1Sided.account = new ServerConnectionTypes.AccountRequest();
			settingsRequestCostGray1Sided.account = new ServerConnectionTypes.AccountRequest();
			settingsRequestCostColor2Sided.account = new ServerConnectionTypes.AccountRequest();
			settingsRequestCostGray2Sided.account = new ServerConnectionTypes.AccountRequest();
			// All four requests share the one AccountRequest built above, so a change to its
			// fields shows in every request.
			settingsRequestCostColor1Sided.account = settingsRequestCostSample.account;
			settingsRequestCostGray1Sided.account = settingsRequestCostSample.account;
			settingsRequestCostColor2Sided.account = settingsRequestCostSample.account;
            settingsRequestCostGray2Sided.account = settingsRequestCostSample.account;
		}

		// One request per colour and sides combination: colour or grayscale, each simplex and
		// duplex.
		settingsRequestCostColor1Sided.grayscale = false;
		settingsRequestCostColor1Sided.duplex = false;
		settingsRequestCostGray1Sided.grayscale = true;
		settingsRequestCostGray1Sided.duplex = false;
		settingsRequestCostColor2Sided.grayscale = false;
		settingsRequestCostColor2Sided.duplex = true;
		settingsRequestCostGray2Sided.grayscale = true;
		settingsRequestCostGray2Sided.duplex = true;

		ArrayList<String> jobIds = new ArrayList<String>();
		jobIds.add(heldPrintJob.printJobId);

		ResultRestfulHeldPrintJobsCost resultRestfulHeldPrintJobsCost = null;

		/* Color 1 Sided */
		resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCostColor1Sided, device);
		// Each of the four requests updates the list element in place before the next one is sent.
		// A failure here therefore leaves the costs of the earlier combinations already written to
		// the job, and returns ALERT_BACK2 with generic_error.
		if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
			return Util.ResultCode.ALERT_BACK2;
		}
		heldPrintJob.costColor1Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
		heldPrintJob.saveColor1Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;

		/* Grey 1 Sided */
		resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCostGray1Sided, device);
		if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
			return Util.ResultCode.ALERT_BACK2;
		}
		heldPrintJob.costGray1Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
		heldPrintJob.saveGray1Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;

		/* Color 2 Sided */
		resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCostColor2Sided, device);
		if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
			return Util.ResultCode.ALERT_BACK2;
		}
		heldPrintJob.costColor2Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
		heldPrintJob.saveColor2Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;

		/* Grey 2 Sided */
		resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCostGray2Sided, device);
		if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
			return Util.ResultCode.ALERT_BACK2;
		}
		heldPrintJob.costGray2Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
		heldPrintJob.saveGray2Sided = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;

		device.deviceCommon1.heldPrintJobs.set(index, heldPrintJob);

		return Util.ResultCode.SUCCESS;
	}

    /**
     * Result holder for getRestfulHeldPrintJobs. resultCode is set on every return path;
     * heldPrintJobs is filled only when resultCode is SUCCESS.
     */
    class ResultRestfulHeldPrintJobs{
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs;
        Util.ResultCode resultCode;
    }

    private ResultRestfulHeldPrintJobs getRestfulHeldPrintJobs(String requestIP, String requestURL,
                                                               Device device,
                                                               Integer offset, Integer limit){
        DeviceManager deviceManager = DeviceManager.getInstance();
        ResultRestfulHeldPrintJobs resultRestfulHeldPrintJobs = new ResultRestfulHeldPrintJobs();

        // MessageFormat fills the placeholders, so the template must stay free of single quotes.
        // Integers get the locale's digit grouping: an offset of 1234 would appear as "1,234"
        // under an English locale.
        String uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs?&offset={2}&limit={3}";
        uri = MessageFormat.format(uri,
                device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username,
                offset,
                limit);

        // The GET carries no body; the entity exists only to send the PaperCut headers.
        MultiValueMap<String, String> body = null;

        // The entity keeps the headers it was built with, so the retry below must build a new one
        // after setHeaders.
        HttpEntity<?> entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<String> res = null;

        // 1st
        try{
            // Only one retry is made. Any RestClientException, including the one RestTemplate's
            // default handler throws for 4xx/5xx, refreshes the headers and tries again.
            res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                // If the headers cannot be refreshed, no second request is sent; the panel shows
                // the generic error and ALERT_BACK2 is returned.
                Util.loggerRemarkInfo(logger, requestIP,
                        "getRestfulHeldPrintJobs() fail to setHeaders:" + e1.toString());
                resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                e1.printStackTrace();
                return resultRestfulHeldPrintJobs;
            }
            entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getRestfulHeldPrintJobs() fail to exchange:RestClientException:" + e2.toString());
                resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return resultRestfulHeldPrintJobs;
            }
        }
        // Wait for the PaperCut server before using the response.
        try{
            // This wait runs after every response, successful or not, so each call here takes at
            // least paperCutServerWaitMs1. An interrupt only ends the wait early and processing
            // continues.
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        // 4xx/5xx already threw above, so this catches other non-200 replies such as 204.
        if(res.getStatusCode() != HttpStatus.OK){
            Util.loggerRemarkInfo(logger, requestIP,
                    "getRestfulHeldPrintJobs() fail to exchange");
            resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_BACK2;
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            return resultRestfulHeldPrintJobs;
        }

        RestfulConnection rest = new RestfulConnection();
        try {
            String string = res.getBody();
            Util.loggerRemarkDebug(logger, requestIP, "Dump held_job:" + string);
            resultRestfulHeldPrintJobs.heldPrintJobs = rest.parseHeldJob(string, device);
        } catch (Exception e) {
            Util.loggerRemarkInfo(logger, requestIP,
                    "parseHeldJob(): " + e.toString());
            e.printStackTrace();
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            // A response that cannot be parsed gives ALERT_NO_BACK, unlike the transport failures
            // above, which give ALERT_BACK2.
            resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.ALERT_NO_BACK;
            return resultRestfulHeldPrintJobs;
        }
        resultRestfulHeldPrintJobs.resultCode = Util.ResultCode.SUCCESS;
        return resultRestfulHeldPrintJobs;
    }

    /**
     * Fills device.deviceCommon1.heldPrintJobs for the panel. Returns NO_JOB for an empty list,
     * and a failure code from the fetch otherwise.
     */
    private Util.ResultCode heldJob(String requestIP, String requestURL,
                                    Boolean refresh_job, Device device){

        // With release-all-on-login there is nothing to pick from, so the list is emptied and
        // NO_JOB is reported without asking the server.
        if (device.deviceCommon1.getReleaseAllOnLogin()) {
            device.deviceCommon1.heldPrintJobs = new ArrayList<ServerConnectionTypes.HeldPrintJob>();
            return Util.ResultCode.NO_JOB;
        }

        Util.ResultCode resultCode;
        if (Util.Constants.changePrintJobSettings) {

            ResultRestfulHeldPrintJobs resultRestfulHeldPrintJobs = null;
            List<ServerConnectionTypes.HeldPrintJob> heldPrintJobsReserver = null;

            // A refresh keeps a copy of the current list so selections can be carried over. It
            // then clears the cache so the "Already read" check below cannot short-circuit the
            // fetch.
            if (refresh_job){
                heldPrintJobsReserver = new ArrayList<ServerConnectionTypes.HeldPrintJob>(device.deviceCommon1.heldPrintJobs);
                device.deviceCommon1.heldPrintJobs = null;
            }

            // Already read
            if (device.deviceCommon1.heldPrintJobs != null &&
                    device.deviceCommon1.heldPrintJobs.size() != 0 &&
                    device.deviceCommon1.heldPrintJobs.get(0).settings != null) {
                return Util.ResultCode.SUCCESS;
            }

            // Get held job
            resultRestfulHeldPrintJobs = getRestfulHeldPrintJobs(requestIP, requestURL, device, 0, 0);
            if (resultRestfulHeldPrintJobs.resultCode != Util.ResultCode.SUCCESS){
                return resultRestfulHeldPrintJobs.resultCode;
            }
            // On success the cache is replaced by the server's list.
            device.deviceCommon1.heldPrintJobs = resultRestfulHeldPrintJobs.heldPrintJobs;
            if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                return Util.ResultCode.NO_JOB;
            }

            List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
            // After a refresh, selected_job is copied from the saved list by matching printJobId.
            // A job new on the server keeps whatever selected_job the parser gave it. A saved job
            // no longer on the server is dropped.
            if (refresh_job){
                for(ServerConnectionTypes.HeldPrintJob heldPrint : heldPrintJobs) {
                    for (ServerConnectionTypes.HeldPrintJob heldPrintRes:heldPrintJobsReserver) {
                        if (heldPrint.printJobId.equals(heldPrintRes.printJobId)) {
                            heldPrint.selected_job = heldPrintRes.selected_job;
                            break;
                        }
                    }
                }
            }
            resultCode = Util.ResultCode.SUCCESS;

        } else {

            // Get user release station jobs
            resultCode = device.getUserReleaseStationJobs(
                    device.deviceCommon1.deviceIDPaperCut,
                    device.deviceCommon1.username);
            if (resultCode == Util.ResultCode.SUCCESS) {
                if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                    return Util.ResultCode.NO_JOB;
                }
                return resultCode;
            }

        }

        return resultCode;
    }

    /**
     * Updates the settings of a single job. indexHeldJob must be a valid index into
     * deviceCommon1.heldPrintJobs whenever an account override is sent.
     */
    private Util.ResultCode updateHeldPrintOneJob(String requestIP, String requestURL,
                                                  String jobId, Integer indexHeldJob,
                                                  ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest,
                                                  Device device){

        ArrayList<String> jobIds = new ArrayList<String>();
        jobIds.add(jobId);

        Util.ResultCode resultCode = updateHeldPrintJobCore(requestIP, requestURL, jobIds,
                heldPrintJobSettingsRequest, device);

        // serverUpdated is set only when the update succeeded and an account was actually sent in
        // the override.
        if (resultCode == Util.ResultCode.SUCCESS &&
                heldPrintJobSettingsRequest.accountOverride != null &&
                heldPrintJobSettingsRequest.accountOverride.account != null){

            ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(indexHeldJob);
            heldPrintJob.serverUpdated = true;
            // get returns the same object that was modified, so this set writes the same element
            // back.
            device.deviceCommon1.heldPrintJobs.set(indexHeldJob, heldPrintJob);
        }

        return resultCode;

    }

    /**
     * Updates every selected job in one request. With accountNeededJobOnly, only selected jobs
     * with no accountId are included. If nothing qualifies, an empty jobIds array is still posted.
     */
    private Util.ResultCode updateHeldPrintJobs(String requestIP, String requestURL,
                                                ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest,
                                                Boolean accountNeededJobOnly,
                                                Device device){

        ArrayList<String> jobIds = new ArrayList<String>();
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        for (int index = 0; index < heldPrintJobs.size(); index++) {
            if (heldPrintJobs.get(index).selected_job){
                if (accountNeededJobOnly){
                    if (heldPrintJobs.get(index).accountId == null){
                        jobIds.add(device.deviceCommon1.heldPrintJobs.get(index).printJobId);
                    }
                }else {
                    jobIds.add(device.deviceCommon1.heldPrintJobs.get(index).printJobId);
                }
            }
        }

        Util.ResultCode resultCode = updateHeldPrintJobCore(requestIP, requestURL, jobIds,
                heldPrintJobSettingsRequest, device);

        if (resultCode == Util.ResultCode.SUCCESS &&
                heldPrintJobSettingsRequest.accountOverride != null &&
                heldPrintJobSettingsRequest.accountOverride.account != null){

            // Repeats the same filter as the first loop, so serverUpdated is set on exactly the
            // jobs that were posted.
            for (int index = 0; index < heldPrintJobs.size(); index++) {
                if (heldPrintJobs.get(index).selected_job){
                    if (accountNeededJobOnly){
                        if (heldPrintJobs.get(index).accountId == null){
                            heldPrintJobs.get(index).serverUpdated = true;
                        }
                    }else {
                        heldPrintJobs.get(index).serverUpdated = true;
                    }
                }
            }
            // heldPrintJobs is the same list object already held by the device, so this assignment
            // changes nothing.
            device.deviceCommon1.heldPrintJobs = heldPrintJobs;
        }

        return resultCode;

    }

    /**
     * Posts one settings object for all jobIds and reports only SUCCESS or ALERT_BACK2. Every
     * failure sets displayMessage.
     */
    private Util.ResultCode updateHeldPrintJobCore(String requestIP, String requestURL,
                                                   ArrayList<String> jobIds,
                                                   ServerConnectionTypes.HeldPrintJobSettingsRequest heldPrintJobSettingsRequest,
                                                   Device device){

        DeviceManager deviceManager = DeviceManager.getInstance();

        String uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/update";
        uri = MessageFormat.format(uri,
                device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username);

        Gson gson = new Gson();
        // The request body is assembled by hand around two Gson fragments. For example, jobIds
        // ["12","15"] gives {"jobIds":["12","15"],"settings":{...}}, with the settings object
        // serialized by Gson.
        String data = "{\"jobIds\":";
        data += gson.toJson(jobIds);
        data += ",\"settings\":";
        data += gson.toJson(heldPrintJobSettingsRequest);
        data += "}";
        Util.loggerRemarkDebug(logger, requestIP,
                "Dump heldPrintJobSettingsRequest: " + data);

        HttpEntity<String> entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        // These converters go after RestTemplate's defaults, so the String body is still written
        // by the default string converter that comes earlier in the list.
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(
                new MappingJackson2HttpMessageConverter());
        ResponseEntity<String> res;

        // 1st
        try{
            res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                Util.loggerRemarkInfo(logger, requestIP,
                        "updateHeldPrintJobCore() fail to setHeaders:" + e1.toString());
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                e1.printStackTrace();
                return Util.ResultCode.ALERT_BACK2;
            }
            // Rebuilt with the refreshed headers; the JSON body string is reused unchanged.
            entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "updateHeldPrintJobCore() fail to exchange:RestClientException:" + e2.toString());
                // A failed retry and a non-200 reply both set this message key rather than
                // generic_error. A setHeaders failure uses generic_error.
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("0_print_job_has_been_queued_for_printing");
                return Util.ResultCode.ALERT_BACK2;
            }

        }
        // Wait for the PaperCut server before using the response.
        try{
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        if(res.getStatusCode() != HttpStatus.OK){

            Util.loggerRemarkInfo(logger, requestIP,
                    "updateHeldPrintJobCore() fail to exchange");
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("0_print_job_has_been_queued_for_printing");
            return Util.ResultCode.ALERT_BACK2;

        }
        return Util.ResultCode.SUCCESS;
    }

    /**
     * Result holder for getHeldPrintJobsCost. heldPrintJobsCost is set only when resultCode is
     * SUCCESS.
     */
    class ResultRestfulHeldPrintJobsCost{
        ServerConnectionTypes.HeldPrintJobsCost heldPrintJobsCost;
        Util.ResultCode resultCode;
    }

    /**
     * Asks the server to cost the given jobs under the proposed settings. Follows the same
     * retry-once, wait, status-check and parse sequence as the held-job fetch.
     */
    private ResultRestfulHeldPrintJobsCost getHeldPrintJobsCost(String requestIP,
                                                                String requestURL,
                                                                ArrayList<String> jobIds,
                                                                ServerConnectionTypes.HeldPrintJobSettingsRequestCost heldPrintJobSettingsRequestCost,
                                                                Device device){

        DeviceManager deviceManager = DeviceManager.getInstance();
        ResultRestfulHeldPrintJobsCost resultRestfulHeldPrintJobsCost = new ResultRestfulHeldPrintJobsCost();

        String uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/cost";
        uri = MessageFormat.format(uri,
                device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username);

        Gson gson = new Gson();
        // Same hand-built body shape as the update request, with the cost settings type in
        // "settings".
        String data = "{\"jobIds\":";
        data += gson.toJson(jobIds);
        data += ",\"settings\":";
        data += gson.toJson(heldPrintJobSettingsRequestCost);
        data += "}";
        Util.loggerRemarkDebug(logger, requestIP, "Dump heldPrintJobsRequestCost: " + data);

        HttpEntity<String> entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(
                new MappingJackson2HttpMessageConverter());
        ResponseEntity<String> res = null;
        // 1st
        try{
            res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsCost() fail to setHearders:" + e1.toString());
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT_BACK2;
                e1.printStackTrace();
                return resultRestfulHeldPrintJobsCost;
            }
            entity = new HttpEntity<String>(data, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.POST, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsCost() fail to exchange:RestClientException:" + e2.toString());
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT_BACK2;
                return resultRestfulHeldPrintJobsCost;
            }
        }
        // Wait for the PaperCut server before using the response.
        try{
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        if(res.getStatusCode() != HttpStatus.OK){

            Util.loggerRemarkInfo(logger, requestIP,
                    "getHeldPrintJobsCost() fail to exchange");
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT_BACK2;
            return resultRestfulHeldPrintJobsCost;
        }

        RestfulConnection rest = new RestfulConnection();
        try {
            String string = res.getBody();
            Util.loggerRemarkDebug(logger, requestIP, "Dump heldPrintJobsCost: " + string);
            resultRestfulHeldPrintJobsCost.heldPrintJobsCost = rest.parseHeldJobsCost(string);
        } catch (Exception e) {
            Util.loggerRemarkInfo(logger, requestIP,
                    "getHeldPrintJobsCost(): " + e.toString());
            e.printStackTrace();
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            // A cost response that cannot be parsed gives ALERT, while a failed held-job parse
            // gives ALERT_NO_BACK and a failed account parse gives ALERT_BACK2.
            resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.ALERT;
            return resultRestfulHeldPrintJobsCost;
        }
        resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.SUCCESS;
        return resultRestfulHeldPrintJobsCost;
    }

    /**
     * Result holder for the account-details calls. heldPrintJobsAccountBalance is set only when
     * resultCode is SUCCESS.
     */
    class ResultRestfulHeldPrintJobsAccount{
        ServerConnectionTypes.HeldPrintJobsAccountBalance heldPrintJobsAccountBalance;
        Util.ResultCode resultCode;
    }

    /**
     * Details of the account the job is currently charged to. No accountId is needed, so null is
     * passed.
     */
    private ResultRestfulHeldPrintJobsAccount getHeldPrintJobsAccount(String requestIP,
                                                                      String requestURL,
                                                                      String jobId,
                                                                      Boolean includeBalance,
                                                                      Device device){

        return getHeldPrintJobsAccountCore(requestIP, requestURL, jobId,
                false, null, includeBalance, device);
    }

    /**
     * Details for accountId as a proposed new account for the job, without changing the job.
     */
    private ResultRestfulHeldPrintJobsAccount getHeldPrintJobsNewAccount(String requestIP,
                                                                         String requestURL,
                                                                         String jobId,
                                                                         String accountId,
                                                                         Boolean includeBalance,
                                                                         Device device){

        return getHeldPrintJobsAccountCore(requestIP, requestURL, jobId,
                true, accountId, includeBalance, device);
    }

    private ResultRestfulHeldPrintJobsAccount getHeldPrintJobsAccountCore(String requestIP,
                                                                          String requestURL,
                                                                          String jobId,
                                                                          Boolean newAccount,
                                                                          String accountId,
                                                                          Boolean includeBalance,
                                                                          Device device){
        DeviceManager deviceManager = DeviceManager.getInstance();
        ResultRestfulHeldPrintJobsAccount resultRestfulHeldPrintJobsAccount = new ResultRestfulHeldPrintJobsAccount();

        String uri = null;
        // newAccount selects the endpoint. accountId is used only on the new-account path.
        // includeBalance is formatted as "true" or "false" by MessageFormat.
        if (newAccount){
            uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/{2}/new-account/details?&accountId={3}&includeBalance={4}";
            uri = MessageFormat.format(uri,
                    device.deviceCommon1.deviceIDPaperCut,
                    device.deviceCommon1.username,
                    jobId,
                    accountId,
                    includeBalance);
        }else {
            uri = "http://localhost:9191/device-api/v2/{0}/{1}/held-print-jobs/{2}/account/details?&includeBalance={3}";
            uri = MessageFormat.format(uri,
                    device.deviceCommon1.deviceIDPaperCut,
                    device.deviceCommon1.username,
                    jobId,
                    includeBalance);
        }

        MultiValueMap<String, String> body = null;

        // No body is sent, as in the held-job GET; the entity carries only the headers and must be
        // rebuilt after a header refresh.
        HttpEntity<?> entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<String> res = null;

        // 1st
        try{
            res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
        }catch(RestClientException e){
            // 2nd
            try{
                // Refresh the headers and retry once.
                deviceManager.setHeaders();
            }catch(Exception e1){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsAccount() fail to setHeaders:" + e1.toString());
                resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                e1.printStackTrace();
                return resultRestfulHeldPrintJobsAccount;
            }
            entity = new HttpEntity<Object>(body, deviceManager.getPaperCutHttpHeaders());
            try{
                res = restTemplate.exchange(uri, HttpMethod.GET, entity, String.class);
            }catch(RestClientException e2){
                Util.loggerRemarkInfo(logger, requestIP,
                        "getHeldPrintJobsAccount() fail to exchange:RestClientException:" + e2.toString());
                resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return resultRestfulHeldPrintJobsAccount;
            }
        }

        // Wait for the PaperCut server before using the response.
        try{
            Thread.sleep(Util.Constants.paperCutServerWaitMs1);
        }catch (InterruptedException e){
        }
        if(res.getStatusCode() != HttpStatus.OK){
            Util.loggerRemarkInfo(logger, requestIP,
                    "getHeldPrintJobsAccountCore() fail to exchange");
            resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            return resultRestfulHeldPrintJobsAccount;
        }

        RestfulConnection rest = new RestfulConnection();
        try {
            String string = res.getBody();
            Util.loggerRemarkDebug(logger, requestIP, "Dump held_job_account_balance:" + string);
            resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance = rest.parseHeldJobAccountBalance(string, device);
        } catch (Exception e) {
            Util.loggerRemarkInfo(logger, requestIP,
                    "parseHeldJobAccountBalance(): " + e.toString());
            e.printStackTrace();
            device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
            resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.ALERT_BACK2;
            return resultRestfulHeldPrintJobsAccount;
        }
        resultRestfulHeldPrintJobsAccount.resultCode = Util.ResultCode.SUCCESS;
        return resultRestfulHeldPrintJobsAccount;
    }

    /**
     * A held job together with its position in the full list, so that a row on any page refers
     * back to the same job.
     */
    public static class HeldPrintJobWithIndex {
        public int index;
        public ServerConnectionTypes.HeldPrintJob heldPrintJob;
    }


    /* ************************************************************************************************************* */
    /* CONTROLLER                                                                                                    */
    /* ************************************************************************************************************* */
    private Util.ResultCode menuFunction(String requestIP, String requestURL, Boolean refresh_job, Device device) {
        Util.ResultCode resultCode = null;

        // Check if list of held print jobs shall be refreshed
        if (refresh_job) {
            // NO_JOB is tolerated so that the Integrated Scan actions below are still fetched with
            // no held jobs.
            resultCode = heldJob(requestIP, requestURL, true, device);
            if (resultCode != Util.ResultCode.SUCCESS && resultCode != Util.ResultCode.NO_JOB)
                return resultCode;
        }

        // Returns information about Integrated Scan for a specific device and a specific user
        resultCode = device.getIntegratedScanActions(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, "");
        if (resultCode == Util.ResultCode.SUCCESS) {
            // check to see if the ID in PaperCut MF device details page is a RELEASE ALL device
            if (device.deviceCommon1.getReleaseAllOnLogin()) {
                // We have selected in PaperCut the "Release all jobs on login" action -> ReleaseAll On Login!
                device.deviceCommon1.heldPrintJobs = new ArrayList<>();
                // With release-all-on-login the job list is emptied and NO_JOB is returned, so no
                // job list is shown.
                return Util.ResultCode.NO_JOB;
            }
            if (Util.Constants.changePrintJobSettings) {
                // Fetch the held print jobs when no jobs with settings are loaded yet
                boolean retrieve_jobs = false;

                // Jobs are fetched again when there are none or the first one has no settings.
                // Only the first job is checked.
                if (device.deviceCommon1.heldPrintJobs == null) {
                    retrieve_jobs = true;
                }
                else if (device.deviceCommon1.heldPrintJobs.size() == 0) {
                    retrieve_jobs = true;
                }
                else if (device.deviceCommon1.heldPrintJobs.get(0).settings == null) {
                    retrieve_jobs = true;
                }
                if (retrieve_jobs) {
                    ResultRestfulHeldPrintJobs resultRestfulHeldPrintJobs = getRestfulHeldPrintJobs(requestIP, requestURL, device, 0, 0);
                    if (resultRestfulHeldPrintJobs.resultCode != Util.ResultCode.SUCCESS)
                        return resultRestfulHeldPrintJobs.resultCode;
                    device.deviceCommon1.heldPrintJobs = resultRestfulHeldPrintJobs.heldPrintJobs;
                }
                // Reached with a list from an earlier call or from the fetch above. An empty list
                // means there is nothing to release.
                if (device.deviceCommon1.heldPrintJobs.size() == 0)
                    return Util.ResultCode.NO_JOB;
                device.deviceCommon1.numberOfJobs = device.deviceCommon1.heldPrintJobs.size();

                // Now get the number of pages
                device.deviceCommon1.numberOfPages = 0;
                // Total pages over all held jobs. Jobs of 3 and 5 pages give 8.
                for (Integer i = 0; i < device.deviceCommon1.numberOfJobs; i++) {
                    device.deviceCommon1.numberOfPages += device.deviceCommon1.heldPrintJobs.get(i).pages;
                }
                return Util.ResultCode.SUCCESS;
            }
            else {
                // Classic mode not ChPS
                resultCode = device.getUserReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
                // In this mode the page count and job count are not computed here.
                if (resultCode == Util.ResultCode.SUCCESS) {
                    // New flow for the new Type 100 platform
                    if (device.deviceCommon1.heldPrintJobs.size() == 0)
                        resultCode = Util.ResultCode.NO_JOB;
                    return resultCode;
                }
                else //  return-error value
                    return resultCode;
            }
        }
        else {
            // Integrated Scan action is not SUCCESS: return-error value
            return resultCode;
        }
    }


    /**
     * requestIP must not be null. Loopback and emulated devices are only removed from the device
     * manager, while other devices are logged out through the Hello server and stay registered.
     * Always returns LOGOUT.
     */
    public Util.ResultCode logout(String requestIP, String requestURL, Device device, DeviceManager deviceManager) {
        // Local or emulated device: just remove it from the device manager
        if (requestIP.equals("0:0:0:0:0:0:0:1") || requestIP.equals("127.0.0.1") || requestIP.equals(Util.Constants.emulationDeviceIp)) {
            if (device != null) {
                deviceManager.removeDevice(device);
            }
        }
        else {
            // The Hello response is only logged and does not change the result.
            AuthorizePostData authPostData = new DataBuilder().createAuthorizePostData(Util.EpsonHelloConstants.authorizeAction.LOGOUT, device);
            // Log out through the Hello server
            String resJson = EpsonHelloBasicAPI.authorize(requestIP, authPostData);
            Util.loggerRemarkInfo(logger, requestIP, "logout!!" + resJson);
        }

        return Util.ResultCode.LOGOUT;
    }


    /**
     * Always returns SUCCESS, and nothing is cancelled for loopback or emulated devices.
     */
    private Util.ResultCode cancel(HttpServletRequest request, String requestIP, String requestURL, Device device) {
        if (requestIP.equals("0:0:0:0:0:0:0:1") || requestIP.equals("127.0.0.1") || requestIP.equals(Util.Constants.emulationDeviceIp)) {
            // Local or emulated device: nothing to cancel
        }
        else {
            Util.loggerRemarkInfo(logger, requestIP, "cancel!!");

            PrinterNotification pnf = PrinterNotification.getInstance();
            pnf.cancelJob(device);
        }
        return Util.ResultCode.SUCCESS;
    }


    private Util.ResultCode heldJobOrder(HttpServletRequest request, String requestIP, String requestURL, Device device, ModelMap modelMap)
    {
        // Only leads to the held job order page
        return Util.ResultCode.HELD_JOB_ORDER_PAGE;
    }


    /**
     * Fills the model for a 1-based page of the held job list.
     */
    private Util.ResultCode heldJobOrderPage(Device device, ModelMap modelMap, Integer page) {

        Integer pageListNumber = 0;
        if (Util.Constants.changePrintJobSettings) {
            pageListNumber = Util.Constants.heldJobsChPSType100PageListNumber;
        } else {
            pageListNumber = Util.Constants.heldJobsType100PageListNumber;
        }
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;

        // Pages are 1-based and endNo is inclusive. With 5 per page, page 2 covers indices 5..9,
        // clamped to 6 when there are 7 jobs. A page past the end gives startNo > endNo and an
        // empty list.
        Integer startNo = pageListNumber  * (page - 1);
        Integer endNo = (pageListNumber * page) - 1;

        if (endNo >= heldPrintJobs.size())
            endNo = heldPrintJobs.size() - 1;

        ArrayList<HeldPrintJobWithIndex> heldPrintJobsWithIndexPage = new ArrayList<HeldPrintJobWithIndex>();
        for (Integer i = startNo; i <= endNo; i++) {
            HeldPrintJobWithIndex heldJobWithIndex = new HeldPrintJobWithIndex();
            heldJobWithIndex.index = i;
            heldJobWithIndex.heldPrintJob = heldPrintJobs.get(i);
            heldPrintJobsWithIndexPage.add(heldJobWithIndex);
        }
        modelMap.addAttribute("heldPrintJobs", heldPrintJobsWithIndexPage);

        // ChPS specific
        if (Util.Constants.changePrintJobSettings) {
            Util.ResultCode resultCode = null;

            // Labels and the per-job lists are built for every held job, not only the shown page.
            // If a job lacks settings, the error result is returned and the page is not shown.
            if (Util.ResultCode.SUCCESS != (resultCode = setModelMapForHeldJobOrderPage(heldPrintJobs, device, modelMap)))
                return resultCode;

            // Here the range covers the whole list, 0 to size, rather than the current page.
            modelMap.addAttribute("heldPrintJobsPageStartNo", 0);
            modelMap.addAttribute("heldPrintJobsPageEndNo", heldPrintJobs.size());
        }

        return Util.ResultCode.HELD_JOB_ORDER_PAGE;
    }


    private Util.ResultCode heldJobOrderPageType100(String requestIP, String requestURL, Device device, ModelMap modelMap, Integer page, String upDown) {
        Integer pageListNumber = 0;
        if (Util.Constants.changePrintJobSettings) {
            pageListNumber = Util.Constants.heldJobsChPSType100PageListNumber;
        } else {
            pageListNumber = Util.Constants.heldJobsType100PageListNumber;
        }
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        // Number of pages, rounded up, with at least one. With 5 jobs per page: 10 jobs give 2, 11
        // give 3, and 0 jobs give (-1)/5 = 0 (Java truncates toward zero) + 1 = 1.
        Integer maxPage = (heldPrintJobs.size() - 1) / pageListNumber + 1;

        // Switch the pages (if needed) from the arrow
        if (upDown.equals("up")) {
            if (device.deviceCommon1.heldJobPageNumber > 1)
                device.deviceCommon1.heldJobPageNumber--;
            page = device.deviceCommon1.heldJobPageNumber;
        }
        else if (upDown.equals("down")) {
            if (device.deviceCommon1.heldJobPageNumber < maxPage)
                device.deviceCommon1.heldJobPageNumber++;
            page = device.deviceCommon1.heldJobPageNumber;
        }
        else if (upDown.equals("cost")) {
            page = device.deviceCommon1.heldJobPageNumber;
        }
        else {
            // The page is given directly
            device.deviceCommon1.heldJobPageNumber = page;
        }
        // For example "2/3" on the second of three pages.
        device.deviceCommon1.heldJobStringPage = String.valueOf(page) + "/" + String.valueOf(maxPage);

        // Enable disable arrows (and enable the switchPage bar only if needed)
        device.deviceCommon1.heldJobSwitchUpArrow = false;
        device.deviceCommon1.heldJobSwitchDownArrow = false;
        if (page < maxPage) {
            device.deviceCommon1.heldJobSwitchDownArrow = true;
            device.deviceCommon1.heldJobSwitchPage = true;
        }
        if (page > 1) {
            device.deviceCommon1.heldJobSwitchUpArrow = true;
            device.deviceCommon1.heldJobSwitchPage = true;
        }
        if (maxPage == 1) {
            device.deviceCommon1.heldJobSwitchDownArrow = false;
            device.deviceCommon1.heldJobSwitchUpArrow = false;
            device.deviceCommon1.heldJobSwitchPage = false;
        }

        // Now create the list of print jobs with index only for the page we are on
        ArrayList<HeldPrintJobWithIndex> heldPrintJobsWithIndexPage = new ArrayList<HeldPrintJobWithIndex>();
        Integer startNo = null;
        Integer endNo = null;
        startNo = pageListNumber * (page - 1);
        endNo = (pageListNumber * page) - 1;

        if (endNo >= heldPrintJobs.size())
            endNo = heldPrintJobs.size() - 1;

        for (Integer i = startNo; i <= endNo; i++) {
            HeldPrintJobWithIndex heldJobWithIndex = new HeldPrintJobWithIndex();
            heldJobWithIndex.index = i;
            heldJobWithIndex.heldPrintJob = heldPrintJobs.get(i);
            heldPrintJobsWithIndexPage.add(heldJobWithIndex);
        }

        modelMap.addAttribute("heldPrintJobs", heldPrintJobsWithIndexPage);
        // Kept on the device so that later requests can refer to the rows of this page.
        device.deviceCommon1.heldPrintJobWithIndexPage = heldPrintJobsWithIndexPage;

        // ChPS specific
        if (Util.Constants.changePrintJobSettings) {
            // Inclusive bounds of the shown page within the full list.
            modelMap.addAttribute("heldPrintJobsPageStartNo", startNo);
            modelMap.addAttribute("heldPrintJobsPageEndNo", endNo);

            Util.ResultCode resultCode = null;

            if (Util.ResultCode.SUCCESS != (resultCode = setModelMapForHeldJobOrderPage(heldPrintJobs, device, modelMap)))
                return resultCode;

            // Compute the cost of the selected jobs with the settings forced by the user:
            // grayscale and/or duplex are forced on, copies and account stay unchanged (null)
            if (device.deviceCommon1.heldJobSelectGrayscaleState != null && device.deviceCommon1.heldJobSelectDuplexState != null) {
                if (device.deviceCommon1.heldJobSelectGrayscaleState.equalsIgnoreCase("true") || device.deviceCommon1.heldJobSelectDuplexState.equalsIgnoreCase("true")) {
                    ArrayList<String> jobIds = new ArrayList<>();
                    // The selection is taken from the whole list, so jobs selected on other pages
                    // count too.
                    for (ServerConnectionTypes.HeldPrintJob heldPrint : heldPrintJobs) {
                        if (heldPrint.selected_job)
                            jobIds.add(heldPrint.printJobId);
                    }
                    ResultRestfulHeldPrintJobsCost resultRestfulHeldPrintJobsCost = null;
                    ServerConnectionTypes.HeldPrintJobSettingsRequestCost settingsRequestCostForceMonoDuplex = new ServerConnectionTypes.HeldPrintJobSettingsRequestCost();
                    // A null setting means the job's own value is kept. Only grayscale and duplex
                    // can be forced on.
                    settingsRequestCostForceMonoDuplex.copies = null;
                    settingsRequestCostForceMonoDuplex.account = null;
                    if (device.deviceCommon1.heldJobSelectGrayscaleState.equalsIgnoreCase("true")) {
                        settingsRequestCostForceMonoDuplex.grayscale = true;
                    } else {
                        settingsRequestCostForceMonoDuplex.grayscale = null;
                    }
                    if (device.deviceCommon1.heldJobSelectDuplexState.equalsIgnoreCase("true")) {
                        settingsRequestCostForceMonoDuplex.duplex = true;
                    } else {
                        settingsRequestCostForceMonoDuplex.duplex = null;
                    }

                    // With nothing selected the server is not called, and a zero cost and saving
                    // are shown instead.
                    if (jobIds.size() > 0) {
                        resultRestfulHeldPrintJobsCost = getHeldPrintJobsCost(requestIP, requestURL, jobIds, settingsRequestCostForceMonoDuplex, device);
                    } else {
                        // No job selected: show 0.00 as both forced cost and save
                        resultRestfulHeldPrintJobsCost = new ResultRestfulHeldPrintJobsCost();
                        resultRestfulHeldPrintJobsCost.heldPrintJobsCost = new ServerConnectionTypes.HeldPrintJobsCost();
                        resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost = 0.0;
                        resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save = 0.0;
                        resultRestfulHeldPrintJobsCost.resultCode = Util.ResultCode.SUCCESS;
                    }

                    if (resultRestfulHeldPrintJobsCost.resultCode != Util.ResultCode.SUCCESS) {
                        return resultRestfulHeldPrintJobsCost.resultCode;
                    }

                    device.deviceCommon1.heldPrintJobsCostResult = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost;
                    device.deviceCommon1.heldPrintJobsCostResult = resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save;
                    modelMap.addAttribute("heldPrintJobsForceCost", resultRestfulHeldPrintJobsCost.heldPrintJobsCost.cost);
                    modelMap.addAttribute("heldPrintJobsForceSave", resultRestfulHeldPrintJobsCost.heldPrintJobsCost.save);
                }
            }
        }

        return Util.ResultCode.HELD_JOB_ORDER_PAGE;
    }


    private Util.ResultCode setModelMapForHeldJobOrderPage(List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs, Device device, ModelMap modelMap) {
        // I need to translate here
        modelMap.addAttribute("selectAll", device.messageSource.getMessage("select_all"));
        modelMap.addAttribute("job_job", device.messageSource.getMessage("job_job"));
        modelMap.addAttribute("job_jobs", device.messageSource.getMessage("job_jobs"));
        modelMap.addAttribute("job_page", device.messageSource.getMessage("job_page"));
        modelMap.addAttribute("job_pages", device.messageSource.getMessage("job_pages"));
        modelMap.addAttribute("saved", device.messageSource.getMessage("saved"));

        ArrayList<Integer> heldPrintJobsPage = new ArrayList<>();
        ArrayList<Double> heldPrintJobsCost = new ArrayList<>();
        ArrayList<Double> heldPrintJobsSave = new ArrayList<>();
        ArrayList<Boolean> heldPrintJobsSelected = new ArrayList<>();
        for (ServerConnectionTypes.HeldPrintJob heldPrintJob : heldPrintJobs) {
            heldPrintJobsPage.add(heldPrintJob.pages);
            heldPrintJobsCost.add((double) heldPrintJob.cost);
            heldPrintJobsSave.add((double) heldPrintJob.save);
            heldPrintJobsSelected.add(heldPrintJob.selected_job);
            String account_string = "";

            // Build the translated job description
            if (heldPrintJob.settings != null) { // It shouldn't be null never, if it is a problem, we do not know to translate, show and report the error
                // A personal account adds no account text. For other accounts the "account needed"
                // prefix appears only when accountId is null.
                if (heldPrintJob.settings.account != null && heldPrintJob.settings.account.isPersonal) {
                    if (heldPrintJob.accountId == null || heldPrintJob.accountId.equals("")) {
                        account_string = "";
                    }
                } else {
                    if (heldPrintJob.accountId == null)
                        account_string = device.messageSource.getMessage("job_account_needed") + ", ";
                    else
                        account_string = "";
                }

                String copy_unit = "";
                // A copy count of 0 or 1 uses the singular unit.
                if (heldPrintJob.settings.copies <= 1)
                    copy_unit = " " + device.messageSource.getMessage("job_copy");
                else
                    copy_unit = " " + device.messageSource.getMessage("job_copies");
                copy_unit += ", "; // now add comma and space

                String duplex_string = "";
                if (heldPrintJob.settings.duplex == false) {
                    duplex_string = device.messageSource.getMessage("1-sided");
                } else {
                    duplex_string = device.messageSource.getMessage("2-sided");
                }
                duplex_string += ", "; // now add comma and space

                String grayscale_string = "";
                if (heldPrintJob.settings.grayscale == true) {
                    grayscale_string = device.messageSource.getMessage("Grayscale");
                } else {
                    grayscale_string = device.messageSource.getMessage("Color");
                }
                grayscale_string += ", "; // now add comma and space

                // Each part ends with ", " except the paper size. For 2 copies, duplex and
                // grayscale the result is "2" + " <job_copies>, " + "<2-sided>, " + "<Grayscale>,
                // " + paperSize, each <> being the translated message.
                heldPrintJob.description = account_string +
                        String.valueOf(heldPrintJob.settings.copies) + copy_unit +
                        duplex_string + grayscale_string +
                        heldPrintJob.settings.paperSize;
            } else {
                // Missing settings: report the error
                Util.loggerRemarkError(logger, device.deviceCommon1.addressIP, "setModelMapForHeldJobOrderPage:settings: null");
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
                return Util.ResultCode.ALERT_BACK2;
            }
        }
        // The four lists run parallel to heldPrintJobs, with element i describing job i.
        modelMap.addAttribute("heldPrintJobsPage", heldPrintJobsPage);
        modelMap.addAttribute("heldPrintJobsCost", heldPrintJobsCost);
        modelMap.addAttribute("heldPrintJobsSave", heldPrintJobsSave);
        modelMap.addAttribute("heldPrintJobsSelected", heldPrintJobsSelected);

        // And set the currency parameters
        modelMap.addAttribute("heldPrintJobSymbolSideEnable", device.deviceCommon1.getCurrencySymbolSideEnable());
        modelMap.addAttribute("heldPrintJobSymbolLeftSide", device.deviceCommon1.getCurrencySymbolLeftSide());
        modelMap.addAttribute("heldPrintJobCurrencySymbol", device.deviceCommon1.getCurrencySymbol());

        return Util.ResultCode.SUCCESS;
    }


    private String heldJobUpdateSelectionPageType100(Device device, String selectedJobsIndices) {
        // First get the page we are on from the device
        Integer pageListNumber = 0;
        if (Util.Constants.changePrintJobSettings) {
            pageListNumber = Util.Constants.heldJobsChPSType100PageListNumber;
        } else {
            pageListNumber = Util.Constants.heldJobsType100PageListNumber;
        }
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        // This page count is size / pageListNumber + 1. With 5 per page, 9 jobs give 2 and 10 jobs
        // give 3. It is used only to pull a stored page number back into range.
        Integer maxPage = heldPrintJobs.size() / pageListNumber + 1;

        // Keep the page number within range
        if (device.deviceCommon1.heldJobPageNumber > maxPage) {
            // Set the good page
           device.deviceCommon1.heldJobPageNumber = maxPage;
         }
         Integer page = device.deviceCommon1.heldJobPageNumber;

        // Get the list of indices that are checked
        List<String> printJobIndicesString = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
        ArrayList<Integer> printJobIndices = new ArrayList<Integer>();
        if (!printJobIndicesString.get(0).equals("")) {
            // Convert from String to Integer
            for (String string : printJobIndicesString) {
                printJobIndices.add(Integer.valueOf(string));
            }
        }

        Integer startNo = null;
        Integer endNo = null;
        // Range of the current page
        startNo = pageListNumber  * (page - 1);
        endNo = (pageListNumber * page) - 1;
        if (endNo >= heldPrintJobs.size())
            endNo = heldPrintJobs.size()-1;

        // Clear all selections first
        for (int index = 0;  index < heldPrintJobs.size(); index++) {
            heldPrintJobs.get(index).selected_job = false;
        }

        // Then select the jobs whose indices were given
        for (Integer index : printJobIndices) {
            // Indices are positions in the whole held job list, not in the current page. A
            // non-numeric entry throws NumberFormatException above, and an index past the end
            // throws IndexOutOfBoundsException here.
            heldPrintJobs.get(index).selected_job = true;
        }

        // Update the list modified where needed
        device.deviceCommon1.heldPrintJobs = heldPrintJobs;
        // Rebuilds the selection as absolute indices, each followed by a comma. Jobs 0 and 2
        // selected give "0,2,", and no selection gives "".
        int i = 0;
        String selectedAllJobsIndices = "";
        for (ServerConnectionTypes.HeldPrintJob heldPrintJob : heldPrintJobs) {
            if (heldPrintJob.selected_job) {
                selectedAllJobsIndices += String.valueOf(i);
                selectedAllJobsIndices += ",";
            }
            i++;
        }
        return selectedAllJobsIndices;
    }


    /**
     * Same parsing and replacement as the paged version, with no page handling and no return
     * value.
     */
    private void heldJobSetSelection(Device device, String selectedJobsIndices) {
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        // Get the list of indices that are checked
        List<String> printJobIndicesString = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
        ArrayList<Integer> printJobIndices = new ArrayList<Integer>();
        if (!printJobIndicesString.get(0).equals("")) {
            // Convert from String to Integer
            for (String string : printJobIndicesString) {
                printJobIndices.add(Integer.valueOf(string));
            }
        }

        // Clear all selections first
        for (int index = 0;  index < heldPrintJobs.size(); index++) {
            heldPrintJobs.get(index).selected_job = false;
        }

        // Then select the jobs whose indices were given
        for (Integer index : printJobIndices) {
            heldPrintJobs.get(index).selected_job = true;
        }
        // Update the list modified where needed
        device.deviceCommon1.heldPrintJobs = heldPrintJobs;
    }


    /**
     * Tolerates a null job list, unlike the selection methods above.
     */
    private void heldJobClearSelectionPageType100(Device device) {
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        if (heldPrintJobs != null) {
            for (ServerConnectionTypes.HeldPrintJob heldPrintJob : heldPrintJobs) {
                heldPrintJob.selected_job = false;
            }
        }
    }


    /**
     * Stores the chosen index on the device for the document page.
     */
    private Util.ResultCode heldJobDoc(HttpServletRequest request, String requestIP, String requestURL, Device device, Integer index) {
        device.deviceCommon1.heldJobIndex = index;

        // Now redirect
        return Util.ResultCode.HELD_JOB_DOC;
    }

	/**
	 * Fills the detail page for the job at heldJobIndex. Returns SUCCESS, an alert code, or
	 * ALERT_JUMP_URL back to refresh_job.
	 */
	private Util.ResultCode heldJobDetail(
			HttpServletRequest request,
			String requestIP,
			String requestURL,
			Device device,
			ModelMap modelMap) {
		Integer index = device.deviceCommon1.heldJobIndex;
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
		ServerConnectionTypes.HeldPrintJob heldPrintJob = heldPrintJobs.get(index);

		request.setAttribute("job_document", heldPrintJob.documentName);
		request.setAttribute("job_printed_by", heldPrintJob.printedByUser);
		request.setAttribute("job_client", heldPrintJob.clientMachine);
		request.setAttribute("job_time", heldPrintJob.time);
		request.setAttribute("job_pages", heldPrintJob.pages);
		request.setAttribute("job_cost", heldPrintJob.formattedCost);

		if (Util.Constants.changePrintJobSettings) {
			request.setAttribute("job_timeFormatted", heldPrintJob.timeFormatted);
			request.setAttribute("job_page_size", heldPrintJob.settings.paperSize);
			// Pages per copy
			int copies = heldPrintJob.settings.copies;
			// Replaces the job_pages set above with pages per copy, e.g. 12 pages at 3 copies
			// shows 4. Settings.copies must be nonzero here.
			request.setAttribute("job_pages", heldPrintJob.pages / copies);
			modelMap.addAttribute("job_doc_pages", heldPrintJob.originalDocPages);
			request.setAttribute("job_copies", heldPrintJob.settings.copies);
			modelMap.addAttribute("saved", device.messageSource.getMessage("saved"));

			// Only "N", in any case, disables a setting; any other value enables it. The key must
			// be present, or toString fails.
			if (device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.change-print-job-settings.account.enabled").toString().equalsIgnoreCase("N")) {
				heldPrintJob.settingsEditable.account = false;
			} else {
				heldPrintJob.settingsEditable.account = true;
			}
			if (device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.change-print-job-settings.grayscale.enabled").toString().equalsIgnoreCase("N")) {
				heldPrintJob.settingsEditable.grayscale = false;
			} else {
				heldPrintJob.settingsEditable.grayscale = true;
			}
			if (device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.change-print-job-settings.duplex.enabled").toString().equalsIgnoreCase("N")) {
				heldPrintJob.settingsEditable.duplex = false;
			} else {
				heldPrintJob.settingsEditable.duplex = true;
			}
			if (device.deviceCommon1.deviceOtherConfigPaperCut.get("ext-device.change-print-job-settings.copies.enabled").toString().equalsIgnoreCase("N")) {
				heldPrintJob.settingsEditable.copies = false;
			} else {
				heldPrintJob.settingsEditable.copies = true;
			}

			request.setAttribute("switch_setting_editable_account", heldPrintJob.settingsEditable.account);
			request.setAttribute("switch_setting_editable_grayscale", heldPrintJob.settingsEditable.grayscale);
			request.setAttribute("switch_setting_editable_duplex", heldPrintJob.settingsEditable.duplex);
			request.setAttribute("switch_setting_editable_copies", heldPrintJob.settingsEditable.copies);

			// getUserDetails runs before the account switch is published, and an ALERT or ERROR
			// returns before the remaining attributes are set. Without selectAccountAtPrintRelease
			// the account switch is forced off, even when editable.
			if (Util.Constants.selectAccountAtPrintRelease) {
				Util.ResultCode resultCode = device.getUserDetails(
						device.deviceCommon1.deviceIDPaperCut,
						device.deviceCommon1.username);
				if (Util.ResultCode.ALERT == resultCode ||
						Util.ResultCode.ERROR == resultCode) {
					return resultCode;
				}
				// Republished after getUserDetails, which may have changed
				// settingsEditable.account.
				request.setAttribute("switch_setting_editable_account", heldPrintJob.settingsEditable.account);
			} else {
				request.setAttribute("switch_setting_editable_account", false);
			}

			// The reset-to-original option is offered when at least one setting is editable.
			Boolean switch_reset_to_original = false;

			if (heldPrintJob.settingsEditable.grayscale) {
				switch_reset_to_original = true;
			}
			if (heldPrintJob.settingsEditable.duplex) {
				switch_reset_to_original = true;
			}
			if (heldPrintJob.settingsEditable.copies) {
				switch_reset_to_original = true;
			}

			// The account counts toward reset only when it can actually be chosen at release.
			if (Util.Constants.selectAccountAtPrintRelease && heldPrintJob.settingsEditable.account) {
				switch_reset_to_original = true;
			}
			// Kept on the device state, not the request, so it stays available after this request
			// ends.
			device.deviceCommon1.heldJobDetailSwitchResetToOriginal = switch_reset_to_original;

			// The null check must come first, because comparing a null Boolean with true unboxes
			// it and throws. A null setting shows the literal "Disable", not a localized string.
			if (heldPrintJob.settings.grayscale == null) {
				request.setAttribute("grayscale_string", "Disable");
			} else if (heldPrintJob.settings.grayscale == true) { // If grayscale is true, print in grayscale
				request.setAttribute("grayscale_string", device.messageSource.getMessage("Grayscale"));
			} else {
				request.setAttribute("grayscale_string", device.messageSource.getMessage("Color"));
			}

			if (heldPrintJob.settings.duplex == null) {
				request.setAttribute("duplex_string", "Disable");
			} else if (heldPrintJob.settings.duplex == true) { // If duplex is true, duplex print. Otherwise single sided
				request.setAttribute("duplex_string", device.messageSource.getMessage("2-sided"));
			} else {
				request.setAttribute("duplex_string", device.messageSource.getMessage("1-sided"));
			}

			if (heldPrintJob.accountName.equals(device.messageSource.getMessage("select_an_account"))) {
				request.setAttribute("switch_setting_editable_account_balance", false);
			} else {
				ResultRestfulHeldPrintJobsAccount resultRestfulHeldPrintJobsAccount = null;
				// A job already updated on the server reads its account from there. Otherwise the
				// locally chosen accountId is sent to look up the new account.
				if (heldPrintJob.serverUpdated) {
					resultRestfulHeldPrintJobsAccount = this.getHeldPrintJobsAccount(requestIP, requestURL, heldPrintJob.printJobId, true, device);
				} else {
					resultRestfulHeldPrintJobsAccount = this.getHeldPrintJobsNewAccount(requestIP, requestURL, heldPrintJob.printJobId, heldPrintJob.accountId, true, device);
				}
				if (resultRestfulHeldPrintJobsAccount.resultCode != Util.ResultCode.SUCCESS) {
					Util.loggerRemarkInfo(logger, requestIP, "getHeldPrintJobsAccount/NewAccount error");
					// Only the part of printJobId before "|" is shown in the message.
					device.deviceCommon1.displayMessage = String.format(device.messageSource.getMessage("job_not_found"), Util.extractPrefixStringBySeparator("|", heldPrintJob.printJobId));
					device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
					return Util.ResultCode.ALERT_JUMP_URL;
				}

				// The server name is compared with the English literal. The stored accountName
				// then becomes the localized placeholder, which is what the check above and
				// heldJobDetailPrint test against.
				if (resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance.name.equals("Select an account")) {
					heldPrintJob.accountName = device.messageSource.getMessage("select_an_account");
					request.setAttribute("switch_setting_editable_account_balance", false);
				} else {
					heldPrintJob.accountName = Util.localizePrefixString("My Personal Account",
							device.messageSource.getMessage("my_personal_account"),
							resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance.name);
					if (resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance.creditAndBalance.isRestricted) {
						heldPrintJob.balance = device.deviceCommon1.getFormattedBalance(resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance.creditAndBalance.balance, resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance.creditAndBalance.isRestricted);
					} else {
						heldPrintJob.balance = device.deviceCommon1.getFormattedBalance(resultRestfulHeldPrintJobsAccount.heldPrintJobsAccountBalance.creditAndBalance.balance, false);
					}

					request.setAttribute("switch_setting_editable_account_balance", true);
					request.setAttribute("account_balance", heldPrintJob.balance);
				}
			}
			request.setAttribute("job_account", heldPrintJob.accountName);
			// Setting the cost and savings table.
			{
				// Setting the cost table.
				Double costDuplexGrayscale00 = null;
				Double costDuplexGrayscale01 = null;
				Double costDuplexGrayscale10 = null;
				Double costDuplexGrayscale11 = null;
				Double saveDuplexGrayscale00 = null;
				Double saveDuplexGrayscale01 = null;
				Double saveDuplexGrayscale10 = null;
				Double saveDuplexGrayscale11 = null;
				ServerConnectionTypes.HeldPrintJob heldPrintJobDuplexGrayscale = device.deviceCommon1.heldPrintJobs.get(index);
				Util.ResultCode resultCode = this.getRestfulJobCostTable(requestIP, requestURL, device, index, heldPrintJobDuplexGrayscale.settings.copies);
				// NO_ACCOUNT is not a failure. The whole table shows zeros so the page still
				// renders. Any other non-success result sends the user back to the job list.
				if (resultCode == Util.ResultCode.NO_ACCOUNT) {
					costDuplexGrayscale00 = 0.0;
					costDuplexGrayscale01 = 0.0;
					costDuplexGrayscale10 = 0.0;
					costDuplexGrayscale11 = 0.0;
					saveDuplexGrayscale00 = 0.0;
					saveDuplexGrayscale01 = 0.0;
					saveDuplexGrayscale10 = 0.0;
					saveDuplexGrayscale11 = 0.0;
				} else if (resultCode != Util.ResultCode.SUCCESS) {
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("unabled_to_modify_the_print_job_settings");
					device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
					return Util.ResultCode.ALERT_JUMP_URL;
				} else {
					// The table is keyed as duplex digit then grayscale digit: 00 color 1-sided,
					// 01 gray 1-sided, 10 color 2-sided, 11 gray 2-sided. Each entry is a per-copy
					// figure, e.g. a cost of 0.60 for 3 copies gives 0.20.
					costDuplexGrayscale00 = heldPrintJobDuplexGrayscale.costColor1Sided / copies;
					costDuplexGrayscale01 = heldPrintJobDuplexGrayscale.costGray1Sided / copies;
					costDuplexGrayscale10 = heldPrintJobDuplexGrayscale.costColor2Sided / copies;
					costDuplexGrayscale11 = heldPrintJobDuplexGrayscale.costGray2Sided / copies;
					saveDuplexGrayscale00 = heldPrintJobDuplexGrayscale.saveColor1Sided / copies;
					saveDuplexGrayscale01 = heldPrintJobDuplexGrayscale.saveGray1Sided / copies;
					saveDuplexGrayscale10 = heldPrintJobDuplexGrayscale.saveColor2Sided / copies;
					saveDuplexGrayscale11 = heldPrintJobDuplexGrayscale.saveGray2Sided / copies;
				}
				modelMap.addAttribute("costDuplexGrayscale00", costDuplexGrayscale00);
				modelMap.addAttribute("costDuplexGrayscale01", costDuplexGrayscale01);
				modelMap.addAttribute("costDuplexGrayscale10", costDuplexGrayscale10);
				modelMap.addAttribute("costDuplexGrayscale11", costDuplexGrayscale11);
				modelMap.addAttribute("saveDuplexGrayscale00", saveDuplexGrayscale00);
				modelMap.addAttribute("saveDuplexGrayscale01", saveDuplexGrayscale01);
				modelMap.addAttribute("saveDuplexGrayscale10", saveDuplexGrayscale10);
				modelMap.addAttribute("saveDuplexGrayscale11", saveDuplexGrayscale11);
			}
			// Replaces the job_cost set earlier with the cost formatted by getFormattedBalance.
			request.setAttribute("job_cost", device.deviceCommon1.getFormattedBalance(heldPrintJob.cost, true));
			modelMap.addAttribute("heldPrintJobSymbolSideEnable", device.deviceCommon1.getCurrencySymbolSideEnable());
			modelMap.addAttribute("heldPrintJobSymbolLeftSide", device.deviceCommon1.getCurrencySymbolLeftSide());
			modelMap.addAttribute("heldPrintJobCurrencySymbol", device.deviceCommon1.getCurrencySymbol());
			modelMap.addAttribute("heldPrintJobDuplex", heldPrintJob.settings.duplex);
			modelMap.addAttribute("heldPrintJobGrayscale", heldPrintJob.settings.grayscale);
			modelMap.addAttribute("heldPrintJobCopies", heldPrintJob.settings.copies);

		} else {
			// Check the index pages
			if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
				modelMap.addAttribute("heldPrintJobs", device.deviceCommon1.heldPrintJobWithIndexPage);
			}
		}

		return Util.ResultCode.SUCCESS;
	}

	private Util.ResultCode heldJobPrintButton(
			HttpServletRequest request,
			String requestIP,
			String requestURL,
			Device device,
			Integer index) {
		// The chosen index is kept on the device so heldJobPrint can find the job on the next
		// request.
		device.deviceCommon1.heldJobIndex = index;
		return Util.ResultCode.HELD_JOB_PRINT;
	}

	private Util.ResultCode heldJobPrint(
			String requestIP,
			String requestURL,
			Device device) {
		Integer index = device.deviceCommon1.heldJobIndex;
		String printJobId = device.deviceCommon1.heldPrintJobs.get(index).printJobId;

		Util.ResultCode resultCode = device.releaseReleaseStationJob(
				device.deviceCommon1.deviceIDPaperCut,
				device.deviceCommon1.username,
				printJobId);
		// Success is reported as HELD_JOB_PRINT_BUTTON. Failures pass through unchanged.
		if (resultCode == Util.ResultCode.SUCCESS) {
			return Util.ResultCode.HELD_JOB_PRINT_BUTTON;
		}
		return resultCode;
	}

	private Util.ResultCode heldJobDetailPrintUpdateRelease(
			String requestIP,
			String requestURL,
			Device device) {
		ServerConnectionTypes.HeldPrintJob heldPrintJob
				= device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex);

		// The job is released only if the update succeeds. A failed update leaves it held.
		Util.ResultCode resultCode = updateHeldPrintOneJob(
				requestIP,
				requestURL,
				heldPrintJob.printJobId,
				device.deviceCommon1.heldJobIndex,
				device.deviceCommon1.heldPrintJobSettingsRequest,
				device);
		if (resultCode != Util.ResultCode.SUCCESS) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
			return Util.ResultCode.ALERT_BACK2;
		}

		String printJobId = heldPrintJob.printJobId;
		resultCode = device.releaseReleaseStationJob(
				device.deviceCommon1.deviceIDPaperCut,
				device.deviceCommon1.username,
				printJobId);
		// Same ALERT mapping as in heldJobDetailPrint.
		if (resultCode == Util.ResultCode.ALERT) {
			if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
				return resultCode;
			}
			resultCode = Util.ResultCode.ALERT_BACK2;
		}

		return resultCode;
	}

	// Print job from the print detail page
	private Util.ResultCode heldJobDetailPrint(
			String requestIP,
			String requestURL,
			String copies,
			String duplexMode,
			String colorMode,
			Device device) {
		ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex);
		String printJobId = heldPrintJob.printJobId;

		if (Util.Constants.changePrintJobSettings) {
			// Created once and reused, so settings from earlier calls carry over into this
			// request.
			if (device.deviceCommon1.heldPrintJobSettingsRequest == null) {
				device.deviceCommon1.heldPrintJobSettingsRequest = new ServerConnectionTypes.HeldPrintJobSettingsRequest();
			}

			HeldPrintJobSettingsRequestResultCode heldPrintJobSettingsRequestResultCode = null;

			ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
			heldPrintJobSettingsRequestResultCode = heldJobDetailParamSet(requestIP, requestURL, settingsRequest, copies, duplexMode, colorMode, device);
			if (heldPrintJobSettingsRequestResultCode.resultCode != Util.ResultCode.SUCCESS) {
				return heldPrintJobSettingsRequestResultCode.resultCode;
			}

			// Checked after the parameters are stored. The user's edits stay in settingsRequest
			// and the job while an account is forced to be chosen.
			if (heldPrintJob.accountName.equals(device.messageSource.getMessage("select_an_account"))) {
				return Util.ResultCode.SELECT_ACCOUNT_BY_FORCE;
			}

			// Remember the shared account used for the transaction
			if (heldPrintJob.settings.account.sharedAccount.accountId != null) {
				device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
				device.deviceCommon1.transactionSharedAccountId = heldPrintJob.settings.account.sharedAccount.accountId;
			} else {
				device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
				device.deviceCommon1.transactionSharedAccountId = "";
			}

			settingsRequest = setAccountOverride(heldPrintJobSettingsRequestResultCode.settingsRequest, device);
			device.deviceCommon1.heldPrintJobSettingsRequest = settingsRequest;
			Util.ResultCode resultCode = updateHeldPrintOneJob(
					requestIP,
					requestURL,
					heldPrintJob.printJobId,
					device.deviceCommon1.heldJobIndex,
					settingsRequest,
					device);
			if (resultCode != Util.ResultCode.SUCCESS) {
				device.deviceCommon1.displayMessage = String.format(
						device.messageSource.getMessage("job_not_found"),
						Util.extractPrefixStringBySeparator("|", heldPrintJob.printJobId));
				device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
				return Util.ResultCode.ALERT_JUMP_URL;
			}

		}

		// Release happens only after the settings update succeeded, or directly when settings
		// cannot be changed.
		Util.ResultCode resultCode = device.releaseReleaseStationJob(
				device.deviceCommon1.deviceIDPaperCut,
				device.deviceCommon1.username,
				printJobId);
		// Device types listed in DeviceType100Type get the raw ALERT. All others get ALERT_BACK2.
		if (resultCode == Util.ResultCode.ALERT) {
			if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
				return resultCode;
			}
			resultCode = Util.ResultCode.ALERT_BACK2;
		}

		return resultCode;
	}

	private Util.ResultCode heldJobDetailPrintV22(
			String requestIP,
			String requestURL,
			String copies,
			String duplexMode,
			String colorMode,
			Boolean refresh_job,
			Device device) {
		Util.ResultCode localResultCode = heldJobDetailPrint(
				requestIP,
				requestURL,
				copies,
				duplexMode,
				colorMode,
				device);
		// The held job list is re-fetched only after a successful print. Any other code is
		// returned unchanged.
		if (localResultCode == Util.ResultCode.SUCCESS) {
			return heldJob(
					requestIP,
					requestURL,
					refresh_job,
					device);
		}
		return localResultCode;
	}

	/**
	 * Returns the request with the code, so callers get it back even on ALERT_BACK2.
	 */
	class HeldPrintJobSettingsRequestResultCode {
		ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest;
		Util.ResultCode resultCode;
	}

	private HeldPrintJobSettingsRequestResultCode heldJobDetailParamSet(
			String requestIP,
			String requestURL,
			ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest,
			String copies,
			String duplexMode,
			String colorMode,
			Device device) {
		ServerConnectionTypes.HeldPrintJob heldPrintJob = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex);
		{
			HeldPrintJobSettingsRequestResultCode heldPrintJobSettingsRequestResultCode = new HeldPrintJobSettingsRequestResultCode();

			// Validate and apply the entered number of copies
			if (heldPrintJob.settingsEditable.copies) {
				String validateMessage_copies_txt = Util.validateStringLength(device, "copies", copies);
				// An empty string passes the length check but is rejected here, before parsing.
				if (validateMessage_copies_txt != null || copies.equals("")) {
					if (validateMessage_copies_txt != null) {
						device.deviceCommon1.displayMessage = validateMessage_copies_txt;
					} else {
						device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
					}
					heldPrintJobSettingsRequestResultCode.settingsRequest = settingsRequest;
					heldPrintJobSettingsRequestResultCode.resultCode = Util.ResultCode.ALERT_BACK2;
					return heldPrintJobSettingsRequestResultCode;
				} else {
					try {
						// Both the request and the cached job get the new count, so the detail
						// page shows it on return.
						settingsRequest.copies = Integer.parseInt(copies);
						heldPrintJob.settings.copies = Integer.parseInt(copies);
					} catch (NumberFormatException e) {
						Util.loggerRemarkError(logger, requestIP, "heldJobDetailPrint:copies is not number" + e.toString());
						device.deviceCommon1.displayMessage = device.messageSource.getMessage("generic_error");
						heldPrintJobSettingsRequestResultCode.settingsRequest = settingsRequest;
						heldPrintJobSettingsRequestResultCode.resultCode = Util.ResultCode.ALERT_BACK2;
						return heldPrintJobSettingsRequestResultCode;
					}
				}
			} else {
				// Non-editable settings are copied from the job, so the request always carries
				// every value.
				settingsRequest.copies = heldPrintJob.settings.copies;
			}

			if (heldPrintJob.settingsEditable.duplex) {
				// Boolean.valueOf gives true only for "true" in any case; null or any other text
				// means 1-sided.
				settingsRequest.duplex = Boolean.valueOf(duplexMode);
				heldPrintJob.settings.duplex = Boolean.valueOf(duplexMode);
			} else {
				settingsRequest.duplex = heldPrintJob.settings.duplex;
			}

			if (heldPrintJob.settingsEditable.grayscale) {
				// The inversion is intended: colorMode "true" (any case) means color, so grayscale
				// is false. Any other value, including null, selects grayscale.
				settingsRequest.grayscale = Boolean.valueOf(colorMode) ? false : true;
				heldPrintJob.settings.grayscale = Boolean.valueOf(colorMode) ? false : true;
			} else {
				settingsRequest.grayscale = heldPrintJob.settings.grayscale;
			}

			if (heldPrintJob.settingsEditable.account) {
				settingsRequest.accountOverride = new ServerConnectionTypes.AccountOverride();
				// A null accountId sends an override with no account. An empty id is sent as
				// account 0. Any other id must be numeric.
				if (heldPrintJob.accountId == null) {
					settingsRequest.accountOverride.account = null;
				} else {
					settingsRequest.accountOverride.account = new ServerConnectionTypes.AccountRequest();
					if (heldPrintJob.accountId.equals("")) {
						settingsRequest.accountOverride.account.accountId = 0;
					} else {
						settingsRequest.accountOverride.account.accountId = Integer.valueOf(heldPrintJob.accountId);
					}
					settingsRequest.accountOverride.account.comment = "";
					settingsRequest.accountOverride.account.invoiced = true;
				}
			}

			device.deviceCommon1.heldPrintJobs.set(device.deviceCommon1.heldJobIndex, heldPrintJob);

			heldPrintJobSettingsRequestResultCode.settingsRequest = settingsRequest;
			heldPrintJobSettingsRequestResultCode.resultCode = Util.ResultCode.SUCCESS;
			return heldPrintJobSettingsRequestResultCode;
		}
	}

	private Util.ResultCode heldJobDetailCancel(
			String requestIP,
			String requestURL,
			Device device) {
		String printJobId = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex).printJobId;

		Util.ResultCode resultCode = device.cancelReleaseStationJob(
				device.deviceCommon1.deviceIDPaperCut,
				device.deviceCommon1.username,
				printJobId);
		return resultCode;
	}


    /**
     * Cancels the job at heldJobIndex, which must be a valid position in heldPrintJobs. On success
     * the result of heldJob with refresh_job is returned; otherwise the cancel result is returned
     * unchanged.
     */
    private Util.ResultCode heldJobDetailCancelV22(String requestIP, String requestURL, Boolean refresh_job, Device device)
    {
        String printJobId = device.deviceCommon1.heldPrintJobs.get(device.deviceCommon1.heldJobIndex).printJobId;
        Util.ResultCode localResultCode = device.cancelReleaseStationJob(device.deviceCommon1.deviceIDPaperCut,
                device.deviceCommon1.username, printJobId);
        if (localResultCode == Util.ResultCode.SUCCESS) {
            return heldJob(requestIP, requestURL, refresh_job, device);
        }
        else {
            return localResultCode;
        }
    }

    /**
     * Clears the scan cost result before handing the panel to the native screen, whose back button
     * returns to this server's local IP. Always returns SUCCESS whatever changescreen does.
     */
    private Util.ResultCode copier(HttpServletRequest request, String requestIP, String requestURL, Device device) {
        ChangeScreenPostData data = new ChangeScreenPostData(Util.EpsonHelloConstants.changescreenAction.NATIVE,
                Util.makeChangeScreenURL(PrinterNotification.getInstance().getLocalIPAddress(),"/epson-ops-papercut/back/button"));
        device.deviceCommon1.scanCostGetResult = null;
        EpsonHelloBasicAPI.changescreen(device.deviceCommon1.addressIP, data);
        return Util.ResultCode.SUCCESS;
    }

    private Util.ResultCode heldJobPrintAll(String requestIP, String requestURL, Device device) {
        return device.releaseAllReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
    }

    private Util.ResultCode heldJobPrintSelected(Device device, String requestIP, String requestURL)
    {
        String selectDuplexState = device.deviceCommon1.heldJobSelectDuplexState;
        String selectGrayscaleState = device.deviceCommon1.heldJobSelectGrayscaleState;
        List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs = device.deviceCommon1.heldPrintJobs;
        ArrayList<String> printJobIds = new ArrayList<String>();
        for (ServerConnectionTypes.HeldPrintJob printJob : heldPrintJobs)
        {
            if (printJob.selected_job) {
                printJobIds.add(printJob.printJobId);
            }
        }

        // The request object is kept on deviceCommon1 and created once; every field is assigned
        // below on each call so values from an earlier release do not carry over.
        if (device.deviceCommon1.heldPrintJobSettingsRequest == null) {
            device.deviceCommon1.heldPrintJobSettingsRequest = new ServerConnectionTypes.HeldPrintJobSettingsRequest();
        }
        ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest = device.deviceCommon1.heldPrintJobSettingsRequest;
        settingsRequest.copies = null;

        // Only the string "true", in any case, sets the option; anything else sends null. Both
        // state strings must be non-null.
        if (selectGrayscaleState.equalsIgnoreCase("true")) {
            settingsRequest.grayscale = true;
        } else
        {
            settingsRequest.grayscale = null;
        }
        if (selectDuplexState.equalsIgnoreCase("true")) {
            settingsRequest.duplex = true;
        } else
        {
            settingsRequest.duplex = null;
        }
        settingsRequest.accountOverride = null;

        // Settings are applied before release; if that fails, nothing is released and the user is
        // sent back to refresh_job. The plural message counts the whole held list, not only the
        // selected jobs.
        Util.ResultCode resultCode = updateHeldPrintJobs(requestIP, requestURL, settingsRequest, false, device);
        if (resultCode != Util.ResultCode.SUCCESS) {
            int jobCount = heldPrintJobs.size();
            if (jobCount > 1) {
                device.deviceCommon1.displayMessage = String.format(device.messageSource.getMessage("one_some_jobs_were_released_canceled_plural"), jobCount);
            } else {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("one_some_jobs_were_released_canceled");
            }
            device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
            return Util.ResultCode.ALERT_JUMP_URL;
        }

        resultCode = device.releaseReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, printJobIds);
        if (resultCode == Util.ResultCode.SUCCESS) {
            // The release call can succeed yet queue nothing; releasedJobs of 0 is reported as an
            // alert instead of SUCCESS.
            if (device.deviceCommon1.releasedJobs == 0) {
                device.deviceCommon1.displayMessage = device.messageSource.getMessage("0_print_job_has_been_queued_for_printing");
                device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/refresh_job";
                return Util.ResultCode.ALERT_JUMP_URL;
            } else {
                return Util.ResultCode.SUCCESS;
            }
        }
        return resultCode;
    }

    private Util.ResultCode heldJobCancelSelected(String requestIP, String requestURL, String selectedJobsIndices, Device device)
    {
        // An empty selection returns SUCCESS without contacting the server.
        if (selectedJobsIndices.equals("")) {
            return Util.ResultCode.SUCCESS;
        }
        // Commas may have surrounding spaces ("0, 2,3" gives 0, 2 and 3), but the string's own
        // leading or trailing whitespace is kept and makes parseInt throw. Each value is a
        // position in heldPrintJobs and must be in range.
        List<String> printJobIndices = Arrays.asList(selectedJobsIndices.split("\\s*,\\s*"));
        List<String> printJobIds = new ArrayList<String>();
        for (String index : printJobIndices) {
            printJobIds.add(device.deviceCommon1.heldPrintJobs.get(Integer.parseInt(index)).printJobId);
        }
        Util.ResultCode resultCode = device.cancelReleaseStationJobs(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, printJobIds);
        return resultCode;
    }

    private Util.ResultCode selectAccount(String requestIP, String requestURL, Device device)
    {
        Util.ResultCode resultCode = null;

        // Transaction fields and the account list are cleared first so any early return leaves no
        // account from an earlier selection.
        device.deviceCommon1.transactionSharedAccountName = null;
        device.deviceCommon1.transactionSharedAccountUserName = null;
        device.deviceCommon1.transactionSharedAccountId = null;
        device.deviceCommon1.transactionInvoiceOption = null;
        device.deviceCommon1.accountElementList = null;

        // Auto-charge applies only when all three charge options are off and an auto-charge id is
        // set and non-empty; the account is then fetched and used without showing a list.
        if (!device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                !device.deviceCommon1.getUserCanChargeSharedFromList() &&
                !device.deviceCommon1.getUserCanChargePersonal() &&
                device.deviceCommon1.getUserAutoChargeToSharedWidthId() != null &&
                !device.deviceCommon1.getUserAutoChargeToSharedWidthId().equals(""))
        {
            String sharedAccountId = device.deviceCommon1.getUserAutoChargeToSharedWidthId();
            resultCode = device.getSharedAccountById(device.deviceCommon1.username, sharedAccountId);
            if (resultCode == Util.ResultCode.SUCCESS)
            {
                device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                device.deviceCommon1.transactionSharedAccountId = sharedAccountId;
                device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;

                if (device.deviceCommon1.getAccountConfirmation()) {
                    return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                } else {
                    return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                }
            }
            else {
                return resultCode;
            }
        }

        ServerConnectionTypes.SharedAccount defaultSharedAccout = device.deviceCommon1.getUserDefaultSharedAccount();

        if (!device.deviceCommon1.getUserCanChargeSharedFromList()) {
            if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode()) {
                resultCode = selectAccountOrderMakeList(device);
                return selectAccountOrderMakeList(device);
            } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode()) {
                // DeviceType100Type devices show PIN entry through the enable flags and SUCCESS;
                // other devices get ACCOUNT_PIN.
                if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
                {
                    device.deviceCommon1.selectAccountFromListEnable = false;
                    device.deviceCommon1.selectAccountSearchAccountsEnable  = false;
                    device.deviceCommon1.selectAccountPinCodeEnable = true;
                    return Util.ResultCode.SUCCESS;
                } else {
                    return Util.ResultCode.ACCOUNT_PIN;
                }
            } else if (device.deviceCommon1.getUserCanChargePersonal() && !device.deviceCommon1.getUserCanChargeSharedWithCode()) {

                // Personal account is marked by an empty id and invoice option, with the localized
                // personal account name.
                device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                device.deviceCommon1.transactionSharedAccountId = "";
                device.deviceCommon1.transactionInvoiceOption = "";
                device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");

                return Util.ResultCode.ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT;
            } else {                                                    // both false
                if (defaultSharedAccout != null) {
                    resultCode = device.getSharedAccountById(device.deviceCommon1.username, defaultSharedAccout.sharedAccountId);
                    if (resultCode == Util.ResultCode.SUCCESS) {

                        device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                        device.deviceCommon1.transactionSharedAccountId = defaultSharedAccout.sharedAccountId;
                        device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;

                        if (device.deviceCommon1.getAccountConfirmation()) {
                            return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                        } else {
                            return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
                        }
                    } else if (resultCode == Util.ResultCode.ERROR) {
                        return resultCode;
                    } else {
                        return Util.ResultCode.ALERT;
                    }
                } else {
                    device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_selectable_account");
                    return Util.ResultCode.ALERT_NO_BACK;
                }
            }
        } else {                                                         // device.deviceCommon1.getUserCanChargeSharedFromList() == true

            resultCode = device.getUserSharedAccounts(device.deviceCommon1.username, false);
            // ERROR passes through; any other non-SUCCESS result becomes ALERT.
            if (resultCode == Util.ResultCode.ERROR) {
                return resultCode;
            } else if (resultCode == Util.ResultCode.SUCCESS) {
                if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.usersSharedAccounts.size() == 0) {

                    device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                    device.deviceCommon1.transactionSharedAccountId = "";
                    device.deviceCommon1.transactionInvoiceOption = "";
                    device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");

                    return Util.ResultCode.ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT;
                } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.usersSharedAccounts.size() == 1) {
                    resultCode = device.getSharedAccountById(device.deviceCommon1.username, device.deviceCommon1.usersSharedAccounts.get(0).sharedAccountId);
                    if (resultCode == Util.ResultCode.SUCCESS) {
                        device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
                        device.deviceCommon1.transactionSharedAccountId = device.deviceCommon1.usersSharedAccounts.get(0).sharedAccountId;
                        device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
                    } else if (resultCode == Util.ResultCode.ERROR) {
                        return resultCode;
                    } else {
                        return Util.ResultCode.ALERT;
                    }

                    return selectAccountOrderMakeList(device);
                } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.usersSharedAccounts.size() == 0) {
                    device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_selectable_account");

                    // The alert variant depends on which screen asked: the held-job list screen
                    // can go back, the held-job detail screens use ALERT_BACK2 except on
                    // DeviceType100Type devices, and any other screen gets ALERT_NO_BACK.
                    if (requestURL.equals("/epson-ops-papercut/held_job_select_account")) {
                        return Util.ResultCode.ALERT;
                    } else if ((requestURL.equals("/epson-ops-papercut/held_job_detail_select_account_step/button")) ||
                            (requestURL.equals("/epson-ops-papercut/held_job_detail_select_account/button"))) {
                        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
                        {
                            return Util.ResultCode.ALERT_NO_BACK;
                        } else {
                            return Util.ResultCode.ALERT_BACK2;
                        }
                    } else {
                        return Util.ResultCode.ALERT_NO_BACK;
                    }
                } else {
                    return selectAccountOrderMakeList(device);
                }
            } else {
                return Util.ResultCode.ALERT;
            }
        }
     }

    private Util.ResultCode selectAccountOrderMakeList(Device device)
    {
        initAccountList(device);

        ArrayList<AccountElement> accountElementList = new ArrayList<AccountElement>();
        ServerConnectionTypes.SharedAccount defaultSharedAccout = device.deviceCommon1.getUserDefaultSharedAccount();

        // User details are fetched before computing personalAccountEnable, which reads the balance
        // and restricted flag; ALERT and ERROR stop the build, and other non-SUCCESS results
        // continue.
        Util.ResultCode resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
        if ((resultCode == Util.ResultCode.ALERT) || (resultCode == Util.ResultCode.ERROR)) {
            return resultCode;
        }

        Boolean personalAccountEnable;
        // Personal and every other entry are disabled only when the balance is negative and the
        // user is restricted. A balance of -0.50 disables them for a restricted user but not for
        // an unrestricted one.
        if ((device.deviceCommon1.getUserBalance() < 0) && device.deviceCommon1.getUserRestricted()) {
            personalAccountEnable = false;
        } else {
            personalAccountEnable = true;
        }

        // a user who can only charge the personal account gets no list entries
        if ( !device.deviceCommon1.getUserCanChargePersonal() ||
                    device.deviceCommon1.getUserCanChargeSharedWithCode() ||
                    device.deviceCommon1.getUserCanChargeSharedFromList()) {
            // Entry order differs per permission combination and is the order shown on the panel;
            // the default shared account is always added before the user's own shared accounts.
            if (device.deviceCommon1.getUserCanChargePersonal() && !device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "my_personal_account", personalAccountEnable, null,null);
                setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null,null);
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            } else if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    !device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "my_personal_account", personalAccountEnable, null, null);
                setAccountList(device, accountElementList, "pin_code", personalAccountEnable, null, null);
            } else if (device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "my_personal_account", personalAccountEnable, null, null);
                if (device.deviceCommon1.getAccountSeparateSerachAccount()) {
                    setAccountList(device, accountElementList, "pin_code", personalAccountEnable, null, null);
                    setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null, null);
                } else {
                    setAccountList(device, accountElementList, "pin_code_search", personalAccountEnable, null, null);
                }
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                if (device.deviceCommon1.getAccountSeparateSerachAccount()) {
                    setAccountList(device, accountElementList, "pin_code", personalAccountEnable, null, null);
                    setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null, null);
                } else {
                    setAccountList(device, accountElementList, "pin_code_search", personalAccountEnable, null, null);
                }
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            } else if (!device.deviceCommon1.getUserCanChargePersonal() && device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    !device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
                {
                    device.deviceCommon1.selectAccountFromListEnable = false;
                    device.deviceCommon1.selectAccountSearchAccountsEnable  = false;
                    device.deviceCommon1.selectAccountPinCodeEnable = true;
                    return Util.ResultCode.SUCCESS;
                } else {
                    return Util.ResultCode.ACCOUNT_PIN;
                }

            } else if (!device.deviceCommon1.getUserCanChargePersonal() && !device.deviceCommon1.getUserCanChargeSharedWithCode() &&
                    device.deviceCommon1.getUserCanChargeSharedFromList()
            ) {
                setAccountList(device, accountElementList, "search_accounts", personalAccountEnable, null, null);
                setAccountList(device, accountElementList, "default_shared_account", personalAccountEnable, defaultSharedAccout, defaultSharedAccout);
                for (ServerConnectionTypes.SharedAccount account : device.deviceCommon1.usersSharedAccounts) {
                    setAccountList(device, accountElementList, "shared_account", personalAccountEnable, account, defaultSharedAccout);
                }
            }
        }


        // On DeviceType100Type devices the list keeps only selectable accounts, and function
        // entries (search, PIN code) only set the enable flags. The loop assumes accountIdList and
        // accountNameList hold one entry per element of accountElementList in the same order; with
        // fewer entries next() throws NoSuchElementException.
        if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo()))
        {
            // keep only selectable accounts; function entries just set the enable flags
            ArrayList<AccountElement> removedList = new ArrayList<AccountElement>();
            ArrayList<String> removedAccountIdList = new ArrayList<String>();
            ArrayList<String> removedAccountNameList = new ArrayList<String>();
            Iterator<String> iteratorId = device.deviceCommon1.accountIdList.iterator();
            Iterator<String> iteratorName = device.deviceCommon1.accountNameList.iterator();
            Integer i = 0;
            // Flags are reset before the loop so only function entries in this list can switch
            // search or PIN code on; the account list itself stays enabled.
            device.deviceCommon1.selectAccountFromListEnable = true;
            device.deviceCommon1.selectAccountSearchAccountsEnable = false;
            device.deviceCommon1.selectAccountPinCodeEnable = false;
            for (AccountElement accountElement: accountElementList ) {
                String accountId = iteratorId.next();
                String accountName = iteratorName.next();

                if (accountElement.function)
                {
                    switch(accountElement.type) {
                        case "search_accounts":
                            device.deviceCommon1.selectAccountSearchAccountsEnable = true;
                            break;
                        case "pin_code":
                            device.deviceCommon1.selectAccountPinCodeEnable = true;
                            break;
                        case "pin_code_search":
                            device.deviceCommon1.selectAccountSearchAccountsEnable = true;
                            device.deviceCommon1.selectAccountPinCodeEnable = true;
                            break;
                    }
                } else {
                    // urlId is renumbered over kept entries only, so it indexes the filtered id
                    // and name lists. For example, [pin_code, shared A, shared B] gives A
                    // ".../button/0" and B ".../button/1".
                    accountElement.urlId = "/epson-ops-papercut/select_account_id/button/" + i;
                    removedList.add(accountElement);
                    removedAccountIdList.add(accountId);
                    removedAccountNameList.add(accountName);
                    i++;
                }
            }
            accountElementList = removedList;
            device.deviceCommon1.accountIdList = removedAccountIdList;
            device.deviceCommon1.accountNameList = removedAccountNameList;
        }

        device.deviceCommon1.accountElementList = accountElementList;
        return Util.ResultCode.SUCCESS;
    }

    /**
     * index is 1-based. With a page size of 5, index 2 takes elements 5 through 9, and endNo is
     * clipped to the last element. A page past the end yields an empty list, and an index of 0 or
     * less gives a negative start and throws.
     */
    private Util.ResultCode selectAccountOrderPage(Device device, ModelMap map, Boolean searchText, Integer index)
    {
        ArrayList<AccountElement> accountElementList = device.deviceCommon1.accountElementList;

        ArrayList<AccountElement> accountElementListPage = new ArrayList<AccountElement>();
        Integer startNo = Util.Constants.accountsPageListNumber * (index - 1);
        Integer endNo = Util.Constants.accountsPageListNumber * index - 1;
        if (endNo >= accountElementList.size()) {
            endNo = accountElementList.size() - 1;
        }

        for (Integer i=startNo; i <=endNo; i++) {
            accountElementListPage.add(accountElementList.get(i));
        }

        map.addAttribute("accountElementList", accountElementListPage);

        if (searchText) {
            return Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE;
        } else {
            return Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE;
        }
    }


	/****************************************************
	 * [関数名] selectAccountOrderPageType100
	 *
	 * [機能] 共有アカウントをページ単位で表示
	 * [パラメータ] device：デバイスクラス
	 * 　　　　　　　modelMap：画面情報格納クラス
	 * 　　　　　　　isSearch：アカウント検索文字列があるかどうか（true：あり, false：なし）
	 * 　　　　　　　page：表示するページ番号
	 * 　　　　　　　upDown：ページ送りの方向（up：前のページ, down：次のページ, それ以外：pageを表示）
	 * [戻り値] 判定結果
	 * (Util.ResultCode.BLANK_PAGE：表示するアカウントリストが存在しない,
	 * 　Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE：正常に処理が終わった検索文字列あり）
	 * 　Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE：正常に処理が終わった検索文字列なし）
	 ****************************************************/
	private Util.ResultCode selectAccountOrderPageType100(Device device,
					  ModelMap modelMap, Boolean isSearch, Integer page, String upDown){
		Boolean selectAccountSwitchUpArrow = false;
		Boolean selectAccountSwitchDownArrow = false;
		Boolean selectAccountSwitchPage = false;
		ArrayList<AccountElement> accountElementList = null;

		if (isSearch) {
			accountElementList = device.deviceCommon1.accountSearchElementList;
		} else {
			accountElementList = device.deviceCommon1.accountElementList;
		}

		// 表示するアカウントリストが存在するかチェック
		if (accountElementList == null) {
			return Util.ResultCode.BLANK_PAGE;
		}

		// 一画面あたりの表示件数
		Integer pageListNumber = null;
		// The page size depends on isSearch and must not be zero, because maxPage divides by it.
		// With 25 entries and 10 per page, maxPage = (25-1)/10+1 = 3. An empty list gives
		// (0-1)/10+1 = 1, since integer division truncates toward zero, so it shows 1/1 with both
		// columns empty.
		if (isSearch) {
			pageListNumber = Util.Constants.accountsType100SearchPageListNumber;
		} else {
			pageListNumber = Util.Constants.accountsType100PageListNumber;
		}

		// 最大ページ数計算
		Integer maxPage = (accountElementList.size()-1)/pageListNumber + 1;

		// ページ送りの方向に応じて表示するページ番号を決める
		if (upDown.equals("up")) {
			// The up and down directions move the stored page number and ignore the page argument.
			// They clamp it to 1..maxPage, and upDown must not be null.
			if (device.deviceCommon1.selectAccountPageNumber > 1) {
				device.deviceCommon1.selectAccountPageNumber--;
			}
			page = device.deviceCommon1.selectAccountPageNumber;
		} else if (upDown.equals("down")) {
			if (device.deviceCommon1.selectAccountPageNumber < maxPage) {
				device.deviceCommon1.selectAccountPageNumber++;
			}
			page = device.deviceCommon1.selectAccountPageNumber;
		} else {
			// The page argument is used only here and is stored unchecked. A value above maxPage
			// makes startNoLeft reach past the end, which leaves both columns empty.
			device.deviceCommon1.selectAccountPageNumber = page;
		}

		// ページ表示用の文字列を設定
		device.deviceCommon1.selectAccountStringPage = String.valueOf(page) + "/" + String.valueOf(maxPage);

		// 上下の矢印ボタンを表示する
		// 下矢印ボタンを表示する場合
		if (page < maxPage) {
			selectAccountSwitchDownArrow = true;
			selectAccountSwitchPage = true;
		}

		// 上矢印ボタンを表示する場合
		if (page > 1) {
			selectAccountSwitchUpArrow = true;
			selectAccountSwitchPage = true;
		}

		// ページ切り替えボタンを表示しない場合
		if (maxPage == 1) {
			selectAccountSwitchDownArrow = false;
			selectAccountSwitchUpArrow = false;
			selectAccountSwitchPage = false;
		}

		// The search and normal screens keep separate arrow flags, so paging one screen never
		// changes the other.
		if (isSearch) {
			device.deviceCommon1.selectAccountSearchSwitchDownArrow = selectAccountSwitchDownArrow;
			device.deviceCommon1.selectAccountSearchSwitchUpArrow = selectAccountSwitchUpArrow;
			device.deviceCommon1.selectAccountSearchSwitchPage = selectAccountSwitchPage;
		} else {
			device.deviceCommon1.selectAccountSwitchDownArrow = selectAccountSwitchDownArrow;
			device.deviceCommon1.selectAccountSwitchUpArrow = selectAccountSwitchUpArrow;
			device.deviceCommon1.selectAccountSwitchPage = selectAccountSwitchPage;
		}

		// ページ番号からデータを画面に表示するためのデータ一覧に分ける
		Integer startNoLeft = pageListNumber*(page-1);
		// Worked example with 10 per page on page 2: startNoLeft = 10, startNoRight = 15, endNo =
		// 19, so the left column gets 10 to 14 and the right gets 15 to 19. With 17 entries endNo
		// drops to 16 and the right column gets only 15 and 16. For an odd page size such as 9,
		// the left column gets 9/2 = 4 entries and the right gets 5.
		Integer startNoRight = startNoLeft + (pageListNumber/2);
		Integer endNo = pageListNumber*page-1;

		// endが足りない場合の処理
		if (endNo >= accountElementList.size()) {
			endNo = accountElementList.size()-1;
		}

		// 左側のリストに格納する
		ArrayList<AccountElement> accountElementListLeftPage = new ArrayList<AccountElement>();
		Integer i = startNoLeft;
		// The left loop also stops at endNo, so on a short last page the right column can be
		// empty.
		while(i < startNoRight && i <= endNo) {
			accountElementListLeftPage.add(accountElementList.get(i));
			i++;
		}

		// 右側のリストに格納する
		ArrayList<AccountElement> accountElementListRightPage = new ArrayList<AccountElement>();
		i = startNoRight;
		while(i <= endNo) {
			accountElementListRightPage.add(accountElementList.get(i));
			i++;
		}

		// 表示用のリストを設定
		modelMap.addAttribute("accountElementListLeft", accountElementListLeftPage);
		modelMap.addAttribute("accountElementListRight", accountElementListRightPage);

		if (isSearch) {
			return Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE;
		} else {
			return Util.ResultCode.SELECT_ACCOUNT_ORDER_PAGE;
		}
	}


	/****************************************************
	 * [関数名] initAccountList
	 *
	 * [機能] アカウントリストの初期化
	 * [パラメータ] device：デバイスクラス
	 * [戻り値] なし
	 ****************************************************/
	private void initAccountList(Device device) {
		// New lists are created so that button indexes start again from 0. Any index from a screen
		// built earlier no longer maps to the same account.
		device.deviceCommon1.accountIdList = new ArrayList<String>();
		device.deviceCommon1.accountNameList = new  ArrayList<String>();
	}

	/****************************************************
	 * [関数名] setAccountList
	 *
	 * [機能] アカウントリストの作成
	 * [パラメータ] device：デバイスクラス
	 * 　　　　　　　accountElementList：共有アカウントリスト
	 * 　　　　　　　accountTypeOrId：アカウントタイプ（my_personal_account：個人アカウント,
	 * 　　　　　　　pin_code_search：PINコード検索, pin_code：PINコード入力画面, search_accounts：アカウント検索,
	 * 　　　　　　　default_shared_account：初期の共有アカウント, shared_account：共有アカウント）
	 * 　　　　　　　personalAccount：個人アカウントを有効にするかどうか（true：有効, false：無効）
	 * 　　　　　　　sharedAccount：共有アカウント選択の場合、選択されたアカウント
	 * 　　　　　　　defaultSharedAccount：共有アカウント選択の場合、初期アカウント
	 * [戻り値] なし
	 ****************************************************/
	private void setAccountList(Device device, ArrayList<AccountElement> accountElementList, String accountTypeOrId,
			Boolean personalAccount, ServerConnectionTypes.SharedAccount sharedAccount, ServerConnectionTypes.SharedAccount defaultSharedAccount){
		AccountElement accountElement = null;
		if (accountTypeOrId.equals("my_personal_account")) { // 個人アカウント
			accountElement = new AccountElement();
			accountElement.type = "my_personal_account";
			accountElement.name = device.messageSource.getMessage("my_personal_account");
			// An empty id marks the personal account, and select_account_id checks for this.
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			// The id and name lists always grow together, so size()-1 is the index of the entry
			// just added. select_account_id reads both lists at that index.
			accountElement.urlId = "/epson-ops-papercut/select_account_id/button/" +
					  String.valueOf(device.deviceCommon1.accountIdList.size()-1);
			if (personalAccount) {
				accountElement.enable = "enabled";
			} else {
				accountElement.enable = "disabled";
			}
			accountElement.function = false;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("pin_code_search")) { // PINコード検索
			accountElement = new AccountElement();
			accountElement.type = "pin_code_search";
			accountElement.name = device.messageSource.getMessage("pin_code_search");
			// These function buttons do not use an index in their URL. They still add placeholder
			// entries so that later indexes stay aligned across both lists.
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			accountElement.urlId = "/epson-ops-papercut/select_account_pin_search/button";
			accountElement.enable = "enabled";
			accountElement.function = true;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("pin_code")) { // PINコード入力画面
			accountElement = new AccountElement();
			accountElement.type = "pin_code";
			accountElement.name = device.messageSource.getMessage("pin_code");
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			accountElement.urlId = "/epson-ops-papercut/select_account_pin/button";
			accountElement.enable = "enabled";
			accountElement.function = true;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("search_accounts")) { // アカウント検索
			accountElement = new AccountElement();
			accountElement.type = "search_accounts";
			accountElement.name = device.messageSource.getMessage("search_accounts");
			device.deviceCommon1.accountIdList.add("");
			device.deviceCommon1.accountNameList.add(accountElement.name);
			accountElement.urlId = "/epson-ops-papercut/select_account_search/button";
			accountElement.enable = "enabled";
			accountElement.function = true;
			accountElementList.add(accountElement);
		} else if (accountTypeOrId.equals("default_shared_account")) { // 初期の共有アカウント
			// This branch reads sharedAccount, not defaultSharedAccount. It shows the full
			// parentName without shortening and adds nothing when sharedAccount is null.
			if (sharedAccount != null) {
				accountElement = new AccountElement();
				accountElement.type = "default_shared_account";
				accountElement.name = sharedAccount.parentName;
				device.deviceCommon1.accountIdList.add(sharedAccount.sharedAccountId);
				device.deviceCommon1.accountNameList.add(accountElement.name);
				accountElement.urlId = "/epson-ops-papercut/select_account_id/button/"+
								String.valueOf(device.deviceCommon1.accountIdList.size()-1);
				if (sharedAccount.enabled) {
					accountElement.enable = "enabled";
				} else {
					accountElement.enable = "disabled";
				}
				accountElement.function = false;
				accountElementList.add(accountElement);
			}
		} else if (accountTypeOrId.equals("shared_account")) { // 共有アカウント
			// When a default account is given, an entry with the same id is skipped so it is not
			// listed twice. sharedAccount must be non-null in both branches. An unknown
			// accountTypeOrId adds nothing.
			if (defaultSharedAccount != null) {
				// 初期の共有アカウントとIDが一致しない場合はリストに含める
				if (!sharedAccount.sharedAccountId.equals(defaultSharedAccount.sharedAccountId)) {
					accountElement = new AccountElement();
					accountElement.type = "shared_account";
					// 親nameが長い場合は短縮して表示する
					accountElement.name = Util.displayAcountName(sharedAccount.parentName, sharedAccount.subName,
							Util.Constants.parentAccountColumnMaxStringLength, Util.Constants.parentAccountColumnDisplayStringLength, true);
					device.deviceCommon1.accountIdList.add(sharedAccount.sharedAccountId);
					device.deviceCommon1.accountNameList.add(accountElement.name);
					accountElement.urlId = "/epson-ops-papercut/select_account_id/button/"+String.valueOf(device.deviceCommon1.accountIdList.size()-1);
					if (sharedAccount.enabled) {
						accountElement.enable = "enabled";
					} else {
						accountElement.enable = "disabled";
					}
					accountElement.function = false;
					accountElementList.add(accountElement);
				}
			} else {
				accountElement = new AccountElement();
				accountElement.type = "shared_account";
				// 親nameが長い場合は短縮して表示する
				accountElement.name = Util.displayAcountName(sharedAccount.parentName, sharedAccount.subName,
						Util.Constants.parentAccountColumnMaxStringLength, Util.Constants.parentAccountColumnDisplayStringLength, true);
				device.deviceCommon1.accountIdList.add(sharedAccount.sharedAccountId);
				device.deviceCommon1.accountNameList.add(accountElement.name);
				accountElement.urlId = "/epson-ops-papercut/select_account_id/button/" + String.valueOf(device.deviceCommon1.accountIdList.size()-1);
				if (sharedAccount.enabled) {
					accountElement.enable = "enabled";
				} else {
					accountElement.enable = "disabled";
				}
				accountElement.function = false;
				accountElementList.add(accountElement);
			}
		}
	}

	/****************************************************
	 * [関数名] selectAccountSearchOrder
	 *
	 * [機能] アカウント検索で画面表示を行うための画面準備
	 * [パラメータ] device：デバイスクラス
	 * 　　　　　　　modelMap：画面情報格納クラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE：正常に処理が終わり共有アカウント表示あり,
	 * 　Util.ResultCode.SUCCESS：正常に処理が終わり共有アカウント表示なし)
	 ****************************************************/
	private Util.ResultCode selectAccountSearchOrder(Device device, ModelMap modelMap) {
		// 取得した共有アカウント一覧の表示準備
		if (device.deviceCommon1.sharedAccountsSearchResult != null && device.deviceCommon1.sharedAccountsSearchResult.size() != 0) {
			// 全件数分表示するために、アカウント検索画面のみ作成して表示する
			ArrayList<AccountElement> accountElementList = new ArrayList<AccountElement>();
			// TYPE100以外はアカウント選択画面のリストを入れ替える
			if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
				// The list is stored before it is filled. The field and the local variable point
				// to the same list, so the entries added below are visible through the field.
				device.deviceCommon1.accountSearchElementList = accountElementList;
			} else {
				device.deviceCommon1.accountElementList = accountElementList;
			}
			// accountの初期化
			initAccountList(device);
			for (ServerConnectionTypes.SharedAccount sharedAccount : device.deviceCommon1.sharedAccountsSearchResult) { // 共有アカウント
				// A null default means no entry is skipped, and personalAccount has no effect for
				// shared accounts.
				setAccountList(device, accountElementList, "shared_account", false, sharedAccount, null);
			}
			return Util.ResultCode.SELECT_ACCOUNT_SEARCH_ORDER_PAGE;
		} else {
			// On an empty or null result only the search arrows are cleared. The stored account
			// lists are left as they were.
			device.deviceCommon1.selectAccountSearchSwitchUpArrow = false;
			device.deviceCommon1.selectAccountSearchSwitchDownArrow = false;
			device.deviceCommon1.selectAccountSearchSwitchPage = false;
			return Util.ResultCode.SUCCESS;
		}
	}

	/****************************************************
	 * [関数名] selectAccountSearchInput
	 * [機能] 共有アカウントの文字列入力画面から呼ばれる
	 * [パラメータ] requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.SELECT_ACCOUNT_SEARCH：検索が終わった、または文字列入力なしで呼ばれた,
	 * 　Util.ResultCode.ALERT：入力エラー、または検索結果なし,
	 * 　それ以外：アカウント検索時のエラー)
	 ****************************************************/
	private Util.ResultCode selectAccountSearchInput(String requestIP, String requestURL, Device device) {

		// パラメタ取得
		Util.ResultCode resultCode = null;
		String search_txt = device.servletRequest.getParameter("search_txt");

		// search_txtがnullの場合、前回の検索文字列があればそれを使う
		// search_txtが""の場合、検索結果をクリアして画面を再表示する
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			if (search_txt == null) {
				if (device.deviceCommon1.searchDisplayText == null || device.deviceCommon1.searchDisplayText.equals("")) {
					// 空文字設定して、画面を再表示
					device.deviceCommon1.searchDisplayText = "";
					device.deviceCommon1.sharedAccountsSearchResult = null;
					return Util.ResultCode.SELECT_ACCOUNT_SEARCH;
				}
				// 前回の検索文字列で検索を行う
				search_txt = device.deviceCommon1.searchDisplayText;
				resultCode = Util.ResultCode.SUCCESS;
			} else if (search_txt.equals("")) {
				// 空文字設定して、画面を再表示
				device.deviceCommon1.searchDisplayText = "";
				device.deviceCommon1.sharedAccountsSearchResult = null;
				return Util.ResultCode.SELECT_ACCOUNT_SEARCH;
			}
		}

		// 入力検証
		// 1.search_txtチェック
		String validateMessage_search_txt = Util.validateStringLength(device,
				"search_txt", search_txt);
		// バリデーションエラーは動作を継続しない
		if (validateMessage_search_txt == null && !search_txt.equals("")) {
			// アカウント検索を行う
			resultCode = device.searchUserSharedAccounts(
					device.deviceCommon1.username, false, search_txt, false);
			if (resultCode == Util.ResultCode.SUCCESS) {
				// The search text is kept only after a successful search and is cleared on
				// failure. After SUCCESS the result list is expected to be non-null.
				device.deviceCommon1.searchDisplayText = search_txt;
				// 検索結果が存在しない場合は処理を中断して、メッセージを表示させる
				if (device.deviceCommon1.sharedAccountsSearchResult.size() == 0) {
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
					return Util.ResultCode.ALERT;
				}
				return Util.ResultCode.SELECT_ACCOUNT_SEARCH;
			} else {
				device.deviceCommon1.searchDisplayText = ""; // 検索結果クリア
				return resultCode;
			}
		} else {
			// An empty search text reaches this point only on devices other than type 100. It
			// shows the no-match message.
			if (validateMessage_search_txt != null) {
				// エラー時は画面上にメッセージを表示させる
				device.deviceCommon1.displayMessage = validateMessage_search_txt;
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
			}
			return Util.ResultCode.ALERT;
		}
	}

	/****************************************************
	 * [関数名] selectAccountPinSearchInput
	 * [機能] 共有アカウントのPIN入力画面から呼ばれる
	 * [パラメータ] requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：コードで共有アカウントが見つかった（確認画面あり）,
	 * 　Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：コードで共有アカウントが見つかった（確認画面なし）,
	 * 　Util.ResultCode.SELECT_ACCOUNT_PIN_SEARCH：文字列検索で共有アカウントが見つかった,
	 * 　Util.ResultCode.ALERT：入力エラー、または検索結果なし,
	 * 　Util.ResultCode.ERROR：共有アカウント取得時のエラー)
	 ****************************************************/
	private Util.ResultCode selectAccountPinSearchInput(String requestIP, String requestURL, Device device) {

		// パラメタ取得
		String search_txt = device.servletRequest.getParameter("search_txt");

		// 入力検証
		// 1.search_txtチェック
		String validateMessage_search_txt = Util.validateStringLength(device,
				"search_txt", search_txt);
		// バリデーションエラーは動作を継続しない
		if (validateMessage_search_txt == null && !search_txt.equals("")) {
			// 共有アカウントをfullCodeで取得する
			Util.ResultCode resultCode1 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode2 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode3 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode4 = Util.ResultCode.SUCCESS;
			// The result is reset to null before each lookup, so a null afterwards means that
			// lookup found nothing.
			device.deviceCommon1.sharedAccountGetResult = null;
			resultCode1 = device.getSharedAccountByFullCode(
					device.deviceCommon1.username, search_txt);
			// The text is stored before the lookups, so it is kept whatever they return.
			device.deviceCommon1.searchDisplayText = search_txt;
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& device.deviceCommon1.sharedAccountGetResult == null) {
				// deptCodeで取得を行う
				device.deviceCommon1.sharedAccountGetResult = null;
				// The lookups run in order: full code, then the code as the second argument, then
				// as the third argument. Each runs only if the previous one succeeded and found
				// nothing. A skipped step keeps its SUCCESS value, so the combined check below
				// still holds.
				resultCode2 = device.getSharedAccountByCode(
						device.deviceCommon1.username, search_txt, "");
				if (resultCode2 == Util.ResultCode.SUCCESS
						&& device.deviceCommon1.sharedAccountGetResult == null) {
					// clientCodeで取得を行う
					device.deviceCommon1.sharedAccountGetResult = null;
					resultCode3 = device.getSharedAccountByCode(
							device.deviceCommon1.username, "", search_txt);
				}
			}
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& resultCode2 == Util.ResultCode.SUCCESS
					&& resultCode3 == Util.ResultCode.SUCCESS) {
				// When every lookup succeeds and none finds an account, control falls through to
				// the text search below.
				if (device.deviceCommon1.sharedAccountGetResult != null) {
					device.deviceCommon1.transactionSharedAccountName = device.deviceCommon1.sharedAccountGetResult.parentName;
					device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
					device.deviceCommon1.transactionSharedAccountId = device.deviceCommon1.sharedAccountGetResult.sharedAccountId;
					device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
					// The setting decides whether a confirmation screen is shown before the
					// account is used.
					if (device.deviceCommon1.getAccountConfirmationBySearchCode()) {
						// アカウント選択確認画面へ遷移
						return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					} else {
						// アカウント確認画面を省略
						return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					}
				}
			} else {
				// ERROR from any lookup wins. Any other non-success code becomes ALERT.
				if (resultCode1 == Util.ResultCode.ERROR
						|| resultCode2 == Util.ResultCode.ERROR
						|| resultCode3 == Util.ResultCode.ERROR) {
					return Util.ResultCode.ERROR;
				} else {
					return Util.ResultCode.ALERT;
				}
			}
			// コードで見つからなかった場合は文字列で検索する
			resultCode4 = device.searchUserSharedAccounts(
					device.deviceCommon1.username, false, search_txt, false);
			if (resultCode4 == Util.ResultCode.SUCCESS) {
				if (device.deviceCommon1.sharedAccountsSearchResult.size() == 0) {
					// 検索結果が存在しない場合は処理を中断して、メッセージを表示させる
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
					return Util.ResultCode.ALERT;
				}
				return Util.ResultCode.SELECT_ACCOUNT_PIN_SEARCH;
			} else {
				return resultCode4;
			}
		} else {
			if (validateMessage_search_txt != null) {
				// エラー時は画面上にメッセージを表示させる
				device.deviceCommon1.displayMessage = validateMessage_search_txt;
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
			}
			return Util.ResultCode.ALERT;
		}
	}

	/****************************************************
	 * [関数名] selectAccountPinInput
	 * [機能] 共有アカウントのPIN入力画面から呼ばれる
	 * [パラメータ] requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：共有アカウントが見つかった（確認画面あり）,
	 * 　Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT：共有アカウントが見つかった（確認画面なし）,
	 * 　Util.ResultCode.SUCCESS：文字列入力なしで呼ばれた,
	 * 　Util.ResultCode.ALERT：入力エラー、または検索結果なし,
	 * 　Util.ResultCode.ERROR：共有アカウント取得時のエラー)
	 ****************************************************/
	private Util.ResultCode selectAccountPinInput(String requestIP, String requestURL, Device device) {

		// パラメタ取得
		String pin_code = device.servletRequest.getParameter("pin_code");

		// pin_codeがnullの場合、前回のPINコードがあればそれを使う
		// pin_codeが""の場合、PINコードをクリアして画面を再表示する
		if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
			// On type 100 devices a null code reuses the previous code. SUCCESS here means
			// "redisplay the input screen", not "account found".
			if (pin_code == null) {
				if (device.deviceCommon1.pinCodeDisplayText == null || device.deviceCommon1.pinCodeDisplayText.equals("")) {
					// 空文字設定して、画面を再表示
					device.deviceCommon1.pinCodeDisplayText = "";
					return Util.ResultCode.SUCCESS;
				}
				// 前回のPINコードで取得を行う
				pin_code = device.deviceCommon1.pinCodeDisplayText;
			} else if (pin_code.equals("")) {
				// 空文字設定して、画面を再表示
				device.deviceCommon1.pinCodeDisplayText = "";
				return Util.ResultCode.SUCCESS;
			}
		}

		// 入力検証
		// 1.pin_codeチェック
		String validateMessage_pin_code = Util.validateStringLength(device,
				"pin_code", pin_code);
		// バリデーションエラーは動作を継続しない
		if (validateMessage_pin_code == null && !pin_code.equals("")) {
			// 共有アカウントをfullCodeで取得する
			Util.ResultCode resultCode1 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode2 = Util.ResultCode.SUCCESS;
			Util.ResultCode resultCode3 = Util.ResultCode.SUCCESS;
			device.deviceCommon1.sharedAccountGetResult = null;
			// This uses the same three-step lookup as selectAccountPinSearchInput, but with no
			// text-search fallback.
			resultCode1 = device.getSharedAccountByFullCode(device.deviceCommon1.username, pin_code);
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& device.deviceCommon1.sharedAccountGetResult == null) {
				// deptCodeで取得を行う
				device.deviceCommon1.sharedAccountGetResult = null;
				resultCode2 = device.getSharedAccountByCode(
						device.deviceCommon1.username, pin_code, "");
				if (resultCode2 == Util.ResultCode.SUCCESS
						&& device.deviceCommon1.sharedAccountGetResult == null) {
					// clientCodeで取得を行う
					device.deviceCommon1.sharedAccountGetResult = null;
					resultCode3 = device.getSharedAccountByCode(
							device.deviceCommon1.username, "", pin_code);
				}
			}
			if (resultCode1 == Util.ResultCode.SUCCESS
					&& resultCode2 == Util.ResultCode.SUCCESS
					&& resultCode3 == Util.ResultCode.SUCCESS) {
				if (device.deviceCommon1.sharedAccountGetResult != null) {
					// The code is kept both when an account is found and when none is, but not
					// when a lookup fails.
					device.deviceCommon1.pinCodeDisplayText = pin_code;
					device.deviceCommon1.transactionSharedAccountName = device.deviceCommon1.sharedAccountGetResult.parentName;
					device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
					device.deviceCommon1.transactionSharedAccountId = device.deviceCommon1.sharedAccountGetResult.sharedAccountId;
					device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
					if (device.deviceCommon1.getAccountConfirmationBySearchCode()) {
						// アカウント選択確認画面へ遷移
						return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					} else {
						// アカウント確認画面を省略
						return Util.ResultCode.NO_ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
					}
				} else {
					device.deviceCommon1.pinCodeDisplayText = pin_code;
					// 検索結果が存在しない場合は処理を中断して、メッセージを表示させる
					device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
					return Util.ResultCode.ALERT;
				}
			} else {
				if (resultCode1 == Util.ResultCode.ERROR
						|| resultCode2 == Util.ResultCode.ERROR
						|| resultCode3 == Util.ResultCode.ERROR) {
					return Util.ResultCode.ERROR;
				} else {
					return Util.ResultCode.ALERT;
				}
			}
		} else {
			if (validateMessage_pin_code != null) {
				// エラー時は画面上にメッセージを表示させる
				device.deviceCommon1.displayMessage = validateMessage_pin_code;
			} else {
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_account_match_search");
			}
			return Util.ResultCode.ALERT;
		}
	}

	/****************************************************
	 * [関数名] select_account_id
	 * [機能] 共有アカウント選択画面から呼ばれる
	 * [パラメータ] request：リクエスト
	 * 　　　　　　　requestIP：リクエストIPアドレス
	 * 　　　　　　　requestURL：リクエストURL
	 * 　　　　　　　device：デバイスクラス
	 * 　　　　　　　indexString :リストインデックス
	 * [戻り値] 判定結果
	 * (Util.ResultCode.SUCCESS：正常終了,
	 * 　それ以外：共有アカウント取得時のエラー)
	 ****************************************************/
	private Util.ResultCode select_account_id(HttpServletRequest request, String requestIP,
			String requestURL, Device device, String indexString)
	{
		// リストインデックスからアカウントIDと名前を取得する
		String accountId = device.deviceCommon1.accountIdList.get(Integer.valueOf(indexString));
		String accountName = device.deviceCommon1.accountNameList.get(Integer.valueOf(indexString));

		// indexString must be an index into the current accountIdList, as built into urlId by
		// setAccountList. A non-numeric value or one out of range throws. An empty id selects the
		// personal account with no id or invoice option.
		if (accountId.equals("")) {
			device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
			device.deviceCommon1.transactionSharedAccountId = "";
			device.deviceCommon1.transactionInvoiceOption = "";
			device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");
			return Util.ResultCode.SUCCESS;
		} else {
			// 選択された共有アカウントをIDで取得する
			Util.ResultCode resultCode = device.getSharedAccountById(
					device.deviceCommon1.username, accountId);
			// 共有アカウント取得時にエラーがあった場合はその結果を返す
			if (resultCode == Util.ResultCode.SUCCESS) {
				// The account is fetched again by id to obtain invoiceOption. The name comes from
				// the list, so it may be the shortened display name.
				device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
				device.deviceCommon1.transactionSharedAccountId = accountId;
				device.deviceCommon1.transactionInvoiceOption = device.deviceCommon1.sharedAccountGetResult.invoiceOption;
				device.deviceCommon1.transactionSharedAccountName = accountName;
				return Util.ResultCode.SUCCESS;
			} else {
				// On failure the transaction fields keep their earlier values.
				return resultCode;
			}
		}
	}


	/*
	 ****************************************************************************************************
	 * 管理機能処理（パネルUI系）
	 ****************************************************************************************************
	 */
	
	// アカウント確認（共有アカウント確認用）
	private Util.ResultCode accountConfirmationSharedAccount(HttpServletRequest request, String requestIP, String requestURL, Device device) {
		// The PaperCut session is renewed before each server request in this class.
		resessionPaperCut(requestIP);

		Util.ResultCode result = device.beginDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, device.deviceCommon1.transactionSharedAccountId);
		// transacionGetResult can be null, so the credit log is guarded.
		if(device.deviceCommon1.transacionGetResult != null)
		{
			Util.loggerRemarkInfo(logger, requestIP, "availableCredit = " + device.deviceCommon1.transacionGetResult.availableCredit + ":" + "balance = " + device.deviceCommon1.transacionGetResult.balance);
		}

		if (result == Util.ResultCode.SUCCESS) {
			ServerConnectionTypes.JobDetails jd = new ServerConnectionTypes.JobDetails();
			ServerConnectionTypes.ScanJobDetails scanJd = new ServerConnectionTypes.ScanJobDetails("", 0);
			jd.appendScanDetails(scanJd);
			result = device.completeDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.transacionGetResult.transactionId, 0.0, jd, "", false);
		}
		if (result != Util.ResultCode.SUCCESS) {
			return result;
		}
		return Util.ResultCode.ACCOUNT_CONFIRMATION_SHARED_ACCOUNT;
	}

	// アカウント確認（プライベートアカウント確認用）
	private Util.ResultCode accountConfirmation(HttpServletRequest request, String requestIP, String requestURL, Device device) {
		resessionPaperCut(requestIP);

		Util.ResultCode resultCode = device.getUserDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username);
		if (resultCode == Util.ResultCode.ALERT || resultCode == Util.ResultCode.ERROR) {
			// エラー応答
			return resultCode;
		} else {
			// 正常応答
			device.deviceCommon1.transactionSharedAccountUserName = device.deviceCommon1.username;
			// Clearing the shared account id and invoice option means later calls that pass
			// transactionSharedAccountId send an empty id.
			device.deviceCommon1.transactionSharedAccountId = "";
			device.deviceCommon1.transactionInvoiceOption = "";
			device.deviceCommon1.transactionSharedAccountName = device.messageSource.getMessage("my_personal_account");
			return Util.ResultCode.ACCOUNT_CONFIRMATION_PERSONAL_ACCOUNT;
		}
	}

	/*
	 ****************************************************************************************************
	 * Integrated Scan系 Start
	 ****************************************************************************************************
	 */

	// Scan Actions Button
	private Util.ResultCode scanActionsButton(String requestIP, String requestURL, Device device) {
		// The lists are recreated on every call, because add(j, ...) below assumes they start
		// empty.
		device.deviceCommon1.scanActionsItemSwitch = new ArrayList<Boolean>();
		device.deviceCommon1.scanActionsItemImageFileName = new ArrayList<String>();
		device.deviceCommon1.scanActionsItemTitle = new ArrayList<String>();
		device.deviceCommon1.scanActionsIdArray = new ArrayList<String>();

		Util.ResultCode result;
		// The action list is requested from the server only for the first page. Later pages reuse
		// the integratedScanActions map already stored on the device.
		if (device.deviceCommon1.scanActionsPageNumber == 0) {
			result = device.getIntegratedScanActions(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, device.deviceCommon1.transactionSharedAccountId);
			if (result != Util.ResultCode.SUCCESS) {
				return result;
			}
		} else {
			result = Util.ResultCode.SUCCESS;
		}
		String stringValue;
		stringValue = (String) device.deviceCommon1.integratedScanActions.get("userId");
		Object[] scanActions = null;
		scanActions = (Object[]) device.deviceCommon1.integratedScanActions.get("scanActions");
		if (scanActions.length == 0) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("no_scan_actions_available");
			return Util.ResultCode.ALERT_TOP;
		}
		for (int i = device.deviceCommon1.scanActionsPageNumber * Util.Constants.scanActionsNumberPerPage; i < (device.deviceCommon1.scanActionsPageNumber + 1) * Util.Constants.scanActionsNumberPerPage; i++) {
			// j is the slot on the current page. With six per page, page 1 covers i = 6..11 and j
			// = 0..5, so each list is filled from index 0.
			int j = i % Util.Constants.scanActionsNumberPerPage;
			if (i < scanActions.length) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> scanAction = (HashMap<String, Object>) scanActions[i];
				device.deviceCommon1.scanActionsItemSwitch.add(j, Boolean.valueOf(true));
				device.deviceCommon1.scanActionsItemTitle.add(j, (String) scanAction.get("label"));
				device.deviceCommon1.scanActionsIdArray.add(j, (String) scanAction.get("id"));
				stringValue = (String) scanAction.get("type");
				if (stringValue.toLowerCase().indexOf("folder") != -1) {
					if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
						device.deviceCommon1.scanActionsItemImageFileName.add(j, "/img/type100/scan_to_folder.png");
					} else {
						device.deviceCommon1.scanActionsItemImageFileName.add(j, "/img/type1/scan_to_folder.png");
					}
				} else if (stringValue.toLowerCase().indexOf("email") != -1) {
					if (-1 != Util.Constants.DeviceType100Type.indexOf(device.deviceType.getDeviceTypeNo())) {
						device.deviceCommon1.scanActionsItemImageFileName.add(j, "/img/type100/scan_to_email.png");
					} else {
						device.deviceCommon1.scanActionsItemImageFileName.add(j, "/img/type1/scan_to_email.png");
					}
				}
			} else {
				// Slots past the last action are padded with a disabled switch and a blank title
				// and image, so every page has the same slot count. scanActionsIdArray is not
				// padded and holds ids only for real actions.
				device.deviceCommon1.scanActionsItemSwitch.add(j, Boolean.valueOf(false));
				device.deviceCommon1.scanActionsItemTitle.add(j, "");
				device.deviceCommon1.scanActionsItemImageFileName.add(j, "");
			}
		}

		// With exactly one action, the arrow and page fields keep their earlier values. That flow
		// ends in SCAN_ONE_ACTION instead of a list.
		if (scanActions.length > 1) {

			// Rounds up to whole pages. For example, 7 actions at 6 per page gives 6/6+1 = 2
			// pages, and 6 actions gives 5/6+1 = 1.
			Integer maxPageNumber = (scanActions.length - 1) / Util.Constants.scanActionsNumberPerPage + 1;
			if (device.deviceCommon1.scanActionsPageNumber == 0) {
				// 初回画面
				device.deviceCommon1.scanActionsSwitchLeftArrow = false;
				if (maxPageNumber > 1) {
					device.deviceCommon1.scanActionsSwitchPage = true;
					device.deviceCommon1.scanActionsStringPage = String.valueOf(device.deviceCommon1.scanActionsPageNumber + 1) + "/" + String.valueOf(maxPageNumber);
					device.deviceCommon1.scanActionsSwitchRightArrow = true;
				} else {
					device.deviceCommon1.scanActionsSwitchPage = false;
					device.deviceCommon1.scanActionsSwitchRightArrow = false;
				}
			} else {
				// 初回画面以外
				if (device.deviceCommon1.scanActionsPageNumber == (maxPageNumber - 1)) {
					// 最終画面
					device.deviceCommon1.scanActionsSwitchLeftArrow = true;
					device.deviceCommon1.scanActionsSwitchPage = true;
					device.deviceCommon1.scanActionsStringPage = String.valueOf(device.deviceCommon1.scanActionsPageNumber + 1) + "/" + String.valueOf(maxPageNumber);
					device.deviceCommon1.scanActionsSwitchRightArrow = false;
				} else {
					// 中間画面
					device.deviceCommon1.scanActionsSwitchLeftArrow = true;
					device.deviceCommon1.scanActionsSwitchPage = true;
					device.deviceCommon1.scanActionsStringPage = String.valueOf(device.deviceCommon1.scanActionsPageNumber + 1) + "/" + String.valueOf(maxPageNumber);
					device.deviceCommon1.scanActionsSwitchRightArrow = true;
				}
			}
		}
		
		resessionPaperCut(requestIP);

		// Opens a transaction and completes it at zero cost with empty scan details.
		// transacionGetResult is read only after SUCCESS, and it may be null otherwise.
		result = device.beginDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, device.deviceCommon1.transactionSharedAccountId);
		if(device.deviceCommon1.transacionGetResult != null)
		{
			Util.loggerRemarkInfo(logger, requestIP, "availableCredit = " + device.deviceCommon1.transacionGetResult.availableCredit + ":" + "balance = " + device.deviceCommon1.transacionGetResult.balance);
		}

		if (result == Util.ResultCode.SUCCESS) {
			ServerConnectionTypes.JobDetails jd = new ServerConnectionTypes.JobDetails();
			ServerConnectionTypes.ScanJobDetails scanJd = new ServerConnectionTypes.ScanJobDetails("", 0);
			jd.appendScanDetails(scanJd);
			result = device.completeDeviceTransaction(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.transacionGetResult.transactionId, 0.0, jd, "", false);
		}
		PrinterNotification pnf = PrinterNotification.getInstance();
		// The credit check for one page can override any earlier result. With no account list the
		// user goes back to the menu, otherwise back to account selection.
		if (Util.ResultCode.SUCCESS != pnf.checkUsersCreditForIntegratedScan(device, 1)) {
			if (device.deviceCommon1.accountElementList == null) {
				device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/menu_function";
			} else {
				device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/select_account/scan_function";
			}
			result = Util.ResultCode.ALERT_JUMP_URL;
		}

		// SCAN_ONE_ACTION is returned only when the transaction and the credit check both
		// succeeded.
		if (result == Util.ResultCode.SUCCESS) {
			if (scanActions.length == 1) {
				result = Util.ResultCode.SCAN_ONE_ACTION;
			}
		}
		return result;
	}

	// Scan Actions Item Button
	private Util.ResultCode scanActionsItemButton(String requestIP, String requestURL, Device device, Integer index) {
		// index is a slot on the current page, not a position in the full action list. It must
		// point at an enabled slot, because disabled slots have no id entry.
		String selectedScanActionId = device.deviceCommon1.scanActionsIdArray.get(index);
		Util.ResultCode result;
		// Details are fetched again only when a different action is chosen. Picking the same
		// action keeps the cached details and the current promptMorePage value.
		if (device.deviceCommon1.integratedScanActionDetailsScanActionId != null  && device.deviceCommon1.integratedScanActionDetailsScanActionId.equals(selectedScanActionId)) {
			result = Util.ResultCode.SUCCESS;
		} else {
			device.deviceCommon1.scanActionId = selectedScanActionId;
			result = device.getIntegratedScanActionDetails(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, device.deviceCommon1.transactionSharedAccountId,
					device.deviceCommon1.scanActionId);
			device.deviceCommon1.promptMorePage = false;
			if (result == Util.ResultCode.ALERT) {
				device.deviceCommon1.alertJumpUrl = "/epson-ops-papercut/scan_actions/button";
				result = Util.ResultCode.ALERT_JUMP_URL;
			}
		}
		return result;
	}

	// インデックス指定の選択肢項目
	private void setIntegratedScanSettingsIndexedSelection(Device device, String optionsString, Integer index) {

		// 1始まりのindexを0始まりの選択値として設定する
		{
			@SuppressWarnings("unchecked") HashMap<String, Object> scanAction = (HashMap<String, Object>) device.deviceCommon1.integratedScanActionDetails.get("scanAction");
			@SuppressWarnings("unchecked") HashMap<String, Object> settings = (HashMap<String, Object>) scanAction.get("settings");
			// The 1-based index is stored as a 0-based string under "<option>.selected". For
			// example, index 3 for "scan-dpi" stores "2" under "scan-dpi.selected". index must not
			// be null.
			settings.put(optionsString + ".selected", String.valueOf(index - 1));
		}
	}

	private HashMap<String, Object> getIntegratedScanCapabilities(HttpServletRequest request, String requestIP, String requestURL, Device device) {

		HashMap<String, Object> capa = new HashMap<String, Object>();
		Util.setScanSettingInitialOption(capa);

		// Loopback and the emulation IP skip the device query. They return only the initial
		// options and allow ADF continuous scan.
		if (requestIP.equals("0:0:0:0:0:0:0:1") || requestIP.equals("127.0.0.1") || requestIP.equals(Util.Constants.emulationDeviceIp)) {
			device.deviceCommon1.scan_capa_extra_values_adf = true;
		} else {
			// Without a Hello access token the device is not queried either, and the defaults are
			// kept.
			if (device.deviceCommon1.helloAccessToken == null) {
				device.deviceCommon1.scan_capa_extra_values_adf = true;
			} else {
				Scan_capabilitiesPostData scanCapabilitiesPostData = new Scan_capabilitiesPostData();
				String resJson = EpsonHelloScanAPI.getfoldercapabilities(requestIP, scanCapabilitiesPostData);
				Util.loggerRemarkInfo(logger, requestIP, "EpsonHelloScanAPI.getfoldercapabilities:" + resJson);

				ParseScanCapabilitiesData pscd = new ParseScanCapabilitiesData();
				List<Object> objectList = pscd.parseData(resJson);

				// On a parse error capa keeps its initial options, and scan_capa_extra_values_adf
				// keeps its previous value.
				if (pscd.errorOccurred()) {
					Util.EpsonHelloConstants.HelloError er1 = pscd.getErrorData().getError();
					Util.EpsonHelloConstants.HelloErrorReason er2 = pscd.getErrorData().getReason();
					Util.loggerRemarkError(logger, requestIP, "getIntegratedScanCapabilities::!!" + er1 + "!!" + er2);

				} else {
					// 有効値のみにフィルタリング処理を実行
					Util.EpsonHelloConstants.validateScanMenuItem(objectList, capa);

					// 追加情報の取得（ADF連続スキャン可否）
					Scan_capabilitiesData scan_capaData = (Scan_capabilitiesData) Util.getDataObject(Scan_capabilitiesData.class.getSimpleName(), objectList);
					@SuppressWarnings("unchecked") ArrayList<String> devStringValues = scan_capaData.getAdf_continuous_scan().getOptions();
					// ADF continuous scan is enabled only when the device lists "on" among its
					// options. A null list disables it.
					if (devStringValues == null || devStringValues.contains("on") == false) {
						device.deviceCommon1.scan_capa_extra_values_adf = false;
					} else {
						device.deviceCommon1.scan_capa_extra_values_adf = true;
					}

				}
			}
		}
		return capa;
	}

	/**
	 * Unlike the method above, this returns null when the device reply cannot be parsed, and it
	 * queries the device without checking for an access token.
	 */
	private HashMap<String, Object> getIntegratedScanCapabilities2(HttpServletRequest request, String requestIP, String requestURL, Device device) {
		HashMap<String, Object> capa = null;

		// For loopback or emulation, the defaults are used with the first "100" entry removed from
		// scan-dpi.
		if (requestIP.equals("0:0:0:0:0:0:0:1") || requestIP.equals("127.0.0.1") || requestIP.equals(Util.Constants.emulationDeviceIp)) {
			capa = new HashMap<String, Object>();
			Util.setScanSettingInitialOption(capa);
			@SuppressWarnings("unchecked") ArrayList<String> array = (ArrayList<String>)capa.get("scan-dpi");
			int i = 0;
			for(String value : array) {
				if(value.equals("100")) {
					// The loop breaks right after removing, so the for-each iterator is never
					// advanced over the changed list.
					array.remove(i);
					break;
				}
					
				i++;
			}
		} else {
			Scan_capabilitiesPostData scanCapabilitiesPostData = new Scan_capabilitiesPostData();
			String resJson = EpsonHelloScanAPI.getfoldercapabilities(requestIP, scanCapabilitiesPostData);
			Util.loggerRemarkInfo(logger, requestIP, "EpsonHelloScanAPI.getfoldercapabilities:" + resJson);

			ParseScanCapabilitiesData pscd = new ParseScanCapabilitiesData();
			List<Object> objectList = pscd.parseData(resJson);

			if (pscd.errorOccurred()) {
				Util.EpsonHelloConstants.HelloError er1 = pscd.getErrorData().getError();
				Util.EpsonHelloConstants.HelloErrorReason er2 = pscd.getErrorData().getReason();
				Util.loggerRemarkError(logger, requestIP, "getIntegratedScanCapabilities::!!" + er1 + "!!" + er2);

			} else {
				capa = new HashMap<String, Object>();
				Util.setScanSettingInitialOption(capa);
				// 有効値のみにフィルタリング処理を実行
				Util.EpsonHelloConstants.validateScanMenuItem(objectList, capa);

				// 追加情報の取得（ADF連続スキャン可否）
				Scan_capabilitiesData scan_capaData = (Scan_capabilitiesData) Util.getDataObject(Scan_capabilitiesData.class.getSimpleName(), objectList);
				@SuppressWarnings("unchecked") ArrayList<String> devStringValues = scan_capaData.getAdf_continuous_scan().getOptions();
				if (devStringValues == null || devStringValues.contains("on") == false) {
					device.deviceCommon1.scan_capa_extra_values_adf = false;
				} else {
					device.deviceCommon1.scan_capa_extra_values_adf = true;
				}

			}
		}
		return capa;
	}

	/*
	 ****************************************************************************************************
	 * Integrated Scan系 End
	 ****************************************************************************************************
	 */


    /**
     * Builds the scan capability lists from a device capability JSON document. Each key maps to a
     * Vector of upper-case values. Options that are not recognised are dropped.
     */
    private HashMap<String, Object> scanCapabilitiesMapper(String jsonString) {
        HashMap<String, Object> capa = new HashMap<String, Object>();
        Vector<String> scan = new Vector<String>();
        Vector<String> scanDuplex = new Vector<String>();
        Vector<String> scanDpi = new Vector<String>();
        Vector<String> scanFileType = new Vector<String>();
        Vector<String> scanColorMode = new Vector<String>();
        Vector<String> scanPaperSize = new Vector<String>();
        Vector<String> scanOrientation = new Vector<String>();
        // Some outputs are collected as flags and emitted after all sections are read. This
        // removes duplicates, such as a size and its rotated form, and fixes the output order.
        Boolean monochromeFlag = false, textFlag = false, paperSizeAutoFlag = false, paperSizeA3Flag = false, paperSizeA4Flag = false, paperSizeA5Flag = false, paperSizeLetterFlag = false, paperSizeLegalFlag = false, paperSize11x17Flag = false;

        InputStream inStream = new ByteArrayInputStream(
                jsonString.getBytes());
        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, Object> root = null;
        try {
            // Jackson maps nested JSON objects to Map and arrays to ArrayList. The casts below
            // depend on that shape. Every section read below must exist and hold an "options"
            // list.
            root = mapper.readValue(inStream, HashMap.class);
        } catch (JsonParseException e) {
            logger.error(e.toString());
        } catch (JsonMappingException e) {
            logger.error(e.toString());
        } catch (IOException e) {
            logger.error(e.toString());
        }

        /* scan file type */
        Map<String, Object> capabilities = (Map<String, Object>) root.get("file_capabilities");
        Map<String, Object> section = (Map<String, Object>) capabilities.get("format");
        ArrayList<String> options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            // Matching ignores case, so "PDF" and "pdf" both yield "PDF". An option listed twice
            // is added twice here, because this list is built directly rather than through a flag.
            switch (options.get(i).toLowerCase()) {
                case "pdf"  : scanFileType.add("PDF"); break;
                case "tiff" : scanFileType.add("TIFF"); break;
                case "jpeg" : scanFileType.add("JPEG"); break;
                case "png"  : break;
                case "multi-tiff" : break;
                default : break;
            }
        }

        // Only the file format comes from "file_capabilities". Every later section is read from
        // "scan_capabilities".
        capabilities = (Map<String, Object>) root.get("scan_capabilities");
        /* scan color mode */
        section = (Map<String, Object>) capabilities.get("color_mode");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                // "COLOR" is added while looping, so it always comes before any modes derived from
                // flags below.
                case "color" : scanColorMode.add("COLOR"); break;
                case "monochrome" : monochromeFlag = true; break;
                default : break;
            }
        }
        /* scan resolution */
        section = (Map<String, Object>) capabilities.get("resulution");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "200" : scanDpi.add("200"); break;
                case "300" : scanDpi.add("300"); break;
                case "600" : scanDpi.add("600"); break;
                default : break;
            }
        }
        /* scan density */
        section = (Map<String, Object>) capabilities.get("density");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "-4" : break;
                case "-3" : break;
                case "-2" : break;
                case "-1" : break;
                case "0" : break;
                case "1" : break;
                case "2" : break;
                case "3" : break;
                case "4" : break;
                default : break;
            }
        }
        /* scan document_type */
        section = (Map<String, Object>) capabilities.get("document_type");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "text" : textFlag = true; break;
                case "photo" : break;
                case "text&image" : break;
                default : break;
            }
        }
        /* scan paperSize */
        section = (Map<String, Object>) capabilities.get("document_size");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                // Rotated and unrotated forms set the same flag. For example, "iso_a4_210x297mm"
                // plus "iso_a4_rotated_297x210mm" plus "na_ledger_11x17in" gives ["A4", "11X17"].
                case "auto_size_detection" : paperSizeAutoFlag = true; break;
                case "max_area" : break;
                case "iso_a3_297x420mm" : paperSizeA3Flag = true; break;
                case "iso_a4_210x297mm" : paperSizeA4Flag = true; break;
                case "iso_a4_rotated_297x210mm" : paperSizeA4Flag = true; break;
                case "iso_a5_148x210mm" : paperSizeA5Flag = true; break;
                case "iso_a5_rotated_210x148mm" : paperSizeA5Flag = true; break;
                case "jis_b5_182x257mm" : break;
                case "jis_b5_rotated_257x182mm" : break;
                case "jis_b4_257x364mm" : break;
                case "jpn_hagaki_100x148mm" : break;
                case "jpn_hagaki_rotated_148x100mm" : break;
                case "na_letter_8.5x11in" : paperSizeLetterFlag = true; break;
                case "na_letter_rotated_11x8.5in" : paperSizeLetterFlag = true; break;
                case "na_legal_8.5x14in" : break;
                case "na_invoice_5.5x8.5in" : break;
                case "na_invoice_rotated_8.5x5.5in" : break;
                case "na_executive_7.25x10.5in" : break;
                case "na_executive_rotated_10.5x7.25in" : break;
                case "na_ledger_11x17in" : paperSize11x17Flag = true; break;
                case "auto_cropping" : break;
                default : break;
            }
        }
        /* scan orientation */
        section = (Map<String, Object>) capabilities.get("orientation");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "portrait" : scanOrientation.add("PORTRAIT"); break;
                case "landscape" : scanOrientation.add("LANDSCAPE"); break;
                default : break;
            }
        }
        /* scan duplex */
        section = (Map<String, Object>) capabilities.get("two_sided");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "on" : scanDuplex.add("ENABLED"); break;
                case "off" : scanDuplex.add("DISABLED"); break;
                default : break;
            }
        }
        /* scan binding direction */
        section = (Map<String, Object>) capabilities.get("binding_direction");
        options = (ArrayList<String>) section.get("options");
        for (int i = 0; i < options.size(); i++) {
            switch (options.get(i).toLowerCase()) {
                case "left" : break;
                case "top" : break;
                default : break;
            }
        }

        /* for create scan color mode */
        if (monochromeFlag &&  textFlag) {
            scanColorMode.add("BLACK_AND_WHITE");
        }
        if (monochromeFlag) {
            scanColorMode.add("GRAYSCALE");
        }
        /* for create scan paper size */
        if (paperSizeAutoFlag) {
            scanPaperSize.add("AUTO");
        }
        if (paperSizeA3Flag) {
            scanPaperSize.add("A3");
        }
        if (paperSizeA4Flag) {
            scanPaperSize.add("A4");
        }
        if (paperSizeA5Flag) {
            scanPaperSize.add("A5");
        }
        if (paperSizeLetterFlag) {
            scanPaperSize.add("LETTER");
        }
        if (paperSizeLegalFlag) {
            scanPaperSize.add("LEGAL");
        }
        if (paperSize11x17Flag) {
            scanPaperSize.add("11X17");
        }

        /* create scan capabilities */
        capa.put("scan", scan);
        capa.put("scan-duplex", scanDuplex);
        capa.put("scan-dpi", scanDpi);
        capa.put("scan-file-type", scanFileType);
        capa.put("scan-color-mode", scanColorMode);
        capa.put("scan-paper-size", scanPaperSize);
        capa.put("scan-orientation", scanOrientation);

        return capa;
    }
}
