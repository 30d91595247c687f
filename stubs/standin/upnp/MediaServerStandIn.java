/**
 * Stand-in device (not part of the app): a UPnP/DLNA media server for runs on this machine. Its
 * ContentDirectory serves the audio files of one folder: each sub-folder is a container (a music
 * album when it holds audio files, a storage folder otherwise), each audio file a music track whose
 * resource this device serves over HTTP, with byte ranges. Browse and Search answer with DIDL-Lite.
 * It listens on the loopback interface. Start it with {@link #main}.
 */
package standin.upnp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.MusicTrack;

/**
 * Builds an in-memory tree of the folder once, at construction. Each node's id is the size of the
 * map when it is added: the root is "0" with parent "-1", and the first child found is "1". Browse
 * and Search look nodes up by id, turn them into DIDL objects with toDidl, sort them and cut out
 * the requested page. The servlet finds a track node by the id at the end of its URL and streams
 * the file. The UDN is a name-based UUID of the folder's absolute path, so the same folder gives
 * the same UDN on every run. Files added after start are not seen.
 */
public class MediaServerStandIn {

    static final Map<String, String> AUDIO_TYPES = new LinkedHashMap<>();

    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("wav", "audio/wav");
        AUDIO_TYPES.put("aac", "audio/aac");
    }

    private final StandInConfiguration configuration = new StandInConfiguration();
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final UpnpServiceImpl upnpService;
    private final LocalDevice device;

    /**
     * Indexes the folder and starts the device.
     */
    public static MediaServerStandIn start(File folder, String friendlyName) throws Exception {
        return new MediaServerStandIn(folder, friendlyName);
    }

    private MediaServerStandIn(File folder, String friendlyName) throws Exception {
        index(folder, "0", "-1", friendlyName);
        configuration.container.addServlet("/media/*", new MediaServlet());

        LocalService<ContentDirectory> contentDirectory = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
        final ContentDirectory contentDirectoryImpl = new ContentDirectory();
        contentDirectory.setManager(new DefaultServiceManager<ContentDirectory>(contentDirectory, ContentDirectory.class) {
            @Override
            protected ContentDirectory createServiceInstance() {
                return contentDirectoryImpl;
            }
        });
        LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        final ProtocolInfos sourceInfos = new ProtocolInfos();
        for (String mimeType : AUDIO_TYPES.values()) {
            sourceInfos.add(new ProtocolInfo("http-get:*:" + mimeType + ":*"));
        }
        connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, ConnectionManagerService.class) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(sourceInfos, new ProtocolInfos());
            }
        });

        device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("media-server:" + folder.getAbsolutePath()).getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"),
                        new ModelDetails("Stand-in Media Server", "UPnP media server stand-in", "1")),
                new LocalService[]{contentDirectory, connectionManager});

        upnpService = new UpnpServiceImpl(configuration);
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
    }

    public String getUdn() {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    public URL getDescriptorUrl() throws IOException {
        return new URL("http://127.0.0.1:" + configuration.container.getPort()
                + configuration.getNamespace().getDescriptorPathString(device));
    }

    /**
     * The URL this device serves a track file at.
     */
    public String getMediaUrl(String objectId) {
        return "http://127.0.0.1:" + configuration.container.getPort() + "/media/" + objectId;
    }

    public void stop() {
        upnpService.shutdown();
    }

    /**
     * Usage: MediaServerStandIn FOLDER [NAME]. Prints the device's descriptor URL and serves until
     * stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: MediaServerStandIn FOLDER [NAME]");
            System.exit(2);
        }
        MediaServerStandIn server = start(new File(args[0]), args.length > 1 ? args[1] : "Stand-in Media Server");
        System.out.println("UDN: " + server.getUdn());
        System.out.println("Descriptor: " + server.getDescriptorUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // The folder's content tree

    private static class Node {
        final String id;
        final String parentId;
        final String title;
        final File file;
        final List<String> children = new ArrayList<>();
        boolean album;
        int trackNumber;

        Node(String id, String parentId, String title, File file) {
            this.id = id;
            this.parentId = parentId;
            this.title = title;
            this.file = file;
        }

        boolean isContainer() {
            return file == null || file.isDirectory();
        }
    }

    private void index(File folder, String id, String parentId, String title) {
        Node node = new Node(id, parentId, title, folder);
        nodes.put(id, node);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        int tracks = 0;
        for (File file : files) {
            String childId = String.valueOf(nodes.size());
            if (file.isDirectory()) {
                node.children.add(childId);
                index(file, childId, id, file.getName());
            } else if (mimeType(file) != null) {
                Node track = new Node(childId, id, baseName(file), file);
                track.trackNumber = ++tracks;
                nodes.put(childId, track);
                node.children.add(childId);
            }
        }
        node.album = tracks > 0 && !"0".equals(id);
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : AUDIO_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private String artistOf(Node node) {
        Node parent = nodes.get(node.parentId);
        return parent == null || "0".equals(parent.id) ? "Unknown Artist" : parent.title;
    }

    private DIDLObject toDidl(Node node) {
        if (node.isContainer()) {
            Container container;
            if (node.album) {
                MusicAlbum album = new MusicAlbum(node.id, node.parentId, node.title, artistOf(node), node.children.size());
                album.setArtists(new PersonWithRole[]{new PersonWithRole(artistOf(node), "Performer")});
                container = album;
            } else {
                container = new StorageFolder(node.id, node.parentId, node.title, null, node.children.size(), null);
            }
            container.setSearchable(true);
            return container;
        }
        Node albumNode = nodes.get(node.parentId);
        String artist = artistOf(albumNode);
        Res res = new Res(new ProtocolInfo("http-get:*:" + mimeType(node.file) + ":*"), node.file.length(), getMediaUrl(node.id));
        MusicTrack track = new MusicTrack(node.id, node.parentId, node.title, artist, albumNode.title,
                new PersonWithRole(artist, "Performer"), res);
        track.setOriginalTrackNumber(node.trackNumber);
        return track;
    }

    private void collect(Node container, SearchCriteria.Expression expression, List<Node> found) {
        for (String childId : container.children) {
            Node child = nodes.get(childId);
            if (expression.matches(toDidl(child))) {
                found.add(child);
            }
            if (child.isContainer()) {
                collect(child, expression, found);
            }
        }
    }

    private BrowseResult page(List<Node> list, long firstResult, long maxResults, SortCriterion[] orderBy) throws Exception {
        List<DIDLObject> objects = new ArrayList<>();
        for (Node node : list) {
            objects.add(toDidl(node));
        }
        if (orderBy != null && orderBy.length > 0) {
            objects.sort(ordering(orderBy));
        }
        DIDLContent didl = new DIDLContent();
        long end = maxResults == 0 ? objects.size() : Math.min(objects.size(), firstResult + maxResults);
        for (long i = firstResult; i < end; i++) {
            didl.addObject(objects.get((int) i));
        }
        return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), objects.size());
    }

    private static Comparator<DIDLObject> ordering(SortCriterion[] orderBy) {
        Comparator<DIDLObject> comparator = (a, b) -> 0;
        for (SortCriterion criterion : orderBy) {
            Comparator<DIDLObject> next = Comparator.comparing(o -> SearchCriteria.sortKey(o, criterion.getPropertyName()));
            comparator = comparator.thenComparing(criterion.isAscending() ? next : next.reversed());
        }
        return comparator;
    }

    /**
     * The ContentDirectory service of this device.
     */
    public class ContentDirectory extends AbstractContentDirectoryService {

        public ContentDirectory() {
            super(Arrays.asList("upnp:class", "dc:title", "dc:creator", "upnp:artist", "upnp:album"),
                    Arrays.asList("dc:title", "upnp:originalTrackNumber", "upnp:album"));
        }

        /**
         * The filter argument is ignored here, so each object carries every property toDidl sets,
         * whereas the ContentDirectory standard lets Filter limit which optional properties are
         * returned.
         */
        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            Node node = nodes.get(objectID);
            if (node == null) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }
            try {
                if (browseFlag == BrowseFlag.METADATA) {
                    return page(List.of(node), 0, 1, null);
                }
                List<Node> children = new ArrayList<>();
                for (String childId : node.children) {
                    children.add(nodes.get(childId));
                }
                return page(children, firstResult, maxResults, orderby);
            } catch (Exception e) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }

        /**
         * The filter argument is ignored here as in browse. The container itself is never among
         * the results, because collect only walks its descendants.
         */
        @Override
        public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
            Node container = nodes.get(containerId);
            if (container == null) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }
            SearchCriteria.Expression expression;
            try {
                expression = SearchCriteria.parse(searchCriteria);
            } catch (IllegalArgumentException e) {
                throw new ContentDirectoryException(708, "Unsupported or invalid search criteria: " + e.getMessage());
            }
            try {
                List<Node> found = new ArrayList<>();
                collect(container, expression, found);
                return page(found, firstResult, maxResults, orderBy);
            } catch (Exception e) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }
    }

    /**
     * Serves the track files, whole or one byte range.
     */
    private class MediaServlet extends HttpServlet {
        /**
         * Only a single byte range is served; a Range header listing several ranges, which HTTP
         * allows, gets no multipart answer here.
         */
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Node node = request.getPathInfo() == null ? null : nodes.get(request.getPathInfo().substring(1));
            if (node == null || node.isContainer()) {
                response.sendError(404);
                return;
            }
            long length = node.file.length();
            long start = 0;
            long end = length - 1;
            String range = request.getHeader("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", 2);
                if (!bounds[0].isEmpty()) {
                    start = Long.parseLong(bounds[0].trim());
                    if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                        end = Math.min(end, Long.parseLong(bounds[1].trim()));
                    }
                } else if (bounds.length > 1) {
                    start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                }
                if (start > end) {
                    response.setHeader("Content-Range", "bytes */" + length);
                    response.sendError(416);
                    return;
                }
                response.setStatus(206);
                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            response.setContentType(mimeType(node.file));
            response.setHeader("Accept-Ranges", "bytes");
            response.setContentLengthLong(end - start + 1);
            if ("HEAD".equals(request.getMethod())) {
                return;
            }
            try (RandomAccessFile in = new RandomAccessFile(node.file, "r")) {
                in.seek(start);
                OutputStream out = response.getOutputStream();
                byte[] buffer = new byte[16384];
                long remaining = end - start + 1;
                while (remaining > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }

        @Override
        protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
            doGet(request, response);
        }
    }
}
