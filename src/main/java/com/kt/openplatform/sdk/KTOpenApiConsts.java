package com.kt.openplatform.sdk;

/**
 * 기본 데이터를 저장하는 interface
 */
public interface KTOpenApiConsts {
	/** 일반 사용자 인증 */
	public static final String DEF_USER_AUTH = "userAuth";

	/** 유료 사용자 인증 */
	public static final String DEF_USER_PAY_AUTH = "userPayAuth";

	/** 아이디 유료 사용자 인증 */
	public static final String DEF_ID_PAY_AUTH = "idPayAuth";

	/** KTOauth_context */
	public static final String DEF_KTOAUTH_CONTEXT = "ktoauth_context";

	/** KTOauth_access_token */
	public static final String DEF_KTOAUTH_ACCESS_TOKEN = "ktoauth_access_token";

	/** 공용 인증키 */
	public static final String DEF_GKEY = "GKEY";

	/** spec 파일 인증키 */
	public static final String DEF_DKEY = "DKEY";

	/** 사용자 인증키 */
	public static final String DEF_UKEY = "UKEY";

	/** HTTP 상태 코드 - 401 */
	public static final String HTTP_STATUS_401 = "401";

	/** HTTP 상태 코드 - 404 */
	public static final String HTTP_STATUS_404 = "404";

	/** HTTP 상태 코드 - 500 */
	public static final String HTTP_STATUS_500 = "500";
	
	/** KT 오류코드 <b>900</b> */
	public static final String KT_ERR_NOTFOUND_API="900";

	/** KT 오류코드 <b>901</b> */
	public static final String KT_ERR_NOT_AVAILABLE_GKEY="901";
	
	/** KT 오류코드 <b>902</b> */
	public static final String KT_ERR_REQUEST_TOKEN="902";


}
