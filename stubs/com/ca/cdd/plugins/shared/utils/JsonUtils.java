/*
 * Stand-in for the maker's shared plugin library, which no registry serves: tells whether a text
 * is JSON, by parsing it with Jackson.
 */
package com.ca.cdd.plugins.shared.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    public static boolean isValid(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            MAPPER.readTree(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
