/*
 * Answers connectivity questions through Android's ConnectivityManager, falling back to scanning
 * the OS network interfaces when no active network is reported, runs retrying HTTP probes and
 * bounded body downloads with HttpURLConnection, and builds diagnostic text for network info,
 * multicast sockets and interfaces. The three request loops share one shape: attempt n uses n
 * times the given timeout for both connect and read, each attempt disconnects in finally, and a
 * later attempt runs only after an exception or, in the two fetch methods, a non-200 status. They
 * assert they are off the main thread, so callers must invoke them from a worker thread.
 * listUpNetworkInterfaces feeds both connectivity fallbacks, and maskApiHosts scrubs URLs and
 * error text before fetchResponse logs them.
 */
package com.evdelin.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.IoUtil;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.ThreadUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkUtils2 {
    private static final String logTag = Logger2.tagFor(NetworkUtils2.class);
    /**
     * Read once at class load and used to gate verbose logging; the catch blocks below query
     * BaseApplication.isDebugBuild() directly instead.
     */
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    /**
     * Checks if a non-mobile network connection is available.
     *
     * @param context the context
     * @return true if a connection is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the system service the method asserts and then reports true, so callers proceed
        // as if a suitable network exists.
        if (connectivityManager == null) {
            BaseApplication.assertFail();
            return true;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network reported, any up, non-loopback, addressed interface whose name
        // lacks "rmnet" counts as available.
        if (activeNetworkInfo == null) {
            return hasNonMobileInterface();
        }
        if (!activeNetworkInfo.isConnectedOrConnecting()) {
            return false;
        }

        int networkType = activeNetworkInfo.getType();
        // Only the two mobile types are rejected; every other connected or connecting type, such
        // as Wi-Fi or Ethernet, yields true.
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE:
                return false;
        }

        return true;
    }

    /**
     * Unlike isNetworkAvailable, any network type counts; with no active network, true when
     * listUpNetworkInterfaces finds at least one interface, and a missing service also gives true.
     */
    public static boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager cm;
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            BaseApplication.assertFail();
            return true;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return hasAnyNetworkInterface();
        }
        return ni.isConnectedOrConnecting();
    }

    private static boolean hasNonMobileInterface() {
        for (NetworkInterface networkInterface : listUpNetworkInterfaces()) {
            // The "rmnet" substring match is case-insensitive and treats such interfaces as
            // mobile, e.g. "rmnet_data0" is skipped while "wlan0" makes the method return true.
            if (!networkInterface.getName().toLowerCase(Locale.ROOT).contains("rmnet")) return true;
        }
        return false;
    }

    private static boolean hasAnyNetworkInterface() {
        return listUpNetworkInterfaces().size() > 0;
    }

    /**
     * A file URI is checked locally for a readable regular file with no network access; every
     * other scheme goes through checkResourceExists using GET.
     */
    public static boolean resourceExists(Uri uri, int maxRetries, int initialTimeoutMs) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            File file = new File(path);
            return (file.isFile() && file.canRead());
        } else {
            // Do HTTP-type request with GET.
            return checkResourceExists("GET", uri, maxRetries, initialTimeoutMs);
        }
    }

    static public boolean resourceExistsDefault(Uri uri) {
        // HEAD with 4 attempts and a 2000 ms base, so successive attempts get 2000, 4000, 6000 and
        // 8000 ms connect and read timeouts.
        return checkResourceExists("HEAD",
                uri, 4, 2000);
    }

    /**
     * Checks a resource given the parameters.
     * Only 200 is considered success.
     *
     * @param httpMethod        "HEAD" or "GET"
     * @param uri               resource to check
     * @param maxRetries        number of attempts
     * @param connectionTimeout initial timeout, multiplied by the attempt number
     * @return true if resource exists/readable.  False if not or error.
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    public static boolean checkResourceExists(String httpMethod, Uri uri, int maxRetries, int connectionTimeout) {
        // Blocking network I/O follows, so this must not run on the UI thread.
        ThreadUtils.assertNotMainThread();
        int tries = 1;
        while (tries <= maxRetries) {
            if (debugEnabled) Logger2.verbose(logTag, "Checking if resource exists: " + uri.toString()
                    + " : attempt=" + tries);

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(httpMethod);
                // Timeout grows linearly with the attempt number, e.g. connectionTimeout 2000 on
                // attempt 3 gives 6000 ms for connecting and again for reading.
                urlConnection.setConnectTimeout(connectionTimeout * tries);
                urlConnection.setReadTimeout(connectionTimeout * tries);

                // Open and close the response stream before reading the status
                InputStream is = urlConnection.getInputStream();
                // Opening the stream forces the request; HttpURLConnection throws from
                // getInputStream on statuses of 400 and above, so those land in the catch and
                // count as a failed attempt that is retried.
                is.close();

                int responseCode = urlConnection.getResponseCode();
                // A status that reached here without throwing but is not 200, such as 204, ends
                // the method with false at once, without further attempts.
                return (responseCode == HttpURLConnection.HTTP_OK);

            } catch (Exception e) {
                // Any exception, including a malformed URL, a timeout or an error status, is only
                // logged in debug builds, and the loop then moves to the next attempt.
                if (BaseApplication.isDebugBuild()) {
                    if (urlConnection != null) {
                        Logger2.warn(logTag, "IOException on non-null urlConnection" + ": " + e.toString());
                    } else {
                        Logger2.warn(logTag, "IOException on null urlConnection" + ": " + e.toString());
                    }
                }
            } finally {
                if (null != urlConnection) {
                    // Disconnecting on every attempt, success or failure, keeps each retry on a
                    // fresh connection.
                    urlConnection.disconnect();
                }
            }

            tries++;
        }

        // Reached after all attempts fail; maxRetries of zero or less skips the loop and returns
        // false without sending any request.
        return false;
    }

    public static ResourceInfo headResource(Uri uri, int maxRetries, int initialTimeoutMs) {
        return fetchResourceInfo("HEAD", uri, maxRetries, initialTimeoutMs);
    }

    public static ResourceInfo getResourceInfo(Uri uri, int maxRetries, int initialTimeoutMs) {
        return fetchResourceInfo("GET", uri, maxRetries, initialTimeoutMs);
    }

    /**
     * Fetches information from a resource given the parameters.
     * Only 200 is considered success.
     *
     * @param httpMethod        "HEAD" or "GET"
     * @param uri               resource to check
     * @param maxRetries        number of attempts
     * @param connectionTimeout initial timeout, multiplied by the attempt number
     * @return content length (-1 if unknown) and content type (null if unknown)
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    private static ResourceInfo fetchResourceInfo(
            String httpMethod, Uri uri, int maxRetries, int connectionTimeout) {
        // Same retry loop as checkResourceExists, except that a non-200 status without an
        // exception also falls through to the next attempt.
        ThreadUtils.assertNotMainThread();
        int tries = 1;
        String contentType = null;
        // These defaults mean unknown; the final return after all attempts fail yields the same
        // (-1, null) as a 200 response carrying neither header.
        long contentLength = -1;
        while (tries <= maxRetries) {
            if (debugEnabled) Logger2.verbose(logTag, "Getting resource content info: " + uri.toString()
                    + " : attempt=" + tries + ", method=" + httpMethod);

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(httpMethod);
                urlConnection.setConnectTimeout(connectionTimeout * tries);
                urlConnection.setReadTimeout(connectionTimeout * tries);

                // Open and close the response stream before reading the status
                InputStream is = urlConnection.getInputStream();
                is.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String contentLengthStr = urlConnection.getHeaderField("Content-Length");
                    if (!TextUtils.isEmpty(contentLengthStr)) {
                        try {
                            // A malformed Content-Length such as "abc" leaves the length at -1
                            // while the content type is still returned.
                            contentLength = Long.valueOf(contentLengthStr);
                        } catch (NumberFormatException e) {
                            // Ignore
                        }
                    }
                    contentType = urlConnection.getHeaderField("Content-Type");
                    return new ResourceInfo(contentLength, contentType);
                }
            } catch (Exception e) {
                if (BaseApplication.isDebugBuild()) {
                    if (urlConnection != null) {
                        Logger2.error(logTag, "IOException on non-null urlConnection" + ": " + e.toString());
                    } else {
                        Logger2.error(logTag, "IOException on null urlConnection" + ": " + e.toString());
                    }
                }
            } finally {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }

            tries++;
        }

        return new ResourceInfo(contentLength, contentType);
    }

    /**
     * Loads or fetches the response body within available limits.
     * Large response bodies over HTTP will not be loaded fully.
     *
     * @param uri            resource to check
     * @param maxRetries     number of attempts
     * @param connectTimeout initial timeout, multiplied by the attempt number
     *                       (use longer for larger body responses)
     * @param maxBytes       maximum body response to get
     * @param reqHeaders     request headers (single call specific) or null
     *                       if none
     * @return the response; on failure the last status code, message and exception
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    public static HttpResponse fetchResponse(Uri uri, int maxRetries, int connectTimeout, int maxBytes,
                                             Map<String, String> reqHeaders) {
        // Only GET is used; the optional request headers are reapplied to each new connection.
        ThreadUtils.assertNotMainThread();
        String httpMethod = "GET";
        // Status, message and exception live outside the loop so the failure result reports the
        // last attempt; a status of -1 means no response code was ever obtained.
        String responseMessage = "Unknown Error";
        int tries = 1;
        Exception exception = null;
        int responseCode = -1;
        while (tries <= maxRetries) {
            if (debugEnabled) Logger2.verbose(logTag, "Getting resource response body: " + maskApiHosts(uri.toString())
                    + " : attempt=" + tries);

            HttpURLConnection urlConnection = null;
            byte[] body = null;
            String contentType = null;
            InputStream is = null;
            try {
                String uriStr = uri.toString();
                URL url = new URL(uriStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(httpMethod);
                urlConnection.setConnectTimeout(connectTimeout * tries);
                urlConnection.setReadTimeout(connectTimeout * tries);

                if (reqHeaders != null) {
                    for (Object o : reqHeaders.entrySet()) {
                        Map.Entry pair = (Map.Entry) o;
                        urlConnection.setRequestProperty((String) pair.getKey(), (String) pair.getValue());
                    }
                }

                // Reading the status before the stream means an error status is handled by the
                // else branch below instead of surfacing as an exception from getInputStream.
                responseCode = urlConnection.getResponseCode();
                responseMessage = urlConnection.getResponseMessage();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    contentType = urlConnection.getHeaderField("Content-Type");
                    String contentLengthStr = urlConnection.getHeaderField("Content-Length");
                    // A missing or unparseable Content-Length becomes null, which selects a
                    // maxBytes buffer and trimming after the read.
                    Integer contentLengthInt = NumberParser.parseIntOrNull(contentLengthStr);
                    int bytesToRead;
                    if (contentLengthInt == null) {
                        bytesToRead = maxBytes;
                    } else {
                        // The declared length caps the buffer at maxBytes, e.g. Content-Length
                        // 5000 with maxBytes 1024 reads 1024 bytes, while Content-Length 300
                        // allocates 300.
                        bytesToRead = Math.min(contentLengthInt, maxBytes);
                    }
                    body = new byte[bytesToRead];
                    is = urlConnection.getInputStream();
                    int didRead = IoUtil.readFully(is, body);
                    if (contentLengthInt == null) {
                        // Only the unknown-length case is trimmed, e.g. maxBytes 1024 with 700
                        // bytes read gives a 700-byte body, and a negative count gives an empty
                        // array; with a declared length the array keeps its allocated size.
                        body = Arrays.copyOf(body, Math.max(didRead, 0));
                    }
                    Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
                    return new HttpResponse(HttpURLConnection.HTTP_OK, responseMessage, contentType,
                            responseHeaders, body, null);
                } else {
                    // Try with more time
                    exception = null;
                }

            } catch (Exception e) {
                if (BaseApplication.isDebugBuild()) {
                    if (urlConnection != null) {
                        Logger2.error(logTag, "IOException on non-null urlConnection" + ": " + maskApiHosts(e.toString()));
                    } else {
                        Logger2.error(logTag, "IOException on null urlConnection" + ": " + maskApiHosts(e.toString()));
                    }
                }
                // Kept for the failure result, but a later attempt that gets a non-200 status
                // clears it again.
                exception = e;
            } finally {
                // Close and disconnect are guarded together so a failure while cleaning up is only
                // logged and cannot replace the value being returned or the exception being
                // handled.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (null != urlConnection) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    Logger2.error(logTag, "Exception in finally (NU:246): " + maskApiHosts(e.toString()));
                }
            }

            tries++;
        }

        // After exhaustion contentType, headers and body are always null, and the status is either
        // -1 or the last non-200 code.
        return new HttpResponse(responseCode, responseMessage, null, null, null, exception);
    }

    public static String fetchText(Uri uri, int maxRetries, int connectTimeout, int maxBytes,
                                   Charset defaultCharset) {
        // No request headers are sent; any status other than 200 or a missing body yields null.
        HttpResponse httpResponse = fetchResponse(uri, maxRetries, connectTimeout, maxBytes, null);
        if (httpResponse.statusCode != HttpURLConnection.HTTP_OK || httpResponse.body == null) {
            return null;
        }
        Charset charset = null;
        if (httpResponse.contentType != null) {
            // Only ISO-8859-1 is recognised in Content-Type; e.g. "text/html; charset=UTF-8" falls
            // back to defaultCharset and, in debug builds, shows a message naming the unhandled
            // type.
            if (httpResponse.contentType.toLowerCase(Locale.US).contains("iso-8859-1")) {
                charset = StandardCharsets.ISO_8859_1;
            } else {
                if (debugEnabled)
                    BaseApplication.showMessage("Unhandled charset: " + httpResponse.contentType);
            }
        }
        if (charset == null) charset = defaultCharset;
        return new String(httpResponse.body, charset);
    }


    /**
     * Immutable result of fetchResourceInfo; a length of -1 and a null type each mean the header
     * was absent or no 200 response arrived.
     */
    public static class ResourceInfo {
        public final long contentLength;
        public final String contentType;

        public ResourceInfo(long contentLength, String contentType) {
            this.contentLength = contentLength;
            this.contentType = contentType;
        }
    }

    /**
     * Immutable result of fetchResponse; on success the status is 200 with body, headers and type
     * filled and no exception, while on failure body, headers and type are null.
     */
    public static class HttpResponse {
        public final int statusCode;
        public final String contentType;
        public final byte[] body;
        public final Map<String, List<String>> headers;
        public final Exception exception;
        public final String message;

        public HttpResponse(int statusCode, String message, String contentType,
                            Map<String, List<String>> headers, byte[] body,
                            Exception exception) {
            this.statusCode = statusCode;
            this.message = message;
            this.contentType = contentType;
            this.headers = headers;
            this.body = body;
            this.exception = exception;
        }
    }

    /**
     * Multi-line dump of a NetworkInfo, each line prefixed with indent; a null argument yields the
     * heading plus a "ni==null" line.
     */
    public static String describeNetworkInfo(NetworkInfo ni, String indent) {
        StringBuilder sb = new StringBuilder(indent).append("NetworkInfo\n");
        if (ni == null) {
            sb.append(indent).append("  ni==null");
        } else {
            sb.append(indent).append("  typeName=").append(ni.getTypeName()).append("\n");
            sb.append(indent).append("  subtypeName=").append(ni.getSubtypeName()).append("\n");
            sb.append(indent).append("  extraInfo=").append(ni.getExtraInfo()).append("\n");
            sb.append(indent).append("  isAvailable=").append(ni.isAvailable()).append("\n");
            sb.append(indent).append("  isConnected=").append(ni.isConnected()).append("\n");
            sb.append(indent).append("  isConnectedOrConnecting=").append(ni.isConnectedOrConnecting()).append("\n");
            sb.append(indent).append("  isFailover=").append(ni.isFailover()).append("\n");
            sb.append(indent).append("  isRoaming=").append(ni.isRoaming()).append("\n");
            sb.append(indent).append("  getDetailedState=").append(ni.getDetailedState()).append("\n");
            sb.append(indent).append("  getState=").append(ni.getState()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Single-line brace-delimited dump of socket state; a SocketException from any getter replaces
     * the whole result with the exception text.
     */
    public static String describeMulticastSocket(MulticastSocket ms) {
        if (ms == null) return "{NULL}";
        try {
            return "{"
                    + "Interface=" + (ms.getInterface() == null ? "null" : ms.getInterface().getHostAddress())
                    + ",NetworkInterface=" + (ms.getNetworkInterface() == null
                    ? "null" : ms.getNetworkInterface().getDisplayName())
                    + ",InetAddress=" + (ms.getInetAddress() == null ? "null" : ms.getInetAddress().getHostAddress())
                    + ",LocalAddress=" + (ms.getLocalAddress() == null ? "null" : ms.getLocalAddress().getHostAddress())
                    + ",LocalSocketAddress=" + (ms.getLocalSocketAddress() == null
                    ? "null" : ms.getLocalSocketAddress().toString())
                    + ",RemoteSocketAddress=" + (ms.getRemoteSocketAddress() == null
                    ? "null" : ms.getRemoteSocketAddress().toString())
                    + ",LocalPort=" + ms.getLocalPort()
                    + ",ReuseAddress=" + ms.getReuseAddress()
                    + ",Port=" + ms.getPort()
                    + ",LoopbackMode=" + ms.getLoopbackMode()
                    + ",Broadcast=" + ms.getBroadcast()
                    + ",isBound=" + ms.isBound()
                    + ",isClosed=" + ms.isClosed()
                    + ",isConnected=" + ms.isConnected()
                    + ",isClosed=" + ms.isClosed()
                    + "}";
        } catch (SocketException e) {
            return e.toString();
        }
    }

    public static String describeInterfaceAddress(InterfaceAddress ia, String indent) {
        StringBuilder sb = new StringBuilder(indent).append("InterfaceAddress:\n");
        // Errors from the address getters are appended to the text rather than thrown, so a
        // partial dump is still returned.
        try {
            sb.append(indent).append("  getAddress=").append(ia.getAddress()).append("\n");
            sb.append(indent).append("  getBroadcast=").append(ia.getBroadcast()).append("\n");
            sb.append(indent).append("  getNetworkPrefixLength=").append(ia.getNetworkPrefixLength()).append("\n");
        } catch (Exception e) {
            sb.append("Error in getInfoForFeedback(InterfaceAddress): ").append(e).append("\n");
        }
        return sb.toString();
    }

    public static String describeNetworkInterface(NetworkInterface ni, String indent) {
        StringBuilder sb = new StringBuilder(indent).append("NetworkInterface ");
        if (ni == null) {
            sb.append(indent).append("  ni==null");
        } else {
            // The heading line ends with the interface index before the per-field lines follow.
            sb.append(ni.getIndex()).append("\n");
            try {
                sb.append(indent).append("  getDisplayName=").append(ni.getDisplayName()).append("\n");
                sb.append(indent).append("  getName=").append(ni.getName()).append("\n");
                sb.append(indent).append("  getIndex=").append(ni.getIndex()).append("\n");
                sb.append(indent).append("  getMTU=").append(ni.getMTU()).append("\n");
                sb.append(indent).append("  getParent=").append(ni.getParent()).append("\n");
                sb.append(indent).append("  isLoopback=").append(ni.isLoopback());
                sb.append(indent).append(", isPointToPoint=").append(ni.isPointToPoint());
                sb.append(indent).append(", isUp=").append(ni.isUp());
                sb.append(indent).append(", isVirtual=").append(ni.isVirtual()).append("\n");
                sb.append(indent).append("  InterfaceAddresses:\n");
                List<InterfaceAddress> interfaceAddresses = ni.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    // Each address is nested four spaces deeper than this interface's indent.
                    sb.append(describeInterfaceAddress(interfaceAddress, indent + "    "));
                }
                sb.append(indent).append("  getInetAddresses=").append(ni.getInetAddresses()).append("\n");
                sb.append(indent).append("  getSubInterfaces=").append(ni.getSubInterfaces()).append("\n");

            } catch (SocketException e) {
                sb.append("Error in getInfoForFeedback: ").append(e).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Walks every interface the OS reports, up or down, nesting each two spaces under the heading;
     * a SocketException ends the walk with an error line appended.
     */
    public static String describeAllNetworkInterfaces(String indent) {
        StringBuilder sb = new StringBuilder(indent).append("Network Interfaces\n");
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netint = nets.nextElement();
                sb.append(describeNetworkInterface(netint, indent + "  "));
            }
        } catch (SocketException e) {
            sb.append("Error in getInfoForFeedbackForAllNetworkInterfaces: ").append(e).append("\n");
        }
        return sb.toString();
    }

    /**
     * One compact line per interface with its flags and every address separated by semicolons,
     * without the indent handling of the detailed variants.
     */
    public static String describeNetworkInterfacesBrief() {
        StringBuilder sb = new StringBuilder();
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netint = nets.nextElement();
                sb.append("  ").append(netint.getName()).append(" => {");
                sb.append("isLoopback=").append(netint.isLoopback());
                sb.append(",isPointToPoint=").append(netint.isPointToPoint());
                sb.append(",isUp=").append(netint.isUp());
                sb.append(",isVirtual=").append(netint.isVirtual());
                sb.append(",addrs=");
                List<InterfaceAddress> interfaceAddresses = netint.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    sb.append(interfaceAddress.toString()).append(";");
                }
                sb.append("}\n");
            }
        } catch (SocketException e) {
            sb.append("Error in getInfoForFeedbackForAllNetworkInterfaces: ").append(e).append("\n");
        }
        return sb.toString();
    }

    /**
     * True only for an interface that is point-to-point, up and named by isTunTapName; any
     * exception is logged, asserted and yields false.
     */
    public static boolean isActiveTunTapInterface(NetworkInterface ni) {
        try {
            if (ni.isPointToPoint()) {
                if (ni.isUp()) {
                    String name = ni.getName();
                    if (isTunTapName(name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(logTag, "Exception in isActiveTunTapNetworkInterface: " + e);
            BaseApplication.assertFailWith(e);
        }
        return false;
    }

    public static boolean isTunTapName(String name) {
        String lcName = name.toLowerCase(Locale.US);
        // A name counts when "tun" or "tap" is followed by a digit, e.g. "tun0" or "TAP12-vpn",
        // while "tunnel" fails because "n" follows "tun"; the bare names are accepted below.
        if (lcName.matches("^(tap|tun)\\d+.*$")) {
            return true;
        }
        return lcName.equals("tap") || lcName.equals("tun");
    }

    /**
     * Checks if a network connection is established.
     *
     * @param context the context
     * @return true if the active network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            BaseApplication.assertFail();
            return true;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Lists interfaces that are up, not loopback and have at least one address.
     *
     * @return list of interfaces, empty if none or on error
     */
    public static List<NetworkInterface> listUpNetworkInterfaces() {
        List<NetworkInterface> upInterfaces = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInter = interfaces.nextElement();
                if (!networkInter.isUp()) {
                    continue;
                }
                if (networkInter.isLoopback()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInter.getInetAddresses();
                // Interfaces without any address are skipped, since they cannot carry traffic.
                if (addresses == null) continue;
                if (!addresses.hasMoreElements()) continue;

                upInterfaces.add(networkInter);


            }
        } catch (Exception e) {
            // On any error the interfaces collected so far are returned rather than an empty list.
            BaseApplication.assertFailWith(e);
        }
        return upInterfaces;
    }

    public static String maskApiHosts(String text) {
        if (text == null) {
            // Null input yields a fixed placeholder so callers can log the result unconditionally.
            return "--unknown--";
        }

        text = text.replaceAll("\\s.*?appspot.com.*?\\s", " <apihost> ");
        text = text.replaceAll(".*appspot.com.*", ": <apihost> :");

        text = text.replaceAll("\\s.*?zmpapi.*?\\s", " <apipath> ");
        text = text.replaceAll(".*zmpapi.*", ": <apipath> :");

        return text;
    }
}
