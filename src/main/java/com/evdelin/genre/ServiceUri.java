/*
 * Builds the base service URI from the scheme field, an authority that AppSignature decodes from
 * hostEncoded joined with NumberParser.payloadF, and a path it decodes from pathPrefix.
 */
package com.evdelin.genre;

import android.net.Uri;

import com.evdelin.util2.AppSignature;
import com.evdelin.util2.NumberParser;

public class ServiceUri {
    static volatile String pathPrefix =
            "128139129146131133134128132135134136140135142142139160146157147162150144151147154148155159";

    private static String spareEncoded =
            "12813912914613114813413213513513813413515414114014314314514214";

    private static String extraEncoded =
            "124123126124127147130128131151134134135155138138140155142148144142146152148146";

    private static volatile String hostEncoded =
            "128139129146131148134132135135138134135154142136144140145162147";

    private static volatile String scheme = "https";

    public static Uri.Builder buildUri() {
        // Decoding runs on every call and the volatile fields are read each time, so a change to
        // them applies to the next builder.
        return new Uri.Builder()
                .scheme(scheme)
                .encodedAuthority(AppSignature.getInstance().decodeStrings(hostEncoded + NumberParser.payloadF))
                .appendEncodedPath(AppSignature.getInstance().decodeStrings(pathPrefix));
    }
}
