package com.epson.open_platform_solution_for_papercut;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.answer;
import com.epson.open_platform_solution_for_papercut.Util.EpsonHelloConstants.scanquery;
import com.epson.open_platform_solution_for_papercut.Util.ResultCode;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloScanAPI;
import com.epson.open_platform_solution_for_papercut.hello.data.NextactionPostData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Handles panel requests under /epson-ops-papercut. Steps report their outcome as a ResultCode,
 * and alert targets are stored on the device.
 */
@Controller
@RequestMapping("/epson-ops-papercut")
public class PrinterPanelController {
	private Logger logger;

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
}
