/*
 * A preference dialog that binds to the UPnP service, shows the media server's containers as a
 * tree, and stores the chosen container on its UpnpPathPreference as an encoded "path:title"
 * string. Binding starts in onCreate. The root is listed only once onStart has run and the service
 * is connected: both events call loadRootContainer, and whichever comes second does the work. The
 * inner adapter gets children from the browse source for the device id passed in the arguments.
 * Each selection change enables or disables the OK button. Closing the dialog saves a positive
 * choice, unbinds, and releases the adapter.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evdelin.browse.BrowseSource;
import com.evdelin.accounts.RendererManager;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.R;
import com.evdelin.upnp.medialibrary.items.ContainerEntry;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.view.ListSupport.Adapter;
import com.evdelin.view.ListSupport.Item;
import com.evdelin.view.ListSupport.ItemCursor;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * A {@link PreferenceDialogFragmentCompat} that allows the user to select a
 * media folder on a UPnP device.
 *
 * This fragment should only be used with a {@link UpnpPathPreference}.
 */
public class UpnpPathPreferenceFragment extends PreferenceDialogFragmentCompat {

    // Arguments
    private static final String UPNPPATHPREF_DEVID = "devid";

    /**
     * Set in onStart; loadRootContainer does nothing until then, because the positive button and
     * adapter come from dialog setup.
     */
    private boolean started = false;
    /**
     * Made visible by the adapter when a load starts and hidden when it finishes.
     */
    private FrameLayout progressFrame;
    /**
     * Non-null only while connected. It is cleared on disconnect and on unbind.
     */
    private AndroidUpnpService upnpService;
    /**
     * True from a successful bindService call until unbindUpnpService unbinds.
     */
    private boolean bound = false;
    /**
     * Created in onBindDialogView and set to null in onDialogClosed.
     */
    private ContainerAdapter adapter;
    private AlertDialog dialog;
    private Button positiveButton;
    /**
     * Taken from the positive button the first time it is seen enabled, so the themed colors can
     * be put back after a disabled period.
     */
    private ColorStateList enabledTextColors;
    /**
     * Built once from a color resource and applied whenever nothing is selected.
     */
    private ColorStateList disabledTextColors;

    public UpnpPathPreferenceFragment() {
        super();
    }

    /**
     * The "key" argument lets the base fragment find its preference. The device id is stored in
     * its string form and parsed back with ServiceId.parse in loadChildren.
     */
    public static UpnpPathPreferenceFragment newInstance(String key, DeviceId devid) {
        final UpnpPathPreferenceFragment
                fragment = new UpnpPathPreferenceFragment();
        final Bundle b = new Bundle(2);
        b.putString("key", key);
        b.putString(UPNPPATHPREF_DEVID, devid.toString());
        fragment.setArguments(b);
        return fragment;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(
                ComponentName className,
                IBinder service)
        {
            // Keeps the binder as the service, then tries the root load; that load still waits for
            // onStart.
            upnpService = ((AndroidUpnpService) service);
            onUpnpServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            onUpnpServiceDisconnected();
        }
    };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept so that onStart can fetch its positive button. The neutral Clear
        // button sets an empty path, but only if the change listener accepts the empty string.
        dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        dialog.setButton(Dialog.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(getPathPreference().callChangeListener("")) {
                    getPathPreference().setPath("");
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds through the application context. bound records whether bindService succeeded, so
        // unbindService is called only after a successful bind.
        bound = getActivity().getApplicationContext().bindService(
                new Intent(getActivity(), UpnpUtils.getUpnpServiceClass()),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        progressFrame = (FrameLayout)view.findViewById(R.id.preference_upnp_path_progress_frame);
        final RecyclerView rv = (RecyclerView) view.findViewById(R.id.preference_upnp_path_rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ContainerAdapter();
        // Only one container can be chosen, so getSelected gives the single path to save.
        adapter.setMultiSelect(false);
        rv.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;

        // AlertDialog creates its buttons when it is shown, so the positive button is looked up
        // here rather than in onCreateDialog.
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        updateButtonState();

        // If the service is not yet connected, this returns early and onServiceConnected loads the
        // root later.
        loadRootContainer();
    }

    public void onUpnpServiceConnected() {
        loadRootContainer();
    }

    public void onUpnpServiceDisconnected() {
        upnpService = null;
    }

    private UpnpPathPreference getPathPreference() {
        return (UpnpPathPreference) getPreference();
    }

    /**
     * The guard makes the call a no-op until there is an activity, the dialog has started and the
     * service is connected. The root check stops a second connect or start from loading again.
     */
    public void loadRootContainer() {
        Context context = getActivity();
        if(context == null || !started || upnpService == null) {
            return;
        }

        if(adapter.getRoot() != null) {
            // Already loaded
            return;
        }

        // "0" is the UPnP ContentDirectory root id. The title path starts with the localized media
        // server name, and child titles are appended to it to form a readable path.
        MediaLibraryPath rootPath = new MediaLibraryPath("0");
        MediaLibraryPath rootTitlePath = new MediaLibraryPath(context.getString(R.string.media_library_media_server_titlecase));
        PathItem entry = new PathItem(rootPath, rootTitlePath);

        adapter.setRoot(entry);
        // Expands the root, which is the only item at position 0, so its children are listed.
        adapter.expandItem(0);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            if(adapter.getSelected() != null) {
                Item selectedItem = (Item) adapter.getSelected();
                if(selectedItem instanceof PathItem) {
                    // Save selected path
                    String path = ((PathItem) selectedItem).toString();
                    if (getPathPreference().callChangeListener(path)) {
                        getPathPreference().setPath(path);
                    }
                }
            }
        }

        // Runs on every close, positive or not. Because unbinding clears bound, the later call
        // from onDestroy does nothing.
        unbindUpnpService();
        adapter.release();
        adapter = null;
        dialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindUpnpService();
    }

    /**
     * Unbinds at most once, because bound is true only while bound and is cleared right
     * after unbinding.
     */
    private void unbindUpnpService() {
        if(bound) {
            if(getActivity() != null) {
                Context appContext = getActivity().getApplicationContext();
                if(appContext != null) {
                    appContext.unbindService(serviceConnection);
                    bound = false;
                    upnpService = null;
                }
            }
        }
    }

    /**
     * Enabled colors are captured only while the button is still enabled, before the first
     * disable.
     */
    private void updateButtonState() {
        if(enabledTextColors == null && positiveButton.isEnabled()) {
            enabledTextColors = positiveButton.getTextColors();
        }
        if(disabledTextColors == null) {
            disabledTextColors = ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                    R.color.colorZmpDisabledButtonText));
        }

        if(positiveButton != null) {
            // With no selection the OK button is disabled and greyed, so it cannot be pressed
            // until a container is chosen.
            if(adapter.getSelected() == null) {
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(disabledTextColors);
            }
            else {
                positiveButton.setEnabled(true);
                if(enabledTextColors != null) {
                    positiveButton.setTextColor(enabledTextColors);
                }
            }
        }
    }

    @Override
    protected boolean needInputMethod() {
        // Tells the base dialog fragment to request the soft input method for this dialog.
        return true;
    }

    /**
     * Pairs a container's server-side path with a readable title path; the list label is
     * title.getName().
     */
    public static class PathItem extends Item {
        private MediaLibraryPath path;
        private MediaLibraryPath title;

        public PathItem(MediaLibraryPath path, MediaLibraryPath title) {
            super(title.getName());
            this.path = path;
            this.title = title;
        }

        public MediaLibraryPath getPath() {
            return path;
        }

        public MediaLibraryPath getTitle() {
            return title;
        }

        @Override
        public String toString() {
            // Encoding both parts keeps any ':' inside them escaped, so the single separator is
            // the only raw colon that parse splits on.
            return Uri.encode(path.getFullPath()) + ":" + Uri.encode(title.getFullPath());
        }

        /**
         * Returns null unless splitting gives exactly two parts. For example "a:b:c" gives three
         * parts, and "a:" gives one because split drops trailing empty strings.
         */
        public static PathItem parse(String s) {
            String[] idParts = s.split(":");
            if(idParts == null || idParts.length != 2 || idParts[0] == null || idParts[1] == null) {
                return null;
            }
            MediaLibraryPath pathPart = MediaLibraryPath.fromFullPath(Uri.decode(idParts[0]));
            MediaLibraryPath titlePart = MediaLibraryPath.fromFullPath(Uri.decode(idParts[1]));
            return new PathItem(pathPart, titlePart);
        }
    }

    /**
     * Adapter that lists the containers of the media server so that
     * the user can pick one of them.
     */
    public class ContainerAdapter extends Adapter {

        @Override
        public void onItemClick(int position, ItemCursor cursor) {
            // A click counts as selecting the item, which refreshes the OK button.
            onItemSelected(position, (Item) cursor);
        }

        /**
         * Lists the child containers of the given PathItem. Returns null if the stored device id
         * does not parse or RendererManager has no browse source for it.
         */
        @Override
        public List<Item> loadChildren(int startIndex, Item currentItem) {
            PathItem pathItem = (PathItem) currentItem;

            ServiceId serviceId = ServiceId.parse(UpnpPathPreferenceFragment.this.getArguments().getString(UPNPPATHPREF_DEVID));
            if(serviceId == null) {
                return null;
            }

            BrowseSource connection = RendererManager.getRendererByDescriptor(serviceId);
            if (connection == null) {
                return null;
            }

            List<Item> items = new ArrayList<>();

            // A temporary container built from the item's path name and parent name stands in for
            // the parent, so the browse source can be asked for its children.
            ContainerEntryImpl parentContainer = new ContainerEntryImpl(serviceId,
                    pathItem.getPath().getName(), 1, "TMP");
            parentContainer.setParentPath(pathItem.getPath().getParentName());

            EntryCursorBase cursor = connection.fetchItems(parentContainer, 0, 20, false, null);

            // A non-zero error code is treated as a string resource id. Any extra text or error
            // replaces the whole listing with a single message row.
            String statusMessage = cursor.getExtra();
            if(cursor.getErrorCode() != 0) {
                statusMessage = UpnpPathPreferenceFragment.this.getContext().getString(cursor.getErrorCode());
            }
            if(statusMessage != null) {
                Item messageItem = new Item(statusMessage);
                messageItem.setMessage(true);
                items.add(messageItem);
            }
            else {
                // Stops at the first position that is not loaded yet, so only the loaded prefix of
                // the cursor is listed.
                for (int i = 0; i < cursor.getCount() && cursor.isPositionLoaded(i); i++) {
                    cursor.moveToPosition(i);
                    Object item = cursor.getObject(0);
                    if(item instanceof ContainerEntry) {
                        ContainerEntry entry = (ContainerEntry)item;
                        // Appends the child's title to the parent's title path; for example, Music
                        // under the server root gets a title path whose last name is Music.
                        MediaLibraryPath titlePath = new MediaLibraryPath(pathItem.getTitle().getFullPath(), entry.getTitle());
                        // Non-container entries such as tracks are skipped, so only folders can be
                        // picked.
                        items.add(new PathItem(entry.buildMediaLibraryPath(), titlePath));
                    }
                }
            }

            // Closed on both the message path and the listing path.
            cursor.close();
            return items;
        }

        @Override
        protected void onChildrenLoaded(int position, Item item, List<Item> matchedItems) {
        }

        @Override
        public void onItemDeselected(int position, Item item) {
            // Deselecting can leave nothing selected, so the OK button is checked again.
            updateButtonState();
        }

        @Override
        public void onItemSelected(int position, Item item) {
            updateButtonState();
        }

        @Override
        public void onLoadFinished() {
            // Pairs with onLoadStarted to hide the progress frame once a load finishes.
            progressFrame.setVisibility(View.GONE);
        }

        @Override
        public void onLoadStarted() {
            progressFrame.setVisibility(View.VISIBLE);
        }
    }
}
