/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5Padding, building a fresh Cipher on each
 * call. The IV is taken from the key's first 16 bytes. The stream variant reads the whole input
 * into memory and closes it before decrypting.
 */
package kr.ixdavex.framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.StreamUtils;

/**
 * AES/CBC/PKCS5Padding with a 16- or 32-byte key; the IV is the key's first 16 bytes.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private CryptoUtils() {
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    /**
     * try-with-resources closes the stream even when reading or decryption throws.
     */
    public static byte[] decrypt(byte[] key, InputStream in) throws GeneralSecurityException, IOException {
        try (InputStream is = in) {
            return decrypt(key, StreamUtils.copyToByteArray(is));
        }
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Arrays.copyOf pads a shorter key with zeros for the IV. An AES key that is not 16, 24 or
        // 32 bytes long still makes init throw InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return cipher;
    }

}
