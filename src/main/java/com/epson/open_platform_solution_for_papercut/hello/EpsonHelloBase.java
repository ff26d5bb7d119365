/*
 * Shared base for the device API bindings. It serializes request bodies to JSON and builds request
 * URLs as scheme, address, port and endpoint, with an optional query carrying the admin password
 * and access token. The scheme and port are read once into static fields when the class loads. The
 * BASIC_API and SCAN_API overloads build their URLs the same way.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

/**
 * The type Epson hello base.
 */
public abstract class EpsonHelloBase extends HttpPost {
    private static String   urlScheme = Util.getUrlScheme();
    private static String   port      = Util.getPortNumber(Util.ymlSettings.PORT);

    // serializes the body to JSON, null on failure
    protected static <E> String toJsonString(E body) {
        // A new mapper with the PASCAL_CASE_TO_CAMEL_CASE naming strategy is built on every call.
        // When serialization fails the error is only logged, so callers get null back and must
        // handle it.
        ObjectMapper mapper = new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
        String json = null;
        try {
            json = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            Util.getLogger("EpsonHelloBase").error(e.toString());
        }
        return json;
    }

    // encodes a value for use in a URL query, a space as %20
    private static String encodeQueryValue(String value) {
        try {
            // URLEncoder does form encoding, which turns a space into '+'. A literal '+' is
            // already escaped as %2B, so replacing '+' afterwards touches only spaces. Example: 'a
            // b+c' becomes 'a+b%2Bc', then 'a%20b%2Bc'.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    protected static String generateURL(String ipAddress, Util.EpsonHelloConstants.BASIC_API method, String accessToken, String password) {
        String query   = null;
        // Null or empty values are left out, and the password always comes before the token.
        // Example: password 'p' and token 't' give '?admin_password=p&access_token=t'; with
        // neither, the bare URL is returned.
        if ( password != null && password.length() > 0 ) query = "admin_password=" + encodeQueryValue(password);
        if ( accessToken != null && accessToken.length() > 0 ) {
            if ( query != null ) {
                query += "&access_token=" + encodeQueryValue(accessToken);
            } else {
                query  = "access_token=" + encodeQueryValue(accessToken);
            }
        }
        String url = generateURLbase(ipAddress,method);
        return ( query == null ) ? url :  (url += "?" + query );
    }
    protected static String generateURL(String ipAddress, Util.EpsonHelloConstants.SCAN_API method, String accessToken, String password) {
        String query   = null;
        if ( password != null && password.length() > 0 ) query = "admin_password=" + encodeQueryValue(password);
        if ( accessToken != null && accessToken.length() > 0 ) {
            if ( query != null ) {
                query += "&access_token=" + encodeQueryValue(accessToken);
            } else {
                query  = "access_token=" + encodeQueryValue(accessToken);
            }
        }
        String url = generateURLbase(ipAddress,method);
        return ( query == null ) ? url :  (url += "?" + query );
    }
    protected static String generateURL(String ipAddress, Util.EpsonHelloConstants.BASIC_API method, String accessToken) {
        return generateURL(ipAddress,method,accessToken,null);
    }
    protected static String generateURLbase(String ipAddress, Util.EpsonHelloConstants.BASIC_API method ) {
        // The parts are joined with no separators added, so the scheme, port and endpoint strings
        // must carry their own delimiters.
        return urlScheme + ipAddress + port + method;
    }
    protected static String generateURL(String ipAddress, Util.EpsonHelloConstants.SCAN_API method, String accessToken) {
         return generateURL(ipAddress,method,accessToken,null);
    }
    protected static String generateURLbase(String ipAddress, Util.EpsonHelloConstants.SCAN_API method ) {
        return urlScheme + ipAddress + port + method;
    }
}
