// Stand-in for the Cast Companion Library (not served): the exception its calls throw.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
    public CastException(String message) {
        super(message);
    }
}
