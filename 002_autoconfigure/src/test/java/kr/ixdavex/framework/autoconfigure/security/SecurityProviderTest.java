/*
 * Checks how the security provider is chosen and what that choice turns on or off. The "spring"
 * provider leaves out the framework's own security setup. SecurityProvider.getActive reads the
 * provider property in any letter case, and the test expects KEYCLOAK when the property is unset
 * and null for an unknown name. A context that holds two authentication handlers of the active
 * provider's type must fail to start.
 */
package kr.ixdavex.framework.autoconfigure.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import kr.ixdavex.framework.autoconfigure.TestApplication;
import kr.ixdavex.framework.security.SecurityProvider;
import kr.ixdavex.framework.security.keycloak.DefaultKeycloakAuthenticationHandler;
import kr.ixdavex.framework.security.morpheus.DefaultAuthenticationHandler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.env.MockEnvironment;

@SpringBootTest(classes = TestApplication.class, properties = "msp.security.provider=spring")
class SecurityProviderTest {

  @Autowired
  private ApplicationContext context;

  @Test
  void springProviderTurnsFrameworkSecurityAndSecurityFilterRegistrationOff() {
    // The "spring" provider must leave no MorpheusSecurityProperties bean and no
    // securityFilterChainRegistration bean in the context.
    assertThat(context.getBeanNamesForType(MorpheusSecurityProperties.class)).isEmpty();
    assertThat(context.containsBean("securityFilterChainRegistration")).isFalse();
  }

  @Test
  void propertyChoosesProviderInAnyCaseElseAdapterIsDetected() {
    // "MorPheus" still maps to MORPHEUS, so the property value is matched without regard to case.
    assertThat(SecurityProvider.getActive(new MockEnvironment().withProperty(SecurityProvider.PROPERTY_NAME, "MorPheus")))
        .isEqualTo(SecurityProvider.MORPHEUS);
    // With no property at all, the test expects KEYCLOAK on this test classpath rather than null.
    assertThat(SecurityProvider.getActive(new MockEnvironment())).isEqualTo(SecurityProvider.KEYCLOAK);
    // A name that matches no provider gives null, not a fallback provider.
    assertThat(SecurityProvider.getActive(new MockEnvironment().withProperty(SecurityProvider.PROPERTY_NAME, "other"))).isNull();
  }

  @Test
  void twoHandlerBeansRefuseStart() {
    // Listing DefaultAuthenticationHandler as a source adds one handler and TwoHandlers adds
    // another, so the morpheus start must fail with the duplicate-handler message; port 0 lets the
    // real server bind any free port.
    assertThatThrownBy(() -> new SpringApplicationBuilder(TestApplication.class,
        DefaultAuthenticationHandler.class, TwoHandlers.class)
        .run("--server.port=0", "--msp.security.provider=morpheus"))
        .hasStackTraceContaining("multiple AuthenticationHandler definitions");
    assertThatThrownBy(() -> new SpringApplicationBuilder(TestApplication.class,
        DefaultKeycloakAuthenticationHandler.class, TwoHandlers.class)
        .run("--server.port=0", "--msp.security.provider=keycloak"))
        .hasStackTraceContaining("multiple AuthenticationHandler definitions");
  }

  static class TwoHandlers {
    @Bean
    DefaultAuthenticationHandler secondHandler() {
      return new DefaultAuthenticationHandler();
    }

    @Bean
    DefaultKeycloakAuthenticationHandler secondKeycloakHandler() {
      return new DefaultKeycloakAuthenticationHandler();
    }
  }
}
