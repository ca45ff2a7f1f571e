package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public abstract class AbstractKTOpenApiHandler extends KTOpenApiBase {

	private static final long serialVersionUID = 7588493478471121999L;

	/** AUTH KEY/SECRET 값 */
	private String m_authKey, m_authSecret;
	
	protected KTOpenApiLoader m_specLoader = null;	// API 정보 저장
	protected KTOpenApiRestHandler m_restHandler = null;	// REST API 처리
	protected KTOpenApiOauthHandler m_oauthHandler = null;	// OAuth 처리
	
	/** 로거 */
	protected SdkLogger logger = null;

	protected KTOpenApiLoader.KTOpenApiOee m_oee = null;	// KTOpenApiOee 객체
	protected KTOpenApiLoader.KTOpenApiOauth m_oauth = null; // KTOpenApiOauth 객체

	/** SSL 사용 여부 */
	protected Boolean m_bSSL;
	
	/** XAuth 사용 여부 */
	protected Boolean m_bXAuth;

	/** api id */
	protected String m_api_id;
	/** params */
	protected Map<String,?> m_params;
	/** xauth params */
	protected Map<String,?> m_xauth_params;
	
	/** 영문자로 된 인증 타입 */
	protected String m_authType;
	
	/** OAuth 필요 여부 */
	protected Boolean m_bRequiredOauth;
	
	/** Oauth를 위한 consumer 정보 */
	protected CommonsHttpOAuthConsumer consumer = null;
	
	/** Oauth를 위한 provider 정보 */
	protected CommonsHttpOAuthProvider provider = null;
	
	/** Oauth verifier */
	private String m_oauth_verifier;
	
	/**
	 * Constructor
	 * @param authKey authKey 값
	 * @param authSecret authSecret 값
	 */
	protected AbstractKTOpenApiHandler(String authKey, String authSecret) {
		this.m_authKey = authKey;
		this.m_authSecret = authSecret;
		
		consumer = new CommonsHttpOAuthConsumer(authKey, authSecret);
	}
	
	/**
	 * API KEY 설정 함수
	 * @param authKey authKey 값
	 * @param authSecret authSecret 값
	 */
	public void setApiKey(String authKey, String authSecret) {
		this.m_authKey = authKey;
		this.m_authSecret = authSecret;
		if (m_restHandler != null) {
			m_restHandler.setKey(this.m_authKey, this.m_authSecret);
		}
		if (m_oauthHandler != null) {
			m_oauthHandler.setKey(this.m_authKey, this.m_authSecret);
		}
	}
	
	/**
	 * 초기화 함수
	 * @param sdkVersion sdk Version
	 * @return 초기화 성공 여부
	 */
	public boolean initialize(String sdkVersion) {

		logger.debug("AbstractKT_init");
		m_specLoader = new KTOpenApiLoader();
		if (m_specLoader == null) {
			return false;
		}
		m_specLoader.setLogger(logger);
		logger.debug("KTOpenApiLoader_END");
		boolean ret = m_specLoader.load(sdkVersion);
		
		if (!ret) {
			logger.debug("m_specLoader.load false");
			return false;
		}
		
		logger.debug("load_END");
		// OEE/OAUTH 정보 설정
		m_oee = m_specLoader.getOeeInfo();
		m_oauth = m_specLoader.getOauthInfo();

		logger.debug("LOADER_END");
		// REST API Handler 생성
		m_restHandler = new KTOpenApiRestHandler(this.m_authKey, this.m_authSecret);
		if (m_restHandler == null) {
			return false;
		}
		m_restHandler.setOeeInfo(m_oee);
		m_restHandler.setLogger(logger);

		// OAuth Handler 생성
		m_oauthHandler = new KTOpenApiOauthHandler(this.m_authKey, this.m_authSecret);
		if (m_oauthHandler == null) {
			return false;
		}
		m_oauthHandler.setOeeInfo(m_oee);
		m_oauthHandler.setLogger(logger);

		return true;
	}

	/**
	 * api token 발행 함수
	 * @return String
	 */
	public String makeApiToken() {
		// This returns null until initialize has created the REST handler.
		if(m_restHandler == null) return null;
		return m_restHandler.makeApiToken();
	}

	/**
	 * oauth_verifier 세팅 여부
	 * @return boolean
	 */
	public boolean hasOauthVerifier() {
		if (m_oauth_verifier != null)
			return true;
		return false;
	}

	public void setOauthVerifier(String verifier) {
		m_oauth_verifier = verifier;
	}

	/**
	 * Oauth URL을 만드는 함수.
	 * @param bSSL ssl 사용 여부
	 * @param url url path
	 * @param params Oauth param
	 * @return Oauth를 위한 url
	 */
	public String makeOauthUrl(boolean bSSL, String url, HashMap<String, ?> params) {
		String schema = "http://";
		// m_oee and m_oauth are set only by a successful initialize, which must come first.
		String host = m_oee.getHost();
		String port = m_oee.getPort();
		if(bSSL) {
			port = m_oee.getSslPort();
			schema = "https://";
		}
		String oauth_root = m_oauth.getOauthRoot();
		StringBuffer fullUrl = new StringBuffer();
		if (port.equals("80") || port.equals("443")) {
			fullUrl.append(schema).append(host).append(oauth_root).append(url);
		} else {
			fullUrl.append(schema).append(host).append(":").append(port).append(oauth_root).append(url); 
		}
		if (params != null) {
			String qstr = makeQueryString(params);
			if (!qstr.equals("")) {
				fullUrl.append("?").append(qstr);
			}
		}
		return fullUrl.toString();
	}

	protected boolean prepare(String api_id) {
		// api_id is recorded even when it is null or unknown and prepare returns false.
		m_api_id = api_id;
		m_bXAuth = false;

		if (api_id == null)
			return false;

		KTOpenApiLoader.KTOpenApi api;

		api = m_specLoader.getApiInfo(api_id);
		if (api == null)
			return false;

		// XAuth is on only when the xauth params hold a non-null "username". The flag is reset to
		// false at the start of every prepare, so a previous call does not carry over.
		if (m_xauth_params != null && m_xauth_params.size() > 0) {
			if (m_xauth_params.get("username") != null) {
				m_bXAuth = true;
			}
		}
			
		m_bRequiredOauth = true;
		// ID-pay is checked before required OAuth, so it wins when both apply. When no OAuth is
		// needed, m_authType keeps its previous value.
		if(api.isIdPay()) {
			m_authType = DEF_ID_PAY_AUTH;
		} else if(api.isRequiredOauth()) {
			m_authType = DEF_USER_AUTH;
		} else {
			m_bRequiredOauth = false;
		}
		
		return true;
	}

	/**
	 * API 정보 로더 리턴
	 * @return API 정보 로더
	 */
	public KTOpenApiLoader getApiLoader(){
		return m_specLoader;
	}

}
