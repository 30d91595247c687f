/*
 * Base BrowseSource whose every query answers with a LoadResult carrying the text "NOT
 * IMPLEMENTED", and whose capability checks all report false. It still reports itself as active,
 * and its path and key are null. Subclasses override only what they support; RadioDirectorySource,
 * for example, replaces browse but keeps searching stubbed.
 */
package com.evdelin.sources;

import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.cache.query.QuerySource;

public class UnimplementedSource extends BrowseSource {

  /**
   * The constructor is protected, so outside this package only subclasses can create one; it
   * passes the service id, display name and subtitle on to BrowseSource.
   */
  protected UnimplementedSource(DeviceId sourceService, String displayName, String subtitle) {
    super(sourceService, displayName, subtitle);
  }

  @Override
  public String getDisplayName() {
    return "0";
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean supportsPaging() {
    return false;
  }

  @Override
  public boolean isDownloadable(MediaNode node) {
    return false;
  }

  @Override
  public boolean hasOverflowMenu() {
    return false;
  }

  /**
   * browseInternal and browse are both stubbed, so a subclass that overrides only one of them
   * still gets the stub result from the other.
   */
  @Override
  protected QuerySource.LoadResult browseInternal(ContainerEntry container, int startIndex, int maxCount, boolean forceRecache, BrowseSource.QueryOptions options) {
    return new QuerySource.LoadResult("NOT IMPLEMENTED");
  }

  @Override
  public boolean isVisibleItem(MediaNode item) {
    // Every item is reported as not visible until a subclass overrides this.
    return false;
  }

  @Override
  public String getPath() {
    return null;
  }

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public boolean isRemovable(MediaNode item) {
    return false;
  }

  @Override
  public boolean canMove(MediaNode sourceNode, MediaNode targetParent, int targetIndex) {
    return false;
  }

  @Override
  public QuerySource.LoadResult browse(ContainerEntry container, int startIndex, int maxCount, boolean forceFetch, QueryOptions options) {
    return new QuerySource.LoadResult("NOT IMPLEMENTED");
  }

  @Override
  public QuerySource.LoadResult searchItems(String query, int startIndex, int maxCount, boolean forceRecache, QueryOptions options) {
    return new QuerySource.LoadResult("NOT IMPLEMENTED");
  }

  @Override
  public QuerySource.LoadResult searchInternal(String query, int startIndex, int maxCount, boolean forceRecache, QueryOptions options) {
    return new QuerySource.LoadResult("NOT IMPLEMENTED");
  }

  @Override
  public QuerySource.LoadResult searchSuggestions(String query, int startIndex, int maxCount, boolean forceRecache, QueryOptions options) {
    return new QuerySource.LoadResult("NOT IMPLEMENTED");
  }
}
