/*
 * Binds msp.security.keycloak properties onto the Keycloak adapter configuration and adds the
 * bearer token type, which KeycloakWebSecurityConfiguration checks when it builds its processing
 * filter.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import org.keycloak.representations.adapters.config.AdapterConfig;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.security.keycloak
 * KeycloakWebSecurityProperties.java
 * </pre>
 */
@ConfigurationProperties(prefix = "msp.security.keycloak")
public class KeycloakWebSecurityProperties extends AdapterConfig {

  public enum BearerTokenType {
    ID_TOKEN,
    ACCESS_TOKEN
  }

  /**
   * Defaults to ACCESS_TOKEN; only ID_TOKEN changes the request authenticator factory.
   */
  private BearerTokenType bearerTokenType = BearerTokenType.ACCESS_TOKEN;

  @SuppressWarnings("GetterSetterNotUsed")
  public BearerTokenType getBearerTokenType() {
    return bearerTokenType;
  }

  public void setBearerTokenType(BearerTokenType bearerTokenType) {
    this.bearerTokenType = bearerTokenType;
  }
}
