/*
 * Reads a license from two resources: a properties file with application ids, expiry date, allowed
 * addresses and per-application values, and an encrypted certificate keyed by the MD5 digest of
 * that properties file. `load` checks file presence, required keys, expiry and host address in
 * that order, then builds a License with one ApplicationLicense per application id. Each failed
 * check logs an error and throws InvalidLicenseException. The resource loader must be set, through
 * the three-argument constructor or `setResourceLoader`, before `load` is called.
 */
package kr.ixdavex.framework.core.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.ixdavex.framework.util.CryptoUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * A class for loading Morpheus License.
 *
 */
final class LicenseLoader implements ResourceLoaderAware {

    private static final String APPLICATION_ID_PROPERTY = "application_id";
    private static final String EXPIRATION_DATE_PROPERTY = "expiration_date";
    private static final String IP_ADDRESS_PROPERTY = "ip_address";

    private static final Log logger = LogFactory.getLog(LicenseLoader.class);

    private ResourceLoader resourceLoader;

    private final String licenseKeyPath;
    private final String licenseCertPath;

    public LicenseLoader(@NonNull String licenseKeyPath,
                         @NonNull String licenseCertPath) {
        this.licenseKeyPath = licenseKeyPath;
        this.licenseCertPath = licenseCertPath;
    }

    public LicenseLoader(@NonNull ResourceLoader resourceLoader,
                         @NonNull String licenseKeyPath,
                         @NonNull String licenseCertPath) {
        this(licenseKeyPath, licenseCertPath);
        this.resourceLoader = resourceLoader;
    }

    public void setResourceLoader(@NonNull ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public License load() throws Exception {

        logger.trace("Load license");

        Resource licenseKey = this.resourceLoader.getResource(this.licenseKeyPath);
        Resource licenseCert = this.resourceLoader.getResource(this.licenseCertPath);
        if (!licenseKey.exists() || !licenseCert.exists()) {
            logger.error("License file not found.\n\t- " + this.licenseKeyPath + "\n\t- " + this.licenseCertPath);
            throw new InvalidLicenseException("License file not found.");
        }

        // The key file is read twice, once raw for the digest and once as properties. Any change
        // to its bytes therefore changes the 16-byte key passed to CryptoUtils.decrypt.
        byte[] hash = md5hash(licenseKey.getInputStream());
        Properties secrets = new Properties();
        // The decrypted certificate is parsed as properties, from which each application id's
        // character positions are read below.
        secrets.load(new ByteArrayInputStream(CryptoUtils.decrypt(hash, licenseCert.getInputStream())));
        Properties licenseKeys = PropertiesLoaderUtils.loadProperties(licenseKey);

        if (!licenseKeys.containsKey(APPLICATION_ID_PROPERTY) || !licenseKeys.containsKey(EXPIRATION_DATE_PROPERTY) || !licenseKeys.containsKey(IP_ADDRESS_PROPERTY)) {
            logger.error("Invalid license file.");
            throw new InvalidLicenseException("Invalid license file. Required information is missing.");
        }

        // The default date is never used, because the key's presence was checked above. The date
        // must be strictly after today, so a license whose date is today fails.
        LocalDate expirationDate = LocalDate.parse(licenseKeys.getProperty(EXPIRATION_DATE_PROPERTY, "1970-01-01"), DateTimeFormatter.ISO_DATE);
        if (!expirationDate.isAfter(LocalDate.now())) {
            logger.error("License expired.");
            throw new InvalidLicenseException("License expired.");
        }


        // Entries are split on semicolons, spaces and tabs with empty tokens dropped, so "a; b"
        // yields a and b.
        Set<String> allowedIpAddresses = Arrays.stream(StringUtils.tokenizeToStringArray(licenseKeys.getProperty(IP_ADDRESS_PROPERTY), "; \t")).collect(Collectors.toSet());
        // If the list holds the loopback address, the host check is skipped. Otherwise at least
        // one listed address must appear among those LicenseManager.getInetAddresses returns.
        if (!allowedIpAddresses.contains("127.0.0.1") && Collections.disjoint(allowedIpAddresses, LicenseManager.getInetAddresses())) {
            logger.error("Usage on a disallowed device detected.");
            throw new InvalidLicenseException("Usage on a disallowed device detected.");
        }

        License license = new License(expirationDate, Collections.unmodifiableSet(allowedIpAddresses));
        Stream.of(StringUtils.tokenizeToStringArray(licenseKeys.getProperty(APPLICATION_ID_PROPERTY), "; \t"))
                .forEach(appId -> {

                    // An id missing from the certificate yields no positions and fails the count
                    // check below. A non-numeric position throws NumberFormatException out of
                    // `load`.
                    int[] indexes = Arrays.stream(StringUtils.tokenizeToStringArray(secrets.getProperty(appId), ";, \t")).mapToInt(Integer::parseInt).toArray();
                    String randomKey = licenseKeys.getProperty(appId + ".sn");
                    String serialNumber = licenseKeys.getProperty(appId + ".mpsn");
                    // Each id needs exactly 16 or 32 positions, plus a non-blank random key and
                    // serial number. One bad id aborts the whole load, even if earlier ids were
                    // already added.
                    if ((indexes.length != 16 && indexes.length != 32) || !StringUtils.hasText(randomKey) || !StringUtils.hasText(serialNumber)) {
                        logger.error("Invalid license file.\n\t- " + appId);
                        throw new InvalidLicenseException("Invalid license file.\n\t- " + appId);
                    }

                    ApplicationLicense applicationLicense = new ApplicationLicense(appId, randomKey, indexes, serialNumber);
                    license.add(applicationLicense);
                });

        return license;
    }

    private byte[] md5hash(InputStream is) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(StreamUtils.copyToByteArray(is));
        return md.digest();
    }

}
