/*
 * Encrypts and decrypts text with a password through AESCryptUtil, passing the key derived from
 * the password to both directions.
 */
package de.bririvan.com_manager.util.crypt;

import de.bririvan.hsc_gateway.util.crypt.AESCryptUtil;
import de.bririvan.hsc_gateway.util.crypt.CryptException;

import java.nio.charset.StandardCharsets;

/**
 * Password based encryption of a text into a single line (Base64, no line breaks), so the result
 * can be stored and read back line-wise. AESCryptUtil does the work; the AES key is taken from the
 * password's hash, since a password rarely has a valid AES key length.
 */
public class CryptUtil {

	public static String encrypt(String text, String password) throws CryptException {
		// Text goes in as UTF-8 bytes; the ASCII reading of the output relies on it being Base64.
		byte[] encrypted = AESCryptUtil.encrypt(createKey(password), text.getBytes(StandardCharsets.UTF_8));
		return new String(encrypted, StandardCharsets.US_ASCII);
	}

	public static String decrypt(String encryptedText, String password) throws CryptException {
		// trim drops a trailing line break or spaces left from storing the text as a line.
		byte[] decrypted = AESCryptUtil.decrypt(createKey(password), encryptedText.trim().getBytes(StandardCharsets.US_ASCII));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	/**
	 * 32 hex characters, i.e. a 256 bit AES key.
	 */
	private static String createKey(String password) {
		return HashUtil.toMD5(password);
	}
}
