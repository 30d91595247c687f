/*
 * Dialog for entering or editing a custom radio station's name, stream URL, image URL, genre,
 * format and bitrate. The static editingStation picks the mode: newEditInstance sets it before the
 * fragment is shown, and setupView reads it to prefill the form. On OK the input is normalised,
 * and saveStation builds either a new station or an update and hands it to ZooterRadioProvider. A
 * busy panel stays up until taskCallback reports back; code 0 dismisses the dialog and any other
 * code shows the message. Dismissal clears editingStation and detaches the pending task's
 * listener.
 */
package com.evdelin.stations.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.media.FormatDetector;
import com.evdelin.app.radio.R;
import com.evdelin.genre.BitrateTable;
import com.evdelin.genre.Genre;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.SpinnerUtils;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;

import java.util.List;

public class AddStationDialogFragment extends com.evdelin.dialog.BaseDialogFragment {
    /**
     * Static state shared by all instances. It is set by newEditInstance and cleared in onDismiss
     * and dismissAllowingStateLoss(), so the next plain dialog opens in add mode.
     */
    private static AudioEntry editingStation;
    /**
     * The genre ids and names are built once from Genre.topLevelGenres() and reused by every later
     * dialog.
     */
    private static int[] genreIds;
    private static String[] genreNames;

    private ViewGroup formLayout;
    private ViewGroup busyLayout;
    private TextView busyMessage;
    private EditText nameField;
    private EditText urlField;
    private EditText imageUrlField;
    private Spinner genreSpinner;
    private Spinner formatSpinner;
    private Spinner bitrateSpinner;

    /**
     * Non-null while a provider task runs; the OK handler ignores clicks during that time, so only
     * one save is in flight.
     */
    private ZooterRadioProvider.StationTaskRunner pendingTask;

    /**
     * Every task result arrives through onFailure, success included, which uses error code 0. The
     * form is restored and the task dropped first, so a new save can start after an error.
     */
    private Callbacks.ErrorCallback taskCallback = new Callbacks.ErrorCallback() {
        @Override public void onFailure(int errorCode, String errorMessage) {
            ThreadUtils.assertMainThread();

            showBusy(false, null);
            cancelTask();
            if (errorCode == 0) {
                dismiss(); // 0 means success
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    DialogHelper.showMessage(activity, errorMessage);
                }
            }
        }
    };

    public static AddStationDialogFragment newInstance() {
        Bundle args = new Bundle();
        AddStationDialogFragment fragment = new AddStationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static AddStationDialogFragment newEditInstance(AudioEntry station) {
        // Opening a second edit dialog before the first is dismissed trips the assertion, and the
        // shared station is then overwritten anyway.
        if (editingStation != null) {
            BaseApplication.assertFail();
        }
        editingStation = station;

        Bundle args = new Bundle();
        AddStationDialogFragment fragment = new AddStationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void runTask(ZooterRadioProvider.StationTaskRunner runner, String message) {
        // A null runner leaves the form as it is, with no busy state and no pending task.
        if (runner == null) return;

        this.pendingTask = runner;
        this.pendingTask.execute(taskCallback);

        // The busy panel appears after execute starts; showBusy does nothing until setupView has
        // found the layouts.
        showBusy(true, message);
    }

    private void cancelTask() {
        ThreadUtils.isMainThread();

        if (this.pendingTask != null) {
            // Clearing the listener keeps a later result from reaching this fragment; this method
            // does not cancel the task itself.
            this.pendingTask.setListener(null);
            this.pendingTask = null;
        }
    }

    private void showBusy(boolean busy, String message) {
        if (busyLayout == null || formLayout == null) {
            return;
        }
        busyLayout.setVisibility(busy ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the form's space, so the dialog keeps its size while
        // busy.
        formLayout.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);

        // A null message keeps the previous busy text.
        if (message != null) {
            busyMessage.setText(message);
        }
    }

    @Override public int getLayoutResId() {
        return R.layout.add_station_dialog_fragment;
    }

    @Override public void configureBuilder(AlertDialog.Builder builder) {
        if (editingStation == null) {
            builder.setTitle(R.string.zmp_add_station);
        } else {
            builder.setTitle(R.string.zmp_edit_station);
        }
        // setupView replaces the positive button's click handling, so a failed validation can keep
        // the dialog open instead of auto-dismissing it.
        builder.setPositiveButton(R.string.zmp_ok, null)
                .setNegativeButton(R.string.zmp_cancel, null);
    }

    @SuppressLint("SetTextI18n")
    @Override public void setupView(final AlertDialog dialog, View layout, Bundle savedInstanceState) {
        final Context ctx = dialog.getContext();

        formLayout = layout.findViewById(R.id.add_station_dlg_frag_form_layout);
        busyLayout = layout.findViewById(R.id.add_station_dlg_frag_busy_layout);
        busyMessage = layout.findViewById(R.id.add_station_dlg_frag_busy_message);
        nameField = layout.findViewById(R.id.add_station_dlg_frag_name);
        imageUrlField = layout.findViewById(R.id.add_station_dlg_frag_image_url);
        genreSpinner = layout.findViewById(R.id.add_station_dlg_frag_genre);

        // The genre list is built lazily on first use, and the station being edited, if any,
        // preselects its genre.
        setupGenreSpinner(ctx, genreSpinner, editingStation);

        Track track = null;
        if (editingStation != null) {
            nameField.setText(editingStation.getTitle());
            UriEntry art = editingStation.getArtLargeUri();
            if (art != null) {
                imageUrlField.setText(art.getUri().toString());
            }
            // The stream URL, format and bitrate come from the station's primary track; without
            // one they keep their defaults.
            track = ZooterRadioProvider.primaryTrackOf(editingStation);
        }
        urlField = layout.findViewById(R.id.add_station_dlg_frag_url);
        if (track != null) {
            urlField.setText(track.getUriEntry().getUri().toString());
        }

        formatSpinner = layout.findViewById(R.id.add_station_dlg_frag_format);
        setupFormatSpinner(ctx, formatSpinner, track);
        bitrateSpinner = layout.findViewById(R.id.add_station_dlg_frag_bitrate);
        setupBitrateSpinner(ctx, bitrateSpinner, track);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicks while a save is running are ignored.
                if (pendingTask != null) {
                    return;
                }
                final Context ctx = dialog.getContext();
                String urlText = urlField.getText().toString().trim();
                if (Strings.isNullOrEmpty(urlText)) {
                    Toast.makeText(ctx, R.string.zmp_please_enter_stream_url, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!urlText.contains("://") && !urlText.startsWith("//")) {
                    urlText = "http://" + urlText;
                }

                Uri uri = UriUtils.parseUri(urlText);
                if (uri == null) {
                    Toast.makeText(ctx, "Invalid URL", Toast.LENGTH_LONG).show();
                    return;
                }

                Uri imageUri = null;
                String imageUrlText = imageUrlField.getText().toString().trim();

                if (!Strings.isNullOrEmpty(imageUrlText)) {
                    if (!imageUrlText.contains("://") && !imageUrlText.startsWith("//")) {
                        imageUrlText = "http://" + imageUrlText;
                    }
                    // If parseUri returns null for the image URL, imageUri stays null and the
                    // station is saved without art instead of the input being rejected.
                    imageUri = UriUtils.parseUri(imageUrlText);
                }

                // Defaults for a spinner with no selection are genre 99999, format 0 (unknown) and
                // bitrate -2, the same value the empty and Other bitrate rows carry.
                int genre = SpinnerUtils.getSelectedValue(genreSpinner, /*defValue*/ 99999);
                int format = SpinnerUtils.getSelectedValue(formatSpinner, /*defValue*/ 0);
                int bitrate = SpinnerUtils.getSelectedValue(bitrateSpinner, /*defValue*/ -2);

                try {
                    String name = nameField.getText().toString();
                    String composer = "";
                    // The composer is always empty here, so buildStation never sets one.
                    saveStation(uri, name, composer, imageUri, genre, format, bitrate);
                } catch (Exception ex) {
                    // Any exception while building or starting the save is logged and shown as a
                    // toast, and the dialog stays open.
                    Logger2.error("ASDF", "ASDF[63]: "  + ex.toString());
                    Toast.makeText(ctx, "Error adding station", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override public void onDismiss(DialogInterface dialogInterface) {
        editingStation = null;
        // Detaches the result listener so a late result does not reach a dismissed fragment.
        cancelTask();

        super.onDismiss(dialogInterface);
    }

    @Override public void dismissAllowingStateLoss() {
        editingStation = null;
        cancelTask();

        super.dismissAllowingStateLoss();
    }

    private void saveStation(Uri uri, String name, String composerName, Uri imageUri, int genre, int format, int bitrate) {
        // An empty name is taken from the URI. It tries the file name of the path, then the raw path, then
        // the authority, and finally "UNKNOWN".
        if (TextUtils.isEmpty(name)) {
            // Example: path "/live/stream.mp3" gives "stream.mp3"; path "/live/" has an empty file
            // name and falls back to "/live/".
            name = org.apache.commons.io.FilenameUtils.getName(uri.getPath());

            if (Strings.isNullOrEmpty(name)) {
                name = uri.getPath();
            }
            if (Strings.isNullOrEmpty(name)) {
                name = uri.getAuthority();
            }
            if (Strings.isNullOrEmpty(name)) {
                name = "UNKNOWN";
            }
        }

        String mimeType;
        FormatDetector.FileFormat containerType = FormatDetector.FileFormat.UNKNOWN;
        FormatDetector.FileFormat codecType;
        FormatDetector.Codec codecKind;
        // Format 1 maps to MP3 and 2 to ADTS/AAC; 0 and any other value give unknown types and
        // "audio/unknown".
        switch (format) {
            case 1:
                mimeType = "audio/mpeg";
                codecType = FormatDetector.FileFormat.MP3;
                codecKind = FormatDetector.Codec.MP3;
                break;
            case 2:
                mimeType = "audio/adts";
                codecType = FormatDetector.FileFormat.ADTS;
                codecKind = FormatDetector.Codec.AAC;
                break;
            default:
                mimeType = "audio/unknown";
                codecType = FormatDetector.FileFormat.UNKNOWN;
                codecKind = FormatDetector.Codec.UNKNOWN;
                break;
        }

        // A URL recognised as a playlist overrides the container and takes the playlist's mime
        // type, while the codec fields from the spinner are kept.
        FormatDetector.FileFormat pls = FormatDetector.FileFormat.fromUrl(uri.toString());
        if (pls != null && pls.isPlaylist()) {
            containerType = pls;
            mimeType = containerType.getMimeType();
        }

        // Covers a playlist format whose getMimeType yields null.
        if (mimeType == null) {
            mimeType = "audio/unknown";
        }

        // Zero or negative genre ids are stored as 99999, the id of the empty spinner row.
        if (genre <= 0) {
            genre = 99999;
        }

        if (editingStation == null) {
            AudioEntryImpl station = buildStation(name, composerName, imageUri, genre, uri, mimeType, containerType, codecType, codecKind, bitrate);
            ZooterRadioProvider.StationTaskRunner runner = ZooterRadioProvider.tryAddToStation(station, "M");
            runTask(runner, "Adding Station");
        } else {
            Track track = ZooterRadioProvider.primaryTrackOf(editingStation);
            // A station with no primary track always counts as changed, so its container and mime
            // type are sent.
            boolean uriChanged = (track == null) || !TextUtils.equals(track.getUriEntry().getUri().toString(), uri.toString());

            // Container and mime type are left unchanged when the stream URL is the same
            if (!uriChanged) {
                containerType = FormatDetector.FileFormat.IGNORE;
                mimeType = null;
            }

            BitrateTable.StationUpdate update = new BitrateTable.StationUpdate();
            // The stream update's own rowId stays 0; the station's row id goes into info below.
            update.rowId = 0L;
            update.uri = uri;
            update.mimeType = mimeType;
            update.containerType = containerType;
            update.codecType = codecType;
            update.codecKind = codecKind;
            // Negative bitrates, including the -2 sentinel, are sent as -1; a chosen rate such as
            // 128000 passes through unchanged.
            update.bitrate = (bitrate < 0) ? -1 : bitrate;

            // Update name, genre and image
            BitrateTable.StationInfo info = new BitrateTable.StationInfo();
            // The row id is parsed from the station's subtitle, with 0 when it is not a number.
            info.rowId = NumberParser.parseLongOr(editingStation.getSubtitle(), 0L);
            info.name = name;
            info.genreId = genre;
            info.imageUri = imageUri;
            info.replace = true;

            ZooterRadioProvider.StationTaskRunner runner = ZooterRadioProvider.updateTrack(editingStation, info, update);
            runTask(runner, "Updating Station");
        }
    }

    private AudioEntryImpl buildStation(String name, String composer, Uri imageUri, int genre, Uri uri, String mimeType,
                                        FormatDetector.FileFormat containerType, FormatDetector.FileFormat codecType, FormatDetector.Codec codecKind, int bitrate) {
        // newStation fills in the stream fields; composer and art are added afterwards, and only
        // when given.
        AudioEntryImpl entry = ZooterRadioProvider.newStation(name, genre, uri, mimeType, containerType, codecType, codecKind, bitrate);
        if (!Strings.isNullOrEmpty(composer)) {
            entry.setComposer2(composer);
        }
        if (imageUri != null) {
            // One UriEntry is shared for both the small and the large art.
            UriEntry uriEntry = new UriEntry(imageUri, true);
            entry.setArtSmallUri(uriEntry);
            entry.setArtLargeUri(uriEntry);
        }
        return entry;
    }

    private void setupFormatSpinner(Context ctx, Spinner spinner, Track track) {
        // Index 0 and the Other row both map to 0, so saveStation treats either as unknown.
        int[] values = {/*unknown*/0, /*MP3*/1, /*AAC*/2, /*Other*/0};
        String[] names = {"", "MP3", "AAC", "Other"};
        spinner.setAdapter(SpinnerUtils.createSpinnerAdapter(ctx, values, names));
        if (track != null) {
            int selection = 0; // Unknown
            // An MP3 container wins over an AAC codec, and anything else selects the empty row,
            // since Other also means 0.
            if (track.getContainerStatus() == FormatDetector.FileFormat.MP3) {
                selection = 1;
            } else if (track.getEncoding() == FormatDetector.Codec.AAC) {
                selection = 2;
            }
            spinner.setSelection(selection);
        }
    }

    private void setupBitrateSpinner(Context ctx, Spinner spinner, Track track) {
        int[] bitrates = BitrateTable.getBitrates();
        // One extra slot at each end: index 0 is the empty row and the last index is Other, both
        // valued -2. Example: 18 rates give 20 rows, with 16000 at index 1 and 320000 at index 18.
        int[] values = new int[bitrates.length + 2]; // Length of list + 2
        String[] names = new String[bitrates.length + 2];

        values[0] = -2;
        names[0] = "";
        int trackBitrate = (track == null) ? -2 : track.getBitrate();
        int selection = 0;
        for (int idx = 0; idx < bitrates.length; idx++) {
            values[idx + 1] = bitrates[idx];
            // Labels use integer division, so 16000 shows as "16 kbps".
            names[idx + 1] = bitrates[idx] / 1000 + " kbps";
            // A track whose bitrate is not in the table selects the empty row, not Other.
            if (track != null && trackBitrate == bitrates[idx]) {
                selection = idx + 1;
            }
        }
        names[values.length - 1] = "Other";
        values[values.length - 1] = -2;

        spinner.setAdapter(SpinnerUtils.createSpinnerAdapter(ctx, values, names));
        spinner.setSelection(selection);
    }

    private static void setupGenreSpinner(Context ctx, Spinner spinner, AudioEntry station) {
        if (genreIds == null) {
            List<Genre> genres = Genre.topLevelGenres();
            // Example: 12 top-level genres give 13 slots, with genre i stored at index i + 1.
            int capacity = genres.size() + 1; // +1 for empty item at index 0.

            genreIds = new int[capacity];
            genreNames = new String[capacity];

            // Index 0 is the blank choice, valued 99999 like the save-time default for no genre.
            genreIds[0] = 99999;
            genreNames[0] = "";

            for (int idx = 0; idx < capacity - 1; idx++) {
                Genre genre = genres.get(idx);
                genreIds[idx + 1] = genre.getCode();
                genreNames[idx + 1] = genre.getName();
            }
        }
        spinner.setAdapter(SpinnerUtils.createSpinnerAdapter(ctx, genreIds, genreNames));

        if (station != null) {
            // The station's sort key is matched against the genre ids; 0, or an id missing from
            // the list, leaves the default selection.
            int selValue = station.getSortKey();
            if (selValue != 0) {
                for (int idx = 0; idx < genreIds.length; idx++) {
                    if (genreIds[idx] == selValue) {
                        spinner.setSelection(idx);
                        break;
                    }
                }
            }
        }
    }
}
