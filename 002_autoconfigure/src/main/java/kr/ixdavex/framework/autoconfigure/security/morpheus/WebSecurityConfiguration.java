/*
 * Builds the default servlet SecurityFilterChain for Morpheus from MorpheusSecurityProperties.
 * defaultSecurityFilterChain first resolves one shared authentication handler, then picks entry
 * points by security type, and finally applies the CORS, login and logout configurers before
 * building the chain. The same handler instance becomes the login success, login failure and
 * logout success handler, so the URL setters called in loginConfigurer and logoutConfigurer all
 * change one object. Beans are looked up or created through the DefaultListableBeanFactory
 * captured in setBeanFactory, which the container calls before the bean method runs.
 */
package kr.ixdavex.framework.autoconfigure.security.morpheus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ixdavex.framework.autoconfigure.security.MorpheusSecurityProperties;
import kr.ixdavex.framework.autoconfigure.security.MorpheusSecurityProperties.SecurityType;
import kr.ixdavex.framework.security.morpheus.AbstractAuthenticationHandler;
import kr.ixdavex.framework.security.morpheus.AuthenticationProcessor;
import kr.ixdavex.framework.security.morpheus.DefaultAuthenticationHandler;
import kr.ixdavex.framework.security.morpheus.MorpheusLoginConfigurer;
import kr.ixdavex.framework.security.morpheus.MorpheusUsernamePasswordAuthenticationFilter;
import kr.ixdavex.framework.security.morpheus.PostAuthenticationProcessor;
import kr.ixdavex.framework.security.morpheus.RestAuthenticationEntryPoint;
import kr.ixdavex.framework.security.morpheus.RestAuthenticationProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication.Type;
import org.springframework.boot.autoconfigure.security.ConditionalOnDefaultWebSecurity;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CorsConfigurer;
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.accept.HeaderContentNegotiationStrategy;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.servlet.handler.HandlerMappingIntrospector;

@Configuration(proxyBeanMethods = false)
@ConditionalOnDefaultWebSecurity
@ConditionalOnWebApplication(type = Type.SERVLET)
class WebSecurityConfiguration implements BeanFactoryAware {

    private static final Log logger = LogFactory.getLog(WebSecurityConfiguration.class);
    private final MorpheusSecurityProperties properties;
    /**
     * Kept as the concrete factory type because createBean, registerSingleton and the type lookups
     * below all rely on it.
     */
    private DefaultListableBeanFactory beanFactory;

    public WebSecurityConfiguration(MorpheusSecurityProperties properties) {
        this.properties = properties;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Throws ClassCastException if the container supplies any other BeanFactory
        // implementation.
        this.beanFactory = (DefaultListableBeanFactory) beanFactory;
    }

    /**
     * Registered at Spring Boot's basic-auth order and skipped when a WebSecurityConfigurerAdapter
     * bean exists. Naming that type as a string lets the condition be evaluated even if the class
     * is absent from the classpath.
     */
    @Bean
    @Order(SecurityProperties.BASIC_AUTH_ORDER)
    @ConditionalOnMissingBean(type = {"org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter"})
    SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http) throws Exception {
        // With anonymous authentication off, unauthenticated requests carry no anonymous token.
        // CSRF protection is also turned off for every request.
        http.anonymous()
                .disable()
                .csrf()
                .disable();

        // The handler bean exists before the entry points that are injected with it.
        AbstractAuthenticationHandler authenticationHandler = authenticationHandler();

        // Registers the exception-handling configurer so that getConfigurer below returns it
        // rather than null.
        http.exceptionHandling();
        // For POST no entry point is set here and the configurer's default stays. JSON replaces
        // the entry point for all requests, while ALL adds the REST one only for requests that
        // match.
        if (!properties.getSecurityType().equals(SecurityType.POST)) {
            ExceptionHandlingConfigurer<HttpSecurity> exceptionHandlingConfigurer = http.getConfigurer(ExceptionHandlingConfigurer.class);
            if (properties.getSecurityType().equals(SecurityType.JSON)) {
                exceptionHandlingConfigurer.authenticationEntryPoint(beanFactory.createBean(RestAuthenticationEntryPoint.class));
            } else if (properties.getSecurityType().equals(SecurityType.ALL)) {
                // Use the REST entry point only for requests that explicitly accept JSON
                ContentNegotiationStrategy contentNegotiationStrategy = new HeaderContentNegotiationStrategy();
                MediaTypeRequestMatcher jsonRequestMatcher = new MediaTypeRequestMatcher(contentNegotiationStrategy, MediaType.APPLICATION_JSON);
                jsonRequestMatcher.setIgnoredMediaTypes(Collections.singleton(MediaType.ALL));
                exceptionHandlingConfigurer.defaultAuthenticationEntryPointFor(beanFactory.createBean(RestAuthenticationEntryPoint.class), jsonRequestMatcher);
            }
        }

        // Each configurer is applied to http before build, so its settings take effect when the
        // chain is assembled.
        http.apply(corsConfigurer());
        http.apply(loginConfigurer(http, authenticationHandler));
        http.apply(logoutConfigurer(http, authenticationHandler));

        return http.build();
    }

    /**
     * Uses the first CorsConfigurationSource bean that is not a HandlerMappingIntrospector, which
     * also implements that interface in Spring MVC. If none is found, the configurer is returned
     * without an explicit source.
     */
    private CorsConfigurer<HttpSecurity> corsConfigurer() {
        CorsConfigurer<HttpSecurity> corsConfigurer = new CorsConfigurer<>();
        for (String beanName : beanFactory.getBeanNamesForType(CorsConfigurationSource.class)) {
            CorsConfigurationSource configurationSource = beanFactory.getBean(beanName, CorsConfigurationSource.class);
            if (!ClassUtils.isAssignable(configurationSource.getClass(), HandlerMappingIntrospector.class)) {
                corsConfigurer.configurationSource(configurationSource);
                break;
            }
        }
        return corsConfigurer;
    }

    /**
     * Any AuthenticationProcessor beans are used as they are, whatever the security type.
     * Processors are created from the type only when no such beans exist.
     */
    private MorpheusUsernamePasswordAuthenticationFilter authenticationFilter() {
        List<AuthenticationProcessor> processors = new ArrayList<>();
        for (String beanName : beanFactory.getBeanNamesForType(AuthenticationProcessor.class)) {
            processors.add(beanFactory.getBean(beanName, AuthenticationProcessor.class));
        }

        if (processors.isEmpty()) {
            // Example: ALL yields PostAuthenticationProcessor and then
            // RestAuthenticationProcessor, in that order. POST or JSON yields just one, and any
            // other type leaves the list empty.
            if (properties.getSecurityType().equals(SecurityType.POST) || properties.getSecurityType().equals(SecurityType.ALL)) {
                processors.add(beanFactory.createBean(PostAuthenticationProcessor.class));
            }
            if (properties.getSecurityType().equals(SecurityType.JSON) || properties.getSecurityType().equals(SecurityType.ALL)) {
                processors.add(beanFactory.createBean(RestAuthenticationProcessor.class));
            }
        }
        return new MorpheusUsernamePasswordAuthenticationFilter(processors);
    }

    /**
     * Allows at most one handler bean. With none, a DefaultAuthenticationHandler is created with
     * autowiring and registered as the singleton authenticationHandler, so later lookups by type
     * find it.
     */
    private AbstractAuthenticationHandler authenticationHandler() {
        String[] handlerNames = beanFactory.getBeanNamesForType(AbstractAuthenticationHandler.class);

        if (handlerNames.length > 1) {
            throw new IllegalStateException("Cannot initialize application because you have multiple AuthenticationHandler definitions in your configs.");
        }

        AbstractAuthenticationHandler authenticationHandler;
        if (handlerNames.length == 1) {
            logger.debug("Found authentication handler [" + handlerNames[0] + "]");
            authenticationHandler = beanFactory.getBean(handlerNames[0], AbstractAuthenticationHandler.class);
        } else {
            authenticationHandler = beanFactory.createBean(DefaultAuthenticationHandler.class);
            beanFactory.registerSingleton("authenticationHandler", authenticationHandler);
        }
        return authenticationHandler;
    }

    /**
     * Builds the login filter first, then sets the parameter names, the optional processing URL
     * and login page, and the handler's redirect URLs.
     */
    private MorpheusLoginConfigurer<HttpSecurity> loginConfigurer(HttpSecurity http, AbstractAuthenticationHandler authenticationHandler) {
        MorpheusUsernamePasswordAuthenticationFilter authenticationFilter = authenticationFilter();

        MorpheusLoginConfigurer<HttpSecurity> morpheusLoginConfigurer = new MorpheusLoginConfigurer<>(authenticationFilter, null);
        morpheusLoginConfigurer.setBuilder(http);
        morpheusLoginConfigurer.usernameParameter(properties.getUsernameParameter());
        morpheusLoginConfigurer.passwordParameter(properties.getPasswordParameter());

        // Blank or null property values keep the configurer's own default.
        if (StringUtils.hasText(properties.getLoginProcessUrl())) {
            morpheusLoginConfigurer.loginProcessingUrl(properties.getLoginProcessUrl());
        }

        if (StringUtils.hasText(properties.getLoginPage())) {
            morpheusLoginConfigurer.loginPage(properties.getLoginPage());
            // Example: a login page of /signin gives a default failure URL of /signin?error. With
            // no login page the default is /login?error.
            authenticationHandler.setDefaultLoginFailureUrl(properties.getLoginPage() + "?error");
        } else {
            authenticationHandler.setDefaultLoginFailureUrl("/login?error");
        }

        // Copied as given, without the text check applied to the URLs above.
        authenticationHandler.setLoginSuccessUrl(properties.getLoginSuccessUrl());
        authenticationHandler.setLoginFailureUrl(properties.getLoginFailureUrl());

        // One handler object serves both outcomes of a login attempt.
        morpheusLoginConfigurer.successHandler(authenticationHandler);
        morpheusLoginConfigurer.failureHandler(authenticationHandler);

        return morpheusLoginConfigurer;
    }

    private LogoutConfigurer<HttpSecurity> logoutConfigurer(HttpSecurity http, AbstractAuthenticationHandler authenticationHandler) {
        LogoutConfigurer<HttpSecurity> logoutConfigurer = new LogoutConfigurer<>();
        logoutConfigurer.setBuilder(http);

        // On logout the authentication is cleared from the security context and the HTTP session
        // is invalidated.
        logoutConfigurer.clearAuthentication(true)
                .invalidateHttpSession(true);

        // Without a logout URL property, the LogoutConfigurer default applies.
        if (StringUtils.hasText(properties.getLogoutUrl())) {
            logoutConfigurer.logoutUrl(properties.getLogoutUrl());
        }

        // Called after loginConfigurer has set the login URLs on this same handler, which then
        // also handles logout success.
        authenticationHandler.setLogoutSuccessUrl(properties.getLogoutSuccessUrl());
        logoutConfigurer.logoutSuccessHandler(authenticationHandler);

        return logoutConfigurer;
    }

}
