// Stand-in for the Cast Companion Library (not served): the exception its calls throw.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
    public TransientNetworkDisconnectionException(String message) {
        super(message);
    }
}
