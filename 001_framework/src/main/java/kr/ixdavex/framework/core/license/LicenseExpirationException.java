/*
 * Unchecked exception with a message and an optional cause. LicenseConfigRegistrar rethrows it
 * unchanged rather than wrapping it.
 */
package kr.ixdavex.framework.core.license;

public class LicenseExpirationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseExpirationException(String message) {
        super(message);
    }

    public LicenseExpirationException(String message, Throwable cause) {
        super(message, cause);
    }

}
