/*
 * Builds an AlertDialog around a layout that a subclass supplies. onCreateDialog inflates the
 * layout and lets the subclass add buttons through configureBuilder. It then shows the dialog and
 * hands the inflated view to setupView, so the subclass wires its widgets after the dialog exists.
 */
package com.evdelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.evdelin.app.BaseApplication;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    int layoutResId = getLayoutResId();
    View view = inflater.inflate(layoutResId, null);

    builder.setView(view);

    configureBuilder(builder);

    AlertDialog dialog = builder.show();

    // setupView runs only with a non-null inflated view. Otherwise the failure goes through
    // BaseApplication.assertFail and the dialog is still returned.
    if (view != null) {
      setupView(dialog, view, savedInstanceState);
    } else {
      BaseApplication.assertFail();
    }

    return dialog;
  }


  public void configureBuilder(AlertDialog.Builder builder) {

  }


    public abstract void setupView(AlertDialog dialog, View view, Bundle savedInstanceState);


  public abstract int getLayoutResId();
}
