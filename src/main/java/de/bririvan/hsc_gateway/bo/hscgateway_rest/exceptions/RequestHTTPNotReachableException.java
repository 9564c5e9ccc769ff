/*
 * Checked exception that only forwards a message, a cause, or both to Exception, so callers can
 * catch this exact type.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions;

public class RequestHTTPNotReachableException extends Exception {

    public RequestHTTPNotReachableException(String message) {
        super(message);
    }

    public RequestHTTPNotReachableException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestHTTPNotReachableException(Throwable cause) {
        super(cause);
    }

}
