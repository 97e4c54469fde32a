/*
 * Reports startup failures caused by license problems. For an InvalidLicenseException or
 * LicenseExpirationException it logs one error with the exception message and returns true. For
 * any other throwable it returns false and logs nothing, leaving that failure unreported.
 */
package kr.ixdavex.framework.diagnostics;

import java.util.Optional;

import kr.ixdavex.framework.core.license.InvalidLicenseException;
import kr.ixdavex.framework.core.license.LicenseExpirationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringBootExceptionReporter;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 프레임 워크 {@link SpringBootExceptionReporter}.
 */
final class MorpheusFailureAnalyzer implements SpringBootExceptionReporter {

	private final ConfigurableApplicationContext context;
	private final Log logger = LogFactory.getLog(MorpheusFailureAnalyzer.class);

	/**
	 * Creates a new {@code MorpheusFailureAnalyzer}.
	 * @param context the context
	 */
	public MorpheusFailureAnalyzer(ConfigurableApplicationContext context) {
		this.context = context;
	}

	@Override
	public boolean reportException(Throwable failure) {
		if (!(failure instanceof InvalidLicenseException) && !(failure instanceof LicenseExpirationException)) {
			return false;
		}
		// A null message becomes an empty string. The multiline regex puts a tab at the start of
		// every line, so the message "a\nb" is logged as "\ta\n\tb" after "Reason:".
		logger.error("An error occurred due to an invalid license."
				+ "\nReason:" + Optional.ofNullable(failure.getMessage()).orElse("").replaceAll("(?m)^", "\t"));
		return true;
	}
}
