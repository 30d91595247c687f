/*
 * Turns a DIDLContent into a DIDL-Lite XML string through an Android XmlSerializer that is created
 * on first use and then reused by the instance. serialize points the serializer at a fresh
 * StringWriter, writeDocument opens the root element with the default, dc and upnp namespace
 * prefixes and writes one item element per item, and the leading XML declaration is then cut from
 * the result. For each item, writeObject writes its attributes, class, title, optional creator and
 * upnp-namespace properties, and writeItem then appends its res elements. Only the content's items
 * are visited. Because the serializer is a shared field, one instance should not serialize two
 * documents at the same time.
 */
package com.evdelin.upnp.client;

import android.text.TextUtils;
import android.util.Xml;

import com.evdelin.app.BaseApplication;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;
import org.xmlpull.v1.XmlSerializer;

public class DidlSerializer {

    /**
     * Stays null until ensureSerializer runs; each serialize call redirects its output to a new
     * buffer.
     */
    private XmlSerializer serializer;

    public String serialize(DIDLContent content) throws Exception {
        // Must run before setOutput, because the field is null on the first call.
        ensureSerializer();
        final StringWriter buffer = new StringWriter();

        this.serializer.setOutput(buffer);
        writeDocument(content);
        buffer.flush();

        final String xml = buffer.toString();
        // Cuts the declaration that startDocument emits, plus any surrounding whitespace, so the
        // string starts at "<DIDL-Lite".
        return xml.replaceFirst("^\\s*<\\?xml[^>]+>\\s*", "");
    }

    private void writeDocument(DIDLContent content) throws Exception {
        this.serializer.startDocument("UTF-8", true);
        // Prefixes must be bound before the root startTag so that their xmlns declarations are
        // written on the DIDL-Lite element.
        this.serializer.setPrefix("", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
        this.serializer.setPrefix("dc", "http://purl.org/dc/elements/1.1/");
        this.serializer.setPrefix("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
        this.serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");

        for (Item item : content.getItems()) {
            writeItem(item);
        }

        this.serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");
        this.serializer.endDocument();
    }

    private void writeItem(Item item) throws Exception {
        this.serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
        // Attributes are only allowed directly after startTag, so writeObject writes id, parentID
        // and restricted before any child element.
        writeObject(item);

        // Write resources
        List<Res> resources = item.getResources();
        // A null resource list or a null entry is skipped without writing anything.
        if (resources != null) {
            for (Res res : resources) {
                if (res != null) {
                    writeRes(res);
                }
            }
        }

        this.serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
    }

    private void writeRes(Res res) throws IOException {
        final ProtocolInfo pi = res.getProtocolInfo();
        final String duration = res.getDuration();
        final String uri = res.getValue();

        // A res element needs both a protocol info and a non-empty URI; otherwise nothing is
        // written for it and assertFail is called instead.
        if (pi != null && !TextUtils.isEmpty(uri)) {
            this.serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "res");
            this.serializer.attribute(null, "protocolInfo", pi.toString());

            if (!TextUtils.isEmpty(duration)) {
                this.serializer.attribute(null, "duration", duration);
            }

            // A size of zero or less is left out, so only positive sizes appear.
            if (res.getSize() != null && res.getSize() > 0) {
                this.serializer.attribute(null, "size", res.getSize().toString());
            }

            // The URI is written as escaped element text, so "&" in a query string becomes
            // "&amp;".
            this.serializer.text(uri);
            this.serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "res");
        } else {
            BaseApplication.assertFail();
        }
    }

    private void writeObject(DIDLObject object) throws Exception {
        // Write mandatory attributes
        this.serializer.attribute(null, "id", object.getId());
        this.serializer.attribute(null, "parentID", object.getParentID());
        this.serializer.attribute(null, "restricted", object.isRestricted() ? "1" : "0");

        // Write mandatory tags
        writeElement("urn:schemas-upnp-org:metadata-1-0/upnp/", "class", object.getClazz().getValue());
        // A null or empty title is replaced by a fixed placeholder, so dc:title is always written.
        final String title = TextUtils.isEmpty(object.getTitle()) ? "UNKOWN TITLE" : object.getTitle();
        writeElement("http://purl.org/dc/elements/1.1/", "title", title);

        // Write optional tags
        final String creator = object.getCreator();
        if (!TextUtils.isEmpty(creator)) {
            writeElement("http://purl.org/dc/elements/1.1/", "creator", creator);
        }

        // Write properties of the upnp namespace
        final DIDLObject.Property<?>[] upnpProperties = object.getPropertiesByNamespace(DIDLObject.Property.UPNP.NAMESPACE.class);
        // Only upnp-namespace properties are written; properties from other namespaces are not
        // emitted here.
        if (upnpProperties != null)
            writeProperties(upnpProperties, "urn:schemas-upnp-org:metadata-1-0/upnp/");
    }

    private void writeProperties(DIDLObject.Property<?>[] properties, String namespace) throws Exception {
        for (DIDLObject.Property<?> property : properties) {
            if (property != null)
                writeProperty(property, namespace);
        }
    }

    private void writeProperty(DIDLObject.Property<?> property, String namespace) throws Exception {
        final Object value = property.getValue();
        // The element name is the property class's simple name in lower case, so a class named
        // ARTIST yields upnp:artist.
        if (value instanceof String) {
            writeElement(namespace, property.getClass().getSimpleName().toLowerCase(Locale.US), (String) value);
        }
        else if (value instanceof PersonWithRole) {
            // Only the person's name is written; the role is dropped.
            final String name = ((PersonWithRole)value).getName();
            writeElement(namespace, property.getClass().getSimpleName().toLowerCase(Locale.US), name);
        } else if (value instanceof URI) {
            // Special case: ALBUM_ART_URI
            String localName = property.getClass().getSimpleName();
            // Plain lower-casing would give album_art_uri, so this one name is mapped to
            // albumArtURI; any other URI property is lower-cased.
            if (localName.equals("ALBUM_ART_URI")) {
                localName = "albumArtURI";
            } else {
                localName = localName.toLowerCase(Locale.US);
            }

            writeElement(namespace, localName, value.toString());
        } else {
            // Values of any other type are not written.
            BaseApplication.assertFail();
        }
    }

    private void writeElement(String namespace, String name, String value) throws IOException {
        this.serializer.startTag(namespace, name);
        this.serializer.text(value);
        this.serializer.endTag(namespace, name);
    }

    private void ensureSerializer() throws Exception {
        if (this.serializer == null) {
            this.serializer = Xml.newSerializer();
            // Throws rather than leave a null serializer for serialize to use.
            if (this.serializer == null) {
                throw new Exception("Internal error. Cannot create xml serialiser");
            }
        }
    }
}
