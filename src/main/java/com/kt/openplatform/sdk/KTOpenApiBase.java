package com.kt.openplatform.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 기본 정보 처리를 위한 부모 class */
public class KTOpenApiBase implements KTOpenApiConsts, Serializable {

	private static final long serialVersionUID = 6775674589868398508L;

	/** 인코딩 - UTF-8 */
	public final String UTF8 = "UTF-8";
	/** error code */
	public int m_errorCode;
	/** error msg */
	public String m_errorMsg;
	/** 에러 메세지 처리를 위한 Map */
	private HashMap<String,String> KT_ERR_MSG = null;

	/**
	 * 기본 변수 초기화 함수
	 */
	public void initVars() {
		m_errorCode = 0;
		m_errorMsg = "";
		// 에러 메세지
		KT_ERR_MSG = new HashMap<String, String>();
		KT_ERR_MSG.put(HTTP_STATUS_401, "Unauthorized.");
		KT_ERR_MSG.put(HTTP_STATUS_404, "해당 서비스를 찾을 수 없습니다.");
		KT_ERR_MSG.put(HTTP_STATUS_500, "Internal server error.");
		KT_ERR_MSG.put(KT_ERR_NOTFOUND_API, "API 정보를 찾을 수 없습니다.");
		KT_ERR_MSG.put(KT_ERR_NOT_AVAILABLE_GKEY, "입력하신 키값이 올바르지 않습니다.");
		KT_ERR_MSG.put(KT_ERR_REQUEST_TOKEN, "Oauth Request Token 값이 올바르지 않습니다.");
	}
	
	/** error code를 리턴하는 함수
	 * @return 에러 코드
	 */
	public int getErrorCode() {
		return m_errorCode;
	}
	/**
	 * error msg를 리턴하는 함수
	 * @return 에러 메세지
	 */
	public String getErrorMsg() {
		return m_errorMsg;
	}
	/**
	 * 에러코드 메세지를 리턴하는 함수
	 * @param errCode errorCode
	 * @return 에러메세지
	 */
	public String getErrMsg(int errCode) {
		// The lookup uses the decimal string of the code, e.g. 404 becomes "404". initVars must
		// run first so that the map exists.
		return KT_ERR_MSG.get(String.valueOf(errCode));
	}
	/**
	 * 에러 결과를 만드는 함수
	 * @param errCode errorCode
	 * @param returnStr 원본 return String
	 * @return 결과 Map
	 */
	public HashMap<String, String> makeErrResult(int errCode, String returnStr) {
		// A LinkedHashMap is used so that result_code comes before result_msg when the map is
		// iterated.
		HashMap<String, String> result = new LinkedHashMap<String, String>();
		result.put("result_code", Integer.toString(errCode));
		// A code with no mapped message falls back to the original returnStr.
		String errMsg = getErrMsg(errCode) != null ? getErrMsg(errCode) : returnStr;
		result.put("result_msg", errMsg);
		return result;
	}
	/**
	 * 에러코드를 저장하는 함수
	 * @param errCode error Code
	 */
	public void setErrorCode(int errCode) {
		m_errorCode = errCode;
		// A code with no mapped message leaves m_errorMsg null.
		m_errorMsg = getErrMsg(errCode);
	}
	
	/**
	 * Map 데이터를 query String 형태로 만드는 함수
	 * @param params params Map
	 * @return String 형태의 params 값
	 */
	@SuppressWarnings("unchecked")
	public String makeQueryString(Map<String,?> params) {
		if (params == null)
			return "";

		StringBuffer sBuffer = new StringBuffer();
		String utfString = "", tmpKey = "", key = "";
		String tmpValue = "";
		Set<String> set = params.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			key = it.next();
			try {
				Object value = params.get(key);
				if (value instanceof List) {
					for (int i = 0; i < ((List<Object>) value).size(); i++) {
						tmpValue = (String.valueOf(((List<Object>) value).get(i)));
						// List elements expand into indexed keys key[0], key[1], and so on, each
						// formatted with String.valueOf.
						tmpKey = key + "[" + i + "]";
						utfString = URLEncoder.encode(tmpValue, "UTF-8");
						String encodedKey = URLEncoder.encode(tmpKey, UTF8);
						
						// Every pair is prefixed with "&". The leading one is stripped at the end,
						// and an empty result gives "".
						sBuffer.append("&");
						// URLEncoder writes a space as '+', so both key and value turn '+' into
						// %20. For example, tags=[x y, z] becomes tags%5B0%5D=x%20y&tags%5B1%5D=z.
						sBuffer.append(encodedKey.replaceAll("\\+", "%20")).append("=").append(utfString.replaceAll("\\+", "%20"));
					}
				} else if (value.getClass().isArray()){
					@SuppressWarnings("rawtypes")
					Object[] tmpArr = (Object[])value;
					for (int i = 0; i < tmpArr.length; i++) {
						tmpValue = (String.valueOf(tmpArr[i]));
						tmpKey = key + "[" + i + "]";
						utfString = URLEncoder.encode(tmpValue, UTF8);
						String encodedKey = URLEncoder.encode(tmpKey, UTF8);
						sBuffer.append("&");
						sBuffer.append(encodedKey.replaceAll("\\+", "%20")).append("=").append(utfString.replaceAll("\\+", "%20"));
					}
				} else {
					// Values that are neither a List nor an array are cast to String before
					// encoding.
					utfString = URLEncoder.encode((String) params.get(key), "UTF-8");
					String encodedKey = URLEncoder.encode(key, "UTF-8");
					
					sBuffer.append("&");
					sBuffer.append(encodedKey.replaceAll("\\+", "%20")).append("=").append(utfString.replaceAll("\\+", "%20"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (sBuffer.length() == 0)
			return "";
		return sBuffer.substring(1);
	}

	/**
	 * query String을 Map 형태로 변환하는 함수
	 * @param query query String
	 * @return Map 형태의 params 값
	 */
	public HashMap<String,String> parseQueryString(String query) {
		HashMap<String, String> dict = new LinkedHashMap<String, String>();
		// Values are not URL-decoded. Each pair is split on "=", and only the first two parts are
		// kept, so "a=b=c" maps a to b. A pair with no "=" maps to "". A later duplicate key
		// overwrites the earlier value, and the LinkedHashMap keeps first-seen key order.
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] elements = pairs[i].split("=");
			String key = elements[0];
			String val = elements.length > 1 ? elements[1] : "";
			dict.put(key, val);
		}
		return dict;
	}

	/**
	 * InputStream을 String 형태로 변환하는 함수
	 * @param is 읽을 InputStream (읽은 뒤 닫힘)
	 * @return 읽은 문자열
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, is followed by "\n". The reader uses the
				// platform default charset.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed even after a read error, and whatever was read before the
				// error is returned.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Map 데이터를 List<NameValuePair> 형태로 만드는 함수
	 * @param params params Map
	 * @return List<NameValuePair> 형태의 params 값
	 */
	@SuppressWarnings("unchecked")
	public List<NameValuePair> makeNameValuePairs(Map<String, ?> params) {
		// A null or empty map returns null, not an empty list.
		if (params == null || params.size() <= 0)
			return null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String tmpValue = "", tmpKey = "", key = "";
		Set<String> set = params.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			key = it.next();
			Object value = params.get(key);
			if (value instanceof List) {
				for (int i = 0; i < ((List<Object>) value).size(); i++) {
					tmpValue = (String.valueOf(((List<Object>) value).get(i)));
					tmpKey = key + "[" + i + "]";
					// Pairs hold the raw key and value without URL encoding, and lists and
					// arrays are flattened to key[i] as in makeQueryString.
					nameValuePairs.add(new BasicNameValuePair(tmpKey, tmpValue));
				}
			} else if (value.getClass().isArray()){
				@SuppressWarnings("rawtypes")
				Object[] tmpArr = (Object[])value;
				for (int i = 0; i < tmpArr.length; i++) {
					tmpValue = (String.valueOf(tmpArr[i]));
					tmpKey = key + "[" + i + "]";
					nameValuePairs.add(new BasicNameValuePair(tmpKey, tmpValue));
				}
			} else {
				nameValuePairs.add(new BasicNameValuePair(key, (String) params.get(key)));
			}
		}
		return nameValuePairs;
	}
}
