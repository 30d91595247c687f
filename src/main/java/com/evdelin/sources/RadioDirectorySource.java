/*
 * Merges the Shoutcast and internet radio providers into one listing under a fixed "RADIOS"
 * service id. It inherits the stub behaviour of UnimplementedSource and overrides only display
 * name, login, paging and browse.
 */
package com.evdelin.sources;

import android.content.Context;

import com.evdelin.app.radio.R;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.provider.search.InternetRadioProvider;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.cache.query.QuerySource;

/**
 * Browse source that lists the Shoutcast and internet radio directories together.
 */
public class RadioDirectorySource extends UnimplementedSource {
  public final static DeviceId radiosSource = ServiceId.of("RADIOS", "0");

  public RadioDirectorySource(Context ctx) {
    super(radiosSource, ctx.getString(R.string.zmp_radios), "Radio Directory");
  }

  @Override
  public String getDisplayName() {
    // Overrides the base class's "0".
    return "R:0";
  }

  @Override
  public boolean requiresLogin() {
    return false;
  }

  @Override
  public boolean supportsPaging() {
    return false;
  }


  /**
   * Container, range, refresh flag and options are all ignored. Both providers are looked up by
   * descriptor, and the node each clearAllCaches call returns is passed to combineItems, Shoutcast
   * first.
   */
  @Override
  public QuerySource.LoadResult browse(ContainerEntry container, int startIndex, int count, boolean forcedRefresh, QueryOptions opts) {
    final ShoutcastProvider shoutcastProvider = (ShoutcastProvider) RendererManager.getRendererByDescriptor(ShoutcastProvider.SHOUTCAST_SOURCE);
    final InternetRadioProvider internetRadioProvider = (InternetRadioProvider) RendererManager.getRendererByDescriptor(InternetRadioProvider.rootId);

    final MediaNode shoutcastNode = shoutcastProvider.clearAllCaches();
    final MediaNode ircNode = internetRadioProvider.clearAllCaches();

    return combineItems(new MediaNode[]{shoutcastNode, ircNode});
  }
}
