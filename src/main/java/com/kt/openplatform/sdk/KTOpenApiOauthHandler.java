/*
 * Sends an OAuth-signed POST to an API described by the loader and turns the reply into a map.
 * call gets a token and the REST URL from the parent class and passes them to callOauthApi.
 * callOauthApi form-encodes the parameters, signs the request with the given signpost consumer,
 * reads the body line by line and hands it to makeResult. HTTP errors with an empty body, and any
 * thrown exception, come back as maps with result_code and result_msg instead of propagating.
 */
package com.kt.openplatform.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class KTOpenApiOauthHandler extends KTOpenApiRestHandler {
	private static final long serialVersionUID = -1646361739042200166L;

	public KTOpenApiOauthHandler(String authKey, String authSecret) {
		super(authKey, authSecret);
	}

	public HashMap<String, ?> call(KTOpenApiLoader.KTOpenApi api, Map<String, ?> params, CommonsHttpOAuthConsumer consumer, Boolean bSSL) {
		String authToken = this.makeApiToken();
		
		String url = makeRestUrl(api.getRestUri(), authToken, params, bSSL);
		return callOauthApi(url, params, consumer);
    }

	
	public HashMap<String, ?> callOauthApi(String urlstr, Map<String, ?> other_params, CommonsHttpOAuthConsumer consumer) {

		makeQueryString(other_params);
		List<NameValuePair> nameValuePairs = makeNameValuePairs(other_params);

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(urlstr);
		try {
			if(nameValuePairs != null) {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			// Signing comes after setEntity, so the signature is made over the request with its
			// body attached.
			consumer.sign(post);
			HttpResponse response = client.execute(post);

			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}

			StatusLine statusLine = response.getStatusLine();
			// A body shorter than two characters is empty or a lone newline. For example, a 404
			// with no body returns result_code "404" and result_msg "Not Found". A non-200 reply
			// that has a body still goes to makeResult.
			if ( sb.length() < 2 && statusLine.getStatusCode() != HttpStatus.SC_OK) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("result_code", String.valueOf(statusLine.getStatusCode()));
					hm.put("result_msg", statusLine.getReasonPhrase());
					return hm;
			} 
			
			return makeResult(sb.toString());
			
		} catch (Exception ex) {
			ex.printStackTrace();
			HashMap<String, String> hm = new HashMap<String, String>();
			// "000" marks failures inside the SDK, such as I/O errors or signing errors, and keeps
			// them apart from HTTP status codes.
			hm.put("result_code", "000");
			hm.put("result_msg", "SDK ERROR>>" + ex.getMessage());
			return hm;
		}
		
	}
	
}
