/*
 * Sends HTTP GET and POST requests and reports both server errors and local failures as
 * AdkResponse objects (status code, message, optional body) rather than as exceptions. The public
 * exec methods wrap their arguments in a private request object and pass it to execGetOrPost. That
 * method opens the connection through openConnection, copies the headers and writes any POST body.
 * It then either builds an error response or reads the body. When HTTPS is enabled, each
 * connection gets a new TLS context whose trust manager is built from the key store given to the
 * constructor, and a stored cookie is attached only while Core reports premium mode.
 */
package com.elnetec.apm.uem.mobile.android;

import android.util.Log;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class AdkHttpClient {
	private static final String LOGTAG = "Gm" + AdkHttpClient.class.getSimpleName();
	
	private KeyStore mKeyStore = null;
	private boolean mUseHttps = false;
	
	public AdkHttpClient(boolean useHttps, KeyStore keyStore) {
		mUseHttps = useHttps;
		mKeyStore = keyStore;
	}
	
	public AdkResponse execGet(URL uri, Map<String, List<String>> headers) {
		AdkRequest req = new AdkGetRequest(uri, headers);
		
		return execGetOrPost(req);
	}
	
	/**
	 * If the string cannot be parsed as a URL, the method returns a response with code 500, the
	 * exception text as the message and a null body, and no connection is opened.
	 */
	public AdkResponse execGet(String uriStr, Map<String, List<String>> headers) {
		AdkResponse response = null;
		
		try {
			URL uri = new URL(uriStr);
			
			AdkRequest req = new AdkGetRequest(uri, headers);
			response = execGetOrPost(req);
		} catch (MalformedURLException e) {
			response = new AdkResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.toString(), null);
			
			Log.d(LOGTAG, "execGet fails", e);
		}
		
		return response;
	}
	
	public AdkResponse execPost(URL uri, Map<String, List<String>> headers, byte[] postBody) {
		AdkRequest req = new AdkPostRequest(uri, headers, postBody);
		
		return execGetOrPost(req);
	}
	
	public AdkResponse execPost(String uriStr, Map<String, List<String>> headers, byte[] postBody) {
		AdkResponse response = null;
		
		try {
			URL uri = new URL(uriStr);
			
			AdkRequest req = new AdkPostRequest(uri, headers, postBody);
			response = execGetOrPost(req);
		} catch (MalformedURLException e) {
			response = new AdkResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.toString(), null);
			
			Log.d(LOGTAG, "execPost fails", e);
		}
		
		return response;
	}
	
	private AdkResponse execGetOrPost(AdkRequest req) {
		AdkResponse response = null;
		HttpURLConnection conn = null;
		
		try {
			conn = openConnection(req.uri);
			
			// A header name may carry several values, and addRequestProperty keeps every one of
			// them, so a name mapped to two values is sent twice. A null value list throws
			// NullPointerException here, which the catch below turns into a 500 response.
			if (req.headers != null) {
				for (String header : req.headers.keySet()) {
					for (String val : req.headers.get(header)) {
						conn.addRequestProperty(header, val);
					}
				}
			}
			
			if (req instanceof AdkPostRequest) {
				byte[] postBody = ((AdkPostRequest)req).postBody;
				
				// Fixed-length streaming sets Content-Length from the body size. A null postBody
				// throws at this point and ends up as a 500 response.
				conn.setDoOutput(true);
	            conn.setFixedLengthStreamingMode(postBody.length);
	            
				OutputStream os = conn.getOutputStream();
				os.write(postBody);

				// For a POST, any code other than 200 (even 201 or 204) produces a response with
				// no body, so a POST body is read only on 200.
				int rc = conn.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK) {
					response = new AdkResponse(rc, conn.getResponseMessage(), null);
				}
			}
			
			// This check applies to GETs and to POSTs that got 200. Codes of 400 and above return
			// only code and message, because getInputStream throws for such codes.
			if (response == null && conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				response = new AdkResponse(conn.getResponseCode(), conn.getResponseMessage(), null);
			}
			
			if (response == null) {
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				byte[] responseBody = Utility.readStream(bis);
				
				response = new AdkResponse(conn.getResponseCode(), conn.getResponseMessage(), responseBody);
			}
		} catch(Exception e) {
			// Local failures such as I/O errors, TLS setup errors or a bad cast share code 500
			// with a real server 500, and only the message (the exception text) tells them apart.
			response = new AdkResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, e.toString(), null);
			
			Log.d(LOGTAG, "execGetOrPost fails", e);
		} finally {
			if (conn != null) {
				// Disconnecting in finally releases the connection on every path, including the
				// error responses.
				conn.disconnect();
			}
		}
		
		return response;
	}

	private HttpURLConnection openConnection(URL uri) throws IOException, GeneralSecurityException {
		HttpURLConnection conn = null;		
		
		if (mUseHttps) {
			// The cast requires an https URL; with mUseHttps set and an http URL it throws
			// ClassCastException, which execGetOrPost reports as 500.
			HttpsURLConnection sconn = (HttpsURLConnection)uri.openConnection();
			SSLContext context = SSLContext.getInstance("TLS");
			// A fresh SSLContext is created for each connection, trusting according to
			// LocalX509TrustManager over mKeyStore, while hostname checking stays with the
			// platform default verifier.
			context.init(null, new TrustManager[] {new LocalX509TrustManager(mKeyStore)}, null);
			
			sconn.setSSLSocketFactory(context.getSocketFactory());
			sconn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			
			conn = sconn;
		} else {
			conn = (HttpURLConnection)uri.openConnection();
		}

		// The cookie is set only when both a cookie string exists and the agent is in premium
		// mode.
		if (Http.CookieString != null && Core.isPremium()) {
			conn.setRequestProperty("Cookie", Http.CookieString);
		}
		
		return conn;
	}
	
	/**
	 * Request holder; execGetOrPost tells a POST apart only by the AdkPostRequest type, and
	 * AdkGetRequest adds nothing.
	 */
	private class AdkRequest {
		public URL uri;
		public Map<String, List<String>> headers;
		
		public AdkRequest(URL uri, Map<String, List<String>> headers) {
			this.uri = uri;
			this.headers = headers;
		}
	}
	
	private class AdkGetRequest extends AdkRequest {
		public AdkGetRequest(URL uri, Map<String, List<String>> headers) {
			super(uri, headers);
		}
	}
	
	private class AdkPostRequest extends AdkRequest {
		private byte[] postBody;
		
		public AdkPostRequest(URL uri, Map<String, List<String>> headers, byte[] postBody) {
			super(uri, headers);
			this.postBody = postBody;
		}
	}
	
	/**
	 * Inner, non-static class, so each instance is bound to an AdkHttpClient; toString decodes the
	 * body with the platform default charset.
	 */
	public class AdkResponse {
		private int code;
		private String message;
		private byte[] body;
		
		public AdkResponse(int code, String message, byte[] body) {
			this.code = code;
			this.message = message;
			this.body = body;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public byte[] getBody() {
			return body;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Response Code: " + code + "; ");
			sb.append("Message: " + message);
			
			if (body != null) {
				sb.append("; Body: " + new String(body));
			}
			
			return sb.toString();
		}
	}
}
