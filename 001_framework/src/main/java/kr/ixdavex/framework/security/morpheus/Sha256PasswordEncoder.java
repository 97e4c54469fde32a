/*
 * Hashes passwords with one SHA-256 pass over the password followed by a random salt. encode draws
 * a fresh salt for each call. matches takes the first 32 characters of the stored value as the
 * salt, recomputes the value, and compares the whole strings.
 */
package kr.ixdavex.framework.security.morpheus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.codec.Utf8;
import org.springframework.security.crypto.password.PasswordEncoder;

public class Sha256PasswordEncoder implements PasswordEncoder{

	/**
	 * A new MessageDigest is made on each call, because instances hold state and are not
	 * thread-safe.
	 */
	private static MessageDigest newDigester() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No such hashing algorithm", e);
		}
	}

	public String encode(CharSequence rawPassword) {
		// Removing the four hyphens leaves 32 hex characters, the salt length that matches relies
		// on.
		String salt = UUID.randomUUID().toString().replace("-", "");
		return digest(salt, rawPassword);
	}

	// Result is the 32-char hex salt followed by the hex SHA-256 of password + salt
	private String digest(String salt, CharSequence rawPassword) {
		String saltedPassword = rawPassword + salt;
		byte[] digest = newDigester().digest(Utf8.encode(saltedPassword));

		String encoded = new String(Hex.encode(digest));
		return salt + encoded;
	}

	public boolean matches(CharSequence rawPassword, String encodedPassword) {
		String salt = encodedPassword.substring(0, 32);
		String rawPasswordEncoded = digest(salt, rawPassword);

		// isEqual does not return early at the first differing byte, so the time taken does not
		// reveal where the strings differ.
		return MessageDigest.isEqual(Utf8.encode(rawPasswordEncoded), Utf8.encode(encodedPassword));
	}
}
