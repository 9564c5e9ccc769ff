/* Stand-in for the maker's utility library (not available): reversible encoding of the "*_enc"
 * passwords stored in config files. Its own scheme (keyed XOR plus Base64); it does not decode
 * text produced by any other tool. */
package de.bririvan.smartutils.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Crypter
{
	private static final byte[] KEY = "config-password-key".getBytes(StandardCharsets.UTF_8);

	private Crypter()
	{
	}

	/**
	 * @return the encoded text; null and "" are returned as they are
	 */
	public static String encrypt(String text)
	{
		if (text == null || text.isEmpty()) {
			return text;
		}
		return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return the plain text of a value made by {@link #encrypt(String)}; null and "" are returned
	 *         as they are, and text that is not such a value is returned unchanged
	 */
	public static String decrypt(String text)
	{
		if (text == null || text.isEmpty()) {
			return text;
		}
		try {
			byte[] plain = xor(Base64.getDecoder().decode(text));
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(plain))
					.toString();
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return text;
		}
	}

	private static byte[] xor(byte[] data)
	{
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return result;
	}
}
