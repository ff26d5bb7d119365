/*
 * Handles the SFP notification-setup request that a device sends over HTTP, and sets that device
 * up for PaperCut. sfp_setup_notification finds the client IP, checks from the User-Agent that the
 * EOP version supports SFP, makes sure DeviceManager is ready, and finds or creates the Device for
 * that IP. It writes "OK" at once, then calls handleSFPNotifySetupMessage with a Spring Message
 * that carries the IP and request details. The setup logs out any earlier session and names the
 * device, either by its SNMP printer name or by the User-Agent device id. It registers the device
 * with PaperCut when it has no PaperCut id, reloads its configuration and, when configure-device
 * is on, runs the Hello initial settings. Every step returns a Util.ResultCode, and any result
 * other than SUCCESS stops the chain, often after removing the device from DeviceManager.
 */
package com.epson.open_platform_solution_for_papercut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SFP関連通知処理
 */
@RestController
@RequestMapping("epson-ops-papercut-notification-sfp-configure")
public class PrinterSFPNotificationSetupController {

	private Logger logger = Util.getLogger(this);
	/**
	 * Shared across requests and public, so other classes can synchronize on the same monitor when
	 * creating devices or building messages.
	 */
	public static final Object lock = new Object();

	private static PrinterSFPNotificationSetupController instance = new PrinterSFPNotificationSetupController();
	public static PrinterSFPNotificationSetupController getInstance() {
		return instance;
	}

	PrinterSFPNotificationSetupController() {
	}

	/**
	 * /epson-ops-papercut-notification-sfp-configure SFP Notification 設定
	 * @param request
	 * @param response
	 */
	@RequestMapping(value="")
    void sfp_setup_notification(HttpServletRequest request, HttpServletResponse response) {

    	String requestURL = request.getRequestURI();

    	// IPAddress
    	String requestIP = request.getRemoteAddr();
    	String xForwardedFor = Util.getForwardedFor(request);
		if( xForwardedFor != null && !xForwardedFor.isEmpty() ) {
    		Util.loggerRemarkInfo(logger, requestIP, "http header address:"+xForwardedFor );
    		String[]	xForwardedForList	= xForwardedFor.split(",");
    		requestIP = xForwardedForList[0];
    	}
    	String localIP = request.getLocalAddr();

    	// Both the device id and the EOP version are parsed from the same User-Agent header.
    	String deviceId = Util.getDeviceId(request.getHeader("User-Agent"));
    	// User-AgentからHello_protocol_version(EOPバージョン)を取得
    	String eopVersion = Util.getProtocolVersion(request.getHeader("User-Agent"));

		String method = request.getMethod();
		Util.loggerRemarkInfo(logger, requestIP, "Version: "+Util.Constants.applicationVersion);
		Util.loggerURLInfo(logger, requestIP, method, requestURL);

    	Util.loggerRemarkInfo(logger,requestIP, "sfp_notification_setup IPAdress: " + requestIP );
    	Util.loggerRemarkInfo(logger,requestIP, "sfp_notification_setup Port: " + request.getServerPort() );
    	Util.loggerRemarkInfo(logger,requestIP, "sfp_notification_setup URL: " + requestURL );

    	// Unsupported versions return before anything is written, so the device gets an empty
    	// response body.
    	if( !Util.getHelloSFPFunctionSupport(eopVersion) ) {
			return;
		}

    	// DeviceManagerオブジェクトを取得
    	DeviceManager deviceManager = DeviceManager.getInstance();

    	// DeviceManagerオブジェクト作成直後、イニシャライズで対象データを削除する
    	if( !deviceManager.isSuccess() ) {
    		// The manager is reset and emptied of all devices, then checked again. If it is still
    		// not ready, the request ends with no device created and no "OK" written.
    		deviceManager.resetAllWithoutRemoveDevices();
    		deviceManager.removeAllDevices();
    		if( !deviceManager.isSuccess() ) {
    			Util.loggerRemarkInfo( logger, requestIP, "sfp_notification_setup URL: "+"!deviceManager.isSuccess()" );
    			return;
    		}
    	}

    	// デバイスオブジェクト取得
    	Device device = Util.getDeviceObject(requestIP);
    	// Only the null check and newDevice run under the lock; the lookup above runs outside it.
    	synchronized (lock) {
	    	if (device==null) {
	    		device = deviceManager.newDevice( request, requestIP );
	    	}
    	}

		// " *sended1" is appended only when a device exists, marking that setup will go on.
		Util.loggerRemarkInfo(logger,requestIP," sfp_notification_setup :"+deviceId+":eop_"+eopVersion + (device!=null ? " *sended1" : ""));

    	// "OK" is written before the long setup, so the device gets its first-stage reply whatever
    	// happens later. A write failure is only logged, and the setup still runs.
    	try {
    		// 要求に対して、レスポンスを返却する。
			response.getWriter().write( "OK" );
		} catch (IOException e) {
			// 第一段を返却時の例外はどうにもならない
			Util.loggerRemarkError(logger, requestIP, " sfp_notification_setup error: "+ e.toString() +","+ e.getMessage());
		}


	    // Without a device there is nothing to set up, and the request ends after the "OK".
	    if (device != null) {

			// The EOP version is stored on the device before setup, so the later steps can read
			// it.
			device.deviceCommon1.helloProtocolVersion = eopVersion;
			// 第二段以後　要求に対する処理
			{
		    	// ペイロードにIPアドレスを設定したメッセージ
		        Message<String> message = null;
		    	synchronized (lock) {
					// The payload is the client IP, and the header names localIP, requestURL and
					// deviceId must match the keys that handleSFPNotifySetupMessage reads back.
					message = MessageBuilder
							.withPayload(requestIP)
							.setHeader("localIP", localIP)
							.setHeader("requestURL", requestURL )
							.setHeader("deviceId", deviceId )
							.build();
		    	}

		    	// English and the "type1_" prefix are set before setup, so messages looked up
		    	// later, such as access_denied or initialize_fail, are resolved with them.
		    	device.messageSource.setLocale(Locale.ENGLISH);
		    	device.messageSource.setDeviceType("type1_");


		    	// Runs on this request thread after the response has been written, not
		    	// asynchronously.
		    	this.handleSFPNotifySetupMessage( message );


				Util.loggerRemarkInfo(logger,requestIP," sfp_notification_setup :"+deviceId+":eop_"+eopVersion + (device!=null ? " *sended2" : ""));
			}
	    }
    }

    /**
     * 機器からの通知
     * @param message
     */
	void handleSFPNotifySetupMessage( Message<String> message ) {

    	// Unpacks the message and looks the device up again by IP. It logs out any earlier
    	// session, then runs the core initialization and reports failures.
    	PrinterPanelController ppc = PrinterPanelController.getInstance();
    	// DeviceManagerオブジェクトを取得
    	DeviceManager deviceManager = DeviceManager.getInstance();

        String remoteIP = message.getPayload();
    	String localIP = (String)message.getHeaders().get("localIP");

    	// HTTPリクエストのリクエストURLを取得する。
    	String requestURL = (String) message.getHeaders().get( "requestURL" );

    	String deviceId = (String) message.getHeaders().get("deviceId");

    	Util.loggerRemarkInfo(logger, remoteIP, "  sfp_setup_notify_msg ");

    	// デバイスオブジェクト取得
    	Device device = Util.getDeviceObject(remoteIP);

    	// The PaperCut session for this IP is reset first, so no login state survives the device
    	// restart.
    	ppc.resessionPaperCut(remoteIP);		// 起動でログイン情報を残さない

    	//-----  事前ログアウト処理  START  -----//
    	Util.ResultCode resultCode;
    	// A preliminary logout runs only when a username is recorded, authorization succeeds and
    	// the Hello state is "logged_in". A failed authorization is only logged, and setup
    	// continues.
    	if (device!=null && device.deviceCommon1.username!=null ) {
    		resultCode = ppc.getDeviceAuthorization(device);
    		if(resultCode == Util.ResultCode.SUCCESS) {
    			// 戻り値がSUCCESSの場合はhelloAuthorizeState == "logged_in" である場合のみ認証解除処理を行う
    			if( device.deviceCommon1.helloAuthorizeState.toString().equals("logged_in") ) {

    				ppc.logout(remoteIP, requestURL, device, deviceManager);
    			}
    		} else {
    			Util.loggerRemarkInfo(logger, remoteIP, "  sfp_setup_notify_msg: "+"fail preliminary logout");
    		}
    	}
    	//-----  事前ログアウト処理  END  -----//

		if( Util.ResultCode.SUCCESS != (resultCode=this.initializeDeviceCoreRealDevice(remoteIP, localIP, requestURL, deviceId, device))) {
			//////////////////////////////////////////////////////
			// フレームワークを用いない記述（例外を用いない）
			if (device.deviceCommon1.deviceIDPaperCut!=null) {
				// displayMessage holds the text set by the step that failed. It is reported to
				// PaperCut as an error only when the device already has a PaperCut id.
				Util.loggerRemarkInfo(logger, remoteIP, "  sfp_setup_notify_msg: "+"fail initializeDeviceCoreRealDevice:"+device.deviceCommon1.displayMessage);
				device.updateDeviceStatus(device.deviceCommon1.deviceIDPaperCut, true, true, "initializeDeviceCoreRealDevice:"+device.deviceCommon1.displayMessage );	// ※PaperCutへエラーを通知する
    		}
			// Only ERROR resets the SFP tasks for this IP; ALERT and other results return without
			// a reset.
			if (resultCode==Util.ResultCode.ERROR) {
				ppc.ResetAllTaskForNotificationSFP(remoteIP);
			}
			// フレームワークを用いない記述（例外を用いない）
			//////////////////////////////////////////////////////
			return;
		}
	}




	/**
	 * デバイス コア 初期化　
	 * @param requestIP
	 * @param localIP
	 * @param requestURL
	 * @param deviceId
	 * @param device
	 * @return
	 */
	private Util.ResultCode initializeDeviceCoreRealDevice( String requestIP, String localIP, String requestURL, String deviceId, Device device ) {

    	// Takes the device through naming, PaperCut registration, supported functions, a
    	// configuration reload from PaperCut and an optional Hello initialization, in that order.
    	// Each step needs the state left by the one before it.
    	PrinterPanelController ppc = PrinterPanelController.getInstance();
    	// DeviceManagerオブジェクトを取得
    	DeviceManager deviceManager = DeviceManager.getInstance();

    	// １：プリンタ名の取得 Start
		String printerName = null;
    	String uniqueName = null;

    	// When usePrinterName is set, the SNMP printer name is the device's unique name. A null
    	// name removes the device, sets access_denied and returns ALERT.
    	if( Util.Constants.usePrinterName ) {
	    	// SNMPで、プリンタ名を取得
			printerName = new UtilSnmp( requestIP ).getPrinterNameFromOid();
			if( printerName==null ) {
				deviceManager.removeDevice( device );
				device.deviceCommon1.displayMessage = device.messageSource.getMessage("access_denied");
				return Util.ResultCode.ALERT;
			}
			uniqueName = printerName;
    	}else {
    		// Otherwise the device id from the User-Agent serves as the unique name.
    		uniqueName = deviceId;
    	}
    	// １：プリンタ名の取得 End


    	// デバイス コア １\６ デバイス情報の設定
		device.deviceCommon1.setPrinterName( uniqueName );

    	// デバイス コア ２\６　Papercut登録処理

    	// Papercutへ登録処理
		Util.ResultCode resultCode;
		// Registration creates the PaperCut id that the reload step below depends on; any result
		// other than SUCCESS ends the setup here.
		if( Util.ResultCode.SUCCESS != (resultCode=this.paperCutRegisterDevice(uniqueName, device) ) ) {
			return resultCode;
		}


    	// ---------------------------------------------------------------------------------------//
    	//  サポートファンクションの設定

		device.deviceCommon1.helloSupportingFunctions = new ArrayList<String>( Arrays.asList( new String[]{"com_print"} ));

    	// Allowed functions are set from the fixed "com_print" list with true. After the PaperCut
    	// configuration is reloaded, they are set again with false.
    	ppc.setHelloAllowFunctions2( device, true );
   		// ---------------------------------------------------------------------------------------//



    	// デバイス コア ３\６　PaperCutから情報の再取得

    	// PaperCutのデバイスIDがある場合、paperCutGetDeviceOtherConfig、paperCutGetAllDeviceConfig を呼ぶ
    	if(device.deviceCommon1.deviceIDPaperCut != null && !device.deviceCommon1.deviceIDPaperCut.equals("")) {
	    	// An exception while reading the configuration is turned into ERROR after the device
	    	// is removed, which makes the caller reset tasks.
	    	try {
	        	// デバイス設定の取得
	    		resultCode=ppc.paperCutGetDeviceOtherConfig( device );
			} catch( Exception exp ) {
	    		deviceManager.removeDevice(device);
				return Util.ResultCode.ERROR;
			}
    		if( Util.ResultCode.SUCCESS != resultCode ) {
	    		deviceManager.removeDevice( device );
    			return resultCode;
    		}

        	// 他のデバイス設定の取得
    		if( Util.ResultCode.SUCCESS != (resultCode=ppc.paperCutGetAllDeviceConfig( device )) ) {
        		deviceManager.removeDevice( device );
    			return resultCode;
    		}

    		ppc.setHelloAllowFunctions2(device, false);
    	}


		// デバイスのconfigure-device設定が有効な場合のみ、初期化処理を行う。
		String access_token = device.deviceCommon1.getAccessToken();
		// Hello initialization runs only when PaperCut's configure-device setting for this device
		// is on; otherwise the setup counts as successful without it.
		if( device.deviceCommon1.getConfigureDevice() ) {
			// ---------------------------------------------------------------------------------------//
	    	// Start ) 初期化処理1
	    	resultCode = this.initializeDeviceHello(requestIP,localIP,device.deviceCommon1.getAdminPassword(),access_token,device);
	    	// initializeDeviceHello returns only SUCCESS or ERROR, and ERROR is turned into ALERT
	    	// with the initialize_fail message.
	    	if( resultCode==Util.ResultCode.ERROR ) {
	    		device.deviceCommon1.displayMessage = device.messageSource.getMessage("initialize_fail" );
				return Util.ResultCode.ALERT;
	    	}
	    	// If PaperCut had no token, initializeDeviceHello generated a new one, so the tokens
	    	// differ and the new one is written back to PaperCut.
	    	String helloAccessToken = device.deviceCommon1.helloAccessToken;
	    	// デバイスへ設定したaccess_tokenと、PaperCutへ設定しているaccess_tokenが異なる場合
	    	if( !access_token.equals( helloAccessToken ) ) {
				if( Util.ResultCode.SUCCESS != (resultCode=device.setDeviceAccessToken( device.deviceCommon1.deviceIDPaperCut, helloAccessToken ))) {
					return resultCode;
				}
	    	}
			// After a successful initialization, configure-device is written back to PaperCut as
			// Util.Constants.defaultConfigureDevice.
			if( Util.ResultCode.SUCCESS != (resultCode=device.setDeviceConfigureDevice( device.deviceCommon1.deviceIDPaperCut, Util.Constants.defaultConfigureDevice))) {
				return resultCode;
			}

			// End ) 初期化処理1
			// ---------------------------------------------------------------------------------------//
			Util.loggerRemarkInfo( logger, requestIP, "initializeDeviceHello Success" );
		} else {
			Util.loggerRemarkInfo( logger, requestIP, "initializeDeviceHello Not execute" );
		}

		return Util.ResultCode.SUCCESS;
	}


	/**
	 * PaperCutデバイス登録
	 * @param uniqueName
	 * @param device
	 * @return
	 */
	public Util.ResultCode paperCutRegisterDevice( String uniqueName, Device device) {

		// Registers the device only when it has no PaperCut id; a device that already has one
		// skips straight to SUCCESS. ERROR is returned with the device kept, while any other
		// failure removes the device first.
		DeviceManager deviceManager = DeviceManager.getInstance();

		Util.ResultCode resultCode;

		if(device.deviceCommon1.deviceIDPaperCut == null || device.deviceCommon1.deviceIDPaperCut.equals("")) {
			// デバイス登録(register-device)
			// 成功以外は失敗 nullも失敗
			if( Util.ResultCode.ERROR	== (resultCode=device.registerDevice(uniqueName, Util.Constants.sfpDefaultSupportingFunctions)) )  {
				return resultCode;
			}
			if( Util.ResultCode.SUCCESS	!= resultCode) {
				deviceManager.removeDevice(device);
				return resultCode;
			}

			// デバイスConfigの設定(set-device-config)
			// 成功以外は失敗
			if( Util.ResultCode.ERROR	== (resultCode=this.paperCutSetConfigSFP(device)))  {
				return resultCode;
			}
			if( Util.ResultCode.SUCCESS	!= resultCode) {
				deviceManager.removeDevice(device);
				return resultCode;
			}
		}

		Util.loggerRemarkInfo( logger, device.deviceCommon1.addressIP, "deviceIDPaperCut:" + device.deviceCommon1.deviceIDPaperCut);
		return Util.ResultCode.SUCCESS;
	}


	/**
	 * PaperCut機器コンフィギュレーション
	 * @param device
	 * @return
	 */
	private Util.ResultCode paperCutSetConfigSFP(Device device) {

		// DeviceManagerオブジェクトを取得
    	DeviceManager deviceManager = DeviceManager.getInstance();
		// The configuration is copied into a new HashMap, so changes made during the set call
		// cannot reach the shared constant maps.
		Map<String, Object> deviceSetConfigs = null;

		// デバイス種別に応じた設定値を選択
		if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.GENERIC_USER_ADD ) {
			deviceSetConfigs = new HashMap<String, Object>(Util.Constants.deviceSetConfigsSFPGenericUserAdd);
		} else if( Util.Constants.paperCutDeviceType == Util.Constants.paperCutDevice.EPSON ) {
			deviceSetConfigs = new HashMap<String, Object>(Util.Constants.deviceSetConfigsSFPEpson);
		}
		// A PaperCut device type other than GENERIC_USER_ADD or EPSON leaves the map null, which
		// sets error_config, removes the device and returns ALERT.
		if( deviceSetConfigs==null ) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			deviceManager.removeDevice(device);
			return Util.ResultCode.ALERT;
		}

    	// ERROR from setDeviceOwnConfig returns with the device kept. Any other result that is not
    	// SUCCESS sets error_config and removes the device.
    	Util.ResultCode resultCode;

		// SFPのSettingsを初期設定する。
		if( Util.ResultCode.ERROR == (resultCode=device.setDeviceOwnConfig(device.deviceCommon1.deviceIDPaperCut, deviceSetConfigs))) {
			return resultCode;
		}
		if( resultCode != Util.ResultCode.SUCCESS ) {
			device.deviceCommon1.displayMessage = device.messageSource.getMessage("error_config");
			deviceManager.removeDevice(device);
			return resultCode;
		}
		return resultCode;
	}



	/**
	 * デバイスの初期化
	 * @param requestIP
	 * @param localIP
	 * @param adminPassword
	 * @param accessToken
	 * @param device
	 */
	public Util.ResultCode	initializeDeviceHello(final String requestIP, final String localIP, String adminPassword, String accessToken, Device device) {


		// ローカルホスト名の初期化
		Util.initializeLocalHostName();

		// Runs the Hello initial settings on the device with the given admin password. On success
		// it stores the access token and Kerberos flag from the setup object on the device.
		InitialSettingProcessSetup isp = null;
		// HelloAPIを呼び出して、デバイスの初期設定


		// デバイス初期化前にはアクセストークンはなし
		if( accessToken==null || accessToken.equals("")) {
			// A missing or empty token means the device has not been initialized yet, so a fresh
			// one is generated for the setup.
			accessToken = Util.generationAccessToken();
		}

		isp = new InitialSettingProcessSetup(requestIP, localIP, accessToken);
		isp.setPassword(adminPassword);


		Util.loggerRemarkInfo( logger, requestIP, "isp.initial1 start" );
		if(isp.initialSettings( device )) {
			Util.loggerRemarkInfo( logger, requestIP, "isp.initial1 end" );
			device.deviceCommon1.helloAccessToken = isp.getAccessToken();
			device.deviceCommon1.isHelloKerberos = isp.isKerberos();
		} else {
			// Both branches return ERROR; ERR_PARAM only adds a log line.
			if( isp.getError() == Util.EpsonHelloConstants.HelloError.ERR_PARAM ) {
				Util.loggerRemarkInfo( logger, requestIP, "Error Occurred HelloError.ERR_PARAM" );
				return Util.ResultCode.ERROR;
			} else {
				return Util.ResultCode.ERROR;
			}
		}




		return Util.ResultCode.SUCCESS;
	}


}
