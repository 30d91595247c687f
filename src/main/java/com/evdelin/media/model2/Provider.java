/*
 * Holds a device's media library: its id, name and description, an enabled flag, and sections
 * registered by path key. Sections live in a synchronized map whose own lock guards them, while
 * the enabled flag is guarded by the object's monitor. The nested Entry class is a fixed record of
 * a section's name, root path and search path.
 */
package com.evdelin.media.model2;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Media library of a device, holding its sections by key.
 */
public class Provider implements MediaLibrary {
    private final DeviceId parent;
    private final String name;
    private final String description;
    private final Map<String,Section> entries;
    private boolean configured;

    public Provider(DeviceId parent, String name, String description) {
        // Wrapping the map makes single get, put and remove calls atomic, but iteration still
        // needs a lock on the map.
        this.entries = Collections.synchronizedMap(new HashMap<String, Section>());
        this.parent = parent;
        this.name = name;
        this.description = description;
    }

    @Override
    public DeviceId getRootCollection() {
        return parent;
    }

    @Override
    public String getDefaultTitle() {
        return name;
    }

    @Override
    public String getAuthority() {
        return description;
    }

    @Override
    public String getRootName() {
        // Throws NullPointerException when the device id passed to the constructor was null.
        return parent.getProvider() + ": " + description;
    }

    @Override
    public Set<String> getKnownNames() {
        // The size is read outside the lock only to size the copy, so a concurrent change just
        // affects capacity, not content.
        Set<String> sourceSet = entries.keySet();
        Set<String> rts = new HashSet<>(sourceSet.size());
        // Iterating the key set of a synchronized map requires holding the map's lock, which keeps
        // concurrent put or remove calls from breaking the copy.
        synchronized (entries) {
            rts.addAll(entries.keySet());
        }
        return rts;
    }

    @Override
    public Section findSection(String rootPath) {
        return entries.get(rootPath);
    }

    @Override
    public void registerSection(String rootPath, Section section) {
        entries.put(rootPath, section);
    }

    @Override
    public void setRootPath(String rootPath) {
        // Removes any section registered under rootPath; a path with no entry leaves the map
        // unchanged.
        entries.remove(rootPath);
    }

    @Override
    public synchronized boolean isEnabled() {
        return configured;
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        configured = enabled;
    }

    @Override
    public String getCurrentName() {
        // Reads configured without the object's lock, unlike isEnabled().
        return parent + " => {Name=" + name + ", Desc=" + description + ", Configured=" + configured + "}";
    }

    /**
     * All three fields are final and set once, so an Entry never changes after construction.
     */
    public static class Entry implements Section {
        private final String name;
        private final MediaLibraryPath uri;
        private final MediaLibraryPath altUri;

        public Entry(String name, MediaLibraryPath rootUri, MediaLibraryPath altUri) {
            this.name = name;
            this.uri = rootUri;
            this.altUri = altUri;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public MediaLibraryPath getRootPath() {
            return uri;
        }

        @Override
        public MediaLibraryPath getSearchPath() {
            return altUri;
        }
    }
}
