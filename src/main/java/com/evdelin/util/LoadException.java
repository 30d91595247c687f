/*
 * Checked exception for a failed load, with an optional cause.
 */
package com.evdelin.util;

public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Exception cause) {
        super(message, cause);
    }

}
