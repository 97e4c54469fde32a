/*
 * Reads credentials from an HTML form post. It applies only to POST requests whose content type
 * starts with application/x-www-form-urlencoded, and it takes the username and password from the
 * request parameters the filter names.
 */
package kr.ixdavex.framework.security.morpheus;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;

public class PostAuthenticationProcessor implements AuthenticationProcessor{

	@Override
	public boolean support(HttpServletRequest request) {
		
		// The null check prevents a NullPointerException on requests without a content type; a
		// value with a charset suffix still passes startsWith.
		if(request.getContentType() != null
				&& request.getContentType().startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
				&& request.getMethod().equals(HttpMethod.POST.name())) {
			return true;
		}
		
		return false;
	}

	@Override
	public UsernamePassword prepareAuthentication(HttpServletRequest request, String usernameParameter, String passwordParameter)
			throws AuthenticationException {
		
		String username = request.getParameter(usernameParameter);
		String password = request.getParameter(passwordParameter);
		
		return new UsernamePassword(username, password);
	}

}
