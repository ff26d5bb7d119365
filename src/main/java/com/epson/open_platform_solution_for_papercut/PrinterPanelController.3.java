package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.List;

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
	static private Object lock			= new Object();

	class HeldJobPrintSelectedThread extends  PrinterPanelThread {
		public HeldJobPrintSelectedThread(Device device, String requestIP, String requestURL) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.device = device;
		}
		public void run() {
			resultCode = heldJobPrintSelected(device, requestIP, requestURL);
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
			resultCode = menuFunction(requestIP, requestURL, refreshJob, device);
		}
	}

	@RequestMapping(value = "/logout/button")
	private String held_job_logout_button(HttpServletRequest request) {
		String requestURL = request.getRequestURI();
		String requestIP = request.getRemoteAddr();
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
		String http_header_x_forwarded_for = request.getHeader("X-Forwarded-For");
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
}
