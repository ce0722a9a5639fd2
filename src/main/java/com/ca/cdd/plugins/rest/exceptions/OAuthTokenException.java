/*
 * Unchecked exception holding just a message, with no cause attached.
 */
package com.ca.cdd.plugins.rest.exceptions;

public class OAuthTokenException extends RuntimeException {
    public OAuthTokenException(String message) {
        super(message);
    }
}
