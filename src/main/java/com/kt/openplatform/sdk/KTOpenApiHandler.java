package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.ConfigProvider;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

public class KTOpenApiHandler extends AbstractKTOpenApiHandler {

    private static final long serialVersionUID = -2392398116296591007L;

    private Hashtable<String, String> accessTokens = new Hashtable<String, String>();
    private Hashtable<String, String> tokenSecret = new Hashtable<String, String>();

    private KTOpenApiHandler(String authKey, String authSecret) {
        super(authKey, authSecret);
    }

    /**
     * The constructor is private; this factory sets the logger and runs initialize with the
     * configured SDK version.
     */
    public static KTOpenApiHandler createHandler(String authKey, String authSecret) {
        KTOpenApiHandler ktOpenApiHandler = new KTOpenApiHandler(authKey, authSecret);
        ktOpenApiHandler.logger = new JavaLogger();
        ktOpenApiHandler.initialize(ConfigProvider.get("sdk.version"));
       return ktOpenApiHandler;
    }

    /**
     * 서버로부터 발급받은 oauth access token이 있는지를 반환한다.
     * @return boolean
     */
    public boolean hasAccessToken() {
        // Only the DEF_USER_AUTH entry is checked; tokens kept for other auth types do not count
        // here.
        if (accessTokens.get(DEF_USER_AUTH) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 서버로부터 발급받은 access token(oauth_token)과 secrect(oauth_token_secret)을
     * Map으로 반환한다. 해당 값이 둘다 Map에 같이 있거나 둘다 없는 경우만 유효하다.
     * @see KTOpenApiHandler#setAccessToken(String, String)
     * @return Map<String, String>
     */
    public Map<String, String> getAccessToken() {
        if (!hasAccessToken()) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("oauth_token", accessTokens.get(DEF_USER_AUTH));
        result.put("oauth_token_secret", tokenSecret.get(DEF_USER_AUTH));
        return result;
    }

    /**
     * 서버로부터 발급받은 access token(oauth_token)과 secrect(oauth_token_secret)을
     * 수동으로 셋팅한다. 해당값들이 셋팅되면 서버로부터 oauth 인증을 따로 받지 않아도 된다.
     * @see KTOpenApiHandler#getAccessToken()
     * @param oauth_token
     * @param oauth_token_secret
     */
    public void setAccessToken(String oauth_token, String oauth_token_secret) {
        // Hashtable rejects null values, so a null token or secret throws before the consumer is
        // updated.
        accessTokens.put(DEF_USER_AUTH, oauth_token);
        tokenSecret.put(DEF_USER_AUTH, oauth_token_secret);
        this.consumer.setTokenWithSecret(accessTokens.get(DEF_USER_AUTH), tokenSecret.get(DEF_USER_AUTH));
    }

    /**
     * 현재 저장되어 있는 access token(oauth_token)과 secrect(oauth_token_secret)을
     * 삭제한다.
     * @return boolean
     */
    public boolean clearAccessToken() {
        if (!hasAccessToken()) {
            return false;
        }
        accessTokens.remove(DEF_USER_AUTH);
        tokenSecret.remove(DEF_USER_AUTH);
        // The consumer is reset to empty strings so later signed calls carry no stale token.
        this.consumer.setTokenWithSecret("", "");
        return true;
    }

    static byte[] closeScript = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body ></body><SCRIPT LANGUAGE='JavaScript'>window.open('about:blank', '_self').close();</SCRIPT></html>".getBytes();
    /**
     * Content-Length is the byte length of closeScript, and "Connection: close" fits the socket
     * being closed right after the body.
     */
    static byte[] header = new StringBuilder("HTTP/1.1 200 Success\r\n")
            .append("Connection: close\r\n")
            .append("Content-Type: text/html; charset=utf8\r\n")
            .append("Content-Length: ").append(closeScript.length).append("\r\n\r\n").toString().getBytes();

    /**
     * 서버에 개방API를 호출한다.
     *
     * <p>
     * 해당 메소드는 크게 일반 개방API를 호출하는 Rest방식과 oauth 인증방식이 필요한 개방API를 호출하는
     * Oauth방식으로 구분된다.</br></br>
     * 1) Rest방식 호출시에는 API ID(apiId)와 파라미터 정보(params)와 SSL사용 유무(bSSL)만 전달하면되고
     * 추가적인 정보(xauth_params)는 null로 처리하면 된다. </br></br>
     * 2) Oauth방식 호출시에는 Rest방식의 인자정보외에 추가적인 oauth 인증과 관련된 파라미터
     * 정보(xauth_params)를 추가로 전달해야 한다. 또한 SDK내부에서 oauth 인증을 위해 기본 브라우져를
     * 띄우고 서버와 해당 계정에 대한 유효성을 확인하고 access token을 받아온다. 즉, 별도 처리가 필요없다.
     * 호출 이후 발급받은 access token을 인증 타입별로 기억하고 있기때문에 SDK 생성이후 별도로 access token을
     * 불러오고 관리해야 하는 부분이 없다. 그러나 별도로 clearAccessToken()를 호출하여 oauth 인증을 다시
     * 받도록 할 수는 있다.(단, 최초 oguth 인증을 위해 사용자의 계정정보를 입력해야 한다. 즉, 최초 oauth 호출시에는
     * 사용자의 동의를 반드시 얻은 상태여야 한다.)
     *
     * 즉 Oauth 방식의 연동을 위해서는 서버로부터 key, secrect을 발급받아 SDK 생성시 사용해야 한다.</p>
     *
     * @see KTOpenApiHandler#hasAccessToken()
     * @see KTOpenApiHandler#getAccessToken()
     * @see KTOpenApiHandler#setAccessToken(String, String)
     * @see KTOpenApiHandler#clearAccessToken()
     * @param apiId
     * @param params
     * @param xauth_params
     * @param bSSL
     * @return HashMap<?,?>
     */
    public HashMap<?, ?> call(String apiId, Map<String, ?> params, Map<String, ?> xauth_params, Boolean bSSL) {
        // prepare and the later steps read these instance fields, so each call overwrites the
        // previous call's parameters.
        m_params = params;
        m_xauth_params = xauth_params;

        prepare(apiId);

        KTOpenApiLoader.KTOpenApi api = m_specLoader.getApiInfo(m_api_id);
        if (m_bRequiredOauth) {
            String rc = "";
            HashMap<String, ?> oauthCallResult = null;
            // A stored token for this auth type is tried first; on an authorization error code it
            // is dropped and fetched again.
            if (accessTokens.get(m_authType) != null) { // 토큰이 있으면
                this.consumer.setTokenWithSecret(accessTokens.get(m_authType), tokenSecret.get(m_authType));
                oauthCallResult = this.callAsOauth(bSSL);
                rc = String.valueOf(oauthCallResult.get("result_code"));
            }

            // Only a non-empty code outside this list counts as success. rc stays "" when no token
            // is stored, so that case always goes to authorization. A missing result_code becomes
            // the text "null" and is returned as success.
            if (oauthCallResult != null && !rc.equals("") && !rc.equals("452") && !rc.equals("459") &&
                    !rc.equals("461") && !rc.equals("462") && !rc.equals("463") &&
                    !rc.equals("464") && !rc.equals("490") && !rc.equals("499")) {
                //정상적으로 호출 성공인 경우만 처리하도록
                return oauthCallResult;
            } else {
                // oauth 인증오류인 경우 토큰을 일단 지운다.
                accessTokens.remove(m_authType);
                tokenSecret.remove(m_authType);

                try {
                    provider =
                            new CommonsHttpOAuthProvider(makeOauthUrl(bSSL, m_oauth.getRequestTokenUrl(), null),
                                    makeOauthUrl(bSSL, m_oauth.getAccessTokenUrl(), null),
                                    makeOauthUrl(true, m_oauth.getAuthorizeUrl(), null));


                    // A flat list of name, value, name, value… passed to the request-token call.
                    // realm with the auth type always comes first.
                    Vector<String> v = new Vector<String>();
                    v.addElement("realm");
                    v.addElement(m_authType);

                    if (xauth_params != null && xauth_params.size() > 0) {
                        String auth_comment = xauth_params.get("auth_comment") != null
                                ? String.valueOf(xauth_params.get("auth_comment")) : null;

                        if (auth_comment != null) {
                            v.addElement("auth_comment");
                            v.addElement(auth_comment);
                        }

                        if (m_authType.equals(DEF_ID_PAY_AUTH)) {
                            // String.valueOf turns a missing key into the text "null", which is
                            // then sent as the value.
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

                    // The callback URL's port must equal the one the ServerSocket binds below, or
                    // the browser redirect reaches nothing.
                    String authUrl = provider.retrieveRequestToken(consumer, "http://localhost:65533/cb", addParams);

                    if (!m_bXAuth) {
                        boolean browserExec = showInBrowser(authUrl, null);
                        if (!browserExec) {
                            HashMap<String, String> r = new HashMap<String, String>();
                            r.put("result_code", "999");
                            r.put("result_msg", "Browser launching Fail");
                            return r;
                        }
                        ServerSocket ss = new ServerSocket(65533);
                        String firstLine;
                        try {
                            // 300000 ms is 5 minutes. On expiry accept() throws
                            // SocketTimeoutException, which is turned into code 999 with a timeout
                            // message.
                            ss.setSoTimeout(300000);	// 5분 동안 대기
                            Socket sock = ss.accept();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                            // The first line is the HTTP request line, e.g. "GET
                            // /cb?oauth_token=t&oauth_verifier=v123 HTTP/1.1". The headers are
                            // read through the blank line before the response is written.
                            firstLine = reader.readLine();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                if (line.isEmpty()) {
                                    break;
                                }
                            }
                            sock.getOutputStream().write(header);
                            sock.getOutputStream().write(closeScript);
                            sock.getOutputStream().flush();
                            sock.close();
                        } finally {
                            // Closing in finally frees port 65533 even after a timeout or read
                            // error, so a later call can bind it again.
                            ss.close();
                        }
                        // An empty or absent request line means no verifier, reported as 999
                        // without asking for an access token.
                        if (firstLine != null && !firstLine.isEmpty()) {
                            String oauth_verifier = parseOAuthVerifier(firstLine);
                            setOauthVerifier(oauth_verifier);
                            provider.retrieveAccessToken(consumer, oauth_verifier, "realm", m_authType);
                        } else {
                            HashMap<String, String> r = new HashMap<String, String>();
                            r.put("result_code", "999");
                            r.put("result_msg", "OAuth Verifier read fail!~");
                            return r;
                        }
                    } else {
                        // The xAuth path sends username and password directly, with no browser or
                        // local callback.
                        provider.retrieveAccessToken(consumer, null, "realm", m_authType,
                                "x_auth_mode", "client_auth",
                                "x_auth_username", String.valueOf(xauth_params.get("username")),
                                "x_auth_password", String.valueOf(xauth_params.get("password")));
                    }
                    // idPayAuth tokens are never stored, so every idPayAuth call goes through
                    // authorization again.
                    if (!m_authType.equals(DEF_ID_PAY_AUTH)) {
                        accessTokens.put(m_authType, consumer.getToken());    // 토큰 기억
                        tokenSecret.put(m_authType, consumer.getTokenSecret());
                    }
                    return callAsOauth(bSSL);
                } catch (OAuthNotAuthorizedException ex) {
                    // The body is form-encoded key=value pairs joined by '&'. Only result_code and
                    // result_msg are returned, null if absent.
                    String responseBody = ex.getResponseBody();      // oauth 인증오류인 경우 응답 본문의 result_msg에 실제 메시지가 있다.
                    HashMap<String, String> resultFields = responseBody == null
                            ? new HashMap<String, String>() : parseQueryString(responseBody);
                    HashMap<String, String> r = new HashMap<String, String>();
                    r.put("result_code", resultFields.get("result_code"));
                    r.put("result_msg", resultFields.get("result_msg"));
                    return r;
                } catch (Exception ex) {
                    // Every other failure maps to 999. A timeout gets its own message, the rest
                    // use the exception message.
                    ex.printStackTrace();
                    HashMap<String, String> r = new HashMap<String, String>();
                    r.put("result_code", "999");
                    if (ex instanceof SocketTimeoutException) {
                        r.put("result_msg", "RequestToken의 대기시간이 경과 하였습니다.");
                    } else {
                        r.put("result_msg", ex.getMessage());
                    }
                    return r;
                }
            }
        } else {
            logger.debug(">>>>>>>>>> rest call start<<<<<<<<<<<<<<");
            return m_restHandler.call(api, m_params, bSSL);
        }
    }

    private String parseOAuthVerifier(String url) {
        if (url == null) {
            return "";
        }
        // Returns "" when there is no line or no oauth_verifier in it.
        int sp = url.indexOf("oauth_verifier=");
        if (sp == -1) {
            return "";
        }
        // For "...oauth_verifier=v123 HTTP/1.1" the rest is "v123 HTTP/1.1". Splitting on '&',
        // space or '=' keeps "v123".
        String vf = url.substring(sp + "oauth_verifier=".length());
        String[] arr = vf.split("&| |=");
        return arr[0];
    }

    private HashMap<String, ?> callAsOauth(Boolean bSSL) {
        KTOpenApiLoader.KTOpenApi api = m_specLoader.getApiInfo(m_api_id);

        HttpParameters additionalParameters = new HttpParameters();
        // realm is set to the auth type on every signed call, matching the realm used when the
        // token was obtained.
        additionalParameters.put("realm", m_authType);

        this.consumer.setAdditionalParameters(additionalParameters);
        return m_oauthHandler.call(api, m_params, this.consumer, bSSL);
    }

    @Override
    public KTOpenApiLoader getApiLoader() {
        return m_specLoader;
    }

    /**
	 *   Default 브라우저를 런칭시켜 특정 URL을 호출한다.
	 *
	 *   @param url - 호출할 URL
	 *   @param frame - 브라우저 런칭 시 최소화할 Frame
	 */
	static boolean showInBrowser(String url, Frame frame) {
		if ( frame != null ) {
			frame.setExtendedState(Frame.ICONIFIED);
		}

        String os = System.getProperty("os.name").toLowerCase();
		Runtime rt = Runtime.getRuntime();

		try {
			if (os.indexOf( "win" ) >= 0) {

				rt.exec( new String[] { "rundll32", "url.dll,FileProtocolHandler", url });

			} else if (os.indexOf( "mac" ) >= 0) {
				rt.exec( new String[] { "open", url });

			} else {
				String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror", "netscape", "opera", "links", "lynx"};

				// the URL is passed to the shell as a positional parameter ($1) instead of being inlined
				StringBuffer cmd = new StringBuffer();
				// The browsers are tried in order with ||, so the first one that exits
				// successfully ends the chain.
				for (int i = 0; i < browsers.length; i++)
					cmd.append( (i == 0  ? "" : " || " ) + browsers[i] +" \"$1\" ");

				// The second "sh" fills $0, so the URL arrives as $1 and is never parsed as shell
				// text.
				rt.exec(new String[] { "sh", "-c", cmd.toString(), "sh", url });
			}
			// exec does not wait for the browser, so true means only that the command started.
			return true;
		} catch (IOException e) {
            e.printStackTrace();
			// couldn't exec browser
			JOptionPane.showMessageDialog(frame,
					"\n\n The system failed to invoke your default web browser " +
					"while attempting to access: \n\n " + url + "\n\n",
					"Browser Error", JOptionPane.WARNING_MESSAGE );
            return false;
		}
	} // end showInBrowser
}
