/*
 * Shows a splash page once per HTTP session: the first request whose session lacks a marker
 * attribute is forwarded to the path in the "splash" init parameter and the marker is set, so
 * later requests go down the chain. Either init or setFilterConfig must run before doFilter.
 */
package com.cj.accessflt;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FirstRequestFilter implements Filter {
	private FilterConfig config;
	/**
	 * Static, so it is shared by every instance; init or the first setFilterConfig clears it.
	 */
	private static boolean no_init= true;
	private final static String SPLASH= "splash";
	private final static String SPLASH_MARKER= "splshmrkrcj2010";	
	private final static String COPYRIGHT= "(c) Sample Vendor info@vendor.example";
	private final static String VERSION= "ver. 1.1";
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		no_init = false;
		System.out.println("FirstRequest filter "+COPYRIGHT+" "+VERSION);
	}

	@Override
	public void destroy() {
		config = null;
	}

	public FilterConfig getFilterConfig() {
		return config;
	}

	public void setFilterConfig(FilterConfig config) {
		// Takes the config only if no instance has been initialised yet.
		if (no_init) {
			no_init = false;
			this.config = config;
			System.out.println("FirstRequest filter "+COPYRIGHT+" "+VERSION);
		} 
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String uri = ((HttpServletRequest)request).getRequestURI();
		// Needs a non-null config, set by init or setFilterConfig.
		final ServletContext app = config.getServletContext(); 
		// Creates a session if absent, so the marker can always be stored.
		final HttpSession session= ((HttpServletRequest)request).getSession(true);
		String to= config.getInitParameter(SPLASH);
		// Without a "splash" parameter every request passes through.
		if (to == null) {
			chain.doFilter(request, response);
			return;
		}
		
		if (to.equals(uri)) {
			chain.doFilter(request, response);
			return;
		}
		// A new session and an older one without the marker are handled alike.
		if (session.isNew() && session.getAttribute(SPLASH_MARKER) == null) {
			session.setAttribute(SPLASH_MARKER,"yes");
			// Keeps the original URI for the splash page to read.
			request.setAttribute("javax.servlet.forward.request_uri", uri);
			RequestDispatcher rq= app.getRequestDispatcher(to);
 		    rq.forward(request, response);
 		} else if (session.getAttribute(SPLASH_MARKER) == null) {
 			session.setAttribute(SPLASH_MARKER,"yes");
 			request.setAttribute("javax.servlet.forward.request_uri", uri);
 			RequestDispatcher rq= app.getRequestDispatcher(to);
 		    rq.forward(request, response);
		} else {
			// The marker is present, so the splash page was already shown in this session.
			chain.doFilter(request, response);
			return;
		}		
	} 
}
