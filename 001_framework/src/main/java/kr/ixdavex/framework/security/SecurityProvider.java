package kr.ixdavex.framework.security;

import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

/**
 * 보안 프로바이더.
 */
public enum SecurityProvider {

	MORPHEUS {
		@Override
		public boolean isDetected(Environment environment) {
			// MORPHEUS and KEYCLOAK detection are mutually exclusive: both need Spring Security,
			// and only the Keycloak adapter class tells them apart.
			return ClassUtils.isPresent("org.springframework.security.authentication.DefaultAuthenticationEventPublisher", ClassUtils.getDefaultClassLoader())
					&& !ClassUtils.isPresent("org.keycloak.adapters.springsecurity.KeycloakConfiguration", ClassUtils.getDefaultClassLoader());
		}
	},
	KEYCLOAK {
		@Override
		public boolean isDetected(Environment environment) {
			return ClassUtils.isPresent("org.springframework.security.authentication.DefaultAuthenticationEventPublisher", ClassUtils.getDefaultClassLoader())
					&& ClassUtils.isPresent("org.keycloak.adapters.springsecurity.KeycloakConfiguration", ClassUtils.getDefaultClassLoader());
		}
	},
	SPRING {
		@Override
		public boolean isDetected(Environment environment) {
			// Never detected, so SPRING is active only when the property names it.
			return false;
		}
	};

	public static final String PROPERTY_NAME = "msp.security.provider";

	/**
	 * Determine if security provider is activated.
	 * @param environment to check activation
	 * @return {@code true} if the active
	 */
	public boolean isActive(Environment environment) {
		String platformProperty = environment.getProperty(PROPERTY_NAME);
		// Detection applies only when the property is absent. A property naming no constant
		// (case-insensitively) leaves every provider inactive.
		return isEnforced(environment) || (platformProperty == null && isDetected(environment));
	}

	/**
	 * Determine if security provider is enforced by the property.
	 * @param environment to check enforcement
	 * @return {@code true} if enforced
	 */
	public boolean isEnforced(Environment environment) {
		return isEnforced(environment.getProperty(PROPERTY_NAME));
	}

	private boolean isEnforced(String platform) {
		return name().equalsIgnoreCase(platform);
	}

	/**
	 * Determine if security provider is detected.
	 * @param environment to check detection
	 * @return {@code true} if the detected
	 */
	public abstract boolean isDetected(Environment environment);

	/**
	 * Gets the active {@link SecurityProvider}.
	 * @param environment the environment (can be {@code null})
	 * @return the active security provider, or {@code null} if none
	 */
	public static SecurityProvider getActive(Environment environment) {
		if (environment != null) {
			// Constants are tried in declaration order and the first active one wins. A null
			// environment yields null.
			for (SecurityProvider securityProvider : values()) {
				if (securityProvider.isActive(environment)) {
					return securityProvider;
				}
			}
		}
		return null;
	}
}
