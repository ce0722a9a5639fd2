/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package com.ca.cdd.plugins.rest.exceptions;

public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }

}
