/*
 * Renders DIDL-Lite content objects from jUPnP's support model as indented multi-line text for
 * logging. describeItem and describeContainer are the entry points. An item continues into
 * describeAudioItem and then describeMusicTrack when its runtime type allows, and a container
 * continues into describeMusicAlbum. Both list their resources through describeResources,
 * describeResource and describeProtocolInfo. The array helpers join elements with ", " after a
 * "label=" prefix. Every method is static, keeps no state and returns a new string instead of
 * printing.
 */
package com.evdelin.upnp.util;

import java.net.URI;
import java.util.List;

import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DescMeta;
import org.jupnp.support.model.Person;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

public class DidlDump {
    /**
     * Writes a fixed header and then six lines per DescMeta. Each entry's metadata must be
     * non-null, because both its class and its string form are read.
     */
    public static String describeDescMetas(List<DescMeta> descMetas) {
        String printStr = "  DescMeta\n";

        for (DescMeta descMeta : descMetas) {
            printStr += "    descMeta.toString()" + descMeta.toString() + "\n";
            printStr += "    descMeta.getNameSpace()" + descMeta.getNameSpace() + "\n";
            printStr += "    descMeta.getType()" + descMeta.getType() + "\n";
            printStr += "    descMeta.getId()" + descMeta.getId() + "\n";
            printStr += "    descMeta.getMetadata().getClass()" + descMeta.getMetadata().getClass() + "\n";
            printStr += "    descMeta.getMetadata().toString()" + descMeta.getMetadata().toString() + "\n";
        }

        return printStr;
    }

    /**
     * Writes the common header (class name, title, creator and IDs), then only the albumArtURI
     * properties, then audio-specific fields when the item is an AudioItem, and finally the full,
     * non-terse resource list with a one-space indent.
     */
    public static String describeItem(Item item) {
        String printStr = "";

        printStr += "Item:\n";
        printStr += "  class=" + item.getClass().getName() + "\n";
        printStr += "  title=" + item.getTitle() + ", ";
        printStr += "  creator=" + item.getCreator() + "\n";
        printStr += "  refID=" + item.getRefID() + ", ";
        printStr += "  ID=" + item.getId() + ", ";
        printStr += "  parentID=" + item.getParentID() + "\n";

        printStr += describeProperties(item.getProperties());
        printStr += "\n";

        // In jUPnP MusicTrack extends AudioItem, so a track passes this check and
        // describeAudioItem appends its track fields as well.
        if (item instanceof AudioItem) {
            AudioItem audioItem = (AudioItem) item;
            printStr += describeAudioItem(audioItem);
        }

        printStr += "\n";
        printStr += describeResources(item.getResources(), " ", false);
        return printStr;
    }

    public static String describeAudioItem(AudioItem audioItem) {
        StringBuilder printStr = new StringBuilder();
        printStr.append("AudioItem:\n");
        printStr.append("   description=").append(audioItem.getDescription());
        printStr.append(", ");
        printStr.append("   longDescription=").append(audioItem.getLongDescription());
        printStr.append(", ");
        printStr.append("   language=").append(audioItem.getLanguage());
        printStr.append(", ");
        printStr.append("   writeStatus=").append(audioItem.getWriteStatus());
        printStr.append(", ");
        printStr.append("   firstRights=").append(audioItem.getFirstRights());
        printStr.append(", ");
        // An empty array leaves nothing after the label, so an item with no genres gives "
        // genres=". These array sections are separated by "; ", while the scalar fields before
        // them use ", ".
        printStr.append(describeStrings("   genres", audioItem.getGenres())).append("; ");
        printStr.append(describePersons("   publishers", audioItem.getPublishers())).append("; ");
        printStr.append(describeObjects("   relations", audioItem.getRelations()));
        printStr.append("\n");

        if (audioItem instanceof MusicTrack) {
            MusicTrack musicTrack = (MusicTrack) audioItem;
            printStr.append(describeMusicTrack(musicTrack));
        }

        return printStr.toString();
    }

    public static String describeMusicTrack(MusicTrack musicTrack) {
        // A null album or date prints as "null" through string concatenation. Artists print as
        // "name (role)" through describeRoles.
        return "Music Track:\n" +
                "   album()=" + musicTrack.getAlbum() + ", " +
                "   date()=" + musicTrack.getDate() + ", " +
                describeRoles("   artists()", musicTrack.getArtists()) + ", " +
                describePersons("   contributors()", musicTrack.getContributors()) + ", " +
                describeStrings("   ma.getPlaylists()", musicTrack.getPlaylists()) + ", " +
                "   ma.getOriginalTrackNumber()=" + musicTrack.getOriginalTrackNumber() + ", " +
                "   ma.getStorageMedium()=" + musicTrack.getStorageMedium() + "\n";
    }

    public static String describeRoles(String label, PersonWithRole[] roles) {
        StringBuilder printStr = new StringBuilder();

        // The separator starts empty and becomes ", " after the first element, so there is no
        // leading or trailing comma. Two roles give "   artists()=A (Performer), B (Composer)".
        printStr.append(label).append("=");
        String separator = "";
        for (PersonWithRole role : roles) {
            printStr.append(separator).append(role.getName()).append(" (").append(role.getRole()).append(")");
            separator = ", ";
        }

        return printStr.toString();
    }

    /**
     * Uses the same separator scheme as describeRoles, but writes only each person's name.
     */
    public static String describePersons(String label, Person[] persons) {
        StringBuilder printStr = new StringBuilder();

        printStr.append(label).append("=");
        String separator = "";
        for (Person person : persons) {
            printStr.append(separator).append(person.getName());
            separator = ", ";
        }

        return printStr.toString();
    }

    public static String describeStrings(String label, String[] strings) {
        StringBuilder printStr = new StringBuilder();

        printStr.append(label).append("=");
        String separator = "";
        // A null element is appended as the text "null".
        for (String string : strings) {
            printStr.append(separator).append(string);
            separator = ", ";
        }

        return printStr.toString();
    }

    public static String describeObjects(String label, Object[] objects) {
        StringBuilder printStr = new StringBuilder();

        printStr.append(label).append("=");
        String separator = "";
        for (Object object : objects) {
            // Unlike describeStrings, this calls toString() directly, so every element must be
            // non-null.
            printStr.append(separator).append(object.toString());
            separator = ", ";
        }

        return printStr.toString();
    }

    /**
     * Each resource gets its own block, indented two spaces deeper than the header and followed by
     * a newline. The header carries no newline of its own, so the first block's "Resource:" text
     * continues on the header line.
     */
    public static String describeResources(List<Res> resources, String indent, boolean terse) {
        String printStr = "";
        printStr += indent + "Resources:";
        for (Res resource : resources) {
            printStr += describeResource(resource, indent + "  ", terse);
            printStr += "\n";
        }
        // With no resources the header line is still ended, so the caller's next text starts on a
        // fresh line.
        if (resources.size() == 0) {
            printStr += "\n";
        }

        return printStr;
    }

    /**
     * When terse is set, the import URI, protection and image fields (color depth and resolutions)
     * are left out. The audio fields, size, value and protocol info are always written. Every
     * field after the first on a line is preceded by ", " and the indent again.
     */
    public static String describeResource(Res resource, String indent, boolean terse) {
        StringBuilder printStr = new StringBuilder();

        printStr.append(indent).append("Resource:\n");
        printStr.append(indent).append(" bitrate=").append(resource.getBitrate());
        printStr.append(", ").append(indent).append(" bitsPerSample=").append(resource.getBitsPerSample());
        printStr.append(", ").append(indent).append(" sampleFrequency=").append(resource.getSampleFrequency());
        printStr.append(", ").append(indent).append(" duration=").append(resource.getDuration());
        printStr.append(", ").append(indent).append(" nrAudioChannels=").append(resource.getNrAudioChannels());
        printStr.append("\n");
        if (!terse) {
            printStr.append(indent).append(" importUri=").append(resource.getImportUri());
            printStr.append(", ").append(indent).append(" protection=").append(resource.getProtection());
            printStr.append(", ").append(indent).append(" colorDepth=").append(resource.getColorDepth());
            printStr.append(", ").append(indent).append(" resolution=").append(resource.getResolution());
            printStr.append(", ").append(indent).append(" resolutionX=").append(resource.getResolutionX());
            printStr.append(", ").append(indent).append(" resolutionY=").append(resource.getResolutionY());
            printStr.append(", ");
        }
        printStr.append(indent).append(" size=").append(resource.getSize());
        printStr.append(", ").append(indent).append(" value=").append(resource.getValue());
        printStr.append("\n");
        // Protocol info is nested two spaces deeper than this resource's own lines.
        printStr.append(describeProtocolInfo(resource.getProtocolInfo(), indent + "  "));

        return printStr.toString();
    }

    /**
     * Calls toString() on protocolInfo, so a resource must carry non-null protocol info.
     */
    public static String describeProtocolInfo(ProtocolInfo protocolInfo, String indent) {
        String printStr = "";

        printStr += indent + "ProtocolInfo: " + protocolInfo.toString() + "\n";

        return printStr;
    }

    /**
     * Lists the basic attributes and each search class with its friendly name, value and
     * include-derived flag. It then writes the resources in full under a "Metadata:" heading, and
     * finally the album fields when the container is a MusicAlbum.
     */
    public static String describeContainer(Container container) {
        String printStr = "";

        printStr += " Container:\n";
        printStr += "  container.getClass()=" + container.getClass() + "\n";
        printStr += "  container.getTitle()=" + container.getTitle() + "\n";
        printStr += "  container.getCreator()=" + container.getCreator() + "\n";
        printStr += "  container.getChildCount()=" + container.getChildCount() + "\n";
        printStr += "  container.isSearchable()=" + container.isSearchable() + "\n";
        printStr += "  container.isRestricted()=" + container.isRestricted() + "\n";

        printStr += "  cls.getSearchClasses():" + "\n";
        for (DIDLObject.Class cls : container.getSearchClasses()) {
            printStr += "    cls.getFriendlyName()=" + cls.getFriendlyName() + "\n";
            printStr += "      cls.getValue()=" + cls.getValue() + "\n";
            printStr += "      cls=isIncludeDerived()=" + cls.isIncludeDerived() + "\n";
        }

        printStr += "  Metadata:\n";
        printStr += describeResources(container.getResources(), "  ", false);

        if (container instanceof MusicAlbum) {
            MusicAlbum musicAlbum = (MusicAlbum) container;
            printStr += describeMusicAlbum(musicAlbum);
        }

        return printStr;
    }

    public static String describeMusicAlbum(MusicAlbum musicAlbum) {
        String printStr = "";

        printStr += "" + "  Music Album:\n";
        printStr += "   ma.getTitle()=" + musicAlbum.getTitle() + "\n";
        printStr += "   ma.getId()=" + musicAlbum.getId() + "\n";
        printStr += "   ma.getFirstGenre()=" + musicAlbum.getFirstGenre() + "\n";
        printStr += "   ma.getToc()=" + musicAlbum.getToc() + "\n";
        printStr += "   ma.getCreator()=" + musicAlbum.getCreator() + "\n";
        printStr += "   ma.getDate()=" + musicAlbum.getDate() + "\n";
        printStr += "   ma.getDescription()=" + musicAlbum.getDescription() + "\n";
        printStr += "   ma.getLongDescription()=" + musicAlbum.getLongDescription() + "\n";
        printStr += "   ma.getFirstRights()=" + musicAlbum.getFirstRights() + "\n";
        printStr += "   ma.getParentID()=" + musicAlbum.getParentID() + "\n";
        // A missing first artist is printed as "NULL" instead of having toString called on it.
        printStr += "   ma.getFirstArtist().toString()=" + (musicAlbum.getFirstArtist() == null ? "NULL" : musicAlbum.getFirstArtist().toString()) + "\n";
        // Album art URIs are written one per line under the label, and each URI must be non-null.
        printStr += describeUris("AlbumArtURIs", musicAlbum.getAlbumArtURIs());

        return printStr;
    }

    public static String describeUris(String label, URI[] uris) {
        String printStr = "";

        printStr += "   " + label + ":\n";
        for (URI uri : uris) {
            printStr += "    uri.toString()=" + uri.toString() + "\n";
        }
        return printStr;
    }

    /**
     * Null input returns a fixed marker. Otherwise any whitespace between a closing and an opening
     * angle bracket becomes a single newline, so "<a>  <b/></a>" becomes "<a>\n<b/>\n</a>".
     */
    public static String describeXml(String xml) {
        String printStr = "";

        if (xml == null) {
            return "XML: null\n";
        }

        printStr += "XML:\n" + xml.replaceAll(">\\s*<", ">\n<");
        printStr += "\n";
        return printStr;
    }

    /**
     * Only properties whose descriptor name is albumArtURI are written, each with its profileID
     * attribute. All other properties are skipped, so an item without album art produces just the
     * header.
     */
    public static String describeProperties(List<DIDLObject.Property<?>> properties) {
        String printStr = "";

        printStr += "  Properties:\n";
        for (DIDLObject.Property property : properties) {
            if (property.getDescriptorName().equals("albumArtURI")) {
                printStr += describeProperty(property, "profileID");
            }
        }
        return printStr;
    }

    /**
     * Writes the name and value, then one entry per requested attribute. A missing attribute
     * prints as null on its own line, while a present one is printed with a trailing comma and no
     * newline. The closing newline is added only when attributes were requested, which ends a line
     * left open by a present attribute.
     */
    public static String describeProperty(DIDLObject.Property property, String... attributeNames) {
        String printStr = "";

        printStr += "    Property: name=" + property.getDescriptorName() + ", ";
        printStr += "value=" + property.getValue() + "\n";

        for (String name : attributeNames) {
            DIDLObject.Property nestedAttr = property.getAttribute(name);
            if (nestedAttr == null) {
                printStr += "      attribute(" + name + ")=null\n";
            } else {
                // The attribute's value is cast to DIDLAttribute, so an attribute holding any
                // other value type throws ClassCastException.
                String result = ((DIDLAttribute) nestedAttr.getValue()).getValue() + ",";
                printStr += "      attribute(" + name + ").value=" + result;
            }
        }
        if (attributeNames.length > 0) {
            printStr += "\n";
        }
        return printStr;
    }
}
