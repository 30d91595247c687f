/*
 * Minimal identity shared by queue entries and browse nodes: id, name, owning node.
 */
package com.evdelin.queue2;

public interface Entry {

    void setName(String newName);

    BrowseNode getBrowseNode();

    long getId();

    void setId(long id);

    long getSecondaryId();

    String getName();
}
