package com.epson.open_platform_solution_for_papercut;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller 
@RequestMapping(value="/epson-ops-papercut")
public class PrinterPanelController {
	private Logger logger;
	private static Object lock = new Object();

	@RequestMapping(value="/touch_card", method = RequestMethod.GET)
	private String login_touch_card(HttpServletRequest request) {
		/**
		 * Process : cardSwipeScreen -> login
		 */ 
		String requestURL = request.getRequestURI();

		String requestIP = request.getRemoteAddr();
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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

	class HeldJobThread extends PrinterPanelThread {
		Boolean refreshJob;
		public HeldJobThread(String requestIP, String requestURL, Boolean refreshJob, Device device) {
			this.requestIP = requestIP;
			this.requestURL = requestURL;
			this.refreshJob = refreshJob;
			this.device = device;
		}

		public void run() {
			this.resultCode = heldJob(this.requestIP, this.requestURL, this.refreshJob, this.device);
		}
	}

	@RequestMapping(value="/menu_function")
	private String menu_function(HttpServletRequest request, ModelMap modelMap) {
		String requestURL = request.getRequestURI();
		
		String requestIP = request.getRemoteAddr();
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
		String xForwardedFor = request.getHeader("X-Forwarded-For");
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
}
