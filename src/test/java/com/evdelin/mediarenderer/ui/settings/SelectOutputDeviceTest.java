package com.evdelin.mediarenderer.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.mediarenderer.CastManagerReset;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.upnp.content.UpnpService;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.upnp.RendererStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The output-device screen as the app opens it, over the app's UPnP service with the stand-in
 * renderer found on the network, and the stand-in Cast device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SelectOutputDeviceTest {
    private Context context;
    private RendererStandIn renderer;
    private String rendererRoute;
    private ServiceController<UpnpHttpServiceImpl> upnp;
    /**
     * Gives the tests the UPnP registry, used to read the renderer's display string and to remove
     * the renderer as if it had left the network.
     */
    private UpnpService.LocalBinder binder;
    /**
     * The screen that is open now; kept so a test can close it before opening another and tearDown
     * can close the last one.
     */
    private ActivityController<SelectOutputDeviceActivity> screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CastManagerReset.forThisApplication(context);
        // Wi-Fi is connected by default; refreshAndTheWifiCheck turns it off again before opening
        // the screen.
        wifi(true);
        renderer = RendererStandIn.start("Kitchen Speaker");
        rendererRoute = "UPNP:" + renderer.getUdn();
        upnp = Screens.bindUpnpService(renderer.getUdn(), renderer.getDescriptorUrl());
        // Calling onBind directly gives the test the service's own local binder and therefore the
        // registry it works with.
        binder = (UpnpService.LocalBinder) upnp.get().onBind(new Intent());
        // A renderer chosen some time ago, no longer on the network
        RouteUtil.saveRoute(context, new RouteRecord("UPNP:uuid:attic", "Attic", "upnp-avtransport"));
    }

    @After
    public void tearDown() {
        // screen is null for a test that failed before opening one, and the controller is taken
        // through pause, stop and destroy in lifecycle order.
        if (screen != null) screen.pause().stop().destroy();
        upnp.destroy();
        renderer.stop();
        // A test that selected the Cast device leaves it connected, so it is dropped here.
        VideoCastManager.getInstance().disconnectDevice(true, true, true);
    }

    private void wifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance takes the detailed state, the type (Wi-Fi), a subtype of
        // 0, availability true and the coarse state, which both follow the connected flag.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Opens the screen the way the app does (from one of its screens). */
    private SelectOutputDeviceActivity open(int mode) {
        // The screen is launched from a plain host activity through its static start, and the
        // intent it started is replayed into buildActivity, so the mode extra is exactly what
        // start put in.
        Activity host = Robolectric.setupActivity(Activity.class);
        SelectOutputDeviceActivity.start(host, mode);
        screen = Robolectric.buildActivity(SelectOutputDeviceActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // Window focus is given by hand, as a shown window would receive it.
        screen.get().onWindowFocusChanged(true);
        return screen.get();
    }

    /** Runs the main thread until the condition holds (discovery answers on its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each advancing the main looper 10 ms and sleeping 20 ms of real
        // time, so roughly 6 s pass before giving up.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        // If the condition still fails after the last round, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.select_output_device_media_route_list);
    }

    /** The row that shows this device name, or null. */
    private static View row(Activity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew from the adapter with no view to reuse, so the lookup
            // reflects the adapter's current data, not views laid out earlier.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.list_item_media_route_name))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden text reads as null, so a description the row hides and one it never sets look
        // the same to the assertions.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void tap(Activity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.list_item_media_route_name))) {
                // Position and id are both i; idling afterwards lets the click's main-thread work
                // finish before the test checks the result.
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Throws instead of returning, so a missing row fails at the tap rather than at a later
        // assertion.
        throw new AssertionError("no row " + name);
    }

    private static MediaRouter.RouteInfo route(String name) {
        // Returns null until the media router tracker has seen a route with that name, which the
        // await conditions rely on.
        for (MediaRouter.RouteInfo route : BaseMusicApplication.getTracker().getRoutes()) {
            if (route.getName().equals(name)) {
                return route;
            }
        }
        return null;
    }

    @Test
    public void listsThisPhoneRenderersCastDevicesAndSavedOnesAndSelectsOne() throws Exception {
        // Mode 0 lists every kind of device: the phone itself, UPnP renderers, Cast devices and
        // saved routes.
        SelectOutputDeviceActivity activity = open(0);
        // The phone's row and the saved rows are checked only after both discovered devices show
        // up.
        await(() -> row(activity, "Kitchen Speaker") != null && row(activity, "Living Room speaker") != null);

        assertNotNull(row(activity, "This Device"));
        // The renderer's description is the registry's display string for its UDN.
        assertEquals(binder.getRegistry().getDevice(new UDN(renderer.getUdn()), false).getDisplayString(),
                text(row(activity, "Kitchen Speaker"), R.id.list_item_media_route_description));
        assertNull(text(row(activity, "Living Room speaker"), R.id.list_item_media_route_description));
        // Attic was saved in setUp but no device answers for it; with Wi-Fi up it reads "Offline"
        // (without Wi-Fi it reads "Unreachable").
        assertEquals("Offline", text(row(activity, "Attic"), R.id.list_item_media_route_description));
        // The message area stays hidden while Wi-Fi is connected.
        assertEquals(View.GONE, activity.findViewById(R.id.select_output_device_message_layout).getVisibility());

        tap(activity, "Living Room speaker");

        // The Cast route id is not fixed, so it is read from the tracker by name.
        String cast = route("Living Room speaker").getId();
        assertEquals(cast, RouteUtil.getSelectedRouteId(context));
        // A Cast device chosen from mode 0 is saved with the device type "cca1".
        assertEquals("cca1", RouteUtil.loadRoutes(context).get(cast).getDeviceType());
        assertEquals(cast, BaseMusicApplication.getTracker().getSelectedRoute().getId());
        assertTrue(VideoCastManager.getInstance().isConnected());
        // In mode 0, choosing a device closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRendererThatWentAwayShowsOfflineAndCanBeRemoved() throws Exception {
        // The renderer is saved and selected before the screen opens, so its row exists as a saved
        // route and turns live once discovery finds it.
        RouteUtil.saveRoute(context, new RouteRecord(rendererRoute, "Kitchen Speaker", "upnp-avtransport"));
        RouteUtil.setSelectedRouteId(context, rendererRoute);
        SelectOutputDeviceActivity activity = open(0);
        // Waits until discovery replaces the saved row's description with something other than
        // "Offline".
        await(() -> row(activity, "Kitchen Speaker") != null
                && text(row(activity, "Kitchen Speaker"), R.id.list_item_media_route_description) != null
                && !"Offline".equals(text(row(activity, "Kitchen Speaker"), R.id.list_item_media_route_description)));
        // A device that is on the network has no clear button.
        assertEquals(View.GONE, row(activity, "Kitchen Speaker").findViewById(R.id.list_item_media_route_clear).getVisibility());

        // Removing the device from the registry makes it look as if it left the network.
        binder.getRegistry().removeDevice(new UDN(renderer.getUdn()));
        await(() -> "Offline".equals(text(row(activity, "Kitchen Speaker"), R.id.list_item_media_route_description)));

        View gone = row(activity, "Kitchen Speaker");
        assertEquals(View.VISIBLE, gone.findViewById(R.id.list_item_media_route_clear).getVisibility());
        // Clearing removes the row and the saved record, and because this route was the selected
        // one, the selection also moves.
        gone.findViewById(R.id.list_item_media_route_clear).performClick();

        assertNull(row(activity, "Kitchen Speaker"));
        assertFalse(RouteUtil.loadRoutes(context).containsKey(rendererRoute));
        // The selection goes back to this phone.
        assertEquals(BaseMusicApplication.getTracker().getDefaultRoute().getId(), RouteUtil.getSelectedRouteId(context));
    }

    @Test
    public void aRendererRowOpensItsSettings() throws Exception {
        SelectOutputDeviceActivity activity = open(0);
        await(() -> row(activity, "Kitchen Speaker") != null);
        // The manage button is shown on renderer rows and hidden on the phone's own row.
        View manage = row(activity, "Kitchen Speaker").findViewById(R.id.list_item_media_route_manage);
        assertEquals(View.VISIBLE, manage.getVisibility());
        assertEquals(View.GONE, row(activity, "This Device").findViewById(R.id.list_item_media_route_manage).getVisibility());

        manage.performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpnpPlaybackDeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the renderer's route id ("UPNP:" plus its UDN) as
        // KEY_DEVICE_ID.
        assertEquals(rendererRoute, settings.getStringExtra("KEY_DEVICE_ID"));
        // Stored so that its settings screen can name it
        assertEquals("Kitchen Speaker", RouteUtil.loadRoutes(context).get(rendererRoute).getDisplayName());

        // The UPnP renderers to configure: a tap opens the settings.
        screen.pause().stop().destroy();
        // Mode 2 lists only UPnP renderers, and a tap opens that renderer's settings instead of
        // selecting it.
        SelectOutputDeviceActivity configure = open(2);
        await(() -> row(configure, "Kitchen Speaker") != null);
        assertNull(row(configure, "This Device"));
        assertNull(row(configure, "Living Room speaker"));
        tap(configure, "Kitchen Speaker");
        settings = shadowOf(configure).getNextStartedActivity();
        assertEquals(rendererRoute, settings.getStringExtra("KEY_DEVICE_ID"));
        // Because mode 2 only configures, no route gets selected.
        assertNull(RouteUtil.getSelectedRouteId(context));
    }

    @Test
    public void refreshAndTheWifiCheck() throws Exception {
        // Wi-Fi is off before opening, so the first layout already shows the no-network message.
        wifi(false);
        SelectOutputDeviceActivity activity = open(0);
        View message = activity.findViewById(R.id.select_output_device_message_layout);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.zmp_no_local_network_connection),
                ((TextView) activity.findViewById(R.id.select_output_device_message_text)).getText().toString());
        // Without a network, the saved Attic route reads "Unreachable" instead of "Offline".
        assertEquals("Unreachable", text(row(activity, "Attic"), R.id.list_item_media_route_description));

        wifi(true);
        // The sticky Wi-Fi state broadcast is what makes the open screen check connectivity again.
        context.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await(() -> message.getVisibility() == View.GONE);
        assertEquals("Offline", text(row(activity, "Attic"), R.id.list_item_media_route_description));

        View help = activity.findViewById(R.id.select_output_device_help_button);
        // Two refreshes in a row: the first hides the help button and the second shows it again.
        activity.onRefreshUIClicked(null);
        assertEquals(View.GONE, help.getVisibility());
        activity.onRefreshUIClicked(null);
        assertEquals(View.VISIBLE, help.getVisibility());
        // The list fills again after a refresh.
        await(() -> row(activity, "Kitchen Speaker") != null && row(activity, "This Device") != null);
    }

    @Test
    public void configuringACastDeviceStoresItsModelAndSelectsIt() throws Exception {
        // Mode 1 lists only Cast devices.
        SelectOutputDeviceActivity activity = open(1);
        await(() -> route("Living Room speaker") != null && row(activity, "Living Room speaker") != null);
        String cast = route("Living Room speaker").getId();
        // Set up as a first-generation Chromecast before
        RouteUtil.saveRoute(context, new RouteRecord(cast, "Living Room speaker", "ccv1"));
        // The refresh makes the list pick up the "ccv1" record saved just above.
        activity.onRefreshUIClicked(null);
        await(() -> row(activity, "Living Room speaker") != null);
        assertNull(row(activity, "This Device"));
        assertNull(row(activity, "Kitchen Speaker"));

        tap(activity, "Living Room speaker");
        // In mode 1 a tap opens a model-picker dialog under the tag "selectcastdevicetype" instead
        // of selecting the device at once.
        DialogFragment models = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("selectcastdevicetype");
        // The second row replaces the saved "ccv1" with "ccv2".
        models.getDialog().findViewById(R.id.select_cast_device_row2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ccv2", RouteUtil.loadRoutes(context).get(cast).getDeviceType());
        assertEquals(cast, RouteUtil.getSelectedRouteId(context));
        assertEquals(cast, BaseMusicApplication.getTracker().getSelectedRoute().getId());
        // Unlike mode 0, configuring leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theSelectedCastDeviceConnectsAndDisconnects() throws Exception {
        SelectOutputDeviceActivity activity = open(0);
        await(() -> row(activity, "Living Room speaker") != null);
        // The first screen only selects and connects the Cast device; a fresh screen then shows
        // its connection state.
        tap(activity, "Living Room speaker");
        screen.pause().stop().destroy();

        SelectOutputDeviceActivity again = open(0);
        await(() -> row(again, "Living Room speaker") != null);
        View cast = row(again, "Living Room speaker");
        // The summary gives the connection state and the queue length, which is 0 because this
        // test queues nothing.
        assertEquals("Connected, Queued songs: 0", text(cast, R.id.list_item_media_route_status_summary));
        Button button = cast.findViewById(R.id.list_item_media_route_connect_button);
        assertEquals("Disconnect", button.getText().toString());

        button.performClick();
        await(() -> "Not connected".equals(text(row(again, "Living Room speaker"), R.id.list_item_media_route_status_summary)));
        assertFalse(VideoCastManager.getInstance().isConnected());
        // row() builds new views, so the button is fetched again to read the text that follows the
        // disconnect.
        button = row(again, "Living Room speaker").findViewById(R.id.list_item_media_route_connect_button);
        assertEquals("Connect", button.getText().toString());

        button.performClick();
        // Waits for the Cast manager first and then for the row, since the row's text may change
        // after the connection is made.
        await(() -> VideoCastManager.getInstance().isConnected());
        await(() -> text(row(again, "Living Room speaker"), R.id.list_item_media_route_status_summary).startsWith("Connected"));
    }
}
