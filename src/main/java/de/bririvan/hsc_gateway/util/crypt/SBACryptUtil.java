/*
 * Scrambles text reversibly by permuting the eight bits of each character and Base64-encoding the
 * result. sbaDecrypt undoes the permutation byte by byte after Base64 decoding.
 */
package de.bririvan.hsc_gateway.util.crypt;

import java.util.Base64;

/**
 * Einfache Verschleierung der Daten: Byteweise werden die Bits an geraden
 * Positionen vorangestellt und anschließend die Bits an ungeraden Positionen
 * angehängt; das Ergebnis wird Base64-kodiert
 *
 */
public class SBACryptUtil {

	public static String sbaEncrypt(String input) {
		StringBuilder resultBuilder = new StringBuilder();

		for (char c : input.toCharArray()) {
			// Left-pads to eight binary digits. For bits 10110010, the even positions give 1101
			// and the odd positions give 0100, so the combined value is 11010100.
			String binaryString = String.format("%8s", Integer.toBinaryString(c)).replace(' ', '0');

			StringBuilder combinedBits = new StringBuilder();

			for (int i = 0; i < binaryString.length(); i += 2) {
				combinedBits.append(binaryString.charAt(i));
			}
			for (int i = 1; i < binaryString.length(); i += 2) {
				combinedBits.append(binaryString.charAt(i));
			}
			int combinedInt = Integer.parseInt(combinedBits.toString(), 2);

			char combinedChar = (char) combinedInt;

			resultBuilder.append(combinedChar);
		}
		return Base64.getEncoder().encodeToString(resultBuilder.toString().getBytes());
	}

	public static String sbaDecrypt(String input) {
		byte[] decodedBytes = Base64.getDecoder().decode(input);
		StringBuilder resultBuilder = new StringBuilder();

		for (byte b : decodedBytes) {
			// Masking with 0xFF maps the signed byte into 0..255. Without it, a negative byte
			// would yield a 32-digit two's-complement string instead of eight digits.
			String binaryString = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

			StringBuilder originalBits = new StringBuilder();

			// Interleaves the two halves back together. For 11010100, the halves 1101 and 0100
			// pair up as 10, 11, 00, 10, giving back 10110010.
			for (int i = 0; i < binaryString.length() / 2; i++) {
				originalBits.append(binaryString.charAt(i));
				originalBits.append(binaryString.charAt(i + binaryString.length() / 2));
			}
			int originalInt = Integer.parseInt(originalBits.toString(), 2);

			char originalChar = (char) originalInt;

			resultBuilder.append(originalChar);
		}
		return resultBuilder.toString();
	}

}
