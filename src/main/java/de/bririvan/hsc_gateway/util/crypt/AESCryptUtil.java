/*
 * Encrypts and decrypts byte arrays with AES, using a key given as a string, and wraps the cipher
 * text in Base64 so it can travel as text. encrypt runs the cipher and then Base64-encodes;
 * decrypt first decodes Base64 and then runs the cipher. Every checked JCE exception is rethrown
 * as CryptException with the original cause kept.
 */
package de.bririvan.hsc_gateway.util.crypt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptUtil {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES";

    public static byte[] encrypt(String key, byte[] inputBytes) throws CryptException {
        try {
            byte[] encryptedBytes = crypt(Cipher.ENCRYPT_MODE, key, inputBytes);
            // The returned bytes are Base64 text, not raw cipher text, so they must go back
            // through decrypt here rather than straight into a Cipher.
            return base64Encode(encryptedBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            throw new CryptException("error encrypting data", ex);
        }
    }

    public static byte[] decrypt(String key, byte[] inputBytes) throws CryptException {
        try {
            // The input must be Base64 as produced by encrypt. Malformed Base64 makes the decoder
            // throw IllegalArgumentException, which is not in the catch list and so escapes
            // unwrapped.
            byte[] decryptedBytes = base64Decode(inputBytes);
            return crypt(Cipher.DECRYPT_MODE, key, decryptedBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
            throw new CryptException("error decrypting data", ex);
        }
    }

    private static byte[] crypt(int cipherMode, String key, byte[] inputBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The key string's bytes are used directly as the AES key, so they must be 16, 24 or 32
        // bytes long, or init throws InvalidKeyException.
        Key secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
        // A new Cipher is created on every call, so the static methods keep no cipher state
        // between calls or threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(cipherMode, secretKey);
        return cipher.doFinal(inputBytes);
    }

    private static byte[] base64Encode(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }

    private static byte[] base64Decode(byte[] encodedBytes) {
        return Base64.getDecoder().decode(encodedBytes);
    }
}
