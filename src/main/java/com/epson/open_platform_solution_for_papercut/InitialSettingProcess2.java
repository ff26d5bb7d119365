/*
 * Sets up a device's open-platform server connection by reading its configuration, deciding
 * whether the server entry for this host and a PaperCut access-control user need fixing, and
 * writing the corrected settings back. initialSettings is the entry point. It calls isNeedSetUp,
 * which fetches the configuration through getconfig and caches helloSetting, arrayUser, language
 * and Kerberos; it may also swap in the device's access token. setOpenPlatformSettings then works
 * on those cached fields, first letting setDefData fill in defaults and then sending everything in
 * one configure call. Every device call passes the password field, so setPassword belongs before
 * initialSettings. Failures are kept in the error field and read through getError.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.DataBuilder;
import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseConfigData;
import com.epson.open_platform_solution_for_papercut.hello.ResponseCheck;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlUserSettingData;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;
import com.epson.open_platform_solution_for_papercut.hello.data.GetdevicePostData;
import com.epson.open_platform_solution_for_papercut.hello.data.NetworkSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.SystemSettingsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class InitialSettingProcess2 {
	private String sysIP;
	private String devIP;
	private String password;
	private String accesstoken;
	private String language;
	private boolean Kerberos;
	private OpenPlatformSettingsData helloSetting;
	private ArrayList<AccessControlUserSettingData> arrayUser;
	private ErrorResponseData error;
	private Logger log = null;
	
	public void setPassword(String password) {
	    this.password = password;
	}
	
	/**
	 * A null error means the last run succeeded, so clearing the field is how success is
	 * signalled.
	 */
	public Util.EpsonHelloConstants.HelloError getError() {
		return error == null ? Util.EpsonHelloConstants.HelloError.ERR_NOERROR
				: error.getError();
	}

	/**
	 * Only the token's length is checked, to 1–255; sysIP is dereferenced later during host
	 * matching, so a null there would throw at that point.
	 */
	InitialSettingProcess2(String devIP, String sysIP, String accessToken) {
		this.devIP = devIP;
		this.sysIP = sysIP;
		if(accessToken == null || accessToken.length() < 1 || accessToken.length() > 255)
			throw new IllegalArgumentException("accessToken: It must not be NULL, then it is must be ASCII characters(1-255 characters)");
		this.accesstoken = accessToken;
		log = Util.getLogger(this);
	}
	
	//Nothing exception handling from "isNeedSetUp" result.
	public boolean initialSettings(Device device) {
		// Clearing error first keeps an earlier run's failure from being read by the getError
		// check below.
		error = null;
		// isNeedSetUp returns false both when nothing is needed and when getconfig failed; only
		// the error field tells the two apart.
		if (!isNeedSetUp(device)) {
			if (getError() == Util.EpsonHelloConstants.HelloError.ERR_NOERROR) {
				Util.loggerRemarkInfo(log, devIP, " The default setting is unnecessary.");
				return true;
			}
			else {
				Util.loggerRemarkError(log, devIP, " Error Occurred!");
				return false;
			}
		}
		boolean ret = setOpenPlatformSettings(device);
		if (ret == true) {
			Util.loggerRemarkInfo(log, devIP, " Success to change the default settings");
		}
		else {
			Util.loggerRemarkError(log, devIP, " Setting failed");
		}
		return ret;
	}

	/**
	 * Returns true when settings must be written. Two things force a write: a matching server
	 * entry that lacks a token or notification URL, or a PaperCut user that is missing or has the
	 * wrong password. It returns false if getconfig fails, or if the PaperCut user is already
	 * correct and no entry needed resetting.
	 */
	private boolean isNeedSetUp(Device device) {
		List<Object> parsedData = getconfig(true);
		if (parsedData == null) {
		    return false;
		}
		
		NetworkSettingsData networkSettingsData = (NetworkSettingsData) Util.getDataObject(NetworkSettingsData.class.getSimpleName(), parsedData);
		// Cached here so isKerberos can report it after the run.
		Kerberos = networkSettingsData.isKerberos();
		
		SystemSettingsData sysSettingsdata = (SystemSettingsData) Util.getDataObject("SystemSettingsData", parsedData);
		language = sysSettingsdata.getSystemSettings().getControlPanel().getLanguage();
		helloSetting = (OpenPlatformSettingsData) Util.getDataObject(OpenPlatformSettingsData.class.getSimpleName(), parsedData);
		ArrayList<ServerSettingsData> array = helloSetting.getServerConnection().getServerSettings();
		boolean reSetOpenPlatformSettings = false;
		// A complete matching entry lets the loop go on, so loggedInServer ends up as the last
		// such match. The first incomplete match stops the loop.
		for (ServerSettingsData setting : array) {
			String IP = setting.getInitialWebPageURL();
			if (IP == null || IP.length() == 0) {
				continue;
			}

			String setIP = Util.getHostNameOrIPaddress(IP);
			String hostName = Util.getLocalHostName();
			Util.loggerRemarkInfo(log, sysIP, "isNeedSetUp sysIP:" + sysIP + " / setIP:" + setIP + " / hostName:" + hostName);
			
			//Check of detailed InitialWebPageURL address
			Boolean matchInitialURLHostVSLocalHost = (setIP != null ) && ( sysIP.equals( setIP ) || hostName.equals( setIP ) );
			
			//When InitialWebPageURL does not match the local host address or name
			//then check whether the request IP address and the local host is same and match
			if( matchInitialURLHostVSLocalHost == false )
			{
				// A host that doesn't match directly can still pass through the request-address
				// check before the entry is skipped.
				matchInitialURLHostVSLocalHost = Util.checkRequestAddress( setIP, hostName, log );
			}

			// An entry is skipped only if it matches neither this host nor isEpsonOPSPapercut.
			if (matchInitialURLHostVSLocalHost == false && Util.isEpsonOPSPapercut(IP) == false) {
				continue;
			}

			device.deviceCommon1.loggedInServer = IP;
			String accessToken = setting.getAccessToken();
			if (accessToken == null || accessToken.equals("")) {
				reSetOpenPlatformSettings = true;
				break;
			}
			// The device's stored token replaces the constructor's, so later calls and
			// getAccessToken use it.
			this.accesstoken = accessToken;
			String notifyURL = setting.getNotificationURL();
			if (notifyURL == null || notifyURL.equals("")) {
				reSetOpenPlatformSettings = true;
				break;
			}
		}
		AccessControlSettingsData accessControlSetting = (AccessControlSettingsData) Util.getDataObject(AccessControlSettingsData.class.getSimpleName(), parsedData);
		arrayUser = accessControlSetting.getAccessControlSettings().getAccessControlUserSetting();
        
		OpenPlatformSettingsData.ServerConnectionData serverConnectionData = helloSetting.getServerConnection();
		// Maps the value three ways: 1 gives true, 0 gives false, anything else gives null. When
		// the getter returns null, the device field is left untouched.
		if (serverConnectionData.getAppsLaunchButton() != null)
		{
		    if (serverConnectionData.getAppsLaunchButton().intValue() == 1)
		    {
		        device.deviceCommon1.helloApplicationLaunchButton = true;
		    }
		    else if (serverConnectionData.getAppsLaunchButton().intValue() == 0)
		    {
		        device.deviceCommon1.helloApplicationLaunchButton = false;
		    }
		    else
		    {
		        device.deviceCommon1.helloApplicationLaunchButton = null;
		    }
		}
		if (serverConnectionData.getInterruptionJob() != null)
		{
		    if (serverConnectionData.getInterruptionJob().intValue() == 1)
		    {
		        device.deviceCommon1.helloInterruptionJob = true;
		    }
		    else if (serverConnectionData.getInterruptionJob().intValue() == 0)
		    {
		        device.deviceCommon1.helloInterruptionJob = false;
		    }
		    else
		    {
		        device.deviceCommon1.helloInterruptionJob = null;
		    }
		}

		boolean addUser = true;
		// Only the first user named PaperCut is examined, because of the break below.
		for (AccessControlUserSettingData setteing : arrayUser) {
			String user = setteing.getUserName();
			String password = setteing.getPassword();
			if (user == null || password == null || !user.equals("PaperCut")) {
				continue;
			}
			if (password.equals(Util.Constants.printerUserPassword)) {
				// Returning false here leaves error null, so initialSettings logs that no setup is
				// needed and returns true.
				if (reSetOpenPlatformSettings == false)
					return false;
				addUser = false;
			} else {
				// The entry is replaced in place, so its position in the list is kept when the
				// list is sent back.
				arrayUser.set(arrayUser.indexOf(setteing), new AccessControlUserSettingData("PaperCut", Util.Constants.printerUserPassword, Util.InitialParam.FUNC_CONTROL_FLAG));
				addUser = false;
			}
			break;
		}
		// The PaperCut user takes the first slot with a blank name. If no slot is blank, the list
		// is unchanged but true is still returned.
		if (addUser) {
			for (int i = 0; i < arrayUser.size(); i++) {
				AccessControlUserSettingData setteing = arrayUser.get(i);
				String user = setteing.getUserName();
				if (user == null || user.length() == 0) {
					arrayUser.set(i, new AccessControlUserSettingData("PaperCut", Util.Constants.printerUserPassword, Util.InitialParam.FUNC_CONTROL_FLAG)); 
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Asks first with the current access token. Only ERR_TOKEN triggers a second try without a
	 * token; error is cleared before that retry. Any other failure returns null and leaves error
	 * set for getError.
	 */
	private List<Object> getconfig(Boolean extra_fields) {
		ParseConfigData parser = new ParseConfigData();
		GetdevicePostData postData = new GetdevicePostData(Arrays.asList(Util.EpsonHelloConstants.HelloKey.GETCONFIG.toString()), extra_fields);
		String resJson = EpsonHelloBasicAPI.getconfig(devIP, accesstoken, password, postData);
		Util.loggerRemarkDebug(log, devIP, "getconfigWithAccessToken: " + resJson);
		List<Object> parsedData = parser.parseData(resJson);
		if (parser.errorOccurred()) {
			error = parser.getErrorData();
			Util.loggerRemarkError(log, devIP, "getconfig1st:" + error.getError() + ":" + error.getReason());
			if (error.getError() != Util.EpsonHelloConstants.HelloError.ERR_TOKEN) {
				return null;
			} else {
				error = null;
				resJson = EpsonHelloBasicAPI.getconfig(devIP, password);
				Util.loggerRemarkDebug(log, devIP, "getconfigWOutAccessToken: " + resJson);
				parsedData = parser.parseData(resJson);
				if (parser.errorOccurred()) {
					error = parser.getErrorData();
					Util.loggerRemarkError(log, devIP, "getconfig2nd:" + error.getError() + ":" + error.getReason());
					return null;
				} else {
					Util.loggerRemarkInfo(log, devIP, "getconfig2nd Success");
				}
			}
		} else {
			Util.loggerRemarkInfo(log, devIP, "getconfig1st Success");
		}
		return parsedData;
	}
	
	/**
	 * Relies on isNeedSetUp having filled helloSetting and arrayUser. Calling it without that step
	 * would dereference null fields.
	 */
	private boolean setOpenPlatformSettings( Device device ) {
		setDefData(device);
		OpenPlatformData opData = new OpenPlatformData();
		opData.setOpenPlatformSettings(helloSetting);
		AccessControlSettingsData acsData = new DataBuilder().createAccessControlSettingsData(Util.EpsonHelloConstants.accessControlSet.INIT, arrayUser);
		// Access-control and open-platform data go out together in a single configure call.
		String resJson = EpsonHelloBasicAPI.configure(devIP, password, new Object[]{acsData, opData});
		ResponseCheck chk = new ResponseCheck();
		if (chk.errorOccurred(resJson)) {
			error = chk.getErrorData();
			Util.loggerRemarkError(log, devIP, " error: " + error.getError() + "/" + error.getReason());
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same host-matching filter as isNeedSetUp but never breaks, so every matching entry
	 * gets a notification URL even if it already had one.
	 */
	private void setDefData(Device device) {
		ArrayList<ServerSettingsData> array = helloSetting.getServerConnection().getServerSettings();
		boolean forceDefault = true;
		for (ServerSettingsData setting : array) {
			String IP = setting.getInitialWebPageURL();
			if (IP == null || IP.length() == 0) {
				continue;
			}
			
			String getIP = Util.getHostNameOrIPaddress(IP);
			String hostName = Util.getLocalHostName();

			//Check of detailed InitialWebPageURL address
			Boolean matchInitialURLHostVSLocalHost = (getIP != null ) && ( sysIP.equals( getIP ) || hostName.equals( getIP ) );

			//When InitialWebPageURL does not match the local host address or name
			//then check whether the request IP address and the local host is same and match
			if( matchInitialURLHostVSLocalHost == false )
			{
				matchInitialURLHostVSLocalHost = Util.checkRequestAddress( getIP, hostName, log );
			}

			if (matchInitialURLHostVSLocalHost == false && Util.isEpsonOPSPapercut(IP) == false) {
				continue;
			}
			
			String accessToken = setting.getAccessToken();
			if (accessToken == null || accessToken.equals("")) {
				// A token is generated only when the entry has none, and the field is updated so
				// getAccessToken returns the new value.
				setting.setAccessToken(Util.generationAccessToken());
				this.accesstoken = setting.getAccessToken();
			}
			StringBuffer notifyURL = new StringBuffer(setting.getInitialWebPageURL());
			notifyURL.delete(notifyURL.lastIndexOf("/") + 1, notifyURL.length());
			notifyURL.append("epson-ops-papercut-notification");
			setting.setNotificationURL(notifyURL.toString());
			setting.setNotificationTimeout(10);
		}

		
		// forceDefault is set to true above and never cleared, so these four values are always
		// written.
		if (forceDefault) {
			helloSetting.getServerConnection().setEnableQuotaManagement(1);
			helloSetting.getServerConnection().setVerifyCertForBrowser(0);
			helloSetting.getServerConnection().setRedundantConnections(0);
			helloSetting.getServerConnection().setLogLimitOperation(0);
		}
		// Both are cleared on the outgoing settings after isNeedSetUp has already copied their
		// values onto the device.
		helloSetting.getServerConnection().setAppsLaunchButton(null);
		helloSetting.getServerConnection().setInterruptionJob(null);
	}
	
    /**
     * The access token is set by the constructor and may change during a run. Language and
     * Kerberos are set only once isNeedSetUp has parsed a configuration.
     */
    public String getAccessToken() {return accesstoken;}
    public String getPanelLanguage() {return language;}
	public boolean isKerberos() {return Kerberos;}
}
