/*
 * Sends scan requests to a device at a given IP address. Each public method builds the endpoint
 * URL with an access token, serializes its body with toJsonString and passes the text to the
 * inherited post. toemail and tofolder merge several body objects into one JSON object. The
 * capability and nextaction calls send a single object with the whole text lowercased.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.hello.data.NextactionPostData;
import com.epson.open_platform_solution_for_papercut.hello.data.Scan_capabilitiesPostData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

public final class EpsonHelloScanAPI extends EpsonHelloBase{

	private EpsonHelloScanAPI(){}

	/**
	 * body must hold at least one element, or body[0] throws. Each later object is spliced into
	 * the text so far: from {"a":1} and {"b":2} the closing brace is cut, a comma and the second
	 * text are appended to give {"a":1,{"b":2}, then the character at the old length (the second
	 * object's opening brace) is removed, leaving {"a":1,"b":2}.
	 */
	public static <E> String toemail(String ipAddress, E... body){
		String url = generateURL(ipAddress,Util.EpsonHelloConstants.SCAN_API.toemail,Util.getAccessToken(ipAddress,false));
		StringBuilder buf = new StringBuilder();
		buf.append(toJsonString(body[0]));
		for(int i=1;i<body.length;i++){
			int laspos = buf.length();
			buf.deleteCharAt(laspos-1);buf.append(",");
			buf.append(toJsonString(body[i]));
			buf.deleteCharAt(laspos);
		}
		String bodyString = buf.toString();
		return post(url,bodyString);
	}
	/**
	 * Merges its bodies exactly as toemail does; a key repeated across objects stays duplicated in
	 * the merged text.
	 */
	public static <E> String tofolder(String ipAddress, E... body){
		String url = generateURL(ipAddress,Util.EpsonHelloConstants.SCAN_API.tofolder,Util.getAccessToken(ipAddress,false));
		StringBuilder buf = new StringBuilder();
		buf.append(toJsonString(body[0]));
		for(int i=1;i<body.length;i++){
			int laspos = buf.length();
			buf.deleteCharAt(laspos-1);buf.append(",");
			buf.append(toJsonString(body[i]));
			buf.deleteCharAt(laspos);
		}
		String bodyString = buf.toString();
		return post(url,bodyString);
	}
	public static String getemailcapabilities(String ipAddress, Scan_capabilitiesPostData body){
		String url = generateURL(ipAddress,Util.EpsonHelloConstants.SCAN_API.getemailcapabilities,Util.getAccessToken(ipAddress,false));
		StringBuilder buf = new StringBuilder();
		buf.append(toJsonString(body));
		// Lowercases the entire JSON text, values as well as keys, before posting.
		String bodyString = buf.toString().toLowerCase();
		return post(url,bodyString);
	}
	public static String getfoldercapabilities(String ipAddress, Scan_capabilitiesPostData body){
		String url = generateURL(ipAddress,Util.EpsonHelloConstants.SCAN_API.getfoldercapabilities,Util.getAccessToken(ipAddress,false));
		StringBuilder buf = new StringBuilder();
		buf.append(toJsonString(body));
		String bodyString = buf.toString().toLowerCase();
		return post(url,bodyString);
	}
	public static String nextaction(String ipAddress, NextactionPostData body){
		String url = generateURL(ipAddress,Util.EpsonHelloConstants.SCAN_API.nextaction,Util.getAccessToken(ipAddress,false));
		StringBuilder buf = new StringBuilder();
		buf.append(toJsonString(body));
		String bodyString = buf.toString().toLowerCase();
		return post(url,bodyString);
	}


	/**
	 * A fresh mapper is made on every call; it writes property names fully lowercased with no
	 * separators, as userName becomes username, and leaves out null fields. On a serialization
	 * error it logs the error and returns null.
	 */
	protected static <E> String toJsonString(E body){
		ObjectMapper mapper = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategy.LOWER_CASE).setSerializationInclusion(JsonInclude.Include.NON_NULL);

		String json = null;
		try {
			json = mapper.writeValueAsString(body);
		} catch (JsonProcessingException e) {
			Util.getLogger("EpsonHelloScanAPI").error(e.toString());
		}
		return json;
	}
}
