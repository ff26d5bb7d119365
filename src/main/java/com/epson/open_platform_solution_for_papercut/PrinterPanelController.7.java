package com.epson.open_platform_solution_for_papercut;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/epson-ops-papercut") // default
public class PrinterPanelController {
	private Logger logger;
	
	private static Object lock = new Object();
	
	// scan action Button
	@RequestMapping(value={"/scan_actions/button", "/scan_actions/right_arrow/button", "/scan_actions/left_arrow/button", "/scan_details/back", "/scan_details/scan_new_document"})
	private String scan_actions_button(HttpServletRequest request) {
		String requestURL;
		String requestIP;
		String method;
		
		requestURL = request.getRequestURI();
		requestIP = request.getRemoteAddr();
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		type = (String)scanAction.get("type");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
}
