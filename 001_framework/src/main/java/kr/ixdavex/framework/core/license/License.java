package kr.ixdavex.framework.core.license;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Morpheus License implementation.
 *
 */
final class License {

    /**
     * A repeated identifier replaces the earlier entry but keeps its original position, so `count`
     * reports distinct identifiers.
     */
    private final Map<String, ApplicationLicense> applicationLicenses = new LinkedHashMap<>();
    private final LocalDate expirationDate;
    private final Set<String> ipAddresses;

    public License(LocalDate expirationDate, Set<String> ipAddresses) {
        this.expirationDate = expirationDate;
        this.ipAddresses = ipAddresses;
    }

    /**
     * Returns a live view of the map's keys, so later `add` calls show up in it, and removing from
     * it removes entries.
     */
    public Set<String> getApplicationIdentifiers() {
        return this.applicationLicenses.keySet();
    }

    public int count() {
        return this.applicationLicenses.size();
    }

    void add(@NonNull ApplicationLicense applicationLicense) {
        this.applicationLicenses.put(applicationLicense.getApplicationIdentifier(), applicationLicense);
    }

    /**
     * Returns null for an identifier that was never added.
     */
    @Nullable
    public ApplicationLicense get(@NonNull String applicationIdentifier) {
        return this.applicationLicenses.get(applicationIdentifier);
    }

    public boolean contain(@NonNull String applicationIdentifier) {
        return this.applicationLicenses.containsKey(applicationIdentifier);
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public Set<String> getIpAddresses() {
        return ipAddresses;
    }

    @Override
    public String toString() {
        return "Morpheus License {" +
                "applications=" + getApplicationIdentifiers() +
                ", expirationDate=" + this.expirationDate +
                ", ipAddresses=" + this.ipAddresses +
                '}';
    }

}
