/*
 * Spring Boot condition behind ConditionalOnSecurityProvider. The public method reads the
 * annotation's value attribute from the annotated element's metadata and passes it, with the
 * context's environment, to the private overload. That overload asks the provider whether it is
 * active and returns a match or no-match outcome whose condition message names the provider.
 */
package kr.ixdavex.framework.autoconfigure.condition;

import java.util.Map;

import kr.ixdavex.framework.security.SecurityProvider;

import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * <pre>
 * kr.ixdavex.framework.autoconfigure.condition
 * OnSecurityProviderCondition.java
 * </pre>
 */
public class OnSecurityProviderCondition extends SpringBootCondition {

  @Override
  public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
    Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnSecurityProvider.class.getName());
    // The attribute is an enum, so the map holds the SecurityProvider constant itself and the cast
    // succeeds.
    SecurityProvider securityProvider = (SecurityProvider) attributes.get("value");
    return getMatchOutcome(context.getEnvironment(), securityProvider);
  }

  private ConditionOutcome getMatchOutcome(Environment environment, SecurityProvider securityProvider) {
    String name = securityProvider.name();
    ConditionMessage.Builder message = ConditionMessage.forCondition(ConditionalOnSecurityProvider.class);
    if (securityProvider.isActive(environment)) {
      return ConditionOutcome.match(message.foundExactly(name));
    } else {
      // The no-match message reports the provider name as not found at all, which appears in the
      // condition evaluation report.
      return ConditionOutcome.noMatch(message.didNotFind(name).atAll());
    }

  }
}
