/*
 * Checked exception with the same three constructors as Exception: message only, message with
 * cause, or cause alone.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions;

public class RequestHTTPException extends Exception {

    public RequestHTTPException(String message) {
        super(message);
    }

    public RequestHTTPException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestHTTPException(Throwable cause) {
        super(cause);
    }

}
