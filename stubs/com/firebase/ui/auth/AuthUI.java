package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Stand-in for FirebaseUI Auth, which is not served here: a sign-in service is not rebuilt. The
 * sign-in intent it builds names no screen that signs in (its action is {@link #ACTION_SIGN_IN}),
 * so nobody is ever signed in; sign-out completes at once. Members the app calls only.
 */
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
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private List<IdpConfig> providers;
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = providers;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.putExtra("theme", theme);
            intent.putExtra("providers", providers == null ? 0 : providers.size());
            return intent;
        }
    }
}
