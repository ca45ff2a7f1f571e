package com.kt.openplatform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The spec loaded by a new handler, browsed as a caller does. */
public class ApiLoaderTest {

	private static List<String> names(List<KTOpenApiLoader.KTOpenApiParam> params) {
		List<String> names = new ArrayList<String>();
		for (KTOpenApiLoader.KTOpenApiParam p : params) names.add(p.getName());
		return names;
	}

	@Test
	public void browsesGroupsApisAndTypes() {
		KTOpenApiLoader loader = KTOpenApiHandler.createHandler("demo-key", "demo-secret").getApiLoader();
		assertTrue(loader.isLoaded());
		assertEquals("[memo, mymemo]", loader.getApiGroupList().keySet().toString());
		assertEquals("[myMemoAdd, myMemoList, myMemoExport]", loader.getGroupApiList("mymemo").keySet().toString());
		assertEquals(5, loader.getApiList().size());
		assertEquals("localhost", loader.getOeeInfo().getHost());
		assertEquals("/oauth", loader.getOauthInfo().getOauthRoot());

		KTOpenApiLoader.KTOpenApi list = loader.getApiInfo("memo", "memoList");
		assertEquals("GET", list.getHttpMethod());
		assertFalse(list.isPay());
		assertFalse(list.isRequiredOauth());
		assertEquals("[keyword]", names(list.getInParams()).toString());
		assertEquals("[memos]", names(list.getOutParams()).toString());
		assertEquals("[result_code, result_msg, memos]", names(list.getOutParams(true)).toString());

		KTOpenApiLoader.KTOpenApi export = loader.getApiInfo("myMemoExport");
		assertEquals("POST", export.getHttpMethod());
		assertTrue(export.isPay() && export.isIdPay() && export.isRequiredOauth());
		assertTrue(loader.getApiInfo("myMemoAdd").isRequiredOauth());
		assertFalse(loader.getApiInfo("myMemoAdd").isIdPay());

		assertNull(loader.getApiInfo("nosuchApi"));
		assertNull(loader.getApiInfo("mymemo", "memoAdd"));
		assertNull(loader.getApiInfo("nosuch", "memoAdd"));
		assertNull(loader.getGroupApiList("nosuch"));
	}
}
