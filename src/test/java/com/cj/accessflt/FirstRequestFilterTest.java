/*
 * Tests a servlet filter that sends a session's first request to a configured splash page, in
 * three steps: config handling around init and destroy, pass-through and forward attributes with
 * mocks, and a full webapp on embedded Tomcat checked over HTTP. The filter's state outlives one
 * instance, so the tests depend on their name order.
 */
package com.cj.accessflt;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// no_init is static, so the methods run by name: setFilterConfig is tried before any init.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRequestFilterTest {
	private static final String BANNER= "FirstRequest filter (c) Sample Vendor info@vendor.example ver. 1.1";
	private int port;

	@Test
	public void a_setFilterConfigKeptOnlyBeforeInit() throws Exception {
		FirstRequestFilter filter= new FirstRequestFilter();
		FilterConfig config= mock(FilterConfig.class);
		filter.setFilterConfig(config);
		assertSame(config, filter.getFilterConfig());
		filter.destroy();
		assertNull(filter.getFilterConfig());
		// Calling init on a different instance is enough to make the next setFilterConfig on the
		// first one have no effect.
		new FirstRequestFilter().init(config);
		filter.setFilterConfig(config);
		assertNull(filter.getFilterConfig());
	}

	@Test
	public void b_forwardKeepsUriAndNoSplashParameterPassesDown() throws Exception {
		FirstRequestFilter filter= new FirstRequestFilter();
		FilterConfig config= mock(FilterConfig.class, RETURNS_DEEP_STUBS);
		filter.init(config);
		HttpServletRequest request= mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
		FilterChain chain= mock(FilterChain.class);
		HttpServletResponse response= mock(HttpServletResponse.class);
		// No splash parameter is stubbed yet, so the request must go straight down the chain.
		filter.doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
		// Once a splash path is set, the original URI is recorded under the standard forward
		// attribute.
		when(config.getInitParameter("splash")).thenReturn("/splash.jsp");
		when(request.getRequestURI()).thenReturn("/index.html");
		filter.doFilter(request, response, chain);
		verify(request).setAttribute("javax.servlet.forward.request_uri", "/index.html");
	}

	@Test
	public void c_webappShowsSplashOncePerSession() throws Exception {
		CookieManager cookies= new CookieManager();
		// A default cookie handler makes every URL connection in get share the session cookie.
		CookieHandler.setDefault(cookies);
		Tomcat tomcat= new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// Port 0 takes any free port; the real one is read after start.
		tomcat.setPort(0);
		tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		// Creates the default HTTP connector, which start needs in order to listen.
		tomcat.getConnector();
		PrintStream out= System.out;
		ByteArrayOutputStream printed= new ByteArrayOutputStream();
		// Output is captured during start, when the filter prints its banner on init.
		System.setOut(new PrintStream(printed, true));
		try {
			tomcat.start();
		} finally {
			System.setOut(out);
		}
		try {
			assertTrue(printed.toString().contains(BANNER));
			port= tomcat.getConnector().getLocalPort();
			// The first request in a session gets the splash page with a link back to the URI that
			// was asked for.
			assertTrue(get("/index.html").contains("<a href=\"/index.html\">Continue</a>"));
			assertTrue(get("/index.html").contains("Index page"));
			// Dropping the cookies starts a new session.
			cookies.getCookieStore().removeAll();
			assertTrue(get("/splash.jsp").contains("Welcome"));
			// The test expects that opening the splash page directly does not mark the session, so
			// index is answered with the link once more.
			assertTrue(get("/index.html").contains("<a href=\"/index.html\">"));
			assertTrue(get("/index.html").contains("Index page"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private String get(String path) throws Exception {
		try (Scanner in= new Scanner(new URL("http://localhost:"+port+path).openStream(), "UTF-8")) {
			// The "\A" delimiter returns the whole body as one token; an empty body makes next
			// throw.
			return in.useDelimiter("\\A").next();
		}
	}
}
