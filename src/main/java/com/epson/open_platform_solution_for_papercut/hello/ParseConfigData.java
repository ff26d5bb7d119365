/*
 * Turns device configuration JSON into settings objects as the inherited parser reports keys and
 * values. When a name opens a section, checkDataSection appends a new data object to the shared
 * array or, for a nested section, records its class name in curKey.className. Later scalar values
 * pass through setDataSection, which picks the target object by its class name and stores the
 * value according to curKey.key. Nested lists such as users and server settings receive values in
 * their last element, so each entry must be opened before its fields arrive.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.AccessControlUserSettingData;
import com.epson.open_platform_solution_for_papercut.hello.data.NetworkSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData;
import com.epson.open_platform_solution_for_papercut.hello.data.SystemSettingsData;

public class ParseConfigData extends AbstractJsonParse{

	@Override
	boolean keyNameWork() {
		if(super.keyNameWork()){
			return true;
		}
		return checkDataSection();
	}

	/**
	 * Numbers, strings and booleans all reach setDataSection, whose setters cast the value to the
	 * type each field expects.
	 */
	@Override
	void valueNumber(int value) {
		setDataSection(value);
	}

	@Override
	void valueStringWork(String value) {
		// The base class sees the string first; then it is routed to the current data object.
		super.valueStringWork(value);
		setDataSection(value);
	}

	@Override
	void valueBoolan(boolean value) {
		setDataSection(value);
	}

	/**
	 * Returns true when the current name opens a known section and false otherwise; a name whose
	 * enclosing container is an array is never treated as a section.
	 */
	@Override
	boolean checkDataSection(){
		Object dataClass = null;
		curObj cur = curInfo.peek();
		if ( cur.array ) {
			return false;
		}
		Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(cur.name);
		switch(hKey){
		// Top-level sections add a new object to array; nested sections such as LDAPSERVER,
		// PRODUCT_KEY and SERVER_CONNECTION only record a class name for later setters and
		// getDataObject to test.
		case NETWORK_SETTINGS:
			array.add(new NetworkSettingsData());
			curKey.className = NetworkSettingsData.class.getSimpleName();
			return true;
		case LDAPSERVER:
			curKey.className = NetworkSettingsData.LDAPServer.class.getSimpleName();
			return true;
		case SYSTEM_SETTINGS:
			array.add(new SystemSettingsData());
			curKey.className = SystemSettingsData.class.getSimpleName();
			return true;
		case ACCESS_CONTROL_SETTINGS:
			array.add(new AccessControlSettingsData());
			curKey.className = AccessControlSettingsData.class.getSimpleName();
			return true;
		case ACCESS_CONTROL_USER_SETTING:
			// Each user entry appends a fresh AccessControlUserSettingData to the object from
			// getObject(), which must be an AccessControlSettingsData or the cast fails.
			curKey.className = AccessControlUserSettingData.class.getSimpleName();
			dataClass = getObject();
			((AccessControlSettingsData)dataClass).getAccessControlSettings().getAccessControlUserSetting().add(new AccessControlUserSettingData());
			return true;
		case USER_NAME:
			return true;
		case OPEN_PLATFORM_SETTINGS:
			array.add(new OpenPlatformSettingsData());
			curKey.className = OpenPlatformSettingsData.class.getSimpleName();
			return true;
		case PRODUCT_KEY:
			curKey.className = OpenPlatformSettingsData.ProductKeyData.class.getSimpleName();
			return true;
		case SERVER_CONNECTION:
			curKey.className = OpenPlatformSettingsData.ServerConnectionData.class.getSimpleName();
			return true;
		// With a class name already recorded, INITIAL_WEB_PAGEURL is an ordinary field key and
		// returns false; with none recorded, it opens a new server settings entry exactly as
		// SERVER_SETTINGS does.
		case INITIAL_WEB_PAGEURL:
			if(curKey.className != null){
				return false;
			}
			// fall through
		case SERVER_SETTINGS:
			dataClass = getObject();
			OpenPlatformSettingsData.ServerConnectionData scData = ((OpenPlatformSettingsData)dataClass).getServerConnection(); 
			// ServerSettingsData is an inner class, so the new entry is created bound to this
			// ServerConnectionData.
			scData.getServerSettings().add(scData.new ServerSettingsData());
			curKey.className = OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData.class.getSimpleName();
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	<T> void setDataSection(T dataValue){
		Object dataClass = getDataObject();
		String className = dataClass.getClass().getSimpleName();
		switch(className){
		case "NetworkSettingsData":
			setNetworkSettingsData((NetworkSettingsData)dataClass,dataValue);
			break;
		case "SystemSettingsData":
			setSystemSettingsData((SystemSettingsData)dataClass,dataValue);
			break;
		case "AccessControlSettingsData":
			setAccessControlSettingsData((AccessControlSettingsData)dataClass,dataValue);
			break;
		case "OpenPlatformSettingsData":
			setOpenPlatformSettingsData((OpenPlatformSettingsData)dataClass,dataValue);
			break;
		case "ServerSettingsData":
			setServerSettingsData((OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData)dataClass,dataValue);
			break;
		case "AccessControlUserSettingData":
		default:
			break;
		}
	}

	/**
	 * Only fields under the LDAP server section are stored, and both are cast to int, so their
	 * JSON values must be numbers.
	 */
	private <T> void setNetworkSettingsData(NetworkSettingsData networkSettingsData, T dataValue){
		if(curKey.className == null || !curKey.className.equals(NetworkSettingsData.LDAPServer.class.getSimpleName())){
			return;
		}
		Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);
		switch(hKey){
		case USELDAPSERVER:
			networkSettingsData.setUseLDAPServer((int)dataValue);
			break;
		case AUTHMETHOD:
			networkSettingsData.setAuthMethod((int)dataValue);
			break;
		default:
			break;
		}
	}
	/**
	 * USER_NAME and PASSWORD go to the last user entry, so one must already exist: with two
	 * entries the index is 2 - 1 = 1. FUNC_CONTROL_FLAG goes to the last user when any exists, and
	 * to the settings-level list when the index is -1.
	 */
	private <T> void setAccessControlSettingsData(AccessControlSettingsData accessControlSettingsData, T dataValue){
		int pos = 0;
		Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);
		switch(hKey){
		case USER_NAME:
			pos = accessControlSettingsData.getAccessControlSettings().getAccessControlUserSetting().size() - 1;
			accessControlSettingsData.getAccessControlSettings().getAccessControlUserSetting().get(pos).setUserName((String)dataValue);
			break;
		case ACCESS_CONTROL_BASIC:
			accessControlSettingsData.getAccessControlSettings().setAccessControlBasic((int)dataValue);
			break;
		case PASSWORD:
			pos = accessControlSettingsData.getAccessControlSettings().getAccessControlUserSetting().size() - 1;
			accessControlSettingsData.getAccessControlSettings().getAccessControlUserSetting().get(pos).setPassword((String)dataValue);
			break;
		case FUNC_CONTROL_FLAG:
			pos = accessControlSettingsData.getAccessControlSettings().getAccessControlUserSetting().size() - 1;
			if(pos >= 0){
				accessControlSettingsData.getAccessControlSettings().getAccessControlUserSetting().get(pos).getFuncControlFlag().add((String)dataValue);
			}else{
				accessControlSettingsData.getAccessControlSettings().getFuncControlFlag().add((String)dataValue);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Object getDataObject(){
		Object dataClass = getObject();
		String className = dataClass.getClass().getSimpleName();
		// inside server settings, the target is the last ServerSettingsData
		if(className.equals(OpenPlatformSettingsData.class.getSimpleName()) && curKey.className != null &&
				curKey.className.equals(OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData.class.getSimpleName())){
			// With three entries lastPos is 2; the list is not empty here because the
			// SERVER_SETTINGS branch of checkDataSection appends an entry just before it sets this
			// class name.
			int lastPos = ((OpenPlatformSettingsData)dataClass).getServerConnection().getServerSettings().size() - 1;
			dataClass = ((OpenPlatformSettingsData)dataClass).getServerConnection().getServerSettings().get(lastPos);
		}
		return dataClass;
	}
	/**
	 * Only the control panel language is read from system settings; every other key is ignored.
	 */
	private <T> void setSystemSettingsData
			(SystemSettingsData systemSettingsData, T dataValue){
		Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);
		switch(hKey){
		case LANGUAGE:
			systemSettingsData.getSystemSettings().getControlPanel().setLanguage((String)dataValue);
			break;
		default:
			break;
		}
	}
	/**
	 * URL and token fields are cast to String and the timeout to int; keys outside this set are
	 * ignored.
	 */
	private <T> void setServerSettingsData
			(OpenPlatformSettingsData.ServerConnectionData.ServerSettingsData serverSettingsData, T dataValue){
		Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);
		switch(hKey){
		case INITIAL_WEB_PAGEURL:
			serverSettingsData.setInitialWebPageURL((String)(dataValue));
			break;
		case REPRESENTATIVE_WEB_PAGEURL:
			serverSettingsData.setRepresentativeWebPageURL((String)(dataValue));
			break;
		case ACCESS_TOKEN:
			serverSettingsData.setAccessToken((String)(dataValue));
			break;
		case NOTIFICATION_URL:
			serverSettingsData.setNotificationURL((String)(dataValue));
			break;
		case NOTIFICATION_TIMEOUT:
			serverSettingsData.setNotificationTimeout((int)(dataValue));
			break;
		default:
			break;
		}
	}

	/**
	 * The product key goes to the ProductKeyData part and every other listed field to the server
	 * connection; the int casts need numeric JSON values.
	 */
	private <T> void setOpenPlatformSettingsData(OpenPlatformSettingsData openPlatformSettingsData, T dataValue){
		Util.EpsonHelloConstants.HelloKey hKey = Util.EpsonHelloConstants.HelloKey.getEnum(curKey.key);
		switch(hKey){
		case KEY:
			openPlatformSettingsData.getProductKey().setKey((String)dataValue);
			break;
		case VERIFY_CERT_FOR_BROWSER:
			openPlatformSettingsData.getServerConnection().setVerifyCertForBrowser((int)dataValue);
			break;
		case ENABLE_QUOTA_MANAGEMENT:
			openPlatformSettingsData.getServerConnection().setEnableQuotaManagement((int)dataValue);
			break;
		case REDUNDANT_CONNECTIONS:
			openPlatformSettingsData.getServerConnection().setRedundantConnections((int)dataValue);
			break;
		case APPS_LAUNCH_BUTTON:
			openPlatformSettingsData.getServerConnection().setAppsLaunchButton((int)dataValue);
			break;
		case INTERRUPTION_JOB:
			openPlatformSettingsData.getServerConnection().setInterruptionJob((int)dataValue);
			break;
		case DEVICE_CONFIG_TAG:
			openPlatformSettingsData.getServerConnection().setDeviceConfigTag((String)dataValue);
			break;
		case LOG_LIMIT_OPERATION:
			openPlatformSettingsData.getServerConnection().setLogLimitOperation((int)dataValue);
			break;
		default:
			break;
		}
	}
}
