/*
 * Configures Spring Security to install a MorpheusUsernamePasswordAuthenticationFilter through the
 * shared authentication-filter configurer, which handles the login page and the success and
 * failure URLs. The username and password parameter names are passed straight to the filter. The
 * login processing URL matches POST requests only.
 */
package kr.ixdavex.framework.security.morpheus;

import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractAuthenticationFilterConfigurer;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Installs a {@link MorpheusUsernamePasswordAuthenticationFilter}, like form login does for its filter.
 */
public class MorpheusLoginConfigurer<H extends HttpSecurityBuilder<H>> extends
		AbstractAuthenticationFilterConfigurer<H, MorpheusLoginConfigurer<H>, MorpheusUsernamePasswordAuthenticationFilter> {

	public MorpheusLoginConfigurer(MorpheusUsernamePasswordAuthenticationFilter authenticationFilter, String defaultLoginProcessingUrl) {
		super(authenticationFilter, defaultLoginProcessingUrl);
	}

	/**
	 * Each parameter setter writes to the filter at once and returns this for chaining.
	 */
	public MorpheusLoginConfigurer<H> usernameParameter(String usernameParameter) {
		getAuthenticationFilter().setUsernameParameter(usernameParameter);
		return this;
	}

	public MorpheusLoginConfigurer<H> passwordParameter(String passwordParameter) {
		getAuthenticationFilter().setPasswordParameter(passwordParameter);
		return this;
	}

	/**
	 * Widens the parent's protected loginPage to public so that callers can set a custom login
	 * page.
	 */
	@Override
	public MorpheusLoginConfigurer<H> loginPage(String loginPage) {
		return super.loginPage(loginPage);
	}

	@Override
	protected RequestMatcher createLoginProcessingUrlMatcher(String loginProcessingUrl) {
		return new AntPathRequestMatcher(loginProcessingUrl, "POST");
	}
}
