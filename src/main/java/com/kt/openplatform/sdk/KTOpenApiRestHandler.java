/*
 * Builds and sends REST calls to the open API platform and turns the response text into a map. The
 * api_token comes from the auth key: when the platform info says "sign" it is the key and a
 * timestamp, HMAC-SHA1 signed; otherwise it is the plain key. The token goes into a URL made from
 * the host, port and API root given by setOeeInfo. call ties these steps together and needs
 * setOeeInfo first, since makeApiToken reads m_oee with no null check. Responses are parsed as
 * JSON first, then by '='.
 */
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.caller.HttpCaller;
import com.kt.openplatform.sdk.util.Base64;
import com.kt.openplatform.sdk.util.SdkLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KTOpenApiRestHandler extends KTOpenApiBase {
	
	private static final long serialVersionUID = -1990487138276382774L;
	
	protected String m_keyType;
	protected String m_authKey;
	protected String m_authSecret;
	protected KTOpenApiLoader.KTOpenApiOee m_oee;
	protected SdkLogger logger;
	
	public KTOpenApiRestHandler () {}
	
	/**
	 * logger must be non-null, because the debug line uses it right away.
	 */
	public void setLogger(SdkLogger logger) {
		this.logger = logger;
		logger.debug("Setting Logger In RestHandler>>>>" + this.logger);
	}
	
	public KTOpenApiRestHandler(String authKey, String authSecret) {
		setKey(authKey, authSecret);
	}

	public void setKey(String authKey, String authSecret) {
		m_authKey = authKey;
		m_authSecret = authSecret;
	}
	
	public void setOeeInfo(KTOpenApiLoader.KTOpenApiOee oee) {
		m_oee = oee;
	}

	/**
	 * Whole seconds since the epoch, truncated: 5999 ms gives "5".
	 */
	public String makeTimestamp() {
		return String.valueOf(System.currentTimeMillis()/1000);
	}

	/**
	 * Base64 of an HMAC-SHA1 over the UTF-8 bytes of baseStr, keyed with the UTF-8 bytes of
	 * m_authSecret, which must already be set. Any encoding or crypto failure is printed and the
	 * empty string is returned.
	 */
	public String makeApiTokenSignature(String baseStr) {
		byte[] key = null;
		byte[] text = null;

		SecretKey secretkey = null;
		Mac mac = null;
		String sigString = "";
		
		try {
			key = m_authSecret.getBytes("UTF-8");
			secretkey = new SecretKeySpec(key, "HmacSHA1");
			mac = Mac.getInstance("HmacSHA1");
			mac.init(secretkey);
			text = baseStr.getBytes("UTF-8");
			sigString = new String(Base64.encode(mac.doFinal(text)));
		} catch (UnsupportedEncodingException un) {
			un.printStackTrace();
		} catch (GeneralSecurityException g) {
			g.printStackTrace();
		}
		return sigString;
	}

	/**
	 * In "sign" mode the token is key;ts;signature, where the signature covers key;ts. The whole
	 * token is then Base64- and URL-encoded. Any other authz method sends the plain auth key.
	 */
	public String makeApiToken() {
		String authz_method = m_oee.getAuthzMethod();
		String ts = "";
		String signature = "";

		if ("sign".equals(authz_method)) {
			ts = makeTimestamp();

			//base64로 변환
			byte[] api_token_src;

			//make signature
			StringBuffer	sBase_buffer = new StringBuffer();
			sBase_buffer.append(m_authKey).append(";").append(ts);
			String baseStr = sBase_buffer.toString();

			signature = makeApiTokenSignature(baseStr);

			StringBuffer sApi_token_buffer = new StringBuffer();
			sApi_token_buffer.append(m_authKey).append(";").append(ts).append(";").append(signature);

			String api_token = sApi_token_buffer.toString();
			String base64EncodedString = "";
			String escapedUrlString = "";

			try {
				api_token_src = api_token.getBytes("UTF-8");
				base64EncodedString = new String(Base64.encode(api_token_src));
				// URL-encoding is needed because Base64 output can hold '+', '/' and '=', which
				// would change meaning inside a query string.
				escapedUrlString = URLEncoder.encode(base64EncodedString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return escapedUrlString;
		} else {
			return m_authKey;
		}
	}

	/**
	 * Returns "" when no platform info is set. params is not put into the URL here.
	 */
	public String makeRestUrl(String uri, String apiToken, Map<?, ?> params, Boolean bSSL) {
		if (m_oee == null)
			return "";

		String http = "http://";
		String host = m_oee.getHost();
		String port = m_oee.getPort();

		String api_root = m_oee.getApiRoot();

		if (bSSL) {
			http = "https://";
			port = m_oee.getSslPort();
		}

		// Default ports are left out of the URL: "443" gives no port part, while "8080" gives
		// ":8080".
		if (port.equals("80") || port.equals("443")) {
			port = "";
		} else {
			port = ":" + port;
		}
		
		StringBuffer url = new StringBuffer();
		// The URL already ends in ".json?api_token=...", so any later parameters must be joined
		// with '&'.
		url.append( http).append( host).append( port).append( api_root).append( uri).append( ".json?api_token=").append( apiToken);
				
		return url.toString();
	}
	
	/**
	 * Only top-level String and JSONArray values are copied. Numbers, booleans and nested objects
	 * are left out, and arrays become ArrayLists of their raw elements. If parsing fails, the same
	 * map is filled by the '=' fallback below.
	 */
	public HashMap<String, ?> makeResult(String result)
	{
		HashMap<String, Object> json = new LinkedHashMap<String, Object>();
		
		JSONObject object = null;
		
		
		try {
			object = new JSONObject(result);
			
			Iterator<?> it = object.keys();
			
			while(it.hasNext())
			{
				String key = (String) it.next();
				Object value = object.get(key);
				
				if(value instanceof String)
				{
					json.put(key, value);
				}
				
				else if(value instanceof JSONArray)
				{					
					JSONArray jsonArray = (JSONArray) object.get(key);
					ArrayList<Object> arrList = new ArrayList<Object>();
					
					int arrLen = jsonArray.length();
					for(int i=0; i<arrLen; i++)
					{
						arrList.add(jsonArray.get(i));
					}
					json.put(key, arrList);
				}
			}
			
			return json;
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Fallback for non-JSON responses: pair up the '='-separated tokens
		String[] results = result.split("=");
		
		// Tokens are paired in order and an odd last token is dropped: "a=1=b" gives {a=1}.
		for(int i=0; i<results.length/2;i++) {
			json.put(results[i*2], results[i*2+1]);
		}
		
		return json;
	}
	
	/**
	 * Splits on '&' and then on '='. Segments without '=' are skipped, anything after a second '='
	 * is lost, and a later duplicate key overwrites an earlier one: "a=1&b&c=2=3" gives a→1 and
	 * c→2.
	 */
	public HashMap<String, String> makeResultByString(String result) {
		HashMap<String, String> ret = new HashMap<String, String>();
		
		String[] arr = result.split("&");
		
		for (int i = 0; i < arr.length; i++) {
			String[] pair = arr[i].split("=");
			if (pair.length > 1) {
				ret.put(pair[0], pair[1]);
			}
		}
		
		return ret;
	}
	
	public HashMap<String, ?> callRestApi(String urlstr, Map<String, ?> params, String http_method) {
		// The request goes through HttpCaller.postRequest whatever http_method is, and the
		// response is only logged when a logger is set.
		String result = HttpCaller.postRequest(urlstr, params);
		
		if(logger != null) {
			logger.debug("callResult >> " + result);
		}
		
		return makeResult(result);
	}

	/**
	 * Makes a fresh token for each call. For GET, the string from makeQueryString is appended
	 * after the api_token, and a null string leaves the URL as it is.
	 */
	public HashMap<String, ?> call(KTOpenApiLoader.KTOpenApi api, Map<String, ?> params, Boolean bSSL) {
		String authToken = makeApiToken();
		String http_method = api.getHttpMethod();
		String url = makeRestUrl(api.getRestUri(), authToken, params, bSSL);
		
		if (http_method.equals("GET")) {
			String qstr = makeQueryString(params);
			if (qstr != null) {
				StringBuffer sBuffer = new StringBuffer(url);
				sBuffer.append("&").append(qstr);
				url = sBuffer.toString();
			}
		}
		
		return callRestApi(url, params, http_method);
	}
}
