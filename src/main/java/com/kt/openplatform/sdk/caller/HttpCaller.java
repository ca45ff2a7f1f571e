/*
 * Sends form-encoded HTTP requests and returns the response body as a UTF-8 string. `connect`
 * opens a connection tagged with the SDK User-Agent. `postRequest` sets the method and headers,
 * then writes the URL-encoded body. It then reads the whole response and closes the streams.
 * Failures are printed to stdout and yield null rather than an exception, so callers must check
 * for null.
 */
package com.kt.openplatform.sdk.caller;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpCaller {

    static public void disableSSLCertificateChecking() {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                // Trust always
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                // Trust always
            }
        }};
         
        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	            public boolean verify(String hostname, SSLSession session) {
	                return true;
	            }
            });
        }
        catch (KeyManagementException kme) {
            kme.printStackTrace();
        }
        catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
    }
	
    /**
     * Returns null on any failure, such as a malformed URL or an error opening the connection, so
     * callers must check for null before using the result.
     */
    protected static final HttpURLConnection connect(String url) {
    	URL httpURL = null;
		HttpURLConnection con = null;
		
		try {
			// Access URL
			httpURL 	= new URL(url);

			// Connection
			con = (HttpURLConnection) httpURL.openConnection();
			con.addRequestProperty("User-Agent", "KTOpenPlatformSDK");
		} catch (Exception e) {
			System.out.println("httpC> catch Exception : HttpURLConnection connect("+url+")");
			e.printStackTrace();
			// This also covers a failure after the connection object was created, such as setting
			// the header, so callers never get a half-configured connection.
			con = null;
		}
		
		return con;
    }
    
	/**
	 * Defaults the method to POST.
	 */
	public static String postRequest(String url, Map<String, ?> body) {
		return postRequest(url, body, "POST");
	}
	
	/**
	 * The method is upper-cased, so "put" is sent as PUT. The result is null if the connection
	 * could not be opened or any step below throws.
	 */
	public static String postRequest(String url, Map<String, ?> body, String method) {
		if (body==null) System.out.println("httpC-S> byte[] postRequest("+url+", null)");
		else if (body.size()==0) System.out.println("httpC-S> byte[] postRequest("+url+", empty)");
		else System.out.println("httpC-S> byte[] postRequest("+url+", "+body.size()+") =>"+body);
		HttpURLConnection con = connect(url);
		String result = null;
	
		if (con != null) {
			try {
				// Configs
				con.setRequestMethod(method.toUpperCase());
				con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				con.setUseCaches(false);
				con.setDoOutput(true);
	
				// Send Request
				Iterator<String> it = body == null ? Collections.<String>emptyIterator() : body.keySet().iterator();
				StringBuffer sb = new StringBuffer();
				while (it.hasNext()) {
					String key = it.next();
					// Each value must be a String. Any other type throws ClassCastException, which
					// is caught below and leaves the result null. Parameter order follows the
					// map's key iteration order.
					String val = (String)body.get(key);
					sb.append("&").append(key).append("=").append(URLEncoder.encode(val, "UTF8"));
				}
				// For a body of {a="1", b="x y"}, the buffer holds "&a=1&b=x+y", and substring(1)
				// drops the leading '&' to give "a=1&b=x+y". Math.min keeps an empty buffer at
				// substring(0), where substring(1) would throw.
				con.getOutputStream().write(sb.substring(Math.min(1, sb.length())).getBytes());
				con.getOutputStream().flush();

				// Receive Response
				int res_code = con.getResponseCode();
				// A non-200 code is only logged. For codes of 400 and above,
				// HttpURLConnection.getInputStream throws an IOException, which is caught below,
				// so the result stays null.
				if (res_code != HttpURLConnection.HTTP_OK) {
					System.out.println("Error ==> HTTP Code : " + res_code);
				}

				// Data 추출
				int	length = -1;
				byte[]	buffer = new byte[1024];
				BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
				ByteArrayOutputStream bytOStream = new ByteArrayOutputStream(1024);
				// Copies the response in chunks of up to 1024 bytes until read returns -1 at end
				// of stream.
				while((length = bis.read(buffer)) != -1) {
					bytOStream.write(buffer, 0, length);
				}
				byte[] result_bytes = bytOStream.toByteArray();
				bytOStream.close();
				bis.close();
				// Decodes the body as UTF-8 whatever charset the response declares.
				result = new String(result_bytes, 0, result_bytes.length, "UTF8");
				
				System.out.println("httpC> result==>"+result);
			} catch (Exception e) {
				System.out.println("httpC> catch Exception : byte[] postRequest("+url+")");
				e.printStackTrace();
			} finally {
				// Closing errors are swallowed here so that disconnect always runs.
				try { con.getInputStream().close(); } catch (Exception e) {}
				try { con.getOutputStream().close(); } catch (Exception e) {}
				con.disconnect();
			}
		} else {
			System.out.println("httpC> Http connection failed !!! ("+url+", body)");
		}

		return result;
	}
}
