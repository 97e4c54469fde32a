/*
 * Supplies the Keycloak Spring Security adapter with request authenticators. Each call builds a
 * new MorpheusRequestAuthenticator and passes the HTTP facade, servlet request, deployment, token
 * store and SSL redirect port to it unchanged.
 */
package kr.ixdavex.framework.security.keycloak.authentication;

import javax.servlet.http.HttpServletRequest;

import org.keycloak.adapters.AdapterTokenStore;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.RequestAuthenticator;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.adapters.springsecurity.authentication.RequestAuthenticatorFactory;

public class MorpheusRequestAuthenticatorFactory implements RequestAuthenticatorFactory {
	@Override
	public RequestAuthenticator createRequestAuthenticator(HttpFacade httpFacade, HttpServletRequest request,
			KeycloakDeployment deployment, AdapterTokenStore tokenStore, int sslRedirectPort) {
		return new MorpheusRequestAuthenticator(httpFacade, request, deployment, tokenStore, sslRedirectPort);
	}
}
