/*
 * Holds one RestTemplate, built once when the class loads, and posts request bodies through it,
 * returning the response body as text. Failures during a request are returned to the caller as a
 * JSON error string instead of being thrown.
 */
package com.epson.open_platform_solution_for_papercut.hello;

import com.epson.open_platform_solution_for_papercut.Util;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public abstract class HttpPost{

	private static RestTemplate restTemplate;
	static{
		try {
			SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();
			sslContextBuilder.loadTrustMaterial(new TrustSelfSignedStrategy());
			SSLContext sslContext = sslContextBuilder.build();

			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory( sslContext, new NoopHostnameVerifier());
			HttpClientBuilder httpClientBuilder = HttpClients.custom().setSSLSocketFactory(sslSocketFactory);

			// Expired connections, and those idle longer than Util.getMaxIdleSec() seconds, are
			// evicted from the pool.
			HttpClient httpClient = httpClientBuilder.evictExpiredConnections().evictIdleConnections(Util.getMaxIdleSec(), TimeUnit.SECONDS).build();

			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			requestFactory.setHttpClient(httpClient);
			// One timeout in milliseconds applies to connecting, to leasing a pooled connection
			// and to reading the response.
			requestFactory.setConnectTimeout(Util.getConnectionTimeoutMs());
			requestFactory.setConnectionRequestTimeout(Util.getConnectionTimeoutMs());
			requestFactory.setReadTimeout(Util.getConnectionTimeoutMs());
	        restTemplate = new RestTemplate( requestFactory );
		} catch (Exception e) {
			Util.getLogger("HttpPost").error(e.toString());
		}
	}
	protected static <E> String post(String url, E body){

		try {
	        // The URL is already encoded; a String URL would be encoded a second time.
	        return restTemplate.postForObject(URI.create(url), body, String.class);
		}catch(RestClientException r){
			// The error JSON is built by hand; a RestClientException, which RestTemplate also
			// throws for HTTP error statuses, gives the reason RestClientException().
			return "{\"" + Util.EpsonHelloConstants.HelloKey.ERROR.toString() + "\":\"" +
					Util.EpsonHelloConstants.HelloError.ERR_COM.toString() + "\",\"reason\":\"" +
					"RestClientException()"+ "\"}";
		}catch(Exception r){
			return "{\"" + Util.EpsonHelloConstants.HelloKey.ERROR.toString() + "\":\"" +
					Util.EpsonHelloConstants.HelloError.ERR_COM.toString() + "\",\"reason\":\"" +
					"unknown"+ "\"}";
		}
	}
}
