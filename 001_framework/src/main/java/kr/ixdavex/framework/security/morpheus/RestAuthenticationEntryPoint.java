/*
 * Answers unauthenticated access by passing it to the injected handler's onAuthenticationFailure.
 * JSON clients get a 401 instead of a redirect; other clients get the same forward or redirect as
 * a failed login.
 */
package kr.ixdavex.framework.security.morpheus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class RestAuthenticationEntryPoint implements AuthenticationEntryPoint {

	@Autowired
	private AbstractAuthenticationHandler authenticationHandler;

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException, ServletException {
		authenticationHandler.onAuthenticationFailure(request, response, authException);
	}
}
