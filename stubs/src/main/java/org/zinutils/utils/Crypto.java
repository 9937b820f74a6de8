// Stand-in for the missing framework: salted password hashing (PBKDF2 from the JDK).
package org.zinutils.utils;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.zinutils.exceptions.WrappedException;

public class Crypto {
	private static final SecureRandom random = new SecureRandom();

	public static String generateSalt() {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt);
	}

	public static String storePassword(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
