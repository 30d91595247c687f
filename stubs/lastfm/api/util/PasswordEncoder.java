/*
 * Stand-in for the Last.fm client library's password encoder (see lastfm.api.core.LastfmException).
 * Last.fm takes the password as its MD5 hex digest; this hands on to last.fm-java, which makes it.
 */
package lastfm.api.util;

import de.umass.util.StringUtilities;

public class PasswordEncoder {

    public static String encode(String password) {
        return StringUtilities.md5(password);
    }
}
