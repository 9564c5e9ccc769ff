/*
 * Checked exception that wraps cipher failures from AESCryptUtil, keeping a message and the cause.
 */
package de.bririvan.hsc_gateway.util.crypt;

public class CryptException extends Exception {
    public CryptException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
