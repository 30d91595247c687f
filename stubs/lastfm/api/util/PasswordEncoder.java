/*
 * Stand-in for the password encoder of the Last.fm client library that
 * app.zooter.dialog.LastFmLoginDialog was written against, which no registry serves under this
 * name. Last.fm takes the password as its MD5 hex digest; this hands on to last.fm-java, which
 * makes it.
 */
package lastfm.api.util;

import de.umass.util.StringUtilities;

public class PasswordEncoder {

    public static String encode(String password) {
        return StringUtilities.md5(password);
    }
}
