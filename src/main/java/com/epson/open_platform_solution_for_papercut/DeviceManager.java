/*
 * Holds the one PaperCut server connection. An eagerly created instance waits for startup unless
 * in debug mode, then builds an XML-RPC ServerConnection from the configured or default address,
 * port and timeout, and records the outcome in initialSuccess. DeviceMonitor reads isSuccess and
 * calls resetAllWithoutRemoveDevices to rebuild the connection after a failure. setHeaders
 * separately fetches an OAuth access token over REST and keeps the headers for later REST calls;
 * getPaperCutHttpHeaders returns null until it has run.
 */
package com.epson.open_platform_solution_for_papercut;

import com.epson.open_platform_solution_for_papercut.papercut_client.ServerConnection;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Base64Utils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class DeviceManager extends AbstractDeviceManager {

	private Logger logger;
	/**
	 * Built when the class loads, so the startup sleep and the first connection attempt run on
	 * whichever thread first touches DeviceManager.
	 */
	private static DeviceManager instance = new DeviceManager();
	private ServerConnection papercut;
	
	
	private Boolean initialSuccess = false;

	
	private String paperCutServerIp;
	private Integer paperCutServerPort;
	private HttpHeaders paperCutHttpHeaders;
	

	private DeviceManager() {
		logger = Util.getLogger( this );

		// デバッグ時以外は起動待ちを行う。
		if ( !Util.Constants.isDebug ) {
			try {
				java.lang.Thread.sleep(Util.Constants.startUpWaitTimeMs);
			} catch (InterruptedException  e) {
				e.printStackTrace();
			}
		}

		// papercut server の設定を行う。
		resetAllWithoutRemoveDevices();

	}

	public static DeviceManager getInstance() {
		return instance;
	}

	public Boolean isSuccess() {
		return initialSuccess;
	}
		
	public ServerConnection getPaperCutServer() {
		return papercut;
	}

	
	// PapercutServerとのXML-RPC関連の作成
	Boolean paperCutSetUp() {

		// PaPerCut Server への接続準備
		
		if( Util.Constants.papercutServerIp != null && !Util.Constants.papercutServerIp.equals( "" )) {
			paperCutServerIp = Util.Constants.papercutServerIp;
		} else {
			paperCutServerIp = Util.Constants.defaultPapercutServerIp;
		}

		
		if( Util.Constants.papercutServerPort != null && !Util.Constants.papercutServerPort.equals( "" ) ) {
			// A non-numeric port string makes Integer.parseInt throw NumberFormatException, which
			// this method does not catch; the same holds for the timeout below.
			paperCutServerPort = Integer.parseInt( Util.Constants.papercutServerPort );
		} else {
			paperCutServerPort = Util.Constants.defaultPapercutServerPort;
		}
	
		logger.info( "PaperCutServer: " + paperCutServerIp + ":" + Integer.toString( paperCutServerPort ) );


		Integer timeoutMs;
		if( Util.Constants.serverConnectionTimeoutMs != null && !Util.Constants.serverConnectionTimeoutMs.equals( "" ) ) {
			timeoutMs = Integer.parseInt( Util.Constants.serverConnectionTimeoutMs );
		} else {
			timeoutMs = 0;
		}
		
		// An empty setting and an explicit "0" both end here, so serverConnectionTimeoutMs = "0"
		// yields defaultPaperCutConnectionTimeoutMs, not an unlimited timeout.
		if( timeoutMs == 0 ) {
			timeoutMs = Util.Constants.defaultPaperCutConnectionTimeoutMs;			
		}
		
		
		try {
			papercut = ServerConnection.createConnection( paperCutServerIp, paperCutServerPort, timeoutMs, true );

		} catch ( MalformedURLException | XmlRpcException e ) {
			logger.error( "XmlRpcException occurred during the processing paperCutSetUp {}" + e.toString() );
			return false;

		}
		return true;
	}

	public void setHeaders() {
		String authorization = "<client-id>:<client-secret>";
		String sEncodedBytes = Base64Utils.encodeToString(authorization.getBytes());
		String url = "http://localhost:9191/device-api/v2/oauth/token";
		RestTemplate restTemplate = new RestTemplate();
		// request body parameters
		MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
		// Client-credentials grant: the Authorization header first carries the Base64 of id and
		// secret, and the same header object is later overwritten with the Bearer token.
		body.add("grant_type", "client_credentials");
		paperCutHttpHeaders = new HttpHeaders();
		paperCutHttpHeaders.set("Authorization", "Basic "+sEncodedBytes);
		HttpEntity<?> entity = new HttpEntity<Object>(body, paperCutHttpHeaders);
		ResponseEntity<String> res = null;
		
		res = restTemplate.postForEntity(url, entity, String.class);

		try {
			// The pause comes after the token response has already arrived; an interrupt is
			// ignored and parsing continues.
			Thread.sleep(Util.Constants.paperCutServerWaitMs1);
			
		} catch(InterruptedException e) {
			;
		}
		
		JSONObject obj = new JSONObject(res.getBody());
		Map<String, Object> jsonMap = new HashMap<>();
	    for (Object key : obj.keySet()) {
	    	jsonMap.put((String) key, obj.get((String) key));
	    }
		
	    paperCutHttpHeaders.set("Authorization", "Bearer "+jsonMap.get("access_token"));
	    paperCutHttpHeaders.set("Content-Type", "application/vnd.papercut.app-2.0.0+json");

	}

	public void resetAllWithoutRemoveDevices() {
		logger.info( "resetAllWithoutRemoveDevices" );
		// Only the server connection and initialSuccess are rebuilt here.
		initialSuccess = paperCutSetUp();
	}

	public String getPaperCutServerIp() {
		return paperCutServerIp;
	}

	public Integer getPaperCutServerPort() {
		return paperCutServerPort;
	}

	public HttpHeaders getPaperCutHttpHeaders() {
		return paperCutHttpHeaders;
	}

	
}
