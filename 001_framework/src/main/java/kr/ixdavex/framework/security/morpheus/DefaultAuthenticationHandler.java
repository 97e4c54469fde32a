/*
 * Plugs three empty hooks into AbstractAuthenticationHandler, so every event takes the base class
 * path alone. JSON requests get no redirect, and a failure turns a 200 status into 401. Other
 * requests go to the configured URL or to the stock Spring Security handler.
 */
package kr.ixdavex.framework.security.morpheus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class DefaultAuthenticationHandler extends AbstractAuthenticationHandler {

	@Override
	public void onAuthenticationSuccessPostProcess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException {
	}

	@Override
	public void onAuthenticationFailurePostProcess(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException {
	}

	@Override
	public void onLogoutSuccessPostProcess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException, ServletException {
	}
}
