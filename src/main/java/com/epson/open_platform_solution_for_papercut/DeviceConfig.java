/*
 * Reads a device's configuration through EpsonHelloBasicAPI with the device address and password,
 * parses it with ParseConfigData, and copies results onto a Device. getConfig is the shared step.
 * setAccessToken and setDeviceData both report false when it yields null, and both need the
 * four-argument constructor, which supplies the Device and the system address.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.hello.EpsonHelloBasicAPI;
import com.epson.open_platform_solution_for_papercut.hello.ParseConfigData;
import com.epson.open_platform_solution_for_papercut.hello.data.ErrorResponseData;
import com.epson.open_platform_solution_for_papercut.hello.data.OpenPlatformSettingsData;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;

public class DeviceConfig {

	private String sysIP;

	@NotNull
	private String devIP;
	private String password;
	private Device device;
	
	/**
	 * Slf4jインスタンス
	 */
	private Logger log = Util.getLogger( this );
	
	public DeviceConfig( String devIP, String sysIP, String password, Device device ) {

		this.devIP =devIP;
		this.sysIP =sysIP;
		this.password = password;
		this.device = device;

		if (devIP == null) {
			throw new IllegalArgumentException( "devIPはnull不可。" );
		}
		
		if (device == null) {
			throw new IllegalArgumentException( "deviceはnull不可。" );
		}

	}


	/**
	 * This form leaves sysIP and device null, so only getConfig works; setAccessToken and
	 * setDeviceData throw IllegalArgumentException.
	 */
	public DeviceConfig( String devIP, String password ) {

		this.devIP = devIP;
		this.password = password;

		if (devIP == null) {
			throw new IllegalArgumentException( "devIPはnull不可。" );
		}
		
	}

	
	public List<Object> getConfig() {
		String resJson = EpsonHelloBasicAPI.getconfig( devIP, password );

		ParseConfigData parser = new ParseConfigData();
		List<Object> parsedData = parser.parseData( resJson );
		// A parse error is logged with the device address and turned into null, which callers
		// treat as failure.
		if( parser.errorOccurred() ) {
			ErrorResponseData e = parser.getErrorData();
			Util.loggerRemarkError( log, devIP, " " + e.getError() + ":" + e.getReason() );

			return null;
		}

		return parsedData;
	}
	
	
	public boolean setAccessToken() {
		
		if( device == null ) {
			throw new IllegalArgumentException( "deviceはnull不可。" );
		}
		
		// get Config 
		List<Object> list = getConfig();
		if( list != null ) {
			OpenPlatformSettingsData data = (OpenPlatformSettingsData)Util.getDataObject(OpenPlatformSettingsData.class.getSimpleName(), list );
			
			// The token is chosen by sysIP and stored in the device's common data, where
			// monitorDevice checks it before reporting status.
			device.deviceCommon1.helloAccessToken = data.getAccessToken( sysIP );
		} else {
			return false;
		}
		
		return true;
	}

	
	public boolean setDeviceData() {
		
		if( device == null ) {
			throw new IllegalArgumentException( "deviceはnull不可。" );
		}

		List<Object> list = getConfig();
		if( list != null ) {
			return true;
		} else {
			return false;
		}

	}




}
