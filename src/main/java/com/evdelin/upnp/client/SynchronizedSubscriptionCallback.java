/*
 * Subscription callback whose state and subscription lifecycle are guarded by one private lock
 * object. The accessors and end() take that lock around the base class versions. run() holds the
 * lock while it checks for a control point and, for a remote service, builds a
 * RemoteGENASubscription whose own getters, setters and state changes take the same lock. That
 * subscription's notification methods take the lock and then the callback's own monitor before
 * calling the failed, established, ended, eventReceived, eventsMissed and invalidMessage hooks. As
 * a result, subclasses receive those calls one at a time. run() needs a control point set
 * beforehand.
 */
package com.evdelin.upnp.client;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.Namespace;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.protocol.ProtocolCreationException;
import org.jupnp.protocol.sync.SendingSubscribe;

import com.evdelin.app.BaseApplication;

public abstract class SynchronizedSubscriptionCallback extends SubscriptionCallback {
    /**
     * Shared by the callback and its anonymous subscription. Every nested block here takes lock
     * first and the callback's monitor second. New code must keep that order, because taking the
     * monitor first and then lock could deadlock against these methods.
     */
    private final Object lock = new Object();
    
    /**
     * @param service The service to subscribe.
     */
    public SynchronizedSubscriptionCallback(Service service) {
        super(service);
    }

    /**
     * Java's intrinsic locks are reentrant, so run() and the subscription hooks can call these
     * accessors while already holding lock.
     */
    @Override
    public Service getService() {
        synchronized (lock) {
            return super.getService();
        }
    }

    @Override
    public ControlPoint getControlPoint() {
        synchronized (lock) {
            return super.getControlPoint();
        }
    }

    @Override
    public void setControlPoint(ControlPoint controlPoint) {
        synchronized (lock) {
            super.setControlPoint(controlPoint);
        }
    }

    @Override
    public GENASubscription getSubscription() {
        synchronized (lock) {
            return super.getSubscription();
        }
    }

    @Override
    public void setSubscription(GENASubscription subscription) {
        synchronized (lock) {
            super.setSubscription(subscription);
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            // Fails before any subscription is created when getControlPoint() is null.
            if (getControlPoint() == null)
                throw new IllegalStateException("Callback must be executed through ControlPoint");

            // The branch is chosen with getService(), but the cast reads the inherited service
            // field directly. A service that is neither local nor remote makes run() return having
            // done nothing.
            if (getService() instanceof LocalService) {

                handleLocalService((LocalService) service);

            } else if (getService() instanceof RemoteService) {

                subscribeRemote((RemoteService) service);

            }
        }
    }

    private void handleLocalService(LocalService localService) {
        // Local subscriptions are not supported.
        BaseApplication.assertFail();
    }

    /**
     * Builds the subscription and sends the subscribe request on the calling thread while run()
     * still holds lock. Other threads calling any locked accessor wait until the request finishes.
     */
    private void subscribeRemote(RemoteService remoteService) {
        // requestedDurationSeconds is inherited from SubscriptionCallback and becomes the
        // requested duration of the new subscription.
        final int es = requestedDurationSeconds;

        // Every override takes lock around the base method. Calls to the subscription's id,
        // durations, sequence, current values and callback URLs therefore never run at the same
        // time as one another or as the callback's own locked methods.
        RemoteGENASubscription remoteSubscription =
                new RemoteGENASubscription(remoteService, es) {

                    public RemoteService getService() {
                        synchronized (lock) {
                            return super.getService();
                        }
                    }

                    public String getSubscriptionId() {
                        synchronized (lock) {
                            return super.getSubscriptionId();
                        }
                    }

                    public void setSubscriptionId(String subscriptionId) {
                        synchronized (lock) {
                            super.setSubscriptionId(subscriptionId);
                        }
                    }

                    public int getRequestedDurationSeconds() {
                        synchronized (lock) {
                            return super.getRequestedDurationSeconds();
                        }
                    }

                    public int getActualDurationSeconds() {
                        synchronized (lock) {
                            return super.getActualDurationSeconds();
                        }
                    }

                    public void setActualSubscriptionDurationSeconds(int actualDuration) {
                        synchronized (lock) {
                            super.setActualSubscriptionDurationSeconds(actualDuration);
                        }
                    }

                    public UnsignedIntegerFourBytes getCurrentSequence() {
                        synchronized (lock) {
                            return super.getCurrentSequence();
                        }
                    }

                    public Map<String, StateVariableValue<RemoteService>> getCurrentValues() {
                        synchronized (lock) {
                            return super.getCurrentValues();
                        }
                    }

                    public URL getEventSubscriptionURL() {
                        synchronized (lock) {
                            return super.getEventSubscriptionURL();
                        }
                    }

                    public List<URL> getEventCallbackURLs(List<NetworkAddress> activeStreamSubscriptionAddresses, Namespace namespace) {
                        synchronized (lock) {
                            return super.getEventCallbackURLs(activeStreamSubscriptionAddresses, namespace);
                        }
                    }

                    // fail, establish, receive and end change the subscription's state. Under
                    // lock, none of them can overlap a getter above or the callback's accessors.
                    public void fail(UpnpResponse responseStatus) {
                        synchronized (lock) {
                            super.fail(responseStatus);
                        }
                    }

                    public void establish() {
                        synchronized (lock) {
                            super.establish();
                        }
                    }

                    public void receive(UnsignedIntegerFourBytes sequence, Collection<StateVariableValue> values) {
                        synchronized (lock) {
                            super.receive(sequence, values);
                        }
                    }

                    public void end(CancelReason reason, UpnpResponse responseStatus) {
                        synchronized (lock) {
                            super.end(reason, responseStatus);
                        }
                    }

                    public void failed(UpnpResponse responseStatus) {
                        // Takes the lock first, then the callback's monitor, as eventsMissed(int) and run() do.
                        // The subscription is cleared before the notification.
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.setSubscription((GENASubscription) null);
                                // Passes null as the exception. The protocol-creation failure
                                // below instead passes the exception with a null response.
                                SynchronizedSubscriptionCallback.this.failed(
                                        this, responseStatus, null
                                );
                            }
                        }
                    }

                    public void established() {
                        // Lock first, then the callback's monitor, as in failed(UpnpResponse); setSubscription(this)
                        // runs before established(this).
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.setSubscription(this);
                                SynchronizedSubscriptionCallback.this.established(this);
                            }
                        }
                    }

                    public void ended(CancelReason reason, UpnpResponse responseStatus) {
                        // Same order as failed(UpnpResponse): clear under both monitors, then notify.
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.setSubscription((GENASubscription) null);
                                // The reason and response status are handed on unchanged, after
                                // the subscription has already been cleared.
                                SynchronizedSubscriptionCallback.this.ended(
                                        this,
                                        reason,
                                        responseStatus
                                );
                            }
                        }
                    }

                    public void eventReceived() {
                        // Lock first, then the callback's monitor, as in failed(UpnpResponse).
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.eventReceived(this);
                            }
                        }
                    }

                    public void eventsMissed(final int missedEvents) {
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                // missedEvents is passed through as received, together with this
                                // subscription rather than the callback's stored one.
                                SynchronizedSubscriptionCallback.this.eventsMissed(this, missedEvents);
                            }
                        }
                    }

                    public void invalidMessage(final UnsupportedDataException ex) {
                        // Lock first, then the callback's monitor, as in eventsMissed(int).
                        synchronized (lock) {
                            synchronized (SynchronizedSubscriptionCallback.this) {
                                SynchronizedSubscriptionCallback.this.invalidMessage(this, ex);
                            }
                        }
                    }
                };

        SendingSubscribe prot;
        try {
            // If the protocol cannot be created, the failure is passed to failed(getSubscription(), null, ex) and
            // nothing is sent.
            prot = getControlPoint().getProtocolFactory().createSendingSubscribe(remoteSubscription);
        } catch (ProtocolCreationException ex) {
            // remoteSubscription has not been stored yet, since only established() calls
            // setSubscription(this). getSubscription() therefore returns whatever was set before,
            // possibly null.
            failed(getSubscription(), null, ex);
            return;
        }
        // Runs the subscribe exchange synchronously. Hooks reached on this same thread can take
        // lock again because it is reentrant, while hooks on other threads wait until run()
        // returns.
        prot.run();
    }

    /**
     * Because end() needs lock, it waits for a run() in progress, including its subscribe request,
     * to finish first.
     */
    @Override
    public void end() {
        synchronized (lock) {
            super.end();
        }
    }
}
