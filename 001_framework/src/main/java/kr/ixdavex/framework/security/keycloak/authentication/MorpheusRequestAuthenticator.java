/*
 * Authenticates Keycloak requests as the Spring Security adapter does, except for the bearer step.
 * Its bearer authenticator verifies the header token as an ID token signed by the deployment's
 * realm. The token must name this client's resource as both audience and authorized party. On
 * success, the parsed token and the raw string are stored on the authenticator. On failure, a
 * challenge with reason INVALID_TOKEN is set and FAILED is returned.
 */
package kr.ixdavex.framework.security.keycloak.authentication;

import javax.servlet.http.HttpServletRequest;

import org.keycloak.adapters.AdapterTokenStore;
import org.keycloak.adapters.BearerTokenRequestAuthenticator;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.OIDCAuthenticationError;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.adapters.spi.AuthOutcome;
import org.keycloak.adapters.spi.HttpFacade;
import org.keycloak.adapters.springsecurity.authentication.SpringSecurityRequestAuthenticator;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;
import org.keycloak.util.TokenUtil;

/**
 * Request authenticator whose bearer check takes a realm-signed ID token, issued to this client, instead of an
 * access token.
 */
public class MorpheusRequestAuthenticator extends SpringSecurityRequestAuthenticator {

	public MorpheusRequestAuthenticator(HttpFacade facade, HttpServletRequest request, KeycloakDeployment deployment,
			AdapterTokenStore tokenStore, int sslRedirectPort) {
		super(facade, request, deployment, tokenStore, sslRedirectPort);
	}

	@Override
	protected BearerTokenRequestAuthenticator createBearerTokenAuthenticator() {
		return new BearerTokenRequestAuthenticator(deployment) {
			@Override
			protected AuthOutcome authenticateToken(HttpFacade exchange, String tokenString) {
				try {
					// The default checks with the token type "ID" in place of "Bearer", and the ID token's client checks.
					this.token = AdapterTokenVerifier.createVerifier(tokenString, deployment, true, AccessToken.class)
							.tokenType(TokenUtil.TOKEN_TYPE_ID)
							.audience(deployment.getResourceName())
							.issuedFor(deployment.getResourceName())
							.verify()
							.getToken();
				} catch (VerificationException e) {
					log.debug("Failed to verify ID token");
					// The verifier's error message is carried in the challenge, with the error
					// code invalid_token.
					challenge = challengeResponse(exchange, OIDCAuthenticationError.Reason.INVALID_TOKEN, "invalid_token", e.getMessage());
					return AuthOutcome.FAILED;
				}
				// This is set only after verify() has returned, so a token that fails verification
				// is never recorded as the raw token string.
				this.tokenString = tokenString;
				return AuthOutcome.AUTHENTICATED;
			}
		};
	}
}
