/*
 * Checked exception, so callers must declare or catch it; it carries only a message.
 */
package com.ca.cdd.plugins.rest.exceptions;

public class ScriptExecutionException extends Exception {

    public ScriptExecutionException(String message) {
        super(message);
    }
}
