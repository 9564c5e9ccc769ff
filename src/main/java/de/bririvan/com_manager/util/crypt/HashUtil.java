/*
 * Computes uppercase hex digests of UTF-8 strings, an iterated salted password hash, random salts
 * and URL-safe tokens, and checks RSA signatures over a challenge. All methods are static and
 * stateless. The password hash and the salt both go through toSHA512, and salt and token
 * generation both take a fresh generator from secureRandom. A missing digest or RSA algorithm is
 * logged and rethrown unchecked, while bad input to the signature check only yields false.
 */
package de.bririvan.com_manager.util.crypt;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HashUtil {
    private final static Logger LOG = LogManager.getLogger(HashUtil.class);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Returns 64 hex characters, since SHA-256 produces 32 bytes and each byte prints as two
     * characters.
     */
    public static String toSHA256(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = md.digest(in.getBytes(UTF_8));
            return DatatypeConverter.printHexBinary(out);
        } catch (NoSuchAlgorithmException e) {
            LOG.fatal("Hash algorithm SHA-512 not found", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 128 hex characters, since SHA-512 produces 64 bytes.
     */
    public static String toSHA512(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] out = md.digest(in.getBytes(UTF_8));
            return DatatypeConverter.printHexBinary(out);
        } catch (NoSuchAlgorithmException e) {
            LOG.fatal("Hash algorithm SHA-512 not found", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 32 hex characters, since MD5 produces 16 bytes.
     */
    public static String toMD5(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] out = md.digest(in.getBytes(UTF_8));
            return DatatypeConverter.printHexBinary(out);
        } catch (NoSuchAlgorithmException e) {
            LOG.fatal("Hash algorithm SHA-512 not found", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each of the 10 rounds hashes the previous hex result followed by password and salt. Round
     * one starts from the empty string, so it hashes password plus salt alone. The result is
     * always 128 hex characters and is deterministic, so checking a password needs the same salt
     * that was used to store it.
     */
    public static String hashPassword(String password, String salt) {
        String hashed = "";
        for (int i = 0; i < 10; ++i) {
            hashed = toSHA512(hashed + password + salt);
        }
        return hashed;
    }

    /**
     * Sixteen random bytes are turned into a String and then hashed, so every salt is a
     * 128-character hex string.
     */
    public static String generateSalt() {
        byte[] salt = new byte[16];
        secureRandom().nextBytes(salt);
        return toSHA512(new String(salt));
    }
    
    /**
     * A new generator is created on every call. If no strong algorithm is configured, the error is
     * logged and a default SecureRandom is returned instead, so callers never receive null.
     */
    public static SecureRandom secureRandom() {
        try {
            return SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Unable to initialize NativePRNG random number generator. Using default", e);
        }
        return new SecureRandom();
    }

    public static String randomString(int maxLength) {
        // The multiplication by 0.75 is truncated, and Base64 encodes every 3 bytes as 4
        // characters without padding, so the result never exceeds maxLength. For example, 16 gives
        // 12 bytes and 16 characters, 10 gives 7 bytes and 10 characters, and 1 gives 0 bytes and
        // an empty string.
        byte[] random = new byte[(int)(maxLength * 0.75)];
        secureRandom().nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * The key must be standard Base64 of an X.509-encoded RSA public key, and the signature must
     * be standard Base64. The method verifies an SHA512withRSA signature over the UTF-8 bytes of
     * the challenge. It returns true only when verify succeeds; an invalid key, bad Base64 or a
     * malformed signature all return false.
     */
    public static boolean validatePublicKey(String b64PublicKey, String challenge, String signedChallenge) {
        Base64.Decoder b64Dec = Base64.getDecoder();
        try {
            X509EncodedKeySpec ks = new X509EncodedKeySpec(b64Dec.decode(b64PublicKey));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(ks);
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(pk);
            signature.update(challenge.getBytes(UTF_8));
            return signature.verify(b64Dec.decode(signedChallenge));
        } catch (NoSuchAlgorithmException e) {
            LOG.fatal("RSA not available", e);
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | InvalidKeyException e) {
            LOG.warn("Invalid public key received for validation");
        } catch (IllegalArgumentException e) {
            LOG.warn("Base64 decoding error");
        } catch (SignatureException e) {
            // malformed signature counts as failed validation
        }
        return false;
    }
}
