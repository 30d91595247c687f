/*
 * Picks the BrowseSource for a library from the kind of its root device id. The tests run in the
 * order system, cloud, browse, search, local, remote, so the first match wins.
 */
package com.evdelin.browse;

import com.evdelin.app.BaseApplication;
import com.evdelin.fake.FakeMediaProvider;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.provider.search.InternetRadioProvider;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.sources.RadioDirectorySource;

public class MediaFragmentFactory extends LibraryFactory {
    @Override
    public BrowseSource open(MediaLibrary library) {
        DeviceId deviceId = library.getRootCollection();
        // A missing id asserts and still returns a ZooterRadioProvider, so the caller gets a
        // source in this case too.
        if (deviceId == null) {
            BaseApplication.assertFail();
            return new ZooterRadioProvider(BaseApplication.getAppContext());
        }

        if (deviceId.isSystem()) {
            return new ShoutcastProvider(BaseApplication.getAppContext());
        } else if (deviceId.isCloud()) {
            return new ZooterRadioProvider(BaseApplication.getAppContext());
        } else if (deviceId.isBrowse()) {
            return new InternetRadioProvider(BaseApplication.getAppContext());
        } else if (deviceId.isSearch()) {
            return new RadioDirectorySource(BaseApplication.getAppContext());
        } else if (deviceId.isLocal()) {
            // Local libraries use FakeMediaProvider in test builds and MediaStoreProvider
            // otherwise.
            if (BaseApplication.isTestBuild()) {
                return new FakeMediaProvider(BaseApplication.getAppContext());
            }
            return new MediaStoreProvider(BaseApplication.getAppContext());
        } else if (deviceId.isRemote()) {
            return new EmptyMediaLibrary();
        }

        // An id that matches none of the tests asserts and falls back to MediaStoreProvider.
        BaseApplication.assertFail();
        return new MediaStoreProvider(BaseApplication.getAppContext());
    }
}
