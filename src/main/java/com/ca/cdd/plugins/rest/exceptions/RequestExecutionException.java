package com.ca.cdd.plugins.rest.exceptions;

/**
 * Checked; carries the URL of the request that failed. RequestExceptionMapper turns it into a
 * failed result with HTTP 400.
 */
public class RequestExecutionException extends Exception {

    private final String url;

    public RequestExecutionException(String url, String message, Throwable cause) {
        super(message, cause);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
