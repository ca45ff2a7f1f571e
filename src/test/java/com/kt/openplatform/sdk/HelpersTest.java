package com.kt.openplatform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.kt.openplatform.sdk.util.Utils;

/** The helpers that the calls rest on. */
public class HelpersTest {

	private final KTOpenApiBase base = new KTOpenApiBase();

	@Test
	public void queryStringExpandsListsAndEncodesSpaces() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("tags", Arrays.asList("x y", "z"));
		params.put("text", "a+b c");
		params.put("ids", new String[] {"1"});
		assertEquals("tags%5B0%5D=x%20y&tags%5B1%5D=z&text=a%2Bb%20c&ids%5B0%5D=1", base.makeQueryString(params));
		assertEquals("", base.makeQueryString(new HashMap<String, Object>()));
		assertEquals("", base.makeQueryString(null));
	}

	@Test
	public void parseQueryStringKeepsRawValues() {
		HashMap<String, String> parsed = base.parseQueryString("a=b=c&empty&a2=%20x&k=가");
		assertEquals("{a=b, empty=, a2=%20x, k=가}", parsed.toString());
	}

	@Test
	public void errorResultsUseKnownMessagesAfterInitVars() {
		base.initVars();
		assertEquals("{result_code=901, result_msg=입력하신 키값이 올바르지 않습니다.}", base.makeErrResult(901, "raw").toString());
		assertEquals("{result_code=123, result_msg=raw}", base.makeErrResult(123, "raw").toString());
		base.setErrorCode(404);
		assertEquals("해당 서비스를 찾을 수 없습니다.", base.getErrorMsg());
	}

	@Test
	public void resultsKeepStringsAndListsAndFallBackToPairs() {
		KTOpenApiRestHandler rest = new KTOpenApiRestHandler("k", "s");
		assertEquals("{a=x, l=[p, q]}", rest.makeResult("{\"a\":\"x\",\"n\":1,\"l\":[\"p\",\"q\"]}").toString());
		assertEquals("{a=b}", rest.makeResult("a=b=c").toString());
	}

	@Test
	public void restAndOauthUrlsUseTheSpecsPorts() {
		KTOpenApiHandler handler = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		assertEquals("https://localhost:18443/openapi/memo/list.json?api_token=t",
				handler.m_restHandler.makeRestUrl("/memo/list", "t", null, true));
		assertEquals("http://localhost:18080/oauth/authorize?a=1",
				handler.makeOauthUrl(false, "/authorize", new HashMap<String, String>(Collections.singletonMap("a", "1"))));
	}

	@Test
	public void md5HexKeepsLeadingZeros() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5HexString("abc"));
		assertNull(Utils.getMD5HexString(null));
	}
}
