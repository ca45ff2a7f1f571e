package com.kt.openplatform.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.PlatformServer;

/** One web handler per HTTP session in a servlet container. */
public class WebHandlerTest {

	/** A servlet that uses the handler as a web application does. */
	public static class MemoServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			KTOpenApiWebHandler handler = KTOpenApiWebHandler.retrieveHandler(req);
			Map<String, ?> result;
			if (handler != null && handler.isOAuthRequested()) {
				result = handler.call(req, true);
			} else {
				handler = KTOpenApiWebHandler.createOrRetrieveHandler("demo-key", "demo-secret", req);
				Map<String, Object> params = new HashMap<String, Object>();
				Map<String, Object> xauth = new HashMap<String, Object>();
				for (String name : new String[] {"text", "keyword"}) {
					if (req.getParameter(name) != null) params.put(name, req.getParameter(name));
				}
				for (String name : new String[] {"username", "password"}) {
					if (req.getParameter(name) != null) xauth.put(name, req.getParameter(name));
				}
				result = handler.call(req.getParameter("api"), params, xauth, req, resp, false);
				if ("CBWAIT".equals(result.get("result_code"))) return;
			}
			resp.setContentType("application/json");
			resp.getWriter().print(new JSONObject(result));
		}
	}

	private static Server jetty;
	private static String base;
	private final List<String> visited = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		PlatformServer.start();
		jetty = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(MemoServlet.class, "/memo");
		jetty.setHandler(context);
		jetty.start();
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/memo?api=";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Before
	public void newBrowserSession() {
		CookieHandler.setDefault(new CookieManager());
	}

	/** Opens the URL as a browser does, following redirects; the URLs redirected to are kept in visited. */
	private JSONObject open(String url) throws IOException {
		visited.clear();
		while (true) {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setInstanceFollowRedirects(false);
			if (con.getResponseCode() / 100 != 3) {
				try (InputStream in = con.getInputStream()) {
					return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			url = con.getHeaderField("Location");
			visited.add(url);
		}
	}

	@Test
	public void restApisAnswerAtOnce() throws IOException {
		String text = "web" + System.nanoTime();
		assertEquals("200", open(base + "memoAdd&text=" + text).get("result_code"));
		assertEquals("[\"" + text + "\"]", open(base + "memoList&keyword=" + text).get("memos").toString());
		assertTrue(visited.isEmpty());
	}

	@Test
	public void oauthRedirectsThenResumesAndKeepsTheToken() throws IOException {
		String text = "webauth" + System.nanoTime();
		JSONObject added = open(base + "myMemoAdd&text=" + text);
		assertEquals("200", added.get("result_code"));
		assertEquals(2, visited.size());
		assertTrue(visited.get(0).startsWith("https://localhost:18443/oauth/authorize?oauth_token="));
		assertTrue(visited.get(1).startsWith(base.substring(0, base.indexOf('?')) + "?oauth_token="));

		JSONObject listed = open(base + "myMemoList&keyword=" + text);
		assertEquals("[\"" + text + "\"]", listed.get("memos").toString());
		assertTrue(visited.isEmpty());
	}

	@Test
	public void xAuthAnswersAtOnce() throws IOException {
		assertEquals("200", open(base + "myMemoAdd&text=webxauth&username=user1&password=pw").get("result_code"));
		assertTrue(visited.isEmpty());
	}
}
