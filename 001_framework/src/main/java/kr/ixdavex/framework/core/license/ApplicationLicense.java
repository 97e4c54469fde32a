/*
 * Holds one application's license entry and derives its secret key by picking characters of
 * randomKey at the given positions.
 */
package kr.ixdavex.framework.core.license;

import org.springframework.lang.NonNull;

final class ApplicationLicense {

    private final String applicationIdentifier;
    private final String randomKey;

    private final transient int[] indexes;
    private final transient String serialNumber;

    public ApplicationLicense(@NonNull String applicationIdentifier,
                              @NonNull String randomKey,
                              @NonNull int[] indexes,
                              @NonNull String serialNumber) {
        this.applicationIdentifier = applicationIdentifier;
        this.randomKey = randomKey;
        this.indexes = indexes;
        this.serialNumber = serialNumber;
    }

    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Example: randomKey QWERTY with indexes 5, 0, 2 gives YQE. Every index must lie within
     * randomKey, or charAt throws StringIndexOutOfBoundsException.
     */
    public String getSecretKey() {
        StringBuilder sb = new StringBuilder();
        for (int index : indexes)
            sb.append(randomKey.charAt(index));
        return sb.toString();
    }

}
