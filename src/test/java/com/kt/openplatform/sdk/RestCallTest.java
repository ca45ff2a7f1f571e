package com.kt.openplatform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.kt.openplatform.sdk.caller.HttpCaller;

import stub.PlatformServer;

/** Open REST APIs, signed with the api_token, over HTTP and HTTPS. */
public class RestCallTest {

	@BeforeClass
	public static void startServer() throws Exception {
		PlatformServer.start();
	}

	static Map<String, Object> param(String name, Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(name, value);
		return params;
	}

	@Test
	public void addsAndListsMemos() {
		KTOpenApiHandler handler = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		String tag = "rest" + System.nanoTime();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HashMap<?, ?> added = handler.call("memoAdd", param("text", tag + " 첫 메모"), null, false);
		assertEquals("200", added.get("result_code"));
		assertTrue(Integer.parseInt((String) added.get("memo_id")) > 0);
		assertEquals("200", handler.call("memoAdd", param("text", tag + " second"), null, true).get("result_code"));
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());

		List<?> all = (List<?>) handler.call("memoList", null, null, false).get("memos");
		assertTrue(all.contains(tag + " 첫 메모") && all.contains(tag + " second"));
		HashMap<?, ?> found = handler.call("memoList", param("keyword", tag + " 첫"), null, true);
		assertEquals(Collections.singletonList(tag + " 첫 메모"), found.get("memos"));
		assertEquals("200", handler.call("memoList", new HashMap<String, Object>(), null, false).get("result_code"));
	}

	@Test
	public void serverChecksTheApiToken() {
		KTOpenApiHandler handler = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		String url = handler.m_restHandler.makeRestUrl("/memo/list", handler.makeApiToken(), null, false);
		assertTrue(HttpCaller.postRequest(url, null).contains("\"result_code\":\"200\""));

		KTOpenApiHandler wrongSecret = KTOpenApiHandler.createHandler("demo-key", "not-the-secret");
		assertEquals("901", wrongSecret.call("memoList", null, null, false).get("result_code"));
	}
}
