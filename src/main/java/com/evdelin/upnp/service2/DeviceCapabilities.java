/*
 * Caches, for one device, what a UPnP media server reports it can search and sort on, a guess at
 * the server's kind, and a small cache of browse containers. The search and sort sets are fetched
 * lazily by one GetSearchCapabilities or GetSortCapabilities action on first use, parsed into
 * lower-cased sets and kept for the object's lifetime. Every query method goes through
 * loadDeviceDetails or loadSortCapabilities first. Fetching the search capabilities also records
 * the server header and model name and then classifies the server, so getServerName,
 * getModelDescription and getServerType hold real values only after a search query has run.
 * Container lookups go through the media browser and are cached by container name.
 */
package com.evdelin.upnp.service2;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.upnp.action.GetSearchCapabilitiesAction;
import com.evdelin.upnp.action.GetSortCapabilitiesAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.protocol.sync.SendingAction;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.Service;

/**
 * Stores information about the sorting and searching capabilities of a device.
 */
public class DeviceCapabilities
{
	public final Map<String, Long> lastUpdated = new ConcurrentHashMap<>();
	/**
	 * Keyed by MediaLibraryPath.getName() of the id rather than the full id; only non-null lookups
	 * are stored.
	 */
	private final Map<String, ContainerEntry> browseCache = new HashMap<>();
	/**
	 * Holds at most one entry, under the key "tracks"; a null result is stored too, so it is not
	 * looked up again until clearTracks.
	 */
	private final Map<String, ContainerEntry> tracksCache = new HashMap<>();
	private final DeviceId deviceId;
	private volatile String searchCapabilities;
	/**
	 * Null means not yet fetched; after a successful fetch it is a possibly empty set, so an empty
	 * answer is not fetched again.
	 */
	private volatile Set<String> searchCapabilitySet;
	private volatile String sortCapabilities;
	private volatile Set<String> sortCapabilitySet;
	private volatile String serverName = "";
	private volatile String modelName = "";
	/**
	 * Set by detectServerType; 0 until then and whenever no pattern matches.
	 */
	private volatile int serverType;

	public DeviceCapabilities(DeviceId deviceId)
	{
		super();
		this.deviceId = deviceId;
	}

	/**
	 * Runs the search action only while searchCapabilitySet is null. A failing action throws
	 * before any field is written, so the next call tries again.
	 */
	private Set<String> loadDeviceDetails(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		if (searchCapabilitySet == null)
		{
			GetSearchCapabilitiesAction getSearch = new GetSearchCapabilitiesAction(
					service, upnpService.getControlPoint());
			ActionException ex = getSearch.execute();
			if (ex != null)
			{
				throw new UpnpServiceDao.ActionFailedException(ex);
			}

			HashSet<String> results = new HashSet<>();

			// Parse the response
			String rawSearchCapabilities = getSearch.getSearchCapabilities();
			// Null, empty or blank answers leave the set empty. Example: " dc:title, UPNP:Class "
			// becomes {"dc:title", "upnp:class"}.
			if (rawSearchCapabilities != null && !TextUtils.isEmpty(rawSearchCapabilities.trim()))
			{
				String[] capabilities = rawSearchCapabilities.split(",");
				if (capabilities != null && capabilities.length > 0)
				{
					for (String capability : capabilities)
					{
						results.add(capability.trim().toLowerCase(Locale.US));
					}
				}
			}

			// Try to parse the server header.
			SendingAction callback = getSearch.getCallback();
			if (callback != null)
			{
				UpnpHeaders headers = callback.getOutputMessage().getHeaders();
				if (headers != null)
				{
					// Reads the "server" header of the action's output message and keeps it
					// lower-cased; if it is absent, serverName keeps its previous value.
					String name = headers.getFirstHeader("server");
					if (name != null)
					{
						serverName = name.toLowerCase(Locale.US);
					}
				}
			}

			DeviceDetails deviceDetails = service.getDevice().getDetails();
			if (deviceDetails != null)
			{
				ModelDetails modelDetails = deviceDetails.getModelDetails();
				if (modelDetails != null)
				{
					String name = modelDetails.getModelName();
					if (name != null)
					{
						modelName = name;
					}
				}
			}

			// Must come after serverName and modelName are set, since the classification reads
			// both.
			detectServerType();

			// The set is published before the raw string; getSearchCapabilities reads the raw
			// string only after loadDeviceDetails has returned.
			searchCapabilitySet = results;
			searchCapabilities = rawSearchCapabilities;
		}
		return searchCapabilitySet;
	}

	public String getSearchCapabilities(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		loadDeviceDetails(upnpService, service);
		String result = searchCapabilities;
		if (result == null)
		{
			// A null raw answer is reported as the text "[NULL]" rather than null.
			result = "[NULL]";
		}
		return result;
	}

	public boolean hasSearchCapabilities(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		return loadDeviceDetails(upnpService, service).size() > 0;
	}

	public boolean supportsTitleSearch(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		Set<String> searchCapabilities = loadDeviceDetails(upnpService, service);
		// "*" means the server searches on every property, so it satisfies any request.
		return searchCapabilities.contains("*") ||
				searchCapabilities.contains("dc:title");
	}

	public boolean supportsClassSearch(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		Set<String> searchCapabilities = loadDeviceDetails(upnpService, service);
		return searchCapabilities.contains("*") ||
				searchCapabilities.contains("upnp:class");
	}

	public boolean supportsSearchCapability(AndroidUpnpService upnpService, Service service, String tag)
			throws UpnpServiceDao.ActionFailedException
	{
		Set<String> searchCapabilities = loadDeviceDetails(upnpService, service);
		// The tag is lower-cased to match the stored entries, so "DC:Creator" matches
		// "dc:creator".
		return searchCapabilities.contains("*") ||
				searchCapabilities.contains(tag.toLowerCase(Locale.US));
	}

	public ContainerEntry getContainer(UpnpMediaBrowser mediaBrowser, String containerId)
			throws UpnpServiceDao.UpnpDaoException
	{
		MediaLibraryPath mediaLibPath = MediaLibraryPath.fromFullPath(containerId);
		String key = mediaLibPath.getName();
		ContainerEntry container = browseCache.get(key);
		if (container == null)
		{
			container = mediaBrowser.findContainer(deviceId, containerId);
			if (container != null)
			{
				browseCache.put(key, container);
			}
		}
		return container;
	}

	public ContainerEntry getTracks(UpnpMediaBrowser mediaBrowser)
			throws UpnpServiceDao.UpnpDaoException
	{
		final String TRACKS_KEY = "tracks";
		// Uses containsKey rather than a null check, so a null tracks container is also
		// remembered.
		if (!tracksCache.containsKey(TRACKS_KEY))
		{
			ContainerEntry tracksContainer = findTracksContainer(mediaBrowser);
			tracksCache.put(TRACKS_KEY, tracksContainer);
		}
		return tracksCache.get(TRACKS_KEY);
	}

	private ContainerEntry findTracksContainer(UpnpMediaBrowser mediaBrowser)
			throws UpnpServiceDao.UpnpDaoException
	{
		ContainerEntry targetContainer = null;

		// Best case: the root container
		ContainerEntry rootTarget = getContainer(mediaBrowser, "0");
		if (rootTarget != null && rootTarget.isExpandable())
		{
			targetContainer = rootTarget;
		}
		else
		{
			// Fallback: try the "music" container, then the "albums" container
			MediaLibrary mediaLibrary = MediaLibraryStore.getDevice(mediaBrowser.getContext(), this.deviceId);
			if (mediaLibrary == null)
			{
				// With no stored library for this device, assertFail is called and null is
				// returned.
				BaseApplication.assertFail();
			}
			else
			{
				ContainerEntry parentOfAlbums = mediaBrowser.findContainerInLibrary(mediaLibrary, "music");
				// fallback on albums
				if (parentOfAlbums == null || !parentOfAlbums.isExpandable())
				{
					parentOfAlbums = mediaBrowser.findContainerInLibrary(mediaLibrary, "albums");
				}
				if (parentOfAlbums != null && parentOfAlbums.isExpandable())
				{
					targetContainer = parentOfAlbums;
				}
			}
		}

		return targetContainer;
	}

	public void clearTracks()
	{
		tracksCache.clear();
	}

	public Set<String> loadSortCapabilities(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		// Loaded once like the search set; a thrown ActionFailedException leaves sortCapabilitySet
		// null so a later call fetches again.
		if (sortCapabilitySet == null)
		{
			// Load the sort capabilities.
			String rawSortCapabilities = fetchSortCapabilities(upnpService, service);

			HashSet<String> result = new HashSet<>();
			if (rawSortCapabilities != null && !TextUtils.isEmpty(rawSortCapabilities.trim()))
			{
				String[] capabilities = rawSortCapabilities.split(",");
				if (capabilities != null && capabilities.length > 0)
				{
					for (String capability : capabilities)
					{
						result.add(capability.trim().toLowerCase(Locale.US));
					}
				}
			}

			sortCapabilitySet = result;
			sortCapabilities = rawSortCapabilities;
		}

		return sortCapabilitySet;
	}

	/**
	 * Protected so a subclass can supply the raw answer without running the action; an action
	 * error is thrown as ActionFailedException.
	 */
	protected String fetchSortCapabilities(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		GetSortCapabilitiesAction action = new GetSortCapabilitiesAction(
				service, upnpService.getControlPoint());
		ActionException ex = action.execute();
		if (ex != null)
		{
			throw new UpnpServiceDao.ActionFailedException(ex);
		}
		return action.getSortCapabilities();
	}

	public String getSortCapabilities(AndroidUpnpService upnpService, Service service)
			throws UpnpServiceDao.ActionFailedException
	{
		loadSortCapabilities(upnpService, service);
		String result = sortCapabilities;
		if (result == null)
		{
			result = "[NULL]";
		}
		return result;
	}

	public boolean supportsSortCapabilities(AndroidUpnpService upnpService, Service service,
	                                        String... tags)
			throws UpnpServiceDao.ActionFailedException
	{
		Set<String> sortCapabilities = loadSortCapabilities(upnpService, service);
		// Every tag must be listed. Unlike the search checks, "*" is not treated as a wildcard,
		// and an empty tags array yields true.
		for (String tag : tags)
		{
			if (!sortCapabilities.contains(tag.toLowerCase(Locale.US)))
			{
				return false;
			}
		}
		return true;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getModelDescription()
	{
		return "modelName=" + modelName;
	}

	public int getServerType()
	{
		return serverType;
	}

	private void detectServerType()
	{
		// Find the server type, based on well-known naming patterns.
		serverType = 0; // default to 'no type'

		// Model name patterns are checked before the server header, and the first match wins; the
		// numeric types are returned as they stand. Example: model "MinimServer 2" gives 2
		// whatever the header says.
		String friendlyName = modelName.toLowerCase(Locale.US);
		if (friendlyName.contains("minimserver"))
		{
			serverType = 2;
			return;
		}
		else if (friendlyName.contains("windows media player sharing"))
		{
			serverType = 3;
			return;
		}
		else if (friendlyName.contains("twonky") ||
				friendlyName.contains("pvconnect"))
		{
			serverType = 1;
			return;
		}

		// Try server header
		String friendlyServerName = serverName.toLowerCase(Locale.US);
		// The header checks include a leading space and a trailing slash, so " minidlna/" must
		// appear with a space before it and a slash after it.
		if (friendlyServerName.contains("twonky") ||
				friendlyServerName.contains("pvconnect"))
		{
			serverType = 1;
			return;
		}
		else if (friendlyServerName.contains(" minidlna/"))
		{
			serverType = 4;
			return;
		}
		else if (friendlyServerName.contains(" ums/"))
		{
			serverType = 5;
			return;
		}
	}
}
