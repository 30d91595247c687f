package com.evdelin.browse;

import android.net.Uri;

import c.aa;
import c.ab;
import c.ac;
import c.ad;
import c.v;
import c.x;

import com.evdelin.app.BaseApplication;
import com.evdelin.genre.ApiUriBuilder;
import com.evdelin.util.LoadException;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.Logger2;
import com.google.android.gms.c.g;
import com.google.firebase.auth.FirebaseUser;

import java.net.ConnectException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("CheckReturnValue")
public class ApiHttpClient {

    /**
     * The tag comes from ApiUriBuilder, so log lines appear under that class's tag.
     */
    private static final String TAG = Logger2.tagFor(ApiUriBuilder.class);

    /**
     * Every public request method converts any failure into a LoadException through
     * toServiceException.
     */
    public static ad get(FirebaseUser firebaseUser, Uri uri)
            throws LoadException
    {
        return getAuthorized(firebaseUser, uri);
    }

    private static ad getAuthorized(FirebaseUser firebaseUser, Uri uri)
            throws LoadException
    {
        final ad responseBody;
        try {
            aa.a_2 builder =
                    new aa.a_2()
                        .a(uri.toString())
                        .a();
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    public static ad head(FirebaseUser firebaseUser,
                                Uri uri)
        throws LoadException
    {

        final ad responseBody;
        try {
            aa.a_2 builder =
                    new aa.a_2()
                            .a(uri.toString())
                            .b();
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    public static ad post(FirebaseUser firebaseUser,
                                Uri uri,
                                String contentType,
                                byte[] content)
            throws LoadException
    {
        final ad responseBody;
        try {
            final ab requestBody = ab.a(v.a(contentType), content);
            aa.a_2 builder =
                    new aa.a_2()
                            .a(uri.toString())
                            .a(requestBody);
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    public static ad put(FirebaseUser firebaseUser,
                               Uri uri,
                               String contentType,
                               byte[] content)
            throws LoadException
    {
        final ad responseBody;
        try {
            final ab requestBody = ab.a(v.a(contentType), content);
            aa.a_2 builder =
                    new aa.a_2()
                            .a(uri.toString())
                            .c(requestBody);
            responseBody = execute(firebaseUser, builder);
        } catch (Exception e) {
            throw toServiceException(e);
        }
        return responseBody;
    }

    /**
     * A LoadException passes through unchanged, keeping messages raised in execute and authorize.
     * A ConnectException gets a readable message without its cause. Anything else keeps its class
     * name and cause.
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

    /**
     * Throws LoadException when the response check fails or the body is null, so callers always
     * receive a non-null body.
     */
    private static ad execute(FirebaseUser firebaseUser,
                                    aa.a_2 builder)
            throws Exception
    {
        final aa request = authorize(firebaseUser, builder);

        // Execute the request
        x httpClient = new x();
        ac response = httpClient.a(request).a();
        if (!response.c()) {
            throw new LoadException("" + response.b());
        }
        ad responseBody = response.g();
        if (responseBody == null) {
            throw new LoadException("Empty response");
        }
        return responseBody;
    }

    /**
     * Without a user, the request is sent with no Authorization header. With a user, the call
     * blocks until the token task completes or 30 seconds pass.
     */
    private static aa authorize(FirebaseUser firebaseUser,
                                      aa.a_2 builder)
            throws Exception
    {
        final aa request;
        if (firebaseUser == null) {
            // Not signed in
            request = buildUnauthenticated(builder);
        } else {
            // And signed in. Add authorization data before building
            g<com.google.firebase.auth.l> tokenResult =
                    firebaseUser.a(false);
            // The latch turns the asynchronous token task into a blocking wait of up to 30
            // seconds, so this must not run on the main thread.
            CountDownLatch latch = new CountDownLatch(1);
            tokenResult.a(new com.google.android.gms.c.c_2<com.google.firebase.auth.l>() {
                @Override
                public void a(g<com.google.firebase.auth.l> task) {
                    latch.countDown();
                }
            });
            if(!latch.await(30, TimeUnit.SECONDS)) {
                throw new LoadException("Timeout");
            }
            // Reached only after completion, so a failed task is reported as an authentication
            // error rather than a timeout.
            if (!tokenResult.b()) {
                throw new LoadException("Authentication error - trying signing out and back in again");
            }
            final com.google.firebase.auth.l getTokenResult = tokenResult.d();
            String idToken = getTokenResult.a();
            // A missing token aborts the request instead of sending it without authorization.
            if(idToken == null) {
                throw new LoadException("Internal error: 649435");
            }
            request = buildRequest(builder, idToken);
        }
        return request;
    }

    private static aa buildUnauthenticated(aa.a_2 builder)
            throws Exception
    {
        return buildRequest(builder, null);
    }

    /**
     * hash1 combines the instance id, package name and version code. hash2 uses the app signature
     * in place of the package name. Each has its own fixed suffix, so the two differ even for
     * equal inputs.
     */
    private static aa buildRequest(aa.a_2 builder, String idToken)
            throws Exception
    {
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
        // Only signed-in requests carry an Authorization header.
        if (idToken != null) {
            builder.b("Authorization", idToken);
        }
        // The version header and both hashes use the same version code. All headers must be added
        // before the builder is built below.
        builder
                .b("X-FHDM-APP", "ZTR")
                .b("X-FHDM-V1", "" + BaseApplication.getVersionCode())
                .b("X-FHDM-H1", hash1)
                .b("X-FHDM-H2", hash2)
                .b("X-FHDM-IID", BaseApplication.currentInstanceId())
                .a(c.d_2.a)
        ;


        // Build the request
        return builder.c();
    }
}
