package com.kt.openplatform.sdk;

import static com.kt.openplatform.sdk.RestCallTest.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.PlatformServer;

/** OAuth APIs from a desktop program, with the browser stand-in on PATH. */
public class OAuthCallTest {

	@BeforeClass
	public static void startServer() throws Exception {
		PlatformServer.start();
	}

	@After
	public void unpaid() {
		PlatformServer.setPaid(false);
	}

	private static Map<String, Object> xauth() {
		Map<String, Object> xauth = param("username", "user1");
		xauth.put("password", "pw");
		return xauth;
	}

	@Test
	public void browserSignInThenKeptToken() {
		KTOpenApiHandler handler = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		String text = "브라우저 " + System.nanoTime();
		assertEquals("200", handler.call("myMemoAdd", param("text", text), null, false).get("result_code"));
		Map<String, String> token = handler.getAccessToken();
		List<?> memos = (List<?>) handler.call("myMemoList", param("keyword", text), null, true).get("memos");
		assertEquals(Collections.singletonList(text), memos);
		assertEquals(token, handler.getAccessToken());
	}

	@Test
	public void xAuthTokenHandedOverClearedAndRenewed() {
		KTOpenApiHandler first = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		assertFalse(first.hasAccessToken());
		assertEquals("200", first.call("myMemoAdd", param("text", "xauth memo"), xauth(), false).get("result_code"));
		Map<String, String> token = first.getAccessToken();

		KTOpenApiHandler second = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		second.setAccessToken(token.get("oauth_token"), token.get("oauth_token_secret"));
		assertEquals("200", second.call("myMemoList", null, null, false).get("result_code"));
		assertEquals(token, second.getAccessToken());
		assertTrue(second.clearAccessToken());
		assertFalse(second.hasAccessToken());

		second.setAccessToken("stale", "stale");
		assertEquals("200", second.call("myMemoList", null, xauth(), false).get("result_code"));
		assertNotEquals("stale", second.getAccessToken().get("oauth_token"));
	}

	@Test
	public void payByIdAnswersUnpaidUntilPaidAndKeepsNoToken() {
		KTOpenApiHandler handler = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		Map<String, Object> pay = new HashMap<String, Object>();
		pay.put("cpipcode", "cp01");
		pay.put("svccode", "svc01");
		pay.put("comment", "export");
		pay.put("price", "100");
		HashMap<?, ?> unpaid = handler.call("myMemoExport", param("separator", "|"), pay, false);
		assertEquals("402", unpaid.get("result_code"));
		assertEquals("Payment+required", unpaid.get("result_msg"));

		handler.call("myMemoAdd", param("text", "to export"), xauth(), false);
		PlatformServer.setPaid(true);
		HashMap<?, ?> paid = handler.call("myMemoExport", param("separator", "|"), pay, true);
		assertEquals("200", paid.get("result_code"));
		assertTrue(((String) paid.get("export")).contains("|to export"));

		PlatformServer.setPaid(false);
		assertEquals("402", handler.call("myMemoExport", param("separator", "|"), pay, false).get("result_code"));
	}

	@Test
	public void unknownKeyGetsTheSignInRefusal() {
		HashMap<?, ?> r = KTOpenApiHandler.createHandler("no-such-key", "x").call("myMemoAdd", param("text", "t"), xauth(), false);
		assertEquals("401", r.get("result_code"));
		assertEquals("Unregistered+consumer+key", r.get("result_msg"));
	}
}
