/*
 * Wraps Firebase Authentication and its FirebaseUI sign-in flow. The FirebaseAuth instance is
 * fetched lazily and cached, and a user counts as signed in only when one exists and is not
 * anonymous. startSignIn launches the FirebaseUI activity with email and Google providers, and
 * handleSignInResult interprets the result code and response from that activity. Successful
 * sign-in, credential merges and sign-out all end in refreshAfterAuthChange, which clears the
 * radio provider caches and then broadcasts a sign-in status change.
 */
package com.evdelin.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.evdelin.app.radio.R;
import com.evdelin.genre.BroadcastHelper;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.util2.Logger2;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;

import java.util.Arrays;
import java.util.List;

public class AuthManager {
  private static final String LOG_TAG = Logger2.tagFor(AuthManager.class);
  private static final Object lock = new Object();

  private static FirebaseAuth firebaseAuth;
  private static Exception lastError;

  public static synchronized AuthUI getAuthUi() {
    return AuthUI.getInstance();
  }

  /**
   * The instance is created lazily under the class lock, so concurrent first callers share one
   * cached instance instead of racing on the null check.
   */
  private synchronized static FirebaseAuth getFirebaseAuth() {
    if (firebaseAuth == null) {
      firebaseAuth = FirebaseAuth.getInstance();
    }
    return firebaseAuth;
  }

  public synchronized static FirebaseUser getCurrentUser() {
    return getFirebaseAuth().getCurrentUser();
  }

  public synchronized static boolean isSignedIn() {
    final FirebaseUser fbUser = getCurrentUser();
    // An anonymous Firebase user still exists as a current user, so it is excluded here and only a
    // real account counts as signed in.
    final boolean signedIn = fbUser != null && !fbUser.isAnonymous();
    return signedIn;
  }

  public static void startSignIn(final FragmentActivity act) {
    // Choose authentication providers.
    List<AuthUI.IdpConfig> selectedProviders = Arrays.asList(
        new AuthUI.IdpConfig.EmailBuilder().build(),
        new AuthUI.IdpConfig.GoogleBuilder().build());

    // Build and launch intent
    final Intent signInIntent = ((AuthUI.SignInIntentBuilder) getAuthUi().createSignInIntentBuilder()
        .setAvailableProviders(selectedProviders)
        .setTheme(R.style.DarkAppTheme_NoActionBar))
        .build();
    // The request code is local, and handleSignInResult takes no request code, so the hosting
    // activity has to match 123 itself before passing the result on.
    final int RC_SIGN_IN = 123;
    act.startActivityForResult(signInIntent, RC_SIGN_IN);
  }

  public static void handleSignInResult(final FragmentActivity act, int resultCode, Intent data) {
    // This is null when the intent holds no FirebaseUI response, and a non-OK result then returns
    // silently below, with no toast or log.
    final IdpResponse resp = IdpResponse.fromResultIntent(data);

    // Sign-in succeeded, update UI
    if (resultCode == Activity.RESULT_OK) {
      final FirebaseUser user = getCurrentUser();
      Toast.makeText(act, "Signed in", Toast.LENGTH_LONG).show();
      refreshAfterAuthChange();
      return;
    }

    // Sign-in failed, check response for error code
    if (resp == null) {
      return;
    }

    final FirebaseUiException err = resp.getError();
    if (err != null) {
      // From here on there is a non-null error, the checks are for specific error codes
      if (err.getErrorCode() == 0) {
        final String msg = err.getMessage();
        if (msg != null && msg.contains("Fake exception created")) {
          Toast.makeText(act, "Error: " + err.getMessage(), Toast.LENGTH_LONG).show();
          signOut(act);
          return;
        }
      }
      // Network error
      if (err.getErrorCode() == 1) {
        Toast.makeText(act, "Network error: " + err.getMessage(), Toast.LENGTH_LONG).show();
        return;
      }
      // Anonymous merge conflict
      if (err.getErrorCode() == 5) {
        // For code 5, the credential for linking is used to sign in directly in place of the
        // anonymous user. Only a successful sign-in triggers a refresh, and a failed one is not
        // reported.
        final String msg = "Sign-in anon merge conflict: " + err.getMessage();
        Logger2.error(LOG_TAG, msg);
        final AuthCredential coreCreds = resp.getCredentialForLinking();
        if (coreCreds != null) {
          getFirebaseAuth()
              .signInWithCredential(coreCreds)
              .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                  onAuthSuccess();
                }
              });
        }
        return;
      } else if (err.getErrorCode() == 12501) {
        // Code 12501 ends the flow without any message.
        return;
      } else {
        // Any other code is logged here, then also shown in a toast and logged a second time after
        // the if block.
        Logger2.error(LOG_TAG,
                "Sign-in error: code=", err.getErrorCode()
                + ", message=" + err.getMessage()
                + ", cause=" + err.getCause()
                + ", resp.getError()=" + resp.getError());
      }
    }

    // Reached by every failure with a response that did not return above.
    Toast.makeText(act, "Sign-in error: " + resp.getError(), Toast.LENGTH_LONG).show();
    Logger2.error(LOG_TAG, "Sign-in error: ", resp.getError());
  }

  static void onAuthSuccess() {
    refreshAfterAuthChange();
  }

  /**
   * OnCompleteListener runs whether or not sign-out succeeded, so the toast and the cache clearing
   * happen in both cases. The favourites cache is cleared before the general refresh.
   */
  public static void signOut(final Context ctx) {
    getAuthUi()
        .signOut(ctx)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                Toast.makeText(ctx, "Sign out complete", Toast.LENGTH_LONG).show();
                ZooterRadioProvider.clearFavouritesCache();
                refreshAfterAuthChange();
              }
            }
        );
  }

  /**
   * Builds a multi-line report of the current user and shows it in a dialog. Anonymous users get
   * anonymous=true instead of a display name, and null fields, such as a missing email, appear as
   * the text "null".
   */
  public static void logAccountInfo(final Context context) {
    final FirebaseUser fbUser = getCurrentUser();
    StringBuilder sb = new StringBuilder();
    sb.append("Logged In = ");
    if (fbUser != null) {
      sb.append("TRUE");
      if (fbUser.isAnonymous()) {
        sb.append("\nanonymous=true");
      } else {
        sb.append("\ndisplayName=");
        sb.append(fbUser.getDisplayName());
      }
      sb.append("\nemail=");
      sb.append(fbUser.getEmail());
      sb.append("\nproviderId=");
      sb.append(fbUser.getProviderId());
      sb.append("\nuid=");
      sb.append(fbUser.getUid());
      final FirebaseUserMetadata fum = fbUser.getMetadata();
      if (fum != null) {
        sb.append("\n fum.creationTimestamp=");
        sb.append(fum.getCreationTimestamp());
        sb.append("\n fum.lastSignInTimestamp=");
        sb.append(fum.getLastSignInTimestamp());
      } else {
        sb.append("\n fum=NULL");
      }

    } else {
      sb.append("FALSE");
    }
    DialogHelper.showMessage(context, sb.toString());
  }

  /**
   * Provider caches are cleared first, and only then is the sign-in status broadcast sent through
   * clearUserData, so the caches are already empty when it goes out.
   */
  private static void refreshAfterAuthChange() {
    ZooterRadioProvider.clearAllCaches2();
    clearUserData();
  }

  private static void clearUserData() {
    BroadcastHelper.sendSignInStatusChanged();
  }
}
