/*
 * Hands Keycloak a single deployment built from the bound properties. It is created when the first
 * request is resolved and reused for every later request, whatever the request.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.spi.HttpFacade;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.security.keycloak
 * KeycloakMorpheusConfigResolver.java
 * </pre>
 * Builds the Keycloak deployment from the msp.security.keycloak.* properties on the first request.
 */
public class KeycloakMorpheusConfigResolver implements KeycloakConfigResolver {

  private final KeycloakWebSecurityProperties properties;

  /**
   * volatile, so a deployment built on one request thread is visible to other threads.
   */
  private volatile KeycloakDeployment deployment;

  public KeycloakMorpheusConfigResolver(KeycloakWebSecurityProperties properties) {
    this.properties = properties;
  }

  @Override
  public KeycloakDeployment resolve(HttpFacade.Request request) {
    if (deployment == null) {
      deployment = KeycloakDeploymentBuilder.build(properties);
    }
    return deployment;
  }
}
