/*
 * Unchecked exception for an invalid license, so no throws clause is needed.
 */
package kr.ixdavex.framework.core.license;

public class InvalidLicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause.
     */
    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

}
