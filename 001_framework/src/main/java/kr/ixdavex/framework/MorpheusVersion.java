/*
 * Holds the framework version string; the class cannot be instantiated.
 */
package kr.ixdavex.framework;

public final class MorpheusVersion {

    private MorpheusVersion() {
    }

    public static String getVersion() {
        return "1.1.7-SNAPSHOT";
    }
}
