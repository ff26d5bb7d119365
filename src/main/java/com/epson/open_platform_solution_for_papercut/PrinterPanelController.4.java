package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
//--------------------------------------------------
//	Variable definition
//--------------------------------------------------
	private Logger logger;
	private static Object lock = new Object();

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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
}
