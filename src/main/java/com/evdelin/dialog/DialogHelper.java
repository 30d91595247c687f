/*
 * Static helpers for plain AlertDialogs, plus a fragment that asks for a username and password.
 * showMessage and showDialog show a message with an OK button, and showCopyableDialog adds a
 * button that copies the message to the clipboard. CredentialsDialog inflates a login form and
 * routes OK and Cancel to overridable hooks. PreferenceCredentialsDialog fills those hooks: it
 * reads the saved username from the default shared preferences and writes both fields back on OK.
 */
package com.evdelin.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evdelin.app.radio.R;

public class DialogHelper {

  public static void showMessage(Context context, String message) {
    // A null title makes showDialog skip setTitle, so the dialog shows only the message.
    showDialog(context, null, message);
  }


  public static void showDialog(Context context, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (title != null) {
      builder.setTitle(title);
    }

    builder.setMessage(message);
    builder.setCancelable(true);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Tapping OK cancels the dialog, which is the same way a back press ends it under
        // setCancelable(true).
        dialog.cancel();
      }
    });

    AlertDialog alert = builder.create();

    alert.show();
  }


  public static void showCopyableDialog(final Context context, final String title, final String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (title != null) {
      builder.setTitle(title);
    }

    builder.setMessage(message);
    builder.setCancelable(true);

    // In this dialog, OK sits in the negative button slot and Copy in the neutral slot.
    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    builder.setNeutralButton(android.R.string.copy, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The title becomes the clip's label and the message its text.
        ClipData clip = ClipData.newPlainText(title, message);
        clipboard.setPrimaryClip(clip);
      }
    });

    AlertDialog alert = builder.create();

    alert.show();
  }


  /**
   * Subclasses name the preference keys through string resource ids, so the stored key is whatever
   * those resources resolve to.
   */
  public static abstract class PreferenceCredentialsDialog extends CredentialsDialog {

    @Override
    protected void populateFields(final FragmentActivity activity) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

      // An absent or empty stored username leaves the field as the layout inflated it.
      String username = prefs.getString(activity.getString(getUsernameKeyResId()), null);
      if (!TextUtils.isEmpty(username)) {
        usernameField.setText(username);
      }
    }


    @Override
    protected void onCredentialsEntered(final FragmentActivity activity, String username, String password) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

      // Both values are saved only when both are non-empty. Otherwise nothing is written, but the
      // base hook below still runs.
      if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
        prefs.edit().putString(
            activity.getString(getUsernameKeyResId()),
            username).apply();
        // The password is stored as transformPassword returns it. By default that is unchanged,
        // and overrides decide what actually lands in preferences.
        prefs.edit().putString(
            activity.getString(getPasswordKeyResId()),
            transformPassword(password)).apply();
      }

      super.onCredentialsEntered(activity, username, password);
    }

    @Override
    protected void onCancelled(final FragmentActivity activity) {
      super.onCancelled(activity);
    }

    protected abstract int getUsernameKeyResId();


    protected abstract int getPasswordKeyResId();


    protected String transformPassword(String password) {
      return password;
    }
  }


  /**
   * Every hook here does nothing by default except onCancelled, which cancels the dialog.
   */
  public static class CredentialsDialog extends DialogFragment {

    /**
     * These views are assigned in onCreateDialog and stay null until it has run.
     */
    protected EditText usernameField;
    protected EditText passwordField;
    protected CheckBox showPasswordCheckBox;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = getActivity().getLayoutInflater();

      String dialogTitle = getDialogTitle();
      if (dialogTitle != null) {
        builder.setTitle(dialogTitle);
      }

      View loginForm = inflater.inflate(R.layout.dialog_username_password, null);

      usernameField = (EditText) loginForm.findViewById(R.id.dlg_helper_usernamepwdlg_username);
      passwordField = (EditText) loginForm.findViewById(R.id.dlg_helper_usernamepwdlg_password);
      showPasswordCheckBox = (CheckBox) loginForm.findViewById(R.id.dlg_helper_usernamepwdlg_show_password);

      showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Checking the box switches the password field to visible text; unchecking masks it
          // again.
          int passwordInputType = showPasswordCheckBox.isChecked() ?
              (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) :
              (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          passwordField.setInputType(passwordInputType);
        }
      });

      // populateFields runs after the fields are found and before the dialog is built, so
      // overrides can pre-fill them.
      populateFields(getActivity());

      builder
          .setView(loginForm)
              // Add action buttons
          .setPositiveButton(R.string.zmp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              final FragmentActivity activity = getActivity();
              // When getActivity() yields null, the click is ignored and no callback runs.
              if (activity != null)
                onCredentialsEntered(
                    activity,
                    usernameField.getText().toString(),
                    passwordField.getText().toString());
            }
          })
          .setNegativeButton(R.string.zmp_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // As with OK, Cancel does nothing when the fragment has no activity.
              final FragmentActivity activity = getActivity();
              if (activity != null) onCancelled(activity);
            }
          });

      return builder.create();
    }


    protected void onCancelled(final FragmentActivity activity) {
      getDialog().cancel();
    }


    protected void onCredentialsEntered(final FragmentActivity activity, String username, String password) {

    }


    /**
     * Returning null leaves the dialog without a title.
     */
    protected String getDialogTitle() {
      return null;
    }


    protected void populateFields(final FragmentActivity activity) {

    }
  }
}
