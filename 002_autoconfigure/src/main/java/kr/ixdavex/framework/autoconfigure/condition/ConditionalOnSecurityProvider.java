/*
 * Gates a configuration class or bean method on one security provider being active;
 * OnSecurityProviderCondition reads the value and checks it against the environment at startup.
 */
package kr.ixdavex.framework.autoconfigure.condition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kr.ixdavex.framework.security.SecurityProvider;

import org.springframework.context.annotation.Conditional;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.condition
 * ConditionalOnSecurityProvider.java
 * </pre>
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnSecurityProviderCondition.class)
public @interface ConditionalOnSecurityProvider {
  // The provider that must be active; it has no default, so every use must name one.
  SecurityProvider value();
}
