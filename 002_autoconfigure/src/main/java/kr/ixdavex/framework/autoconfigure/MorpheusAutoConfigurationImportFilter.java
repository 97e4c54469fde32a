/*
 * Filters the auto-configuration candidates before Spring Boot loads them. Each candidate is kept
 * except the servlet security filter auto-configuration, which is dropped when the SPRING security
 * provider is active. The environment is injected through setEnvironment and read on every match
 * call, so it must be supplied before match runs.
 */
package kr.ixdavex.framework.autoconfigure;

import kr.ixdavex.framework.security.SecurityProvider;

import org.springframework.boot.autoconfigure.AutoConfigurationImportFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationMetadata;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure
 * MorpheusAutoConfigurationImportFilter.java
 * </pre>
 */
public class MorpheusAutoConfigurationImportFilter implements AutoConfigurationImportFilter, EnvironmentAware {

  private Environment environment;

  private static final String SPRING_SECURITY =
      "org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration";

  @SuppressWarnings("NullableProblems")
  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  @SuppressWarnings("NullableProblems")
  @Override
  public boolean[] match(String[] autoConfigurationClasses, AutoConfigurationMetadata autoConfigurationMetadata) {
    // One flag per candidate, in the same order as the input array; true keeps a class and false
    // removes it.
    boolean[] matches = new boolean[autoConfigurationClasses.length];
    for (int i = 0; i < autoConfigurationClasses.length; i++) {
      // Both tests must hold for exclusion; with SPRING inactive, the security filter class still
      // gets true.
      if (SPRING_SECURITY.equals(autoConfigurationClasses[i])
          && SecurityProvider.SPRING.isActive(environment)) {
        matches[i] = false;
      } else {
        matches[i] = true;
      }
    }
    return matches;
  }
}
