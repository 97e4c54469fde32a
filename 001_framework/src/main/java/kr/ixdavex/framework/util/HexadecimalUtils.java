package kr.ixdavex.framework.util;

import org.springframework.security.crypto.codec.Hex;

public final class HexadecimalUtils {

    private HexadecimalUtils() {
    }

    /**
     * Decodes a hexadecimal string such as "0aff"; malformed hex throws IllegalArgumentException.
     */
    public static byte[] toByteArray(String hex) {
        return Hex.decode(hex);
    }

}
