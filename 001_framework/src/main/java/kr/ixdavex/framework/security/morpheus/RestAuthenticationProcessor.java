/*
 * Reads credentials from a JSON body, for any request whose content type starts with
 * application/json, whatever the method. It parses the body into a map using the first injected
 * message converter that can read a Map as JSON. The username and password are the map values
 * under the filter's parameter names, converted to strings.
 */
package kr.ixdavex.framework.security.morpheus;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;

public class RestAuthenticationProcessor implements AuthenticationProcessor {

	@Autowired
	private List<HttpMessageConverter<Object>> messageConverters;
	
	public boolean support(HttpServletRequest request) {
		
		if(request.getContentType() != null && request.getContentType().startsWith(MediaType.APPLICATION_JSON_VALUE)) {
			return true;
		}
		
		return false;
	}

	@SuppressWarnings("unchecked")
	public UsernamePassword prepareAuthentication(HttpServletRequest request, String usernameParameter, String passwordParameter)
			throws AuthenticationException {
		// If no converter can read JSON, orElseThrow raises AuthenticationServiceException before
		// the body is read.
		Optional<HttpMessageConverter<Object>> messageConverterOptional = messageConverters.stream().filter(messageConverter -> messageConverter.canRead(Map.class, MediaType.APPLICATION_JSON)).findFirst();
		
		try {
			Map<String, Object> param = (Map<String, Object>) messageConverterOptional.orElseThrow(() -> new AuthenticationServiceException("Authentication information not found.")).read(Map.class, new ServletServerHttpRequest(request));
			
			// A missing key gives null; a non-string value such as the number 1234 becomes the
			// string "1234".
			return new UsernamePassword(Objects.toString(param.get(usernameParameter), null), Objects.toString(param.get(passwordParameter), null));
		} catch (IOException e) {
			throw new AuthenticationServiceException("Authentication information not found.");
		}
	}
}
