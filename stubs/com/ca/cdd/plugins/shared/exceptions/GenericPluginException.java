/*
 * Stand-in for the maker's shared plugin library, which no registry serves: the unchecked
 * exception that plugin code throws for a fault of its own.
 */
package com.ca.cdd.plugins.shared.exceptions;

public class GenericPluginException extends RuntimeException {

    public GenericPluginException(String message) {
        super(message);
    }
}
