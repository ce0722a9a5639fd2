package com.ca.cdd.plugins.rest.utils;

import com.ca.cdd.plugins.rest.constants.Constants;

/**
 * The endpoint's authenticationMethod values; toString gives the text that the endpoint sends.
 */
public enum AuthenticationMethod {
    BASIC(Constants.BASIC),
    BEARER(Constants.BEARER),
    OAUTH2_CLIENT_CREDENTIALS(Constants.OAUTH2_CLIENT_CREDENTIALS);

    private final String text;

    AuthenticationMethod(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
