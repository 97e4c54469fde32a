/*
 * Handles login success, login failure and logout success in one object, running a subclass hook
 * first and then choosing a response. Each final entry point calls its post-process hook and stops
 * if the hook committed the response. It also stops for JSON clients; on failure it first turns a
 * 200 status into 401. Otherwise it forwards to the configured URL or falls back to a stock Spring
 * Security handler. The JSON check uses the Accept-header matcher built in the constructor. The
 * three URL fields are read on every call, so the setters affect later requests.
 */
package kr.ixdavex.framework.security.morpheus;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.accept.HeaderContentNegotiationStrategy;

public abstract class AbstractAuthenticationHandler implements AuthenticationSuccessHandler,
		AuthenticationFailureHandler, LogoutSuccessHandler {


	private final Logger logger = LoggerFactory.getLogger(AbstractAuthenticationHandler.class);
	
	
	private String loginSuccessUrl;
	private String loginFailureUrl;
	private String logoutSuccessUrl;
	
	private final MediaTypeRequestMatcher requestMatcher;
	
	/**
	 * Used only when loginSuccessUrl has no text; it redirects to a saved request if one exists,
	 * otherwise to its default target.
	 */
	private final AuthenticationSuccessHandler defaultSuccessHandler = new SavedRequestAwareAuthenticationSuccessHandler();
	private final AuthenticationFailureHandler defaultFailureHandler = new SimpleUrlAuthenticationFailureHandler();
	/**
	 * Used only when logoutSuccessUrl has no text; the constructor makes it take its target from
	 * the "rd" request parameter.
	 */
	private final SimpleUrlLogoutSuccessHandler defaultLogoutHandler = new SimpleUrlLogoutSuccessHandler() {
		// The "rd" target stays in this application: a path, not a URL or a "//host" reference.
		@Override
		protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response) {
			String targetUrl = super.determineTargetUrl(request, response);
			return targetUrl.matches("/(?![/\\\\]).*") ? targetUrl : getDefaultTargetUrl();
		}
	};

	public AbstractAuthenticationHandler() {
		this(null, null, null);
	}
	
	public AbstractAuthenticationHandler(String loginSuccessUrl, String loginFailureUrl, String logoutSuccessUrl) {
		this.loginSuccessUrl = loginSuccessUrl;
		this.loginFailureUrl = loginFailureUrl;
		this.logoutSuccessUrl = logoutSuccessUrl;
		
		requestMatcher = getRequestMatcher();
		
		defaultLogoutHandler.setTargetUrlParameter("rd");
	}

	private MediaTypeRequestMatcher getRequestMatcher() {
		ContentNegotiationStrategy contentNegotiationStrategy = new HeaderContentNegotiationStrategy();
		MediaTypeRequestMatcher matcher = new MediaTypeRequestMatcher(contentNegotiationStrategy, MediaType.APPLICATION_JSON);
		matcher.setIgnoredMediaTypes(Collections.singleton(MediaType.ALL));
		return matcher;
	}
	
	protected boolean isJsonRequest(HttpServletRequest request) {
		return requestMatcher.matches(request);
		
	}

	public void setLoginSuccessUrl(String loginSuccessUrl) {
		this.loginSuccessUrl = loginSuccessUrl;
	}
	
	/**
	 * Unlike setLoginFailureUrl, this sets the redirect target of the fallback failure handler,
	 * which runs only when loginFailureUrl has no text.
	 */
	public void setDefaultLoginFailureUrl(String defaultLoginFailureUrl) {
		((SimpleUrlAuthenticationFailureHandler)defaultFailureHandler).setDefaultFailureUrl(defaultLoginFailureUrl);
	}
	
	public void setLoginFailureUrl(String loginFailureUrl) {
		this.loginFailureUrl = loginFailureUrl;
	}
	
	public void setLogoutSuccessUrl(String logoutSuccessUrl) {
		this.logoutSuccessUrl = logoutSuccessUrl;
	}
	
	/**
	 * Hooks run first in each entry point; a hook that commits the response suppresses the later
	 * forward or redirect.
	 */
	public abstract void onAuthenticationSuccessPostProcess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException;

	public abstract void onAuthenticationFailurePostProcess(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException;
	
	public abstract void onLogoutSuccessPostProcess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException;
	
	@Override
	public final void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException {
		
		onAuthenticationSuccessPostProcess(request, response, authentication);
		
		// Forwarding or redirecting a committed response throws IllegalStateException, so the
		// hook's output is left as it is.
		if(response.isCommitted()) {
			logger.trace("Did not redirect to {} since response already committed.", loginSuccessUrl);
			return;
		}
		
		// JSON clients get no redirect and keep whatever status and body the hook set.
		if(isJsonRequest(request))
			return;
		
		if(StringUtils.hasText(loginSuccessUrl)) {
			// A server-side forward, not a redirect: the browser keeps the request URL, and the
			// same request and response objects reach the target.
			request.getRequestDispatcher(loginSuccessUrl).forward(request, response);
		} else {
			defaultSuccessHandler.onAuthenticationSuccess(request, response, authentication);
		}
	}

	@Override
	public final void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException {

		onAuthenticationFailurePostProcess(request, response, exception);
		
		if(response.isCommitted()) {
			logger.trace("Did not redirect to {} since response already committed.", loginFailureUrl);
			return;
		}
		
		if(isJsonRequest(request)) {
			// Only a status still at the default 200 becomes 401; a status the hook chose, such as
			// 403, is kept.
			if(response.getStatus() == HttpServletResponse.SC_OK)
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		if(StringUtils.hasText(loginFailureUrl)) {
			request.getRequestDispatcher(loginFailureUrl).forward(request, response);
		} else {
			defaultFailureHandler.onAuthenticationFailure(request, response, exception);
		}
	}

	@Override
	public final void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException {
		
		onLogoutSuccessPostProcess(request, response, authentication);
		
		if(response.isCommitted()) {
			logger.trace("Did not redirect to {} since response already committed.", logoutSuccessUrl);
			return;
		}
		
		if(isJsonRequest(request))
			return;
		
		if(StringUtils.hasText(logoutSuccessUrl)) {
			request.getRequestDispatcher(logoutSuccessUrl).forward(request, response);
		} else {
			// Redirects to the "rd" target when it passes the path check, otherwise to the default
			// target URL.
			defaultLogoutHandler.onLogoutSuccess(request, response, authentication);
		}
	}
}
