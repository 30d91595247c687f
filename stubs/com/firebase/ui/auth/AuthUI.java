/**
 * Stand-in for FirebaseUI Auth, which is not served here: a sign-in service is not rebuilt. The
 * sign-in intent it builds names no screen that signs in (its action is {@link #ACTION_SIGN_IN}),
 * so nobody is ever signed in; sign-out completes at once. Members the app calls only.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** Nobody is signed in, so there is nothing to undo: the task has already succeeded. */
    public Task<Void> signOut(Context context) {
        return Tasks.forResult(null);
    }

    /** A sign-in method offered on the sign-in screen. */
    public static class IdpConfig {
        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }
}
