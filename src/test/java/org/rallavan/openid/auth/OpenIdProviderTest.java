/*
 * Drives the OpenID provider end to end over HTTP: each test starts a WebHost on a free loopback
 * port and calls its auth and challenge endpoints with a JDK HttpClient. A sign-in goes as a
 * relying party's browser would. A checkid_setup on auth redirects to the challenge page with a
 * challengeid token, and posting the login form with that token redirects back to auth. A GET of
 * auth with the token then redirects to the return URL with the signed answer. The client follows
 * no redirects itself, so the helpers read each Location header to walk these steps.
 */
package org.rallavan.openid.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.rallavan.server.tda.WebHost;

public class OpenIdProviderTest {
	private static final String RETURN_TO = "http://rp.example/return";
	private final HttpClient client = HttpClient.newHttpClient();
	private HttpServer server;
	private String base;

	@BeforeEach
	public void start() throws IOException {
		// Port 0 lets the host pick a free port. Each test gets a fresh server and, with it, new
		// storage, so the same username can be registered in several tests.
		server = WebHost.start(0);
		base = "http://localhost:" + server.getAddress().getPort() + "/openid/";
	}

	@AfterEach
	public void stop() {
		// Stops at once, without a delay for exchanges still running.
		server.stop(0);
	}

	@Test
	public void theLoginPageShowsTheFormWithTheClaimedUsername() throws Exception {
		// A challengeid that matches no sign-in still gets the form, with the token echoed back
		// and an empty username.
		HttpResponse<String> page = send("GET", "challenge", "challengeid", "x");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("name=\"challengeid\" value=\"x\""));
		assertTrue(page.body().contains("name=\"username\" value=\"\""));
		assertTrue(page.body().contains("name=\"password\"") && page.body().contains("name=\"login\"") && page.body().contains("name=\"newuser\""));
		// The username field below is prefilled with the user named in the claimed id.
		String tok = startSignIn("alice1");
		page = send("GET", "challenge", "challengeid", tok);
		assertTrue(page.body().contains("name=\"challengeid\" value=\"" + tok + "\""));
		assertTrue(page.body().contains("name=\"username\" value=\"alice1\""));
	}

	@Test
	public void associateStoresTheAssociationThatSignsALaterSignIn() throws Exception {
		// A no-encryption association gives its MAC key in the clear; the reply is key:value
		// lines, parsed by keyValues.
		Map<String, String> assoc = keyValues(send("POST", "auth", "openid.ns", "http://specs.openid.net/auth/2.0", "openid.mode", "associate", "openid.assoc_type", "HMAC-SHA256", "openid.session_type", "no-encryption").body());
		assertNotNull(assoc.get("expires_in"));
		assertNotNull(assoc.get("mac_key"));
		String tok = startSignIn("alice1", "openid.assoc_handle", assoc.get("assoc_handle"));
		register(tok, "alice1", "password1");
		Map<String, String> answer = finish(tok);
		// The answer is signed with the association the relying party named, and the missing
		// invalidate_handle shows the provider knew that handle.
		assertEquals(assoc.get("assoc_handle"), answer.get("openid.assoc_handle"));
		assertFalse(answer.containsKey("openid.invalidate_handle"));
	}

	@Test
	public void checkidSetupSendsTheBrowserToTheLoginPage() throws Exception {
		HttpResponse<String> resp = send("GET", "auth", signInRequest(base + "id/alice1"));
		assertEquals(302, resp.statusCode());
		// Tokens are ar followed by digits.
		assertTrue(location(resp).matches(base + "challenge\\?challengeid=ar\\d+"));
	}

	@Test
	public void registeringApprovesASignInThatIsSignedOnceThenItsTokenIsGone() throws Exception {
		String tok = startSignIn("alice1");
		register(tok, "alice1", "password1");
		Map<String, String> answer = finish(tok);
		assertEquals("id_res", answer.get("openid.mode"));
		assertEquals(base + "id/alice1", answer.get("openid.claimed_id"));
		assertNotNull(answer.get("openid.sig"));
		// finish already used the token once, so asking with it again is refused.
		assertEquals("invalid request token", send("GET", "auth", "challengeid", tok).body());
	}

	@Test
	public void checkAuthenticationVerifiesAStatelessAssertion() throws Exception {
		String tok = startSignIn("alice1");
		register(tok, "alice1", "password1");
		Map<String, String> answer = finish(tok);
		// Posting the whole signed answer back with mode check_authentication asks the provider to
		// verify the signature itself; changing the claimed id afterwards must make it fail.
		answer.put("openid.mode", "check_authentication");
		assertEquals("true", keyValues(send("POST", "auth", pairs(answer)).body()).get("is_valid"));
		answer.put("openid.claimed_id", base + "id/mallory");
		assertEquals("false", keyValues(send("POST", "auth", pairs(answer)).body()).get("is_valid"));
	}

	@Test
	public void badRequestsAreAnsweredInPlainText() throws Exception {
		assertEquals("no openid.mode specified", send("GET", "auth").body());
		assertEquals("cannot handle openid mode shout", send("GET", "auth", "openid.mode", "shout").body());
		assertEquals("invalid request token", send("GET", "auth", "challengeid", "ar42").body());
	}

	@Test
	public void loggingInApprovesAClaimedIdOrTheIdUrlWithTheUsername() throws Exception {
		// This sign-in only serves to register carol1; its token is never finished.
		register(startSignIn("carol1"), "carol1", "password1");
		// An empty name claims the bare id URL, base + id/, so the provider must take the user
		// from the login form.
		for (String claimed : new String[] { "carol1", "" }) {
			String tok = startSignIn(claimed);
			assertEquals(base + "auth?challengeid=" + tok, location(post(tok, "carol1", "password1", "login")));
			assertEquals(base + "id/carol1", finish(tok).get("openid.claimed_id"));
		}
	}

	@Test
	public void refusalsGoBackToTheLoginPageWithoutApproval() throws Exception {
		register(startSignIn("dave12"), "dave12", "password1");
		String tok = startSignIn("");
		// Each row is username, password and button. The rows are a wrong password, an unknown
		// user, a new user with a username or with a password shorter than any registered here,
		// and a username already taken.
		String[][] refused = { { "dave12", "password2", "login" }, { "erin12", "password1", "login" }, { "erin1", "password1", "newuser" }, { "erin12", "passwd1", "newuser" }, { "dave12", "password1", "newuser" } };
		// Each refusal redirects back to the challenge page for the same token; the joined row
		// names the failing attempt.
		for (String[] attempt : refused)
			assertEquals(base + "challenge?challengeid=" + tok, location(post(tok, attempt[0], attempt[1], attempt[2])), String.join(" ", attempt));
		// The token was never approved, so auth does not send the browser on to the return URL.
		assertFalse(location(send("GET", "auth", "challengeid", tok)).startsWith(RETURN_TO));
	}

	private String[] signInRequest(String claimedId, String... more) {
		// A checkid_setup request whose claimed id and identity are the same URL; the pairs in
		// more are appended after it.
		String[] request = { "openid.ns", "http://specs.openid.net/auth/2.0", "openid.mode", "checkid_setup", "openid.claimed_id", claimedId, "openid.identity", claimedId, "openid.return_to", RETURN_TO, "openid.realm", "http://rp.example/" };
		String[] all = Arrays.copyOf(request, request.length + more.length);
		System.arraycopy(more, 0, all, request.length, more.length);
		return all;
	}

	private String startSignIn(String user, String... more) throws Exception {
		// Keeps only what follows challengeid= in the redirect, which is the token.
		return location(send("GET", "auth", signInRequest(base + "id/" + user, more))).replaceFirst(".*challengeid=", "");
	}

	private void register(String tok, String user, String password) throws Exception {
		// A successful registration redirects to auth with the same token, ready for finish.
		assertEquals(base + "auth?challengeid=" + tok, location(post(tok, user, password, "newuser")));
	}

	private HttpResponse<String> post(String tok, String user, String password, String button) throws Exception {
		// The pressed button goes as a field named login or newuser, as a browser submits it.
		return send("POST", "challenge", "challengeid", tok, "username", user, "password", password, button, "x");
	}

	private Map<String, String> finish(String tok) throws Exception {
		// Completing a sign-in sends the browser to the return URL with the OpenID answer in its
		// query.
		String to = location(send("GET", "auth", "challengeid", tok));
		assertTrue(to.startsWith(RETURN_TO + "?"), to);
		Map<String, String> answer = new HashMap<String, String>();
		// Decodes each name=value pair after the return URL and its question mark into the map.
		for (String pair : to.substring(RETURN_TO.length() + 1).split("&"))
			answer.put(URLDecoder.decode(pair.split("=")[0], StandardCharsets.UTF_8), URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
		return answer;
	}

	private static Map<String, String> keyValues(String body) {
		Map<String, String> ret = new HashMap<String, String>();
		// Splits only at the first colon, so a value may itself contain colons.
		for (String line : body.split("\n"))
			ret.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
		return ret;
	}

	private static String[] pairs(Map<String, String> map) {
		// Flattens the map into the alternating name, value array that send takes, in the
		// HashMap's order.
		return map.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
	}

	private static String location(HttpResponse<String> resp) {
		// An empty string when there is no Location header, so the assertions fail rather than
		// throw.
		return resp.headers().firstValue("Location").orElse("");
	}

	private HttpResponse<String> send(String method, String path, String... nv) throws Exception {
		StringBuilder form = new StringBuilder();
		// nv alternates names and values; each is URL-encoded and the pairs are joined with &.
		for (int i = 0; i < nv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(nv[i + 1], StandardCharsets.UTF_8));
		// GET carries the form in the query; with no pairs the URL ends in a bare question mark.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path + (method.equals("GET") ? "?" + form : "")));
		// POST sends the same form as the body, under the form content type.
		if (method.equals("POST"))
			req.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}
}
