/*
 * Runs open API calls from a servlet application. APIs that need no OAuth go straight to the REST
 * handler. The rest are signed with a cached access token, or they start a new OAuth handshake:
 * either a browser redirect with a later callback, or a direct xAuth username and password
 * exchange. Tokens are kept per auth type. The handler is stored in the HTTP session under
 * "__KTOPENAPI_HANDLER_", so the callback request can find it with retrieveHandler and finish with
 * call(request, bSSL). That last call repeats the API id and params saved by the earlier call.
 */
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.ConfigProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

public class KTOpenApiWebHandler extends AbstractKTOpenApiHandler {
	
	private static final long serialVersionUID = 5824274222388137931L;
	/**
	 * Both tables are keyed by auth type; DEF_USER_AUTH is the key used by the public token
	 * accessors. Hashtable rejects null values, so a null token or secret throws on put.
	 */
	private Hashtable<String, String> accessTokens = new Hashtable<String, String>();
	private Hashtable<String, String> tokenSecret = new Hashtable<String, String>();
	/**
	 * Set to REQUESTED only just before the redirect. Each call(api_id, ...) and each
	 * retrieveAccessToken sets it back to NONE.
	 */
	private String oauthRequestState = "NONE";  /* NONE, REQUESTED */		

	public KTOpenApiWebHandler(String authKey, String authSecret) {
		super(authKey, authSecret);
		// The logger is replaced with a JavaLogger before initialize runs, so setup logging has a
		// target.
		logger = new JavaLogger();
		initialize(ConfigProvider.get("sdk.version"));
	}
	
	private String mkCallbackUrl(HttpServletRequest request) {
		request.getHeader("Host");
		return request.getRequestURL().toString();
	}

	public Map<String, ?> call(HttpServletRequest request, Boolean bSSL) {
		retrieveAccessToken(request);
		return callAsOauth(bSSL);
	}
	
	/**
	 * Looks only at the DEF_USER_AUTH entry, so tokens stored under other auth types do not count.
	 */
	public boolean hasAccessToken() {
		return accessTokens.containsKey(DEF_USER_AUTH);
	}
	
	public Map<String, String> getAccessToken() {
		if(!hasAccessToken()) {
			return null;
		} else {
			Map<String, String> result = new HashMap<String, String>();
			result.put("oauth_token", accessTokens.get(DEF_USER_AUTH));
			result.put("oauth_token_secret", tokenSecret.get(DEF_USER_AUTH));
			
			return result;
		}
	}
	
	/**
	 * Also loads the pair into the consumer, so the next signed call uses it without a handshake.
	 */
	public void setAccessToken(String oauth_token, String oauth_token_secret) {
		accessTokens.put(DEF_USER_AUTH, oauth_token);
		tokenSecret.put(DEF_USER_AUTH, oauth_token_secret);
					
		consumer.setTokenWithSecret(accessTokens.get(DEF_USER_AUTH), tokenSecret.get(DEF_USER_AUTH));
	}
	
	/**
	 * Returns false when nothing is stored. Otherwise it clears the consumer token to empty
	 * strings so later calls are not signed with the old one.
	 */
	public boolean clearAccessToken() {
		if(!hasAccessToken()) {
			return false;
		} else {
			accessTokens.remove(DEF_USER_AUTH);
			tokenSecret.remove(DEF_USER_AUTH);
			
			consumer.setTokenWithSecret("", "");
			
			return true;
		}
	}
	
	public boolean isOAuthRequested() {
		return oauthRequestState.equals("REQUESTED");
	}
	
	/**
	 * The params and the API id set by prepare are kept in fields, because the OAuth callback path
	 * later repeats this same call through callAsOauth.
	 */
	public Map<String, ?> call(String api_id, Map<String, ?> params, Map<String, ?> xauth_params, HttpServletRequest request, HttpServletResponse response, Boolean bSSL) {
		
		this.m_params = params;
		this.m_xauth_params = xauth_params;
		
		prepare(api_id);
		
		oauthRequestState = "NONE";
		
		KTOpenApiLoader.KTOpenApi api = m_specLoader.getApiInfo(m_api_id);
		
		if (!m_bRequiredOauth) {
			return m_restHandler.call(api, m_params, bSSL);
		}
		
		String rc = "";
		HashMap<String, ?> oauthCallResult = null;
		
		// A cached token for this auth type is tried first. If the result has no result_code, rc
		// becomes "null", which is not in the list below, so that result is returned.
		if (accessTokens.get(m_authType) != null)
		{
			consumer.setTokenWithSecret(accessTokens.get(m_authType), tokenSecret.get(m_authType));
			oauthCallResult = callAsOauth(bSSL);
			rc = String.valueOf(oauthCallResult.get("result_code"));
		}

		// No cached token, an empty rc or any of the listed codes drops the cached token for this
		// auth type and starts a new handshake. Any other code returns the signed call's result as
		// it is.
		if (oauthCallResult == null || rc.equals("") || rc.equals("459") || rc.equals("461") || rc.equals("462") || rc.equals("463") || rc.equals("464") || rc.equals("490") || rc.equals("499")) { 
			//accessTokens 초기화
			accessTokens.remove(m_authType);
			tokenSecret.remove(m_authType);
			
			try {
				// The request-token and access-token URLs follow bSSL, but the authorize URL is
				// always built with SSL.
				provider = new CommonsHttpOAuthProvider(
					makeOauthUrl(bSSL, m_oauth.getRequestTokenUrl(), null),
					makeOauthUrl(bSSL, m_oauth.getAccessTokenUrl(), null),
					makeOauthUrl(true, m_oauth.getAuthorizeUrl(), null)
				);
				
				// Holds name/value pairs one after the other, with realm first, for
				// retrieveRequestToken's extra parameters.
				Vector<String> v = new Vector<String>();
				v.addElement("realm");
				v.addElement(m_authType);
				
				if (xauth_params != null && xauth_params.size() > 0)
				{
					String auth_comment = xauth_params.get("auth_comment") == null ? null : String.valueOf(xauth_params.get("auth_comment"));
					if (auth_comment != null) {
						v.addElement("auth_comment");
						v.addElement(auth_comment);
					}
					
					// Payment auth always adds these four fields. String.valueOf turns a missing
					// value into the text "null".
					if (m_authType.equals(DEF_ID_PAY_AUTH)) {
						String cpipcode = String.valueOf(xauth_params.get("cpipcode"));
						String svccode = String.valueOf(xauth_params.get("svccode"));
						String comment = String.valueOf(xauth_params.get("comment"));
						String price = String.valueOf(xauth_params.get("price"));
						
						v.addElement("cpipcode");
						v.addElement(cpipcode);
						v.addElement("svccode");
						v.addElement(svccode);
						v.addElement("comment");
						v.addElement(comment);
						v.addElement("price");
						v.addElement(price);
					}
				}
				
				String[] addParams = new String[v.size()];
				v.copyInto(addParams);
				
			    // The current request URL is the callback, so the user is sent back to this same
			    // page after authorizing.
			    String authUrl = provider.retrieveRequestToken(consumer, String.valueOf(request.getRequestURL()), addParams);

			    // The handler goes into the session before the redirect so the callback can find
			    // it. The caller gets "CBWAIT" and should not write further to the response.
			    if (!m_bXAuth) {
			    	/* make callback */
				    request.getSession().setAttribute("__KTOPENAPI_HANDLER_", this);
				    oauthRequestState = "REQUESTED";
				    
				    response.sendRedirect(authUrl);
				    
					HashMap<String, String> r = new HashMap<String, String>();
					r.put("result_code", "CBWAIT");
					
					return r;
				} else {
					// xAuth swaps the username and password for an access token directly, with no
					// verifier.
					provider.retrieveAccessToken(
						consumer,
						null,
						"realm",
						m_authType,
						"x_auth_mode",
						"client_auth",
						"x_auth_username",
						String.valueOf(xauth_params.get("username")),
						"x_auth_password",
						String.valueOf(xauth_params.get("password"))
					);

					if (!m_authType.equals(DEF_ID_PAY_AUTH)) {
						accessTokens.put(m_authType, consumer.getToken());
						tokenSecret.put(m_authType, consumer.getTokenSecret());
					}
					
					return callAsOauth(bSSL);
				}
			} catch (OAuthNotAuthorizedException ex) {
				// The failure body is read as a query string. A missing result_code or result_msg
				// is stored as null.
				String responseBody = ex.getResponseBody();
				
				// A segment without a value maps to "", and no body gives no fields.
				HashMap<String, String> resultFields = responseBody == null
					? new HashMap<String, String>() : parseQueryString(responseBody);
				
				HashMap<String, String> r = new HashMap<String, String>();
				r.put("result_code", resultFields.get("result_code"));
				r.put("result_msg", resultFields.get("result_msg"));
				
				return r;
			} catch (Exception ex) {
				ex.printStackTrace();
				
				HashMap<String, String> r = new HashMap<String, String>();
				r.put("result_code", "999");
				r.put("result_msg", "Error::" + ex.getMessage());
				
				return r;
			}
		} else {
			return oauthCallResult;
		}
	}
	
	/**
	 * Exchanges the oauth_verifier from the callback request for an access token. Failures are
	 * only logged, so the following callAsOauth runs with whatever token the consumer holds.
	 */
	public void retrieveAccessToken(HttpServletRequest request) {
		if (request != null)
		{
			String oauth_verifier = request.getParameter("oauth_verifier");
			
			logger.debug(oauth_verifier);
			logger.debug(request.getQueryString());
			
			setOauthVerifier(oauth_verifier);
			
			try {
				provider.retrieveAccessToken(consumer, oauth_verifier, "realm", m_authType);
				logger.debug("[Access token]: " + consumer.getToken());

				// idPayAuth access tokens are not cached, so a new one is fetched every time
				if (!m_authType.equals(DEF_ID_PAY_AUTH)) {
					accessTokens.put(m_authType, consumer.getToken());
					tokenSecret.put(m_authType, consumer.getTokenSecret());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		// Reset even when request is null.
		oauthRequestState = "NONE";
	}
	

	/**
	 * Uses m_api_id and m_params from the last call(api_id, ...). realm is set again each time as
	 * an additional signed parameter.
	 */
	private HashMap<String, ?> callAsOauth(Boolean bSSL) {
		
		KTOpenApiLoader.KTOpenApi api = m_specLoader.getApiInfo(m_api_id);
		HttpParameters additionalParameters = new HttpParameters();
		additionalParameters.put("realm", m_authType);
		
		consumer.setAdditionalParameters(additionalParameters);
		
		return m_oauthHandler.call(api, m_params, consumer, bSSL);
	}

	@Override
	public KTOpenApiLoader getApiLoader() {
		return m_specLoader;
	}
	
	/* static factory method */
	public static KTOpenApiWebHandler retrieveHandler(HttpServletRequest request) {
		// Returns null when no handler is stored. getSession() creates a session if there is none.
		return (KTOpenApiWebHandler)request.getSession().getAttribute("__KTOPENAPI_HANDLER_");
	}

	/**
	 * An existing session handler is returned as it is, so key and secret only matter on first
	 * creation. If creation fails, the error is printed and null is returned.
	 */
	public static KTOpenApiWebHandler createOrRetrieveHandler(String key, String secret, HttpServletRequest request) {
		KTOpenApiWebHandler existing = retrieveHandler(request);
		if (existing == null)
		{
			try {
				KTOpenApiWebHandler handler = createHandler(key, secret);
				request.getSession().setAttribute("__KTOPENAPI_HANDLER_", handler);
				return handler;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else {
			return existing;
		}
	}
	
	public static KTOpenApiWebHandler createHandler(String key, String secret) {
		return new KTOpenApiWebHandler(key, secret);
	}
	
}
