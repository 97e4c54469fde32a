/*
 * Contract for one way of reading login credentials. support decides from the request whether this
 * processor applies, and prepareAuthentication extracts the username and password using the
 * filter's parameter names. The default attemptAuthentication returns null without authenticating.
 */
package kr.ixdavex.framework.security.morpheus;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public interface AuthenticationProcessor {
	public boolean support(HttpServletRequest request);
	public UsernamePassword prepareAuthentication(HttpServletRequest request, String usernameParameter, String passwordParameter) throws AuthenticationException;

	public default Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response, UsernamePassword usernamePassword, AuthenticationManager authenticationManager) throws AuthenticationException {
		return null;
	}
}
