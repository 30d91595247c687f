/*
 * Supplies id, secondary id, name and browse-node storage for queue entries. Each constructor call
 * takes the next value of a process-wide atomic counter seeded with the clock, so ids stay
 * distinct unless overwritten with setId. The secondary id is the id plus a fixed offset, set once
 * and not updated by later setId calls. Fields are volatile, so values set on one thread are
 * visible on others.
 */
package com.evdelin.queue2;

import java.util.concurrent.atomic.AtomicLong;

public class BaseEntry implements Entry {

    private static final AtomicLong idSequence = new AtomicLong(System.currentTimeMillis());
    private volatile long id;
    private volatile long secondaryId;
    private volatile String name;
    private volatile BrowseNode browseNode;

    public BaseEntry(String name) {
        setId(idSequence.getAndIncrement());
        setSecondaryId(getId() + 11111);
        this.name = name;
    }

    public BrowseNode getBrowseNode() {
        return browseNode;
    }

    public void setBrowseNode(BrowseNode node) {
        browseNode = node;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(long id) {
        this.secondaryId = id;
    }
}
