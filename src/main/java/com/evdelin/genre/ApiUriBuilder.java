/*
 * Starts each API request URI from ServiceUri's base and appends the fixed "ztr/v1" version path.
 */
package com.evdelin.genre;

import android.net.Uri;

public class ApiUriBuilder {
    static String firstEncoded = "128139129146131133134128132135134136140135142142139160146";
    static String secondEncoded = "12812513012813112713413213513913715413";
    static String thirdEncoded = "1281271301271";
    static String fourthEncoded = "1281251301281311271341321";

    static Uri.Builder createBuilder() {
        Uri.Builder builder = ServiceUri.buildUri();
        // The encoded form keeps the slash as a path separator instead of escaping it.
        builder.appendEncodedPath("ztr/v1");
        return builder;
    }
}
