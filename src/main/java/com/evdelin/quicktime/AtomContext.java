/*
 * Per-level parse state: top-level flag, target movie, depth from zero, reader.
 */
package com.evdelin.quicktime;

class AtomContext {
    public boolean isTopLevel;
    public MovieInfo movie;
    public int depth = 0;
    public AtomReader atom = new AtomReader();

    public AtomContext() {}
}
