/*
 * Runs the stub AppServer on a free port for the test and stops it afterwards. get sends a plain
 * HTTP GET and parses the body as JSON, and code reads _status._code from it. The test walks the
 * account through SMS registration, login, a profile update and session replacement.
 */
package com.ralletix.qikuwatch.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralletix.qikuwatch.stubs.server.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Smoke test of the small replacement for the app's server: register with the SMS code from its
 * log, log in, change the profile and see the change in the next login.
 */
public class AppServerSmokeTest {
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port; getBaseUrl reports where it listens.
		server = new AppServer(0);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JSONObject get(String pathAndQuery) throws Exception {
		// The whole body is read and decoded as UTF-8. An HTTP error status makes getInputStream
		// throw, and a body that is not JSON makes the parse throw.
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + pathAndQuery).openConnection();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(out.toString("UTF-8"));
	}

	private static int code(JSONObject reply) throws Exception {
		return reply.getJSONObject("_status").getInt("_code");
	}

	@Test
	public void registerLoginAndUpdate() throws Exception {
		// built like the app's unencoded URLs: "?&key=value"
		assertEquals(200, code(get("user/request_sms_validation?&type=register&phone=8613800000000")));
		// The code is kept under the number without 86, although the request carried
		// 8613800000000.
		String sms = server.lastSmsCode("13800000000");
		assertNotNull(sms);
		// A free name gives 3211 and a taken one 3201; a wrong smsCode gives 3110.
		assertEquals(3211, code(get("user/check_username?&username=8613800000000")));
		assertEquals(3110, code(get("user/register?&username=8613800000000&password=pw1&smsCode=x&type=phone&countryCode=86&clientId=2")));
		assertEquals(200, code(get("user/register?&username=8613800000000&password=pw1&smsCode=" + sms
				+ "&type=phone&countryCode=86&clientId=2")));
		assertEquals(3201, code(get("user/check_username?&username=8613800000000")));

		// A wrong password gives 3115.
		assertEquals(3115, code(get("user/login?&username=8613800000000&password=bad&clientId=2")));
		JSONObject login = get("user/login?&username=8613800000000&password=pw1&clientId=2");
		assertEquals(200, code(login));
		JSONObject data = login.getJSONObject("data");
		int uid = data.getInt("uid");
		// The session object sits under the key global_sesison, spelled as the server writes it.
		String token = data.getJSONObject("global_sesison").getString("token");
		// A fresh account has the string "null" as watchId and an empty nickname.
		assertEquals("null", data.getString("watchId"));
		assertEquals("", data.getString("nickName"));

		// The nickname is URL-encoded because it holds a space and Chinese characters.
		JSONObject update = get("user/update?userid=" + uid + "&access_token=" + token + "&clientId=2&nickName="
				+ URLEncoder.encode("小明 A", "UTF-8") + "&gender=1&height=170&weight=60&birthday=1990-01-02&headimg=");
		assertEquals(200, code(update));

		// This login has no & after ?, so both query forms are accepted.
		JSONObject again = get("user/login?username=8613800000000&password=pw1&clientId=2").getJSONObject("data");
		assertEquals(uid, again.getInt("uid"));
		assertEquals("小明 A", again.getString("nickName"));
		assertEquals(170, again.getInt("height"));
		assertEquals(1, again.getInt("gender"));

		// the first session was replaced by the second login; an unknown token is expired
		assertEquals(3232, code(get("friend/friendList?userid=" + uid + "&access_token=" + token)));
		assertEquals(3233, code(get("friend/friendList?userid=" + uid + "&access_token=nope")));
		String newToken = again.getJSONObject("global_sesison").getString("token");
		// Only the token from the latest login is accepted.
		assertEquals(200, code(get("friend/friendList?userid=" + uid + "&access_token=" + newToken)));
	}
}
