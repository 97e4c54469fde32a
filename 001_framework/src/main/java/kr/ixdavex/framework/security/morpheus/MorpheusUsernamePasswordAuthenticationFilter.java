/*
 * Replaces the form-field lookup of Spring's username/password filter with a list of
 * AuthenticationProcessor strategies. Processors are tried in list order. The first one that
 * supports the request and returns credentials has them stored as request attributes. The parent
 * filter then reads them back through the overridden obtainUsername and obtainPassword.
 */
package kr.ixdavex.framework.security.morpheus;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class MorpheusUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

	private final List<AuthenticationProcessor> authenticationProcessors;
	
	public MorpheusUsernamePasswordAuthenticationFilter(List<AuthenticationProcessor> authenticationProcessors) {
		this.authenticationProcessors = authenticationProcessors;
	}
	
	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {

		UsernamePassword usernamePassword = null;

		// A processor that supports the request but returns null credentials is passed over, and
		// the next one is tried.
		for(AuthenticationProcessor authenticationProcessor : authenticationProcessors) {
			if(authenticationProcessor.support(request)) {	
				usernamePassword = authenticationProcessor.prepareAuthentication(request, getUsernameParameter(), getPasswordParameter());

				if(usernamePassword != null) {
					request.setAttribute(getUsernameParameter(), usernamePassword.getUsername());
					request.setAttribute(getPasswordParameter(), usernamePassword.getPassword());
					
					// The parent method still applies its own checks and calls the authentication
					// manager, which throws on bad credentials.
					Authentication authentication = super.attemptAuthentication(request, response);
					
					if(authentication != null && authentication.isAuthenticated()) {
						return authentication;
					}
					
					// Credentials were found but gave no authenticated result, so later processors
					// are not tried.
					break;
				}
			}
		}
		
		// Returning null tells the abstract filter that authentication is not complete, so neither
		// the success nor the failure handler runs.
		return null;
	}

	@Override
	protected String obtainPassword(HttpServletRequest request) {
		return (String) request.getAttribute(getPasswordParameter());
	}

	@Override
	protected String obtainUsername(HttpServletRequest request) {
		return (String) request.getAttribute(getUsernameParameter()); 
	}

}
