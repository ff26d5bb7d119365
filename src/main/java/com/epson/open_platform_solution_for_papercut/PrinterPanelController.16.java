package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloScanAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseScanCapabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesPostData;
import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnectionTypes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {

	/*
	 ****************************************************************************************************
	 * 管理機能処理（パネルUI系）
	 ****************************************************************************************************
	 */
	private Logger logger;
	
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
			device.getIntegratedScanActions(device.deviceCommon1.deviceIDPaperCut, device.deviceCommon1.username, device.deviceCommon1.transactionSharedAccountId);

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

}
