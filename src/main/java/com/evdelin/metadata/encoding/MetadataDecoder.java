/*
 * Turns a FlatBuffers Container2 frame back into a media node. decode reads the root frame,
 * switches on its kind byte and passes the payload to one to* method per kind. Each to* method
 * builds an ItemHeader from the shared Metadata table through createItemHeader. Entry, summary and
 * container nodes wrap it in a FrameContext together with a Marker. Media items wrap it in a
 * TrackPair together with a Library. The apply* methods then copy the remaining header fields,
 * media resources and child tracks onto the new object; malformed input calls assertFail and
 * returns null.
 */
package com.evdelin.metadata.encoding;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.http.UriEntry;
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
import com.evdelin.h.f.a.records.Placeholder;
import com.evdelin.h.f.a.records.Playlist;
import com.evdelin.h.f.a.records.RecordTable;
import com.evdelin.h.f.a.records.Section;
import com.evdelin.h.f.a.records.Tag;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.ContainerEntry.ContainerType;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SearchContainer;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.MediaContainer;
import com.evdelin.media.model2.MediaEntry;
import com.evdelin.media.model2.BaseMediaResource;
import com.evdelin.media.model2.ServiceId;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FlatBuffers gateway for translating between binary metadata and in-memory Interface objects.
 */
public class MetadataDecoder
{
  // Header values of the last decoded buffer, recorded in debug builds only
  public static short flags;
  /**
   * Like flags, this field is written only by decode. flags takes getVersion() and this field
   * takes getFlags(). Every debug-build decode overwrites both, so they describe only the most
   * recent call on any thread.
   */
  public static int length;

  /**
   * Converts the {@link Container2} represented in <code>buffer</code> back into an
   * object representation. The object will be one of {@link SearchSummary},
   * {@link SearchContainer}, {@link ContainerEntry}, {@link AudioEntry}, {@link MediaItem},
   * or null if the buffer could not be decoded.
   */
  public static MediaNode decode(ByteBuffer buffer)
  {
    try
    {
      // getRootAsContainer reads the root offset at the buffer's current position. Fields are read
      // lazily, so malformed data shows up as exceptions in later getters, which the catch below
      // handles.
      Container2 frame = Container2.getRootAsContainer(buffer);
      if (BaseApplication.isDebugBuild())
      {
        flags = frame.getVersion();
        length = frame.getFlags();
      }
      // Kind values match the byte each MetadataEncoder write method passes: 1 Catalog, 3 Album, 4
      // Artist, 5 Group, 6 Playlist. The encoder never emits kind 2.
      switch (frame.getKind())
      {
        case 1:
          return toTrack((Catalog) frame.getPayload(new Catalog()));

        case 2:
          return toPlaylist((Placeholder) frame.getPayload(new Placeholder()));

        case 3:
          return toArtwork((Album) frame.getPayload(new Album()));

        case 4:
          return toChapter((Artist) frame.getPayload(new Artist()));

        case 5:
          return toAudio((Group) frame.getPayload(new Group()));

        case 6:
          return toMovie((Playlist) frame.getPayload(new Playlist()));
      }
    } catch (Exception e)
    {
      // Any exception raised while reading ends here. That includes an out-of-range enum index in
      // applyMediaDetails. In debug builds it becomes an Error, and in other builds the result is
      // null.
      if (BaseApplication.isDebugBuild()) throw new Error(e);
      return null;
    }
    // Reached only for a kind outside 1 to 6.
    BaseApplication.assertFail();
    return null;
  }

  private static ContainerEntry toTrack(Catalog frame)
  {
    if (frame == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    // A null Metadata table makes createItemHeader assert, so createFrameContext returns null and
    // no node is built.
    FrameContext context = createFrameContext(frame.getMetadata(), frame.getMarker());
    if (context == null) return null;

    // sampleFormat is the ContainerType recovered from the Marker position, and bitRate is the
    // header's Year slot.
    ContainerEntryImpl object = new ContainerEntryImpl(context.header.mediaType,
        context.sampleFormat, context.header.codecName, context.header.bitRate, context.header.mimeName);
    applyFrameInfo(object, context);
    return object;
  }

  private static ContainerEntry toPlaylist(Placeholder frame)
  {
    // This record type is not decoded
    BaseApplication.assertFail();
    return null;
  }

  /**
   * Shared by the three FrameContext builders. The Marker's enabled flag and label come from
   * MetadataEncoder.writeTrack's isExpandable and getFilterText. The common Metadata fields are
   * copied last.
   */
  private static void applyFrameInfo(ContainerEntryImpl object, FrameContext context)
  {
    object.setExpandable(context.frameInfo.isEnabled());
    object.setFilterText(context.frameInfo.getLabel());
    applyHeaderFields(object, context.header.frame);
  }

  /**
   * Used for both Group and Playlist payloads. Resources are appended to the object's existing
   * list, while children are replaced by a new list. Entries that lack a required string or whose
   * URI does not parse are skipped rather than failing the decode.
   */
  private static void applyMediaDetails(MediaContainer object, TrackPair trackPair)
  {
    applyHeaderFields(object, trackPair.header.frame);

    // Append media entries
    int n = trackPair.info.getSectionCount();
    for (int i = 0; i < n; i++)
    {
      Item2 item = trackPair.info.getSection(i);
      if (item == null) continue;

      RecordTable entry = item.getEntry();
      if (entry == null) continue;

      String path = entry.getUrl();
      String mime = entry.getTitle();
      UriEntry uriEntry = UriEntry.parse(entry.getSubtitle());
      // A resource needs a path, a MIME type and a parseable URI. Losing any one of them drops
      // only this entry.
      if (path == null || mime == null || uriEntry == null) continue;

      BaseMediaResource resource = new BaseMediaResource(uriEntry, path, mime);
      resource.setOffset(entry.getTimeMillis());

      object.getMediaResources().add(resource);
    }

    // Append child tracks
    CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<>();
    n = trackPair.info.getTrackCount();
    for (int i = 0; i < n; i++)
    {
      Section section = trackPair.info.getTrack(i);
      if (section == null) continue;

      RecordTable trackInfo = section.getFirstItem();
      AudioFormat trackDetails = section.getSecondItem();
      if (trackInfo == null || trackDetails == null) continue;

      String path = trackInfo.getUrl();
      UriEntry uriEntry = UriEntry.parse(trackInfo.getSubtitle());

      // Retrieve integer enums from flatbuffer and find values
      Track.MetadataStatus metadataStatus = Track.MetadataStatus.VALUES[trackDetails.getChannels()];
      // Read by slot position rather than getter name. This slot holds
      // getDecodeStatus().ordinal(), the next holds getContainerStatus().ordinal(), and
      // getBitDepth carries the encoding ordinal.
      FileFormat decodeStatus = FileFormat.fromIndex(trackDetails.getQualityRank());
      FileFormat containerStatus = FileFormat.fromIndex(trackDetails.getSampleRate());
      Codec encoding = Codec.fromIndex(trackDetails.getBitDepth());
      BitDepth bitDepthInfo = BitDepth.VALUES[trackDetails.getBlockSize()];
      SampleRate sampleRateInfo = SampleRate.VALUES[trackDetails.getFrameCount()];

      if (path == null || uriEntry == null) continue;

      AudioTrack item = new AudioTrack(uriEntry, path);
      item.setOffset(trackInfo.getTimeMillis());
      item.setMetadataStatus(metadataStatus);
      item.setDecodeStatus(decodeStatus);
      item.setContainerStatus(containerStatus);
      item.setEncoding(encoding);
      item.setBitDepthInfo(bitDepthInfo);
      item.setSampleRateInfo(sampleRateInfo);
      // Receives the value the encoder stored from getRawChannels().
      item.setChannels(trackDetails.getCodecLevel());
      item.setRangeSupported(trackDetails.isLossless());
      item.setFourthField(trackDetails.getCodecName());
      item.setBitrate(trackDetails.getBitrateMode());
      item.setByteSize(trackDetails.getDurationTicks());

      // MP3 and AAC-in-MP4 tracks only get partial metadata status
      if (containerStatus == FileFormat.MP3 ||
          containerStatus == FileFormat.MP4 && encoding == Codec.AAC)
      {
        // The condition groups as MP3 or (MP4 and AAC), because && binds tighter than ||. For
        // example, an MP4 track with a non-AAC codec keeps its stored status. For a matching
        // track, this replaces whatever status was decoded above.
        item.setMetadataStatus(Track.MetadataStatus.PARTIAL);
      }
      tracks.add(item);
    }
    // Replaces any existing children, even with an empty list when the Library holds no tracks.
    object.setChildren(tracks);
  }

  private static SearchSummary toArtwork(Album frame)
  {
    if (frame == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    FrameContext context = createFrameContext(frame.getMetadata(), frame.getMarker());
    if (context == null) return null;

    // Fully qualified because the simple name Track already refers to the imported
    // media.model.Track. The object is returned as a SearchSummary.
    com.evdelin.media.model2.Track object = new com.evdelin.media.model2.Track(context.header.mediaType, context.header.codecName,
        context.header.mimeName);
    applyFrameInfo(object, context);

    // The Tag is optional; without it artist, album and track number stay unset. It holds what
    // MetadataEncoder.writePicture stored: summary title, summary detail and result count.
    Tag tag = frame.getTag();
    if (tag != null)
    {
      object.setArtist(tag.getKey());
      object.setAlbum(tag.getValue());
      object.setTrackNumber(tag.getWeight());
    }

    return object;
  }

  private static SearchContainer toChapter(Artist frame)
  {
    if (frame == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    FrameContext context = createFrameContext(frame.getMetadata(), frame.getMarker());
    if (context == null) return null;

    // Fully qualified because Playlist here already names the imported FlatBuffers record.
    com.evdelin.media.model2.Playlist object = new com.evdelin.media.model2.Playlist(context.header.mediaType, context.header.codecName,
        context.header.mimeName);
    applyFrameInfo(object, context);
    return object;
  }

  private static MediaItem toAudio(Group frame)
  {
    if (frame == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    // Group keeps its Library under getItems(), while the Playlist record uses getCatalog(). Both
    // go through createTrackPair.
    TrackPair trackPair = createTrackPair(frame.getMetadata(), frame.getItems());
    if (trackPair == null) return null;

    // Only this media-item type takes bitRate; AudioEntryImpl below is built without it.
    MediaContainer object = new MediaContainer(trackPair.header.mediaType,
        trackPair.header.codecName, trackPair.header.bitRate,
        trackPair.header.mimeName);
    applyMediaDetails(object, trackPair);
    return object;
  }

  private static MediaItem toMovie(Playlist frame)
  {
    if (frame == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    TrackPair trackPair = createTrackPair(frame.getMetadata(), frame.getCatalog());
    if (trackPair == null) return null;

    // The Header is mandatory for this kind, and without it the whole node is dropped.
    Header header = frame.getHeader();
    if (header == null)
    {
      BaseApplication.assertFail();
      return null;
    }

    AudioEntryImpl object = new AudioEntryImpl(trackPair.header.mediaType,
        trackPair.header.codecName, trackPair.header.mimeName);
    applyExtendedInfo(object, trackPair, header);
    return object;
  }

  /**
   * Copies each Header field onto the AudioEntryImpl after the shared media details. The Header is
   * the table MetadataEncoder.writeMovie builds, and absent string slots come back as null.
   */
  private static void applyExtendedInfo(AudioEntryImpl object, TrackPair trackPair,
      Header header)
  {
    applyMediaDetails(object, trackPair);
    object.setSizeBytes(header.getStartTime());
    object.setModifiedTime(header.getEndTime());
    object.setAlbum(header.getTitle());
    object.setTitle2(header.getArtistName());
    object.setMediaClass(header.getAlbumName());
    object.setSortKey(header.getTrackNumber());
    object.setExplicit(header.isExplicit());
    object.setCreator(header.getGenre());
    object.setDescription2(header.getComment());
    object.setComposer2(header.getLanguage());
    object.setSubtitle2(header.getCopyright());
  }

  /**
   * createItemHeader does the Metadata null check. The Marker position is then reduced to a valid
   * ContainerType.
   */
  private static FrameContext createFrameContext(Metadata frame, Marker frameInfo)
  {
    ItemHeader header = createItemHeader(frame);
    if (header == null) return null;

    // Clamp the stored position to a valid container type
    int i = Math.max(0, Math.min(frameInfo.getPosition(), ContainerType.VALUES.length - 1));
    // For example, with five ContainerType values a stored position of 7 becomes 4 and -2 becomes
    // 0. A corrupted position therefore picks an edge value instead of throwing.
    ContainerType sampleFormat = ContainerType.VALUES[i];
    return new FrameContext(header, frameInfo, sampleFormat);
  }

  /**
   * Unlike createFrameContext, this checks both tables itself. The Library stays unread until
   * applyMediaDetails walks it.
   */
  private static TrackPair createTrackPair(Metadata frame, Library itemIndex)
  {
    if (frame == null || itemIndex == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    ItemHeader header = createItemHeader(frame);
    if (header == null) return null;
    return new TrackPair(header, itemIndex);
  }

  /**
   * Slots follow MetadataEncoder.writeBaseFields: Title carries getDeviceId(), Subtitle getInternalId(),
   * Artist getTitle() and Year getEntityType(). Title and Subtitle are mandatory. A missing Artist is
   * asserted but replaced with "?" so the node still decodes.
   */
  private static ItemHeader createItemHeader(Metadata itemCore)
  {
    if (itemCore == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    // Must parse the Title string the encoder wrote from getDeviceId().toString(); a parse failure
    // drops the node.
    ServiceId mediaType = ServiceId.parse(itemCore.getTitle());
    if (mediaType == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    String codecName = itemCore.getSubtitle();
    if (codecName == null)
    {
      BaseApplication.assertFail();
      return null;
    }
    String mimeName = itemCore.getArtist();
    if (mimeName == null)
    {
      BaseApplication.assertFail();
      mimeName = "?";
    }
    return new ItemHeader(itemCore, mediaType, codecName, itemCore.getYear(), mimeName);
  }

  /**
   * Reads back the optional slots of writeBaseFields. Album holds getLabel(), Composer holds
   * getKey(), and Publisher, Isrc and Barcode hold the three art URIs. Compilation holds the
   * missing-metadata flag, Notes the parent path and Lyrics getDisplayName().
   */
  private static void applyHeaderFields(MediaEntry object, Metadata itemCore)
  {
    object.setSubtitle(itemCore.getAlbum());
    object.setComposer(itemCore.getComposer());
    object.setArtSmallUri(UriEntry.parse(itemCore.getPublisher()));
    object.setArtRemoteSmallUri(UriEntry.parse(itemCore.getIsrc()));
    object.setArtLargeUri(UriEntry.parse(itemCore.getBarcode()));
    object.setMissingMetadata(itemCore.isCompilation());
    object.setParentPath(itemCore.getNotes());
    object.setDescription(itemCore.getLyrics());
  }

  /**
   * Pairs the header with the Library of resources and tracks, for Group and Playlist payloads.
   */
  private static class TrackPair
  {
    ItemHeader header;
    Library info;

    public TrackPair(ItemHeader header, Library info)
    {
      this.header = header;
      this.info = info;
    }
  }

  /**
   * Pairs the header with the Marker and its clamped ContainerType, for Catalog, Album and Artist
   * payloads.
   */
  private static class FrameContext
  {
    ItemHeader header;
    Marker frameInfo;
    ContainerType sampleFormat;

    public FrameContext(ItemHeader header, Marker frameInfo, ContainerType sampleFormat)
    {
      this.header = header;
      this.frameInfo = frameInfo;
      this.sampleFormat = sampleFormat;
    }
  }

  /**
   * bitRate holds the Year slot, which the encoder fills from getEntityType().
   */
  private static class ItemHeader
  {
    DeviceId mediaType;
    String codecName;
    Metadata frame;
    int bitRate;
    String mimeName;

    public ItemHeader(Metadata frame, DeviceId mediaType, String codecName, int bitRate,
        String mimeName)
    {
      this.mediaType = mediaType;
      this.codecName = codecName;
      this.frame = frame;
      this.bitRate = bitRate;
      this.mimeName = mimeName;
    }
  }
}
