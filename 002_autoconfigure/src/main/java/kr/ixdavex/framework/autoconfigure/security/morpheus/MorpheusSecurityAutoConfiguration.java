/*
 * Wires the Morpheus security setup into Spring Boot. When the MORPHEUS security provider
 * condition holds and Spring Security's DefaultAuthenticationEventPublisher class is present, it
 * binds MorpheusSecurityProperties, imports the filter-chain and web-security-enabling
 * configurations, and supplies an authentication event publisher.
 */
package kr.ixdavex.framework.autoconfigure.security.morpheus;

import kr.ixdavex.framework.autoconfigure.condition.ConditionalOnSecurityProvider;
import kr.ixdavex.framework.autoconfigure.security.MorpheusSecurityProperties;
import kr.ixdavex.framework.security.SecurityProvider;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;

@AutoConfiguration
@ConditionalOnSecurityProvider(SecurityProvider.MORPHEUS)
@ConditionalOnClass(DefaultAuthenticationEventPublisher.class)
@EnableConfigurationProperties(MorpheusSecurityProperties.class)
@Import({WebSecurityConfiguration.class,
        WebSecurityEnablerConfiguration.class})
public class MorpheusSecurityAutoConfiguration {

    // Backs off when the application already defines any AuthenticationEventPublisher; otherwise
    // authentication success and failure events are published through the context's
    // ApplicationEventPublisher.
    @Bean
    @ConditionalOnMissingBean(AuthenticationEventPublisher.class)
    public DefaultAuthenticationEventPublisher authenticationEventPublisher(ApplicationEventPublisher delegate) {
        return new DefaultAuthenticationEventPublisher(delegate);
    }

}
