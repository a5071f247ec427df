/*
 * Runs the plug-in end to end: the SSO service stub and the host each start on a free port, and
 * the bean context is loaded between them. Each test drives the host's page over HTTP through its
 * own cookie-keeping client, so each client is one HTTP session. A listener adds every
 * InteractiveAuthenticationSuccessEvent to the shared EVENTS list, and tests count sign-ins by
 * comparing its size before and after. The host, context and filter bean are shared by all tests,
 * so a test that changes filter state restores it in a finally block.
 */
package com.calrodor.sample.sso.token.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import sso.SSOServiceStub;

/**
 * The jobs through the host's own wiring: the SSO service stand-in, the bean definitions and the
 * host's filters in front of its page, over HTTP.
 */
public class SSOJobsTest {
	/**
	 * The whole "/" page for joe: one line each for name, authorities, tenant and territory, each
	 * ending in a newline.
	 */
	private static final String JOE = "name: joe\nauthorities: [Administrator, Authenticated]\ntenantid: tenant0\nterritory: US\n";
	private static final String NOBODY = "nobody signed in\n";

	private static HttpServer sso;
	private static FileSystemXmlApplicationContext context;
	private static Server host;
	/**
	 * Tests may run in any order and each sign-in adds an event here, so a test reads the size
	 * first and checks only the entries after that offset.
	 */
	private static final List<InteractiveAuthenticationSuccessEvent> EVENTS = new ArrayList<InteractiveAuthenticationSuccessEvent>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		sso = SSOServiceStub.start(0, new File("stubs/sso/users.xml"));
		// This is set before the context is created, because creating the context is when the bean
		// definitions are read.
		System.setProperty("sso.port", String.valueOf(sso.getAddress().getPort()));
		context = new FileSystemXmlApplicationContext("stubs/host/sso-beans.xml");
		// The context is already refreshed by its constructor, so the listener catches only events
		// from requests made later.
		context.addApplicationListener(event -> {
			if (event instanceof InteractiveAuthenticationSuccessEvent) {
				EVENTS.add((InteractiveAuthenticationSuccessEvent) event);
			}
		});
		// The port chosen here is looked up again from the first connector on every request.
		host = Host.start(context, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops run in the reverse order of the starts.
		host.stop();
		context.close();
		sso.stop(0);
	}

	private static HttpClient session() {
		// Each call gives a new CookieManager and so a new HTTP session; reusing the returned
		// client keeps the same session.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private static HttpRequest.Builder request(final String path) {
		int port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
	}

	private static HttpResponse<String> get(final HttpClient session, final String path) throws Exception {
		return session.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Fails with the path as the message unless the status is 200.
	 */
	private static String body(final HttpClient session, final String path) throws Exception {
		HttpResponse<String> response = get(session, path);
		assertEquals(path, 200, response.statusCode());
		return response.body();
	}

	@Test
	public void tokenSignsInWithMappedRolesTenantAndTerritoryForTheSession() throws Exception {
		HttpClient session = session();
		int events = EVENTS.size();
		assertEquals(JOE, body(session, "/?secret=tok-joe-4f2a91"));
		// Exactly one sign-in, and it is joe's.
		assertEquals(events + 1, EVENTS.size());
		assertEquals("joe", EVENTS.get(events).getAuthentication().getName());

		// No secret is sent, yet joe is still shown, so the sign-in is held by the session cookie.
		assertEquals(JOE, body(session, "/"));
		// the same secret in the same session is not authenticated again
		assertEquals(JOE, body(session, "/?secret=tok-joe-4f2a91"));
		assertEquals(events + 1, EVENTS.size());

		// a secret posted as a form field signs in too
		HttpRequest form = request("/").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("secret=tok-joe-4f2a91")).build();
		// A fresh client is used, so joe here comes from the posted field and not from an earlier
		// sign-in.
		assertEquals(JOE, session().send(form, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	public void badSecretStaysAnonymousWhenLenientAndIsForbiddenWhenNot() throws Exception {
		HttpClient session = session();
		assertEquals(NOBODY, body(session, "/?secret=nobody"));
		// An empty secret is also treated as a failed sign-in.
		assertEquals(NOBODY, body(session, "/?secret="));
		// a user's name is not a token
		assertEquals(NOBODY, body(session, "/?secret=joe"));

		SSOProcessingFilter filter = context.getBean(SSOProcessingFilter.class);
		filter.setLenient(false);
		try {
			// With lenient off, a failed secret gives 403 instead of an anonymous page.
			assertEquals(403, get(session, "/?secret=nobody").statusCode());
			// The failed attempt signed nobody in, so the next request in the same session is
			// still anonymous.
			assertEquals(NOBODY, body(session, "/"));
		} finally {
			// The filter bean is shared by all tests, so lenient mode is restored even when an
			// assertion fails.
			filter.setLenient(true);
		}
	}

	@Test
	public void userDetailsByTenantedName() throws Exception {
		HttpClient session = session();
		// The tenant suffix is cut off, so the name comes back as "joe". The page prints only name
		// and authorities.
		assertEquals("name: joe\nauthorities: [Administrator, Authenticated]\n", body(session, "/userdetails?user=joe-/pentaho/tenant0"));
		// An unknown user makes the lookup throw, and the page answers 500.
		assertEquals(500, get(session, "/userdetails?user=ghost-/pentaho/tenant0").statusCode());
	}

	@Test
	public void userAndRoleListsCoverEveryTenantUntilASignOnScopesThem() throws Exception {
		HttpClient session = session();
		assertEquals("joe\nsuzy\npat\n", body(session, "/userrolelist/users"));
		// Each tenant's roles are listed in turn, so USER appears once for each tenant that has
		// it.
		assertEquals("ADMIN\nUSER\nMANAGER\nUSER\n", body(session, "/userrolelist/roles"));

		body(session, "/?secret=tok-pat-77b0c3");
		// After pat signs in, the lists are limited to pat's tenant.
		assertEquals("pat\n", body(session, "/userrolelist/users"));
		assertEquals("MANAGER\nUSER\n", body(session, "/userrolelist/roles"));
		// Users-in-role and roles-for-user are not limited by the sign-in: all three users, and
		// joe from another tenant, still appear.
		assertEquals("joe\nsuzy\npat\n", body(session, "/userrolelist/getUsersInRole?role=USER"));
		assertEquals("ADMIN\nUSER\n", body(session, "/userrolelist/getRolesForUser?user=joe"));
		assertEquals("", body(session, "/userrolelist/systemRoles"));
	}

	@Test
	public void secretIsCutAtQuestionMarkAndAnotherSecretSignsInAnew() throws Exception {
		HttpClient session = session();
		// %3F%3D decodes to "?x=1", so the secret sent is "tok-suzy-9c1e07?x=1". Suzy is still
		// signed in, so the part from '?' on is dropped.
		assertEquals("name: suzy", body(session, "/?secret=tok-suzy-9c1e07%3Fx%3D1").split("\n")[0]);
		// The same session with a different token signs in again, now as pat.
		assertEquals("name: pat", body(session, "/?secret=tok-pat-77b0c3").split("\n")[0]);
	}

	@Test
	public void userInfoWithoutAnElementIsAnIOException() {
		// The answer has name, tenantid and userTerritory but no roles or tenantdb element.
		String xml = "<authentication><name>joe</name><tenantid>tenant0</tenantid><userTerritory>US</userTerritory></authentication>";
		assertThrows(IOException.class, () -> new SSOUserInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void unreachableServiceIsAnAuthenticationServiceException() throws Exception {
		SSOAuthApi api = new SSOAuthApi();
		// The socket is closed at the end of this block, so nothing is left listening on that port
		// and the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			api.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort());
		}
		api.setUrlRolesForUser("/user?secret={secret}");
		// The failed connection must surface as AuthenticationServiceException.
		assertThrows(AuthenticationServiceException.class, () -> api.getUserFromToken("tok-joe-4f2a91"));
	}
}
