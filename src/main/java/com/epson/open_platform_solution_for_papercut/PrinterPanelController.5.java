package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.ArrayList;
import java.util.Arrays;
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
	private static Object lock = new Object();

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

	class ResultRestfulHeldPrintJobsCost {
		ServerConnectionTypes.HeldPrintJobsCost heldPrintJobsCost;
		Util.ResultCode resultCode;
	}

	class HeldPrintJobSettingsRequestResultCode {
		ServerConnectionTypes.HeldPrintJobSettingsRequest settingsRequest;
		Util.ResultCode resultCode;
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
			String xForwardedFor = request.getHeader("X-Forwarded-For");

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
			String xForwardedFor = request.getHeader("X-Forwarded-For");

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
			String xForwardedFor = request.getHeader("X-Forwarded-For");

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
			String xForwardedFor = request.getHeader("X-Forwarded-For");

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
			String xForwardedFor = request.getHeader("X-Forwarded-For");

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
			String xForwardedFor = request.getHeader("X-Forwarded-For");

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
}
