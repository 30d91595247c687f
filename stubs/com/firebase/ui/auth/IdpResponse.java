/**
 * Stand-in for FirebaseUI's sign-in result (see AuthUI): the sign-in screen never answers here, so
 * no result intent carries one and fromResultIntent gives null.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.AuthCredential;

public class IdpResponse {
    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }

    public FirebaseUiException getError() {
        return null;
    }

    public AuthCredential getCredentialForLinking() {
        return null;
    }
}
