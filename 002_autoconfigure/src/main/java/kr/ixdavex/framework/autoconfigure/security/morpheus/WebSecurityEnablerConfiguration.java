/*
 * Enables Spring Security's web security and its method security, with both pre/post annotations
 * and @Secured turned on, in servlet applications.
 */
package kr.ixdavex.framework.autoconfigure.security.morpheus;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication.Type;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.BeanIds;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

/**
 * Skipped when a bean named BeanIds.SPRING_SECURITY_FILTER_CHAIN already exists or when
 * EnableWebSecurity is not on the classpath.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnMissingBean(name = {BeanIds.SPRING_SECURITY_FILTER_CHAIN})
@ConditionalOnClass({EnableWebSecurity.class})
@ConditionalOnWebApplication(
        type = Type.SERVLET
)
@EnableWebSecurity
@EnableGlobalMethodSecurity(
        prePostEnabled = true,
        securedEnabled = true
)
class WebSecurityEnablerConfiguration {
}
