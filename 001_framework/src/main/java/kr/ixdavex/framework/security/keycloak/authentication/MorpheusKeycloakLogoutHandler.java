/*
 * Logs a Keycloak user out in one of two ways, depending on whether the login holds a refresh
 * token. With a refresh token, the Keycloak adapter's own single sign-out runs. Without one, the
 * deployment for the request is resolved and only the adapter token store built for this request
 * is logged out.
 */
package kr.ixdavex.framework.security.keycloak.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.keycloak.adapters.AdapterDeploymentContext;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.authentication.KeycloakLogoutHandler;
import org.keycloak.adapters.springsecurity.facade.SimpleHttpFacade;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.adapters.springsecurity.token.SpringSecurityAdapterTokenStoreFactory;

/**
 * Ends the Keycloak session of a browser login. A bearer-token request has no refresh token to end the
 * server session with, so only its local login is cleared.
 */
public class MorpheusKeycloakLogoutHandler extends KeycloakLogoutHandler {

	/**
	 * This is the same context passed to the parent; the branch without a refresh token uses it to
	 * resolve the deployment for each request.
	 */
	private final AdapterDeploymentContext adapterDeploymentContext;

	public MorpheusKeycloakLogoutHandler(AdapterDeploymentContext adapterDeploymentContext) {
		super(adapterDeploymentContext);
		this.adapterDeploymentContext = adapterDeploymentContext;
	}

	@Override
	protected void handleSingleSignOut(HttpServletRequest request, HttpServletResponse response,
			KeycloakAuthenticationToken authenticationToken) {
		// The cast assumes the account's security context is refreshable. A null refresh token
		// marks a login that cannot end the server session.
		if (((RefreshableKeycloakSecurityContext) authenticationToken.getAccount().getKeycloakSecurityContext()).getRefreshToken() != null) {
			super.handleSingleSignOut(request, response, authenticationToken);
			return;
		}
		KeycloakDeployment deployment = adapterDeploymentContext.resolveDeployment(new SimpleHttpFacade(request, response));
		// A new factory builds the token store for this request and deployment, and its logout
		// clears only the local login.
		new SpringSecurityAdapterTokenStoreFactory().createAdapterTokenStore(deployment, request, response).logout();
	}
}
