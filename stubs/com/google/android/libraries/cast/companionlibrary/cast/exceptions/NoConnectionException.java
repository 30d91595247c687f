// Stand-in for the Cast Companion Library (not served): the exception its calls throw.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
    public NoConnectionException(String message) {
        super(message);
    }
}
