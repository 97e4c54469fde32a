/*
 * Builds a LicenseManager over one application license and checks validation, serial checks and
 * per-application encryption. A license is valid only before its expiry date and on a machine
 * whose addresses it lists, and an application only if it is licensed. A serial passes as hex of
 * the application's encryption of a 16-character prefix plus the listed serial number. It fails
 * for another number or for non-hex text.
 */
package kr.ixdavex.framework.core.license;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.codec.Hex;

class LicenseManagerTest {

    private static LicenseManager manager(LocalDate expirationDate, Set<String> ipAddresses) {
        License license = new License(expirationDate, ipAddresses);
        license.add(new ApplicationLicense("app", "0123456789abcdefghijklmnopqrstuv",
                IntStream.rangeClosed(1, 16).map(i -> 32 - i).toArray(), "SN-0001"));
        return new LicenseManager(license);
    }

    private static String serial(LicenseManager manager, String serialNumber) {
        return new String(Hex.encode(manager.encrypt("app", "randomprefix0000" + serialNumber, StandardCharsets.UTF_8)));
    }

    @Test
    void validLicenseValidatesApplicationsAndSerials() throws Exception {
        LicenseManager manager = manager(LocalDate.now().plusDays(1), LicenseManager.getInetAddresses());

        assertThat(manager.validate()).isTrue();
        assertThat(manager.validate("app")).isTrue();
        assertThat(manager.validate("unlisted")).isFalse();
        assertThat(manager.validate("app", serial(manager, "SN-0001"))).isTrue();
        assertThat(manager.validate("app", serial(manager, "SN-0002"))).isFalse();
        assertThat(manager.validate("app", "not hex")).isFalse();

        byte[] encrypted = manager.encrypt("app", "secret text", StandardCharsets.UTF_8);
        assertThat(encrypted).isNotEqualTo("secret text".getBytes(StandardCharsets.UTF_8));
        assertThat(new String(manager.decrypt("app", encrypted), StandardCharsets.UTF_8)).isEqualTo("secret text");
        assertThat(manager.encrypt("unlisted", encrypted)).isNull();
        assertThat(manager.decrypt("unlisted", encrypted)).isNull();
    }

    @Test
    void expiredOrForeignDeviceLicenseIsInvalid() throws Exception {
        // An expiry date of today already counts as expired, so a valid license needs a date at
        // least one day ahead.
        assertThat(manager(LocalDate.now(), LicenseManager.getInetAddresses()).validate("app")).isFalse();
        assertThat(manager(LocalDate.now().plusDays(1), Collections.singleton("203.0.113.9")).validate()).isFalse();
    }
}
