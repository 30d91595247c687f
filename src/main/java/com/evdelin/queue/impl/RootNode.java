package com.evdelin.queue.impl;

import com.evdelin.queue2.BrowseNode;

/**
 * Node with no client, source, name or type.
 */
public class RootNode extends BrowseNodeImpl {
    private BrowseNode parent;

    /**
     * Every field passed to the base constructor is null.
     */
    protected RootNode() {
        super(null, null, null, null);
    }

    @Override
    public long getId() {
        // Falls back to 1 while there is no parent.
        return (parent == null) ? 1 : parent.getId();
    }

}
