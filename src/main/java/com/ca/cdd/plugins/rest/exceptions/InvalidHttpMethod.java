/*
 * Unchecked exception that carries the rejected HTTP method string, readable through getMethod,
 * and sets no message.
 */
package com.ca.cdd.plugins.rest.exceptions;

public class InvalidHttpMethod extends RuntimeException {

    private String method;

    public InvalidHttpMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
