/*
 * The SDK's example: lists the spec's APIs, adds and lists memos, adds a memo through the browser
 * sign-in and lists it over HTTPS with the kept token, printing each result. Run it with the README's
 * command.
 */
import com.kt.openplatform.sdk.KTOpenApiHandler;
import com.kt.openplatform.sdk.KTOpenApiLoader;

import java.util.HashMap;
import java.util.Map;

public class MemoExample {
	public static void main(String[] args) {
		KTOpenApiHandler handler = KTOpenApiHandler.createHandler("demo-key", "demo-secret");
		for (KTOpenApiLoader.KTOpenApi api : handler.getApiLoader().getApiList().values()) {
			System.out.println("API " + api.getId() + ": " + api.getHttpMethod() + " " + api.getRestUri()
					+ (api.isRequiredOauth() ? " (OAuth)" : ""));
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("text", "buy milk");
		System.out.println("memoAdd: " + handler.call("memoAdd", params, null, false));
		System.out.println("memoList: " + handler.call("memoList", null, null, false));

		params.put("text", "call home");
		System.out.println("myMemoAdd (browser sign-in): " + handler.call("myMemoAdd", params, null, false));
		System.out.println("myMemoList (kept token): " + handler.call("myMemoList", null, null, true));
	}
}
