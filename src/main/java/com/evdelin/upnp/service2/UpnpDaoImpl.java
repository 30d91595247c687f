/*
 * Implements RendererController without any network access: every lookup returns null, an empty
 * string, false or an empty result, and only loadFromLibrary returns content. That content is a
 * fixed three-level tree keyed by container id, running from the root "0" through an albums
 * container to one album holding one FLAC track. buildResult wraps each node in a one-column row.
 * The constructor only logs and no state is kept, so every call builds new objects.
 */
package com.evdelin.upnp.service2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector;
import com.evdelin.cache.window.Row;
import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.Album;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.LibrarySettings;
import com.evdelin.util2.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;

/**
 * Fake renderer controller returning fixed test data.
 */
public class UpnpDaoImpl implements RendererController
{
	public static final String TAG = "i";

	public UpnpDaoImpl(Context appContext)
	{
		Logger2.verbose(TAG, "UpnpDaoImpl - constructor");
	}

	@Override
	public AndroidUpnpService getUpnpService()
	{
		// Returns null, as do getServiceType and getServiceTypeHeader, so callers must cope with
		// null.
		return null;
	}

	@Override
	public ServiceType getServiceType()
	{
		return null;
	}

	@Override
	public ServiceTypeHeader getServiceTypeHeader()
	{
		return null;
	}

	@Override
	public Device discoverDevice(DeviceId deviceId) throws UpnpServiceDao.NoSuchDeviceException
	{
		// Returns null without throwing NoSuchDeviceException.
		return null;
	}

	@Override
	public String getDisplayName(DeviceId deviceId)
	{
		// Uses the same "modelName=" prefix that DeviceCapabilities.getModelDescription produces.
		return "modelName=Fake";
	}

	@Override
	public String getRenderedName(DeviceId deviceId)
	{
		String modelDescription = "Fake";
		return modelDescription;
	}

	@Override
	public String getNextUri(DeviceId deviceId) throws UpnpServiceDao.UpnpDaoException
	{
		return "";
	}

	@Override
	public String getCurrentUri(DeviceId deviceId) throws UpnpServiceDao.UpnpDaoException
	{
		return "";
	}

	@Override
	public ContainerRefs getMediaLibrary(DeviceId deviceId)
	{
		return new ContainerRefs();
	}

	@Override
	public boolean isDiscovered(DeviceId deviceId)
	{
		// Reports no device as discovered.
		return false;
	}

	@Override
	public PlaybackResult load(DeviceId deviceId, String url, int offset, int limit) throws UpnpServiceDao.UpnpDaoException
	{
		// Empty rows with a total of zero; offset and limit are ignored, as in the other queue and
		// load methods.
		Row[] elements = new Row[0];
		return new PlaybackResult(elements, 0);
	}

	@Override
	public PlaybackResult loadWithOptions(DeviceId deviceId, String url, int offset, int limit, boolean shuffle, QueryOptions queryOptions) throws UpnpServiceDao.UpnpDaoException
	{
		Row[] elements = new Row[0];
		return new PlaybackResult(elements, 0);
	}

	@Override
	public PlaybackResult queue(DeviceId deviceId, String url, int offset, int limit, boolean shuffle, QueryOptions queryOptions) throws UpnpServiceDao.UpnpDaoException
	{
		Row[] elements = new Row[0];
		return new PlaybackResult(elements, 0);
	}

	@Override
	public PlaybackResult enqueue(DeviceId deviceId, String url, int offset, int limit, boolean shuffle, QueryOptions queryOptions) throws UpnpServiceDao.UpnpDaoException
	{
		Row[] elements = new Row[0];
		return new PlaybackResult(elements, 0);
	}

	@Override
	public PlaybackResult loadFromLibrary(DeviceId deviceId, String containerId, int sortIndex, int rowOffset, boolean shuffle, QueryOptions queryOptions, LibrarySettings librarySettings) throws UpnpServiceDao.UpnpDaoException
	{
		List<MediaNode> nodes = new ArrayList<>();
		// The root id "0" yields three containers. Of their ids only "FAKE_ALBUMS" is matched
		// below, so opening the artists or genres entry gives an empty result.
		if (TextUtils.equals(containerId, "0"))
		{
			// Root
			ContainerEntryImpl albums = new ContainerEntryImpl(deviceId, "FAKE_ALBUMS", 3, "Albums");
			ContainerEntryImpl artists = new ContainerEntryImpl(deviceId, "FAKE_ARTISTS", 5, "Artists");
			ContainerEntryImpl genres = new ContainerEntryImpl(deviceId, "FAKE_GENRES", 7, "Genres");
			nodes.add(albums);
			nodes.add(artists);
			nodes.add(genres);
		}
		else if (TextUtils.equals(containerId, "FAKE_ALBUMS"))
		{
			// Albums container
			Album albumTrack = new Album(deviceId, "FAKE_ALBUM/1", "Dust On My Shoes");
			albumTrack.setPlaybackKey("Mick Thomas");
			albumTrack.setArtLargeUri(new UriEntry(Uri.parse("http://192.168.1.7:8200/AlbumArt/114-3288.jpg"), false));
			albumTrack.setArtSmallUri(new UriEntry(Uri.parse("http://192.168.1.7:8200/AlbumArt/114-3288.jpg"), false));
			nodes.add(albumTrack);
		}
		else if (TextUtils.equals(containerId, "FAKE_ALBUM/1"))
		{
			// Actual album
			AudioEntryImpl audioTrack = new AudioEntryImpl(deviceId, "FAKE_ALBUM/1/1", "As Far as the Eye Can See");
			audioTrack.setPlaybackKey("Mick Thomas");
			audioTrack.setAlbum("Dust On My Shoes");
			// A single source with FLAC container and codec, 16-bit depth and a 44.1 kHz sample
			// rate, with range requests marked as supported.
			AudioTrack source = new AudioTrack(
					new UriEntry(Uri.parse("http://192.168.1.7:8200/MediaItems/3288.flac"), false),
					"audio/x-flac");
			source.setContainerStatus(FormatDetector.FileFormat.FLAC);
			source.setEncoding(FormatDetector.Codec.FLAC);
			source.setRangeSupported(true);
			source.setSampleRateInfo(FormatDetector.SampleRate.SR_44100);
			source.setBitDepthInfo(FormatDetector.BitDepth.SS_16);
			CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<>();
			tracks.add(source);
			audioTrack.setChildren(tracks);
			// Marks the entry's resource as resolved with status OK, using this source.
			audioTrack.updateResource(source, MediaItem.ResolveStatus.OK, null, null);
			audioTrack.setArtLargeUri(new UriEntry(Uri.parse("http://192.168.1.7:8200/AlbumArt/114-3288.jpg"), false));
			audioTrack.setArtSmallUri(new UriEntry(Uri.parse("http://192.168.1.7:8200/AlbumArt/114-3288.jpg"), false));
			nodes.add(audioTrack);
		}

		// Unknown ids reach here with an empty list; sortIndex, rowOffset, shuffle, the query
		// options and the library settings are never read.
		return buildResult(nodes);
	}

	/**
	 * Wraps the nodes in order, one node per single-column row at column 0, and reports the row
	 * count as the total.
	 */
	private PlaybackResult buildResult(List<MediaNode> nodes)
	{
		Row[] cacheItems = new Row[nodes.size()];
		int index = 0;
		for (MediaNode node : nodes)
		{
			if (!(node instanceof ContainerEntry) && !(node instanceof MediaItem))
			{
				// Reports the unexpected type but still stores the node.
				BaseApplication.assertFail(); // should be audio or container
			}
			Row cacheItem = new Row(1);
			cacheItem.setValue(0, node);
			cacheItems[index] = cacheItem;
			index++;
		}

		return new PlaybackResult(cacheItems, cacheItems.length);
	}

	@Override
	public PlaybackResult queueFromLibrary(DeviceId deviceId, String sourcePath, int sortIndex, int trackOffset, boolean autoChange, QueryOptions previousQueryOptions, LibrarySettings settings) throws UpnpServiceDao.UpnpDaoException
	{
		Row[] elements = new Row[0];
		return new PlaybackResult(elements, 0);
	}

	@Override
	public PlaybackResult playQueue(DeviceId deviceId) throws UpnpServiceDao.UpnpDaoException
	{
		Row[] elements = new Row[0];
		return new PlaybackResult(elements, 0);
	}
}
