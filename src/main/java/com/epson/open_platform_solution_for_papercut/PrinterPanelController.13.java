package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
	private Logger logger;

	/**
	 * Pairs the account lookup result with its code. The balance is read only when the code is
	 * SUCCESS.
	 */
	class ResultRestfulHeldPrintJobsAccount {
		ServerConnectionTypes.HeldPrintJobsAccountBalance heldPrintJobsAccountBalance;
		Util.ResultCode resultCode;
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
				// then becomes the localized placeholder, which is what the check at line 123 and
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

}
