/*
 * Checked exception that holds a message, a cause or both; each constructor passes its arguments
 * straight to Exception.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions;

public class RequestHTTPContentException extends Exception {

    public RequestHTTPContentException(String message) {
        super(message);
    }

    public RequestHTTPContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestHTTPContentException(Throwable cause) {
        super(cause);
    }

}
