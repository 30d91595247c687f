/*
 * Sends GET, DELETE, POST and PUT requests through one shared OkHttp client and returns the
 * response body, reporting failures as LoadException. Each public verb method builds a
 * Request.Builder and calls execute, which calls authorize. When a Firebase user is given,
 * authorize waits up to 30 seconds for that user's ID token. buildRequest then adds the
 * Authorization header, app identification headers with two hashes, and a forced network fetch.
 * execute runs the call synchronously on the calling thread and rejects non-2xx statuses and
 * missing bodies; the caller owns the returned ResponseBody and must close it.
 */
package com.evdelin.browse;

import android.net.Uri;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.evdelin.app.BaseApplication;
import com.evdelin.genre.ApiUriBuilder;
import com.evdelin.util.LoadException;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.Logger2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.net.ConnectException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("CheckReturnValue")
public class ApiHttpClient {

    private static final String TAG = Logger2.tagFor(ApiUriBuilder.class);

    /**
     * The one client that every request goes through. A run or test here may set its own, with an
     * OkHttp Dns or interceptor that leads the requests to a stand-in of the web APIs.
     */
    public static volatile OkHttpClient client = new OkHttpClient();

    public static ResponseBody get(FirebaseUser firebaseUser, Uri uri)
            throws LoadException
    {
        // Plain delegation; a null user makes the request go out with no Authorization header.
        return getAuthorized(firebaseUser, uri);
    }

    private static ResponseBody getAuthorized(FirebaseUser firebaseUser, Uri uri)
            throws LoadException
    {
        final ResponseBody responseBody;
        // The catch also covers unchecked errors, such as the IllegalArgumentException
        // Request.Builder.url throws for an unparsable URL, so exceptions reach callers as
        // LoadException.
        try {
            Request.Builder builder =
                    new Request.Builder()
                        .url(uri.toString())
                        .get();
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    public static ResponseBody delete(FirebaseUser firebaseUser,
                                Uri uri)
        throws LoadException
    {

        final ResponseBody responseBody;
        try {
            Request.Builder builder =
                    new Request.Builder()
                            .url(uri.toString())
                            .delete();
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    public static ResponseBody post(FirebaseUser firebaseUser,
                                Uri uri,
                                String contentType,
                                byte[] content)
            throws LoadException
    {
        final ResponseBody responseBody;
        try {
            // MediaType.get rejects a malformed type with IllegalArgumentException; for example
            // "json" with no slash ends up as a LoadException whose message is
            // "java.lang.IllegalArgumentException".
            final RequestBody requestBody = RequestBody.create(MediaType.get(contentType), content);
            Request.Builder builder =
                    new Request.Builder()
                            .url(uri.toString())
                            .post(requestBody);
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    public static ResponseBody put(FirebaseUser firebaseUser,
                               Uri uri,
                               String contentType,
                               byte[] content)
            throws LoadException
    {
        final ResponseBody responseBody;
        try {
            final RequestBody requestBody = RequestBody.create(MediaType.get(contentType), content);
            Request.Builder builder =
                    new Request.Builder()
                            .url(uri.toString())
                            .put(requestBody);
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    /**
     * A LoadException passes through unchanged, so messages set in execute and authorize, such as
     * a status code, keep their text. A ConnectException becomes a fixed message with no cause.
     * Anything else, including other socket errors, is wrapped with its class name as the message
     * and kept as the cause.
     */
    private static LoadException toServiceException(Exception e) {
        final LoadException e2;
        if (e instanceof LoadException) {
            e2 = (LoadException) e;
        } else if (e instanceof ConnectException) {
            e2 = new LoadException("Unable to connect to server");
        } else {
            e2 = new LoadException(e.getClass().getName(), e);
        }
        return e2;
    }

    private static ResponseBody execute(FirebaseUser firebaseUser,
                                    Request.Builder builder)
            throws Exception
    {
        final Request request = authorize(firebaseUser, builder);

        // Execute the request
        OkHttpClient httpClient = client;
        Response response = httpClient.newCall(request).execute();
        // isSuccessful means 200 to 299; a 404 closes the response to free its connection and
        // throws LoadException("404"), since the code stays readable after close.
        if (!response.isSuccessful()) {
            response.close();
            throw new LoadException("" + response.code());
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new LoadException("Empty response");
        }
        return responseBody;
    }

    private static Request authorize(FirebaseUser firebaseUser,
                                      Request.Builder builder)
            throws Exception
    {
        final Request request;
        if (firebaseUser == null) {
            // Not signed in
            request = buildUnauthenticated(builder);
        } else {
            // And signed in. Add authorization data before building
            Task<GetTokenResult> tokenResult =
                    firebaseUser.getIdToken(false);
            // The latch turns the asynchronous Task into a blocking wait; the listener fires on
            // success, failure or cancellation, and await returns false if none happens within 30
            // seconds.
            CountDownLatch latch = new CountDownLatch(1);
            tokenResult.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    latch.countDown();
                }
            });
            if(!latch.await(30, TimeUnit.SECONDS)) {
                throw new LoadException("Timeout");
            }
            // A failed or cancelled token task lands here.
            if (!tokenResult.isSuccessful()) {
                throw new LoadException("Authentication error - trying signing out and back in again");
            }
            final GetTokenResult getTokenResult = tokenResult.getResult();
            String idToken = getTokenResult.getToken();
            if(idToken == null) {
                throw new LoadException("Internal error: 649435");
            }
            request = buildRequest(builder, idToken);
        }
        return request;
    }

    private static Request buildUnauthenticated(Request.Builder builder)
            throws Exception
    {
        return buildRequest(builder, null);
    }

    private static Request buildRequest(Request.Builder builder, String idToken)
            throws Exception
    {
        // Both hashes mix the instance ID, an app marker and the version code; the first adds the
        // package name and the second the app signature, each with its own literal suffix. A null
        // from hashToHex stops the request.
        final String iid = BaseApplication.currentInstanceId();
        final String hash1 =
                AppSignature.getInstance().hashToHex((
                        iid + "ZTR" + BaseApplication.getPackageNameStatic() + BaseApplication.getVersionCode() + "HASH_SALT_1").getBytes());
        final String hash2 =
                AppSignature.getInstance().hashToHex((
                        iid + "ZTR" + AppSignature.getInstance().getSignature() + BaseApplication.getVersionCode() + "HASH_SALT_2").getBytes());

        // Add mandatory headers
        if (hash1 == null || hash2 == null) {
            throw new LoadException("Internal Error: 79979");
        }
        // The raw ID token becomes the Authorization value with no scheme prefix; unauthenticated
        // requests leave the header out.
        if (idToken != null) {
            builder.addHeader("Authorization", idToken);
        }
        // FORCE_NETWORK bypasses OkHttp's response cache, so each call reaches the server.
        builder
                .addHeader("X-FHDM-APP", "ZTR")
                .addHeader("X-FHDM-V1", "" + BaseApplication.getVersionCode())
                .addHeader("X-FHDM-H1", hash1)
                .addHeader("X-FHDM-H2", hash2)
                .addHeader("X-FHDM-IID", BaseApplication.currentInstanceId())
                .cacheControl(CacheControl.FORCE_NETWORK)
        ;


        // Build the request
        return builder.build();
    }
}
