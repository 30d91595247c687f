package com.evdelin.upnp.client;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.Namespace;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.protocol.ProtocolCreationException;
import org.fourthline.cling.protocol.sync.SendingSubscribe;

import com.evdelin.app.BaseApplication;

/**
 * Every overridden superclass method, and each method of the subscription built in
 * subscribeRemote, runs under the private lock or the callback's own monitor. The two monitors are
 * listed per method below.
 */
public abstract class SynchronizedSubscriptionCallback extends SubscriptionCallback {
    /**
     * Private monitor. The subscription's notification methods also synchronize on the callback
     * instance itself.
     */
    private final Object lock = new Object();
    
    /**
     * @param service The service to subscribe.
     */
    public SynchronizedSubscriptionCallback(Service service) {
        super(service);
    }

    @Override
    public Service a() {
        synchronized (lock) {
            return super.a();
        }
    }

    @Override
    public ControlPoint b() {
        synchronized (lock) {
            return super.b();
        }
    }

    @Override
    public void a(ControlPoint controlPoint) {
        synchronized (lock) {
            super.a(controlPoint);
        }
    }

    @Override
    public GENASubscription c() {
        synchronized (lock) {
            return super.c();
        }
    }

    @Override
    public void a(GENASubscription subscription) {
        synchronized (lock) {
            super.a(subscription);
        }
    }

    @Override
    public void run() {
        // The lock is held for the whole subscribe, including prot.run(), so other locked calls
        // wait until the request completes.
        synchronized (lock) {
            // Fails before any subscription is created when b() is null.
            if (b() == null)
                throw new IllegalStateException("Callback must be executed through ControlPoint");

            if (a() instanceof LocalService) {

                handleLocalService((LocalService) c);

            } else if (a() instanceof RemoteService) {

                subscribeRemote((RemoteService) c);

            }
        }
    }

    /**
     * Local services end in assertFail and are never subscribed.
     */
    private void handleLocalService(LocalService localService) {
        // Local subscriptions are not supported.
        BaseApplication.assertFail();
    }

    private void subscribeRemote(RemoteService remoteService) {
        // Read once, while run() holds the lock.
        final int es = d;

        RemoteGENASubscription remoteSubscription =
                new RemoteGENASubscription(remoteService, es) {

                    // Routes through a(), so super.k() is only reached with the lock held.
                    public Service k() {
                        return a();
                    }

                    public RemoteService a() {
                        synchronized (lock) {
                            return super.k();
                        }
                    }

                    public String b() {
                        synchronized (lock) {
                            return super.b();
                        }
                    }

                    public void a(String subscriptionId) {
                        synchronized (lock) {
                            super.a(subscriptionId);
                        }
                    }

                    public int c() {
                        synchronized (lock) {
                            return super.c();
                        }
                    }

                    public int d() {
                        synchronized (lock) {
                            return super.d();
                        }
                    }

                    public void a(int actualDuration) {
                        synchronized (lock) {
                            super.a(actualDuration);
                        }
                    }

                    public UnsignedIntegerFourBytes e() {
                        synchronized (lock) {
                            return super.e();
                        }
                    }

                    public Map<String, StateVariableValue<RemoteService>> f() {
                        synchronized (lock) {
                            return super.f();
                        }
                    }

                    public URL g() {
                        synchronized (lock) {
                            return super.g();
                        }
                    }

                    public List<URL> a(List<NetworkAddress> activeStreamSubscriptionAddresses, Namespace namespace) {
                        synchronized (lock) {
                            return super.a(activeStreamSubscriptionAddresses, namespace);
                        }
                    }

                    public void a(UpnpResponse responseStatus) {
                        synchronized (lock) {
                            super.a(responseStatus);
                        }
                    }

                    public void h() {
                        synchronized (lock) {
                            super.h();
                        }
                    }

                    public void a(UnsignedIntegerFourBytes sequence, Collection<StateVariableValue> values) {
                        synchronized (lock) {
                            super.a(sequence, values);
                        }
                    }

                    public void a(CancelReason reason, UpnpResponse responseStatus) {
                        synchronized (lock) {
                            super.a(reason, responseStatus);
                        }
                    }

                    public void b(UpnpResponse responseStatus) {
                        // Takes the callback's monitor first. a((GENASubscription) null) then
                        // takes the lock, so the clear happens before the notification.
                        synchronized (SynchronizedSubscriptionCallback.this) {
                            SynchronizedSubscriptionCallback.this.a((GENASubscription) null);
                            SynchronizedSubscriptionCallback.this.a(
                                    this, responseStatus, null
                            );
                        }
                    }

                    public void i() {
                        // Callback's monitor first, then the lock inside a(this); a(this) runs
                        // before b(this).
                        synchronized (SynchronizedSubscriptionCallback.this) {
                            SynchronizedSubscriptionCallback.this.a(this);
                            SynchronizedSubscriptionCallback.this.b(this);
                        }
                    }

                    public void b(CancelReason reason, UpnpResponse responseStatus) {
                        // Same order as b(UpnpResponse): clear under both monitors, then notify.
                        synchronized (SynchronizedSubscriptionCallback.this) {
                            SynchronizedSubscriptionCallback.this.a((GENASubscription) null);
                            SynchronizedSubscriptionCallback.this.a(
                                    this,
                                    reason,
                                    responseStatus
                            );
                        }
                    }

                    public void j() {
                        synchronized (SynchronizedSubscriptionCallback.this) {
                            SynchronizedSubscriptionCallback.this.c(this);
                        }
                    }

                    public void b(final int missedEvents) {
                        // Takes the lock first, then the callback's monitor.
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.a(this, missedEvents);
                            }
                        }
                    }

                    public void a(final UnsupportedDataException ex) {
                        // Lock first, then the callback's monitor, as in b(int).
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.a(this, ex);
                            }
                        }
                    }
                };

        SendingSubscribe prot;
        try {
            // If the protocol cannot be created, the failure is passed to a(c(), null, ex) and
            // nothing is sent.
            prot = b().b().a(remoteSubscription);
        } catch (ProtocolCreationException ex) {
            a(c(), null, ex);
            return;
        }
        // Runs on the calling thread while run() still holds the lock.
        prot.run();
    }

    @Override
    public void d() {
        // Locked like the other overrides.
        synchronized (lock) {
            super.d();
        }
    }
}
