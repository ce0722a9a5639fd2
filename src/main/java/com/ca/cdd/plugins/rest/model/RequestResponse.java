/*
 * Holds an HTTP status code and body text, set once in the constructor and exposed only through
 * getters.
 */
package com.ca.cdd.plugins.rest.model;

public class RequestResponse {
    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public RequestResponse(int code, String data) {
        this.code = code;
        this.data = data;
    }
}
