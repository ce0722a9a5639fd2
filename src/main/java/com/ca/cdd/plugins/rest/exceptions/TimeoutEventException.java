/*
 * Unchecked exception with no message or cause, thrown by RequestData.taskTimeoutCheck.
 */
package com.ca.cdd.plugins.rest.exceptions;

public class TimeoutEventException extends RuntimeException{

    public TimeoutEventException() {
        super();
    }
}
