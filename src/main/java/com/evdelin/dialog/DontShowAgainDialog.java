/*
 * Shows an OK dialog with a message and a checkbox, and remembers per id whether it should stay
 * hidden. show reads a boolean stored under a key built from the id, in a preference store named
 * after this class. When that boolean is false, the message resource and id go in the fragment
 * arguments of a new fragment. On OK the checkbox state is written back under the same key, so
 * leaving it unchecked stores false and the dialog keeps appearing.
 */
package com.evdelin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.util2.PrefStore;

/**
 * Use {@link #show(AppCompatActivity, String, int)} to invoke this dialog.  If the dialog is set to
 * "do not show again", then it will not be displayed in future for the same {@code uniqueId}.
 * To show the dialog again, pass a different {@code uniqueId}.
 */
public class DontShowAgainDialog extends BaseDialogFragment {

  private static final String KEY_DIALOG_UNIQUE_ID = "KEY_DIALOG_UNIQUE_ID";
  private static final String KEY_MESSAGE_RES_ID = "KEY_MESSAGE_RES_ID";

  /**
   * Set in setupView and read when OK is clicked.
   */
  CheckBox checkBox;


  public DontShowAgainDialog() {

  }


  public static void show(AppCompatActivity activity, String uniqueId, int messageResId) {
    if (!isDontShowAgain(activity.getApplicationContext(), uniqueId)) {
      showDialogFragment(activity, uniqueId, messageResId);
    }
  }


  private static void showDialogFragment(AppCompatActivity activity, String uniqueId, int messageResId) {
    Bundle bundle = new Bundle();
    bundle.putInt(KEY_MESSAGE_RES_ID, messageResId);
    bundle.putString(KEY_DIALOG_UNIQUE_ID, uniqueId);

    FragmentManager fm = activity.getSupportFragmentManager();
    // Once the activity's state is saved, a fragment transaction would throw, so the call quietly
    // shows nothing.
    if (!fm.isStateSaved()) {
      DontShowAgainDialog dialog = new DontShowAgainDialog();
      dialog.setArguments(bundle);
      // The unique id doubles as the fragment tag.
      dialog.show(fm, uniqueId);
    }
  }


  @Override
  public int getLayoutResId() {
    return R.layout.dialog_dont_show_again;
  }


  @Override
  public void configureBuilder(AlertDialog.Builder builder) {
    builder.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (getActivity() != null) {
              saveDontShowAgain(
                  getContext(),
                  getArguments().getString(KEY_DIALOG_UNIQUE_ID),
                  checkBox.isChecked());
            }
          }
        });
  }


  @Override
  public void setupView(AlertDialog dialog, View view, Bundle savedInstanceState) {
    int messageResId = getArguments().getInt(KEY_MESSAGE_RES_ID);
    TextView descriptionView = (TextView) view.findViewById(R.id.dont_ask_again_message);
    descriptionView.setText(messageResId);

    checkBox = (CheckBox) view.findViewById(R.id.dont_show_again_checkbox);
  }


  private static void saveDontShowAgain(Context context, String uniqueId, boolean dontAskAgain) {
    // A null id is reported through assertCondition, and the check below then skips the write.
    BaseApplication.assertCondition(uniqueId != null);

    if (context == null || uniqueId == null) return;

    SharedPreferences prefs = getPreferences(context);
    prefs.edit().putBoolean(getPreferenceKey(uniqueId), dontAskAgain).apply();
  }


  private static boolean isDontShowAgain(Context context, String uniqueId) {
    if (context != null) {
      SharedPreferences prefs = getPreferences(context);
      return prefs.getBoolean(getPreferenceKey(uniqueId), false);
    }

    return false;
  }


  private static String getPreferenceKey(String arbitraryWarningTag) {
    // For example, the id "intro" is stored under "dontshow-intro".
    return "dontshow-" + arbitraryWarningTag;
  }


  static SharedPreferences getPreferences(Context context) {
    // The store name is this class's fully qualified name with "Helper" appended.
    String tag = com.evdelin.dialog.DontShowAgainDialog.class.getName() + "Helper";
    return PrefStore.getPrefs(context, tag);
  }

}
