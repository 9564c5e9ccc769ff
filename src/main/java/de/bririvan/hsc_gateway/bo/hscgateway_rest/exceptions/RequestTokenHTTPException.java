/*
 * Checked exception that keeps a message, a wrapped cause or both, delegating all storage to
 * Exception.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions;

public class RequestTokenHTTPException extends Exception {

    public RequestTokenHTTPException(String message) {
        super(message);
    }

    public RequestTokenHTTPException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestTokenHTTPException(Throwable cause) {
        super(cause);
    }

}
