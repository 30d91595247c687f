/*
 * Shows a dialog with one URL field and queues that URL for playback. Pressing OK parses the text;
 * if parsing fails a toast appears and the dialog stays open. Otherwise an ACTION_VIEW intent
 * aimed at MusicService is passed through IntentParser to become a service intent, tagged for
 * appending and started. After any parsed URL the dialog is dismissed, whether or not the service
 * was started.
 */
package com.evdelin.mediarenderer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.BaseDialogFragment;
import com.evdelin.http.UriUtils;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.IntentParser;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;
import com.evdelin.util2.Logger2;

/**
 * A dialog that allows adding a URL to the queue.
 */
public class AddUrlDialogFragment extends BaseDialogFragment
{
    private EditText urlEditText;

    @Override
    public int getLayoutResId()
    {
        return R.layout.add_url_dialog_fragment;
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.zmp_add_url);
        // A null listener is given here so that setupView can install its own click handler on the
        // positive button, which replaces AlertDialog's automatic dismiss and lets an invalid URL
        // keep the dialog open.
        builder.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);
    }

    @Override
    public void setupView(final AlertDialog dialog, View v, Bundle savedInstanceState)
    {
        urlEditText = (EditText) v.findViewById(R.id.add_url_dlg_frag_url);

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Context context = dialog.getContext();
                String urlString = urlEditText.getText().toString();
                Uri uri = UriUtils.parseUri(urlString);
                // A null result means the text could not be parsed; returning before dismiss()
                // lets the user correct the entry.
                if (uri == null)
                {
                    Toast.makeText(context, "Invalid URL", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(context, MusicService.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, null);
                try
                {
                    // A null result from the parser skips starting the service, but the dialog is
                    // still dismissed below.
                    intent = IntentParser.createServiceIntent(context, intent);
                    if (intent != null)
                    {
                        // The operation type is passed as the enum constant's name string, asking
                        // the service to append the URL to the queue.
                        intent.putExtra(
                                "extra_op_type", PlayerController.AddMode.APPEND.name());
                        context.startService(intent);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from building or starting the intent is logged and asserted,
                    // then control falls through to dismiss().
                    Logger2.error("AUDF", "AUDF[63]");
                    BaseApplication.assertFail();
                }
                dismiss();
            }
        });
    }
}
