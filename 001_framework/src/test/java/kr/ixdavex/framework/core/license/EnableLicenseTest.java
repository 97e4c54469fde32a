/*
 * Checks that an application enabling licensing with a custom property prefix fails to start when
 * the license file it names does not exist. The run must throw InvalidLicenseException. The
 * captured output must show the location, a general error line and the reason.
 */
package kr.ixdavex.framework.core.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Configuration;

@ExtendWith(OutputCaptureExtension.class)
class EnableLicenseTest {

    @Configuration
    @EnableLicense(configurationPrefix = "app.license.")
    static class LicensedConfiguration {
    }

    @Test
    void startStopsWithoutLicenseFiles(CapturedOutput output) {
        SpringApplication application = new SpringApplication(LicensedConfiguration.class);
        application.setWebApplicationType(WebApplicationType.NONE);

        // The property name is the configured prefix "app.license." followed by "key".
        assertThatThrownBy(() -> application.run("--app.license.key=file:missing/license.key"))
                .isInstanceOf(InvalidLicenseException.class)
                .hasMessage("License file not found.");
        assertThat(output).contains("file:missing/license.key")
                .contains("An error occurred due to an invalid license.")
                .contains("Reason:\tLicense file not found.");
    }
}
