/*
 * Checked exception whose three constructors hand a message and/or cause unchanged to Exception,
 * adding no fields of its own.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions;

public class RequestTokenContentException extends Exception {

    public RequestTokenContentException(String message) {
        super(message);
    }
    
    public RequestTokenContentException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public RequestTokenContentException(Throwable cause) {
        super(cause);
    }

}
