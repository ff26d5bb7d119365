package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseDeviceData;
import com.epson.open_platform_solution_for_papercut.hello.data.AuthorizePostData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Panel login flows for card, card PIN creation, card association, username and ID number.
 * Failures set deviceCommon1.displayMessage and return a ResultCode.
 */
@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
	
	private Logger logger;	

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
	 * Jobs settings job cost with function
	 */
	class ResultRestfulHeldPrintJobsCost{
		ServerConnectionTypes.HeldPrintJobsCost heldPrintJobsCost;
		Util.ResultCode resultCode;
	}

	/**
	 * Pairs a held job list with the result code of the call that fetched it.
	 */
	class ResultRestfulHeldPrintJobs{
		List<ServerConnectionTypes.HeldPrintJob> heldPrintJobs;
		Util.ResultCode resultCode;
	}
}
