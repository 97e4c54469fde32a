/*
 * Configures the servlet Keycloak security chain for a default web security setup by extending the
 * Keycloak adapter's configurer. configureGlobal installs a Keycloak authentication provider with
 * role mapping. The overridden factory methods customise the entry point, processing filter,
 * logout handler and session strategy, and configure then applies CSRF, anonymous, authorization,
 * logout and CORS settings. One authentication handler, found or created in the bean factory,
 * serves as the login success, login failure and logout success handler, with URLs from
 * MorpheusSecurityProperties. The bean factory must be set before the filter is built or configure
 * runs.
 */
package kr.ixdavex.framework.autoconfigure.security.keycloak;

import kr.ixdavex.framework.autoconfigure.security.MorpheusSecurityProperties;
import kr.ixdavex.framework.security.keycloak.AbstractKeycloakAuthenticationHandler;
import kr.ixdavex.framework.security.keycloak.DefaultKeycloakAuthenticationHandler;
import kr.ixdavex.framework.security.keycloak.authentication.MorpheusKeycloakLogoutHandler;
import kr.ixdavex.framework.security.keycloak.authentication.MorpheusRequestAuthenticatorFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationEntryPoint;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationProvider;
import org.keycloak.adapters.springsecurity.authentication.KeycloakLogoutHandler;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.security.ConditionalOnDefaultWebSecurity;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CorsConfigurer;
import org.springframework.security.core.authority.mapping.SimpleAuthorityMapper;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.servlet.handler.HandlerMappingIntrospector;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.security.keycloak
 * KeycloakWebSecurityConfiguration.java
 * </pre>
 */
@Configuration
@ConditionalOnDefaultWebSecurity
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class KeycloakWebSecurityConfiguration extends KeycloakWebSecurityConfigurerAdapter implements BeanFactoryAware {

  private final Log logger = LogFactory.getLog(KeycloakWebSecurityConfiguration.class);

  private final KeycloakWebSecurityProperties keycloakWebSecurityProperties;
  private final MorpheusSecurityProperties morpheusSecurityProperties;

  /**
   * Held as DefaultListableBeanFactory so that lookup by type, createBean and registerSingleton
   * are all available from one reference.
   */
  private DefaultListableBeanFactory beanFactory;

  public KeycloakWebSecurityConfiguration(
      KeycloakWebSecurityProperties keycloakWebSecurityProperties,
      MorpheusSecurityProperties morpheusSecurityProperties
  ) {
    this.keycloakWebSecurityProperties = keycloakWebSecurityProperties;
    this.morpheusSecurityProperties = morpheusSecurityProperties;
  }

  @Override
  public void setBeanFactory(@NonNull BeanFactory beanFactory) throws BeansException {
    this.beanFactory = (DefaultListableBeanFactory) beanFactory;
  }

  @Autowired
  public void configureGlobal(AuthenticationManagerBuilder auth) {

    // Keycloak roles become upper-case authorities with a ROLE_ prefix; for example, role admin
    // maps to ROLE_ADMIN, which matches hasRole and Secured checks.
    SimpleAuthorityMapper authorityMapper = new SimpleAuthorityMapper();
    authorityMapper.setPrefix("ROLE_");
    authorityMapper.setConvertToUpperCase(true);

    KeycloakAuthenticationProvider authenticationProvider = new KeycloakAuthenticationProvider();
    authenticationProvider.setGrantedAuthoritiesMapper(authorityMapper);
    auth.authenticationProvider(authenticationProvider);
  }

  /**
   * Authentication handler.
   *
   * @return handler
   */
  private AbstractKeycloakAuthenticationHandler authenticationHandler() {
    AbstractKeycloakAuthenticationHandler handler;
    // More than one handler bean fails startup, exactly one is reused, and none creates a
    // DefaultKeycloakAuthenticationHandler registered as authenticationHandler. A later call then
    // finds that singleton, so the filter and the logout setup share one instance.
    final String[] beanNames = beanFactory.getBeanNamesForType(AbstractKeycloakAuthenticationHandler.class);
    if (beanNames.length > 1) {
      throw new IllegalStateException(
          "Cannot initialize application because you have multiple AuthenticationHandler definitions in your configs."
      );
    } else if (beanNames.length == 1) {
      logger.debug("Found authentication handler [" + beanNames[0] + "]");
      handler = beanFactory.getBean(beanNames[0], AbstractKeycloakAuthenticationHandler.class);
    } else {
      handler = beanFactory.createBean(DefaultKeycloakAuthenticationHandler.class);
      beanFactory.registerSingleton("authenticationHandler", handler);
    }

    // Each URL is applied only when its property has text; a blank property leaves the handler's
    // current value.
    if (StringUtils.hasText(morpheusSecurityProperties.getLoginSuccessUrl())) {
      handler.setLoginSuccessUrl(morpheusSecurityProperties.getLoginSuccessUrl());
    }
    if (StringUtils.hasText(morpheusSecurityProperties.getLoginFailureUrl())) {
      handler.setLoginFailureUrl(morpheusSecurityProperties.getLoginFailureUrl());
    }
    if (StringUtils.hasText(morpheusSecurityProperties.getLogoutSuccessUrl())) {
      handler.setLogoutSuccessUrl(morpheusSecurityProperties.getLogoutSuccessUrl());
    }
    return handler;
  }

  @Override
  protected AuthenticationEntryPoint authenticationEntryPoint() throws Exception {
    AuthenticationEntryPoint authenticationEntryPoint = super.authenticationEntryPoint();
    // The login page property replaces the login URI on the adapter's entry point, which is cast
    // to KeycloakAuthenticationEntryPoint.
    if (StringUtils.hasText(morpheusSecurityProperties.getLoginPage())) {
      ((KeycloakAuthenticationEntryPoint) authenticationEntryPoint).setLoginUri(morpheusSecurityProperties.getLoginPage());
    }
    return authenticationEntryPoint;
  }

  private CorsConfigurer<HttpSecurity> corsConfigurer() {
    CorsConfigurer<HttpSecurity> configurer = new CorsConfigurer<>();

    // Takes the first CorsConfigurationSource bean that is not a HandlerMappingIntrospector, which
    // Spring MVC also registers as a CORS source; with no such bean, no explicit source is set.
    final String[] beanNames = beanFactory.getBeanNamesForType(CorsConfigurationSource.class);
    for (String beanName : beanNames) {
      CorsConfigurationSource corsConfigurationSource = beanFactory.getBean(beanName, CorsConfigurationSource.class);
      if (!ClassUtils.isAssignable(corsConfigurationSource.getClass(), HandlerMappingIntrospector.class)) {
        configurer.configurationSource(corsConfigurationSource);
        break;
      }
    }
    return configurer;
  }

  @Override
  protected KeycloakAuthenticationProcessingFilter keycloakAuthenticationProcessingFilter() throws Exception {
    // Builds the filter here so that the session strategy below and the shared handler are
    // attached; the ID_TOKEN bearer type also swaps in MorpheusRequestAuthenticatorFactory.
    KeycloakAuthenticationProcessingFilter filter = new KeycloakAuthenticationProcessingFilter(authenticationManagerBean());
    filter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy());
    AbstractKeycloakAuthenticationHandler authenticationHandler = authenticationHandler();
    filter.setAuthenticationSuccessHandler(authenticationHandler);
    filter.setAuthenticationFailureHandler(authenticationHandler);

    if (KeycloakWebSecurityProperties.BearerTokenType.ID_TOKEN.equals(keycloakWebSecurityProperties.getBearerTokenType())) {
      filter.setRequestAuthenticatorFactory(new MorpheusRequestAuthenticatorFactory());
    }

    return filter;
  }

  @Override
  protected KeycloakLogoutHandler keycloakLogoutHandler() throws Exception {
    // Logout is handled by MorpheusKeycloakLogoutHandler, built on the adapter's deployment
    // context.
    return new MorpheusKeycloakLogoutHandler(adapterDeploymentContext());
  }

  @Bean
  @Override
  protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
    // Exposed as a bean; it registers authenticated sessions in a SessionRegistryImpl created
    // here.
    return new RegisterSessionAuthenticationStrategy(new SessionRegistryImpl());
  }

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // The adapter's base configuration runs first, and the settings below then modify the same
    // HttpSecurity.
    super.configure(http);

    // Logout clears the authentication, invalidates the session and hands off to the shared
    // handler.
    http
        // disable csrf
        .csrf().disable()
        // disable anonymous
        .anonymous().disable()

        // authorization: no URL rules, method security decides; Spring Security needs one mapping
        .authorizeHttpRequests()
        .anyRequest().permitAll()
        .and()
        .logout()
        .clearAuthentication(true)
        .invalidateHttpSession(true)
        .logoutSuccessHandler(authenticationHandler());

    // cors configurer
    http.apply(corsConfigurer());

    // A custom logout URL overrides the default only when the property has text.
    if (StringUtils.hasText(morpheusSecurityProperties.getLogoutUrl())) {
      http.logout().logoutUrl(morpheusSecurityProperties.getLogoutUrl());
    }
  }
}
