/*
 * Serialises a media node into a finished FlatBuffers Container2 frame that MetadataDecoder.decode
 * reads back. encodeWithFlags picks a write method by the node's runtime type. Each write method
 * writes the shared Metadata table through writeBaseFields and adds kind-specific tables: Marker,
 * Tag, Library or Header. It then wraps them in a Container2 with the kind byte the decoder
 * switches on. FlatBuffers cannot nest table construction, so every string, vector and child table
 * is built before the table that refers to it starts. The options bits reach only writeCollection.
 */
package com.evdelin.metadata.encoding;

import com.evdelin.app.BaseApplication;
import com.evdelin.h.f.a.records.Album;
import com.evdelin.h.f.a.records.Artist;
import com.evdelin.h.f.a.records.AudioFormat;
import com.evdelin.h.f.a.records.Catalog;
import com.evdelin.h.f.a.records.Container2;
import com.evdelin.h.f.a.records.Group;
import com.evdelin.h.f.a.records.Header;
import com.evdelin.h.f.a.records.Item2;
import com.evdelin.h.f.a.records.Library;
import com.evdelin.h.f.a.records.Marker;
import com.evdelin.h.f.a.records.Metadata;
import com.evdelin.h.f.a.records.Playlist;
import com.evdelin.h.f.a.records.RecordTable;
import com.evdelin.h.f.a.records.Section;
import com.evdelin.h.f.a.records.Tag;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.MediaResource;
import com.evdelin.media.model.SearchContainer;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.media.model.Track;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * FlatBuffers gateway for translating between binary metadata and in-memory Interface objects.
 */
public class MetadataEncoder
{
  /**
   * Encodes with no options, so every child track is kept. nodePosition goes into the Container2
   * as the int that follows the constant short.
   */
  public static ByteBuffer encode(int nodePosition, MediaNode node)
  {
    return encodeWithFlags(nodePosition, node, 0L);
  }

  public static ByteBuffer encodeWithFlags(int nodePosition, MediaNode node,
      long options)
  {
    // A fresh builder is made per call; an initial capacity of 0 only means it grows as data is
    // added.
    FlatBufferBuilder builder = new FlatBufferBuilder(0);
    int offset = 0;
    // The first matching check wins, so a node implementing several of these interfaces is written
    // as the earliest one. Reordering this chain changes the kind byte such a node receives.
    if (node instanceof AudioEntry)
    {
      offset = writeStream(builder, nodePosition, (AudioEntry) node, options);

    } else if (node instanceof SearchSummary)
    {
      offset = writeVideoFrame(builder, nodePosition, (SearchSummary) node);

    } else if (node instanceof SearchContainer)
    {
      offset = writeImageFrame(builder, nodePosition, (SearchContainer) node);

    } else if (node instanceof ContainerEntry)
    {
      offset = writeAudioFrame(builder, nodePosition, (ContainerEntry) node);

    } else if (node instanceof MediaItem)
    {
      offset = writeChapters(builder, nodePosition, (MediaItem) node, options);

    } else
    {
      BaseApplication.assertFail();
    }
    // dataBuffer returns the backing buffer positioned at the start of the finished frame, which
    // is the position decode reads from.
    builder.finish(offset);
    return builder.dataBuffer();
  }

  private static int writeBaseFields(FlatBufferBuilder builder, MediaNode object)
  {
    // These three strings are written unconditionally. The decoder rejects a frame without Title
    // or Subtitle and substitutes "?" for a missing Artist.
    int parentOffset = builder.createString(object.getDeviceId().toString());
    int titleOffset = builder.createString(object.getInternalId());
    int libraryUriOffset = builder.createString(object.getTitle());

    String subtitle = object.getLabel();
    // Optional strings use offset 0, which the generated add calls treat as an absent field, so
    // the decoder reads null.
    int subtitleOffset = subtitle != null ? builder.createString(subtitle) : 0;

    String playerName = object.getKey();
    int playerOffset = playerName != null ? builder.createString(playerName) : 0;

    int thumbnailOffset = object.getArtSmallUri() != null ? builder.createString(
        object.getArtSmallUri().encode()) : 0;

    int imageOffset = object.getArtRemoteSmallUri() != null ? builder.createString(object.getArtRemoteSmallUri().encode()) : 0;
    int imageSmallOffset = object.getArtLargeUri() != null ? builder.createString(
        object.getArtLargeUri().encode()) : 0;

    int uriOffset = object.getParentPath() != null ? builder.createString(object.getParentPath()) : 0;
    int descriptionOffset = object.getDisplayName() != null ? builder.createString(
        object.getDisplayName()) : 0;

    // The table starts only after every string exists. Each slot chosen here is what
    // MetadataDecoder.createItemHeader and applyHeaderFields read back.
    Metadata.startMetadata(builder);
    Metadata.addTitle(builder, parentOffset);
    Metadata.addSubtitle(builder, titleOffset);
    Metadata.addYear(builder, object.getEntityType());
    Metadata.addArtist(builder, libraryUriOffset);
    Metadata.addAlbum(builder, subtitleOffset);
    Metadata.addComposer(builder, playerOffset);
    Metadata.addPublisher(builder, thumbnailOffset);
    Metadata.addIsrc(builder, imageOffset);
    Metadata.addBarcode(builder, imageSmallOffset);
    Metadata.addCompilation(builder, object.isMissingMetadata());
    Metadata.addNotes(builder, uriOffset);
    Metadata.addLyrics(builder, descriptionOffset);
    return Metadata.endMetadata(builder);
  }

  private static int writeTrack(FlatBufferBuilder builder, ContainerEntry object)
  {
    String filterText = object.getFilterText();
    int filterOffset = filterText != null ? builder.createString(filterText) : 0;

    // Stores the ContainerType ordinal, which the decoder clamps into range, along with the
    // expandable flag and the filter text.
    return Marker.createMarker(builder, object.getContainerType().ordinal(), object.isExpandable(),
        filterOffset);
  }

  private static int writePicture(FlatBufferBuilder builder, SearchSummary object)
  {
    int artistOffset = object.getSummaryTitle() != null ? builder.createString(object.getSummaryTitle()) : 0;
    int albumOffset = object.getSummaryDetail() != null ? builder.createString(object.getSummaryDetail()) : 0;
    // The result count goes into the Tag weight and comes back through setTrackNumber.
    return Tag.createTag(builder, artistOffset, albumOffset, object.getResultCount());
  }

  private static int writeAudioFrame(FlatBufferBuilder builder, int eventType,
      ContainerEntry object)
  {
    // Java evaluates arguments left to right, so the Metadata table and the Marker are finished
    // before Catalog starts, and Catalog is finished before Container2. Kind 1 is decoded by
    // toTrack.
    return Container2.createContainer(builder, (short) 1, eventType,
        (byte) 1, Catalog.createCatalog(builder,
            writeBaseFields(builder, object), writeTrack(builder, object)));
  }

  private static int writeVideoFrame(FlatBufferBuilder builder, int eventType,
      SearchSummary object)
  {
    // Kind 3 is decoded by toArtwork, which also reads the Tag built last here.
    return Container2.createContainer(builder, (short) 1, eventType,
        (byte) 3,
        Album.createAlbum(builder, writeBaseFields(builder, object),
            writeTrack(builder, object), writePicture(builder, object)));
  }

  private static int writeImageFrame(FlatBufferBuilder builder, int eventType,
      SearchContainer object)
  {
    // Kind 4 is decoded by toChapter.
    return Container2.createContainer(builder, (short) 1, eventType,
        (byte) 4,
        Artist.createArtist(builder, writeBaseFields(builder, object),
            writeTrack(builder, object)));
  }

  private static int writeLabel(FlatBufferBuilder builder, MediaResource object)
  {
    // A null resource asserts and yields offset 0. writeCollection checks for null before calling,
    // so this branch is not reached from there.
    if (object == null)
    {
      BaseApplication.assertFail();
      return 0;
    }

    // All three strings are required. The encoded URI is parsed back with UriEntry.parse, and the
    // decoder drops the entry if parsing fails.
    int pathOffset = builder.createString(object.getPath());
    int typeOffset = builder.createString(object.getMimeType());
    int imageOffset = builder.createString(object.getUriEntry().encode());
    return RecordTable.createRecord(builder, pathOffset, imageOffset, typeOffset,
        object.getLastModified());
  }

  /**
   * Enums are stored as ordinals that the decoder maps back through VALUES or fromIndex.
   * Reordering any of these enums therefore changes the meaning of existing buffers.
   */
  private static int writeItem(FlatBufferBuilder builder, Track object)
  {
    if (object == null)
    {
      BaseApplication.assertFail();
      return 0;
    }

    String codecName = object.getFourthField();
    int codecOffset = codecName != null ? builder.createString(codecName) : 0;

    return AudioFormat.createAudioFormat(builder, object.getMetadataStatus().ordinal(),
        object.getContainerStatus().ordinal(),
        object.getEncoding().ordinal(),
        object.getBitDepthInfo().ordinal(),
        object.getSampleRateInfo().ordinal(),
        object.getRawChannels(), object.isRangeSupported(),
        codecOffset, object.getBitrate(), object.getDecodeStatus().ordinal(),
        object.getByteSize());
  }

  private static int writeCollection(FlatBufferBuilder builder, MediaItem object, long options)
  {
    // Include media resources
    int[] frameResources = new int[object.getMediaResources().size()];
    // A null resource becomes a 0 entry in the vector, which the decoder skips as a null item.
    for (int i = 0; i < frameResources.length; i++)
    {
      MediaResource resource = object.getMediaResources().get(i);
      if (resource != null)
        frameResources[i] = Item2.createItem(builder, writeLabel(builder, resource));
      else frameResources[i] = 0;
    }

    // Include child tracks
    List<Track> childTracks = object.getResources();

    // Option bit 1 cuts the track list to the last track only
    if (childTracks != null && childTracks.size() > 1 && (options & 1L) == 1L)
    {
      // For example, three tracks with options 1 or 3 keep only the third. A list of one track is
      // unaffected, and only the lowest bit is tested.
      childTracks = Collections.singletonList(childTracks.get(childTracks.size() - 1));
    }

    int trackCount = childTracks == null ? 0 : childTracks.size();
    int[] frameTracks = new int[trackCount];
    if (trackCount > 0)
    {
      for (int i = 0; i < frameTracks.length; i++)
      {
        Track track = childTracks.get(i);
        // Each track is written twice: as a RecordTable through writeLabel, since a Track is
        // passed where a MediaResource is expected, and as an AudioFormat.
        if (track != null) frameTracks[i] = Section.createSection(builder,
            writeLabel(builder, track), writeItem(builder, track));
        else frameTracks[i] = 0;
      }
    }

    // Both vectors are created after all of their elements and before createLibrary starts its
    // table.
    return Library.createLibrary(builder,
        Library.createSectionsVector(builder, frameResources),
        Library.createTracksVector(builder, frameTracks));
  }

  /**
   * Every string here is optional. The Header also carries size, modified time, the explicit flag
   * and the sort key, which applyExtendedInfo copies back.
   */
  private static int writeMovie(FlatBufferBuilder builder, AudioEntry object)
  {
    int albumOffset = object.getAlbum() != null ? builder.createString(object.getAlbum()) : 0;
    int titleOffset = object.getTitle2() != null ? builder.createString(object.getTitle2()) : 0;
    int mediaClassOffset = object.getMediaClass() != null ? builder.createString(object.getMediaClass()) : 0;
    int creatorOffset = object.getCreator() != null ? builder.createString(object.getCreator()) : 0;
    int descriptionOffset = object.getDescription2() != null ? builder.createString(object.getDescription2()) : 0;
    int composerOffset = object.getComposer() != null ? builder.createString(object.getComposer()) : 0;
    int subtitleOffset = object.getSubtitle() != null ? builder.createString(object.getSubtitle()) : 0;

    return Header.createHeader(builder, object.getSizeBytes(), object.getModifiedTime(), albumOffset,
        titleOffset, mediaClassOffset, object.isExplicit(), creatorOffset, descriptionOffset,
        composerOffset, subtitleOffset, object.getSortKey());
  }

  private static int writeChapters(FlatBufferBuilder builder, int eventType,
      MediaItem object, long options)
  {
    // Kind 5 is decoded by toAudio into a MediaContainer.
    return Container2.createContainer(builder, (short) 1, eventType,
        (byte) 5,
        Group.createGroup(builder, writeBaseFields(builder, object),
            writeCollection(builder, object, options)));
  }

  private static int writeStream(FlatBufferBuilder builder, int eventType,
      AudioEntry object, long options)
  {
    // Kind 6 is decoded by toMovie, which requires the Header built last here.
    return Container2.createContainer(builder, (short) 1, eventType,
        (byte) 6, Playlist.createPlaylist(builder,
            writeBaseFields(builder, object), writeCollection(builder, object, options),
            writeMovie(builder, object)));
  }
}
