/*
 * Turns on the Keycloak security setup only when the KEYCLOAK provider is active and both
 * DefaultAuthenticationEventPublisher and the adapter's KeycloakConfiguration are on the
 * classpath. It binds the shared and Keycloak-specific security properties and imports the config
 * resolver, the web security configuration and the enabler configuration, which hold the actual
 * beans.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import kr.ixdavex.framework.autoconfigure.condition.ConditionalOnSecurityProvider;
import kr.ixdavex.framework.autoconfigure.security.MorpheusSecurityProperties;
import kr.ixdavex.framework.security.SecurityProvider;

import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.security.keycloak
 * KeycloakSecurityAutoConfiguration.java
 * </pre>
 */
@AutoConfiguration
@ConditionalOnSecurityProvider(SecurityProvider.KEYCLOAK)
@ConditionalOnClass({DefaultAuthenticationEventPublisher.class, KeycloakConfiguration.class})
@EnableConfigurationProperties({MorpheusSecurityProperties.class, KeycloakWebSecurityProperties.class})
@Import({
    KeycloakMorpheusConfigResolver.class,
    KeycloakWebSecurityConfiguration.class,
    KeycloakWebSecurityEnablerConfiguration.class
})
public class KeycloakSecurityAutoConfiguration {

}
