/*
 * Encrypts with AES-GCM under a 256-bit key taken as the SHA-256 of a text. encrypt puts a fresh
 * random 12-byte IV in front of the ciphertext and its tag, and decrypt reads the IV back from
 * that position.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* Cifrado AES-GCM con llave derivada (SHA-256) del texto dado; el IV va al inicio del resultado */
public class CryptoUtils {
	private static final int IV_LENGTH = 12;

	private static SecretKeySpec key(String keyText) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	public static byte[] encrypt(String keyText, String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(keyText), new GCMParameterSpec(128, iv));
		byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		// Output layout: the 12 IV bytes, then the ciphertext with its 16-byte tag, so a 5-byte
		// text gives 12 + 5 + 16 = 33 bytes.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return out;
	}

	public static byte[] decrypt(String keyText, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(keyText), new GCMParameterSpec(128, data, 0, IV_LENGTH));
		// A wrong key or altered bytes fail the tag check and throw, instead of returning text.
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
