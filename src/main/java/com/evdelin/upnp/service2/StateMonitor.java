/*
 * Keeps one GENA event subscription to a device service and forwards its LastChange events to a
 * listener. startMonitoring creates the subscription callback and subscribes with retries,
 * blocking the caller for up to five seconds per attempt; stopMonitoring ends the subscription.
 * The inner callback counts down the shared latch when the subscription is established, fails or
 * ends, and records the failure response that the retry loop reads. Events are parsed off the
 * callback thread after a short delay and handed to the listener together with this monitor's
 * instance id. Subclasses supply only the log name.
 */
package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.client.LastChangeReader;
import com.evdelin.upnp.client.SynchronizedSubscriptionCallback;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeParser;

public abstract class StateMonitor extends SingleDeviceUpnpServiceDao
{
	private static final String TAG = Logger2.tagFor(StateMonitor.class);
	private static final boolean DEBUG4 = BaseApplication.isDebugBuild();

	private SubscriptionCallback2 subscription;
	private Callbacks.ResultCallback<LastChangeReader> listener;
	/**
	 * Replaced on each subscribe attempt; the callback counts down whichever latch is current.
	 */
	private CountDownLatch subscribeLatch = null;
	/**
	 * The failure response from the latest attempt, set by failed(); null means no failure was
	 * reported.
	 */
	private UpnpResponse lastResponse = null;
	/**
	 * Passed to every LastChangeReader so listeners know which instance an event concerns.
	 */
	private UnsignedIntegerFourBytes instanceId;

	public StateMonitor(Context appContext, AndroidUpnpService upnpService, DeviceId deviceId
			, UnsignedIntegerFourBytes instanceId)
	{
		super(appContext, upnpService, deviceId);
		this.instanceId = instanceId;
	}

	/**
	 * Synchronized with stopMonitoring, so start and stop cannot interleave; a second start while
	 * subscribed is ignored even if the listener differs.
	 */
	protected synchronized void startMonitoring(Callbacks.ResultCallback<LastChangeReader> eventListener,
	                                            LastChangeParser parser)
	{
		if (subscription != null)
		{
			return; // already monitoring
		}

		String logName = getLogName();
		try
		{
			if (DEBUG4)
			{
				Logger2.debug("EVENTING", logName + ": startMonitoringDeviceState()");
			}
			listener = eventListener;
			Service service = getServiceForDevice(getDeviceId());
			subscription = new SubscriptionCallback2(service, parser, logName);
			subscribeWithRetries();
			if (subscribeLatch.getCount() == 0 && subscription.getSubscription() == null)
			{
				// Failed rather than still pending (a late answer still establishes it): clear
				// both fields so a later call can try again.
				subscription = null;
				listener = null;
				return;
			}
			if (DEBUG4)
			{
				Logger2.debug("EVENTING", logName + ": startedMonitoringDeviceState()");
			}
		}
		catch (Exception ex)
		{
			Logger2.error("EVENTING", logName + ": exception in startMonitoringDeviceState(): " + ex.toString());
			// Any exception leaves the monitor stopped so a later call can try again.
			subscription = null;
			listener = null;
		}
	}

	public synchronized void stopMonitoring()
	{
		if (subscription == null)
		{
			return; // already stopped
		}

		String logName = getLogName();
		try
		{
			if (DEBUG4)
			{
				Logger2.debug("EVENTING", "stopMonitoringDeviceState()");
			}
			subscription.end();
		}
		catch (Exception ex)
		{
			Logger2.error("EVENTING", logName + ": exception in stopMonitoringDeviceState(): " + ex.toString());
		}
		finally
		{
			// Fields are cleared even when end() throws, so a later start is not blocked.
			subscription = null;
			listener = null;
		}
	}

	private void subscribeWithRetries()
	{
		if (subscription == null)
		{
			return;
		}

		String logName = getLogName();
		final int maxTries = 3;

		// Subscribe, retrying only on connection errors
		int i = 0;
		// Up to three attempts. Only a failure whose status text contains "No response received"
		// loops again; anything else, including success or a wait that timed out with no answer,
		// stops at once.
		while (i < maxTries)
		{
			// Subscribe, wait for response
			lastResponse = null;
			subscribeLatch = new CountDownLatch(1);

			upnpService.getControlPoint().execute(subscription);
			try
			{
				// Note the latch is also released in failed() etc.
				subscribeLatch.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Logger2.error("EVENTING", logName + ": Subscribe latch interrupted");
			}

			if (lastResponse != null &&
					lastResponse.getStatusMessage().contains("No response received"))
			{
				// Retry these errors, exit other errors.
				Logger2.error("EVENTING", logName + ": Subscription connection error: code=" + i +
						", msg" + lastResponse.getStatusMessage() +
						", details=" + lastResponse.getResponseDetails());
				i++;

				// Sleep before retry, e.g. wait 200-400-600ms.
				ThreadUtils.sleepQuietly(i*200);
			}
			else
			{
				break;
			}
		}

		// i counts connection errors, so 0 means the first answer was final; after three
		// connection errors i is 3.
		if (i <= 0)
		{
			// no retries were needed
			if (subscription.getSubscription() == null)
			{
				if (DEBUG4)
				{
					BaseApplication.showMessage("EVENTING: " + logName + " subs failed: " + lastResponse);
				}
			}
			else
			{
				if (DEBUG4)
				{
					Logger2.warn("EVENTING", logName + " subs succeeded on the first try: i=" + i);
				}
			}
		}
		else
		{
			// subscribing required multiple retries
			if (subscription.getSubscription() == null)
			{
				if (DEBUG4)
				{
					BaseApplication.showMessage("EVENTING: " + logName + " subs failed after retries: i=" + i);
				}
				Logger2.error("EVENTING", logName + " subs failed after retries: i=" + i);
			}
			else
			{
				if (DEBUG4)
				{
					BaseApplication.showMessage("EVENTING: " + logName + " subs succeeded after retries: i=" + i);
				}
				if (DEBUG4)
				{
					Logger2.warn("EVENTING", logName + " subs suceeded after retries: i=" + i);
				}
			}
		}
	}

	protected abstract String getLogName();

	public class SubscriptionCallback2 extends SynchronizedSubscriptionCallback
	{
		private final String label;
		private final LastChangeParser parser;

		public SubscriptionCallback2(Service service, LastChangeParser parser, String label)
		{
			super(service);
			this.parser = parser;
			this.label = label;
		}

		private void releaseLatch()
		{
			// The field is read once into a local, so a new latch swapped in by another attempt
			// between the null check and countDown does no harm.
			CountDownLatch localLatch = subscribeLatch;
			if (localLatch != null)
			{
				localLatch.countDown();
			}
		}

		@Override
		protected void failed(GENASubscription sub, UpnpResponse responseStatus, Exception ex, String message)
		{
			Logger2.error("EVENTING", label + " subs failed: " + sub + ",resp=" + responseStatus + ",msg=" + message + ",ex=" + ex);
			// Recorded before the latch is released so the waiting loop sees it.
			lastResponse = responseStatus;
			releaseLatch();
		}

		@Override
		protected void established(GENASubscription sub)
		{
			if (DEBUG4)
			{
				Logger2.info("EVENTING", label + " subs established: " + sub + ", reqDuration=" + sub.getRequestedDurationSeconds() +
						"realDuration=" + sub.getActualDurationSeconds());
			}
			releaseLatch();
		}

		@Override
		protected void ended(GENASubscription sub, CancelReason reason, UpnpResponse responseStatus)
		{
			if (DEBUG4)
			{
				Logger2.verbose("EVENTING", label + " subs ended: " + sub);
			}
			releaseLatch();
		}

		@Override
		protected void eventReceived(GENASubscription sub)
		{
			if (DEBUG4)
			{
				Logger2.verbose("EVENTING", label + " subs eventReceived: " + sub);
			}

			if (listener != null)
			{
				// The value is taken now, on the callback thread, but parsed later in the
				// scheduled task.
				final StateVariableValue value = (StateVariableValue) sub.getCurrentValues().get("LastChange");
				ThreadUtils.scheduleDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The listener is read again when the task runs, so events queued
							// before stopMonitoring are dropped.
							final Callbacks.ResultCallback<LastChangeReader> localListener = listener;
							if (localListener != null)
							{
								String textValue = value.toString();

								if (DEBUG4)
								{
									Logger2.verbose("EVENTING", label + ":LastChange=" + textValue);
								}

								// Parse errors are caught below and only logged; the listener gets
								// no call for that event.
								LastChange lastChange = new LastChange(parser, textValue);
								LastChangeReader reader = new LastChangeReader(instanceId, lastChange);
								localListener.onResult(reader);
							}
						}
						catch (Exception ex)
						{
							Logger2.error("EVENTING", label + " eventReceived exception: " + ex.toString());
						}
					}
				}, 10L);
			}
		}

		@Override
		protected void eventsMissed(GENASubscription sub, final int count)
		{
			if (DEBUG4)
			{
				Logger2.verbose(TAG, label + " subs eventsMissed: " + count);
			}

			if (listener != null)
			{
				ThreadUtils.scheduleDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						final Callbacks.ResultCallback<LastChangeReader> localListener = listener;
						if (localListener != null)
						{
							// Missed events are reported through onError with their count, never
							// through onResult.
							localListener.onError(count);
						}
					}
				}, 10L);
			}
		}
	}
}
