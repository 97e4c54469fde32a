/*
 * Handles Keycloak login success, login failure and logout success in one object, and each event
 * follows the same order. A subclass hook runs first. Then, unless the hook has already committed
 * the response, the request goes to the configured URL or, when none is set, to a built-in Spring
 * Security or Keycloak handler. The three entry points are final, so subclasses change behavior
 * only through the hooks and the URL setters. The URLs are mutable fields shared by every request
 * this instance handles.
 */
package kr.ixdavex.framework.security.keycloak;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationFailureHandler;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationSuccessHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.util.StringUtils;

/**
 * Abstract 키클록 인증 {@link AuthenticationSuccessHandler}, {@link AuthenticationFailureHandler}, {@link LogoutSuccessHandler}.
 */
public abstract class AbstractKeycloakAuthenticationHandler implements AuthenticationSuccessHandler, AuthenticationFailureHandler, LogoutSuccessHandler {

	/**
	 * getClass() names the logger after the concrete subclass, so trace output shows which handler
	 * ran.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Nullable
	private String loginSuccessUrl;
	@Nullable
	private String loginFailureUrl;
	@Nullable
	private String logoutSuccessUrl;

	/**
	 * Fallbacks used only when the matching URL has no text. Each instance creates its own, and
	 * they are never replaced.
	 */
	private final AuthenticationSuccessHandler defaultSuccessHandler = new KeycloakAuthenticationSuccessHandler(new SavedRequestAwareAuthenticationSuccessHandler());
	private final AuthenticationFailureHandler defaultFailureHandler = new KeycloakAuthenticationFailureHandler();
	private final SimpleUrlLogoutSuccessHandler defaultLogoutHandler = new SimpleUrlLogoutSuccessHandler();

	/**
	 * All three URLs start as null, so every event goes to its fallback handler until a setter or
	 * the other constructor supplies a URL.
	 */
	public AbstractKeycloakAuthenticationHandler() {
		this(null, null, null);
	}

	public AbstractKeycloakAuthenticationHandler(String loginSuccessUrl, String loginFailureUrl, String logoutSuccessUrl) {
		this.loginSuccessUrl = loginSuccessUrl;
		this.loginFailureUrl = loginFailureUrl;
		this.logoutSuccessUrl = logoutSuccessUrl;
	}

	public void setLoginSuccessUrl(String loginSuccessUrl) {
		this.loginSuccessUrl = loginSuccessUrl;
	}

	public void setLoginFailureUrl(String loginFailureUrl) {
		this.loginFailureUrl = loginFailureUrl;
	}

	public void setLogoutSuccessUrl(String logoutSuccessUrl) {
		this.logoutSuccessUrl = logoutSuccessUrl;
	}

	/**
	 * Hooks run before any redirect or forward. A hook that writes enough to commit the response
	 * stops the default navigation for that event.
	 */
	public abstract void onAuthenticationSuccessPostProcess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException;

	public abstract void onAuthenticationFailurePostProcess(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException;

	public abstract void onLogoutSuccessPostProcess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException;

	@Override
	public final void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
		onAuthenticationSuccessPostProcess(request, response, authentication);

		// Redirecting or forwarding a committed response would throw IllegalStateException, so the
		// method only logs at trace level and returns.
		if (response.isCommitted()) {
			logger.trace("Did not redirect to {} since response already committed.", loginSuccessUrl);
			return;
		}

		// hasText rejects null, empty and whitespace-only values, so a URL of " " falls back to
		// the saved-request handler instead of redirecting to a blank location.
		if (StringUtils.hasText(loginSuccessUrl)) {
			response.sendRedirect(loginSuccessUrl);
		} else {
			defaultSuccessHandler.onAuthenticationSuccess(request, response, authentication);
		}
	}

	@Override
	public final void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
		onAuthenticationFailurePostProcess(request, response, exception);

		if (response.isCommitted()) {
			logger.trace("Did not redirect to {} since response already committed.", loginFailureUrl);
			return;
		}

		// Unlike success and logout, failure uses a server-side forward. The browser address stays
		// unchanged, and the URL must be a path the request dispatcher can resolve within this
		// application.
		if (StringUtils.hasText(loginFailureUrl)) {
			request.getRequestDispatcher(loginFailureUrl).forward(request, response);
		} else {
			defaultFailureHandler.onAuthenticationFailure(request, response, exception);
		}
	}

	@Override
	public final void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
		onLogoutSuccessPostProcess(request, response, authentication);

		if (response.isCommitted()) {
			logger.trace("Did not redirect to {} since response already committed.", logoutSuccessUrl);
			return;
		}

		// The logout fallback has never been given a target URL here, so it uses its own default
		// destination.
		if (StringUtils.hasText(logoutSuccessUrl)) {
			response.sendRedirect(logoutSuccessUrl);
		} else {
			defaultLogoutHandler.onLogoutSuccess(request, response, authentication);
		}
	}
}
