/*
 * Starts and stops the AV transport and rendering control monitors for one device. The connection
 * manager is built in the constructor. startServices finds the device, prepares a connection to
 * get two instance ids, and then builds and subscribes both monitors; stopServices ends both and
 * completes the connection.
 */
package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.client.LastChangeReader;
import com.evdelin.upnp.util.RendererState;
import com.evdelin.util2.Callbacks;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * Starts and stops the UPnP services of a single device.
 */
public class DeviceServiceManager extends ServiceContext
{
	private ConnectionManagerService deviceFinder;
	private AvTransportService primaryService;
	RenderingControlDao secondaryService;

	public DeviceServiceManager(Context context, AndroidUpnpService upnpService, DeviceId deviceId)
	{
		super(context, upnpService, deviceId);
		// Only the connection manager exists before startServices; the getters for the other two
		// services return null until then.
		deviceFinder = new ConnectionManagerService(context, upnpService, deviceId);
	}

	public AvTransportService getPrimaryService()
	{
		return primaryService;
	}

	public ConnectionManagerService getDeviceFinder()
	{
		return deviceFinder;
	}

	public RenderingControlDao getSecondaryService()
	{
		return secondaryService;
	}

	public Device getDevice()
	{
		Device d = null;
		try
		{
			// A missing device yields null instead of an exception.
			d = deviceFinder.findDevice(getHost());
		}
		catch (UpnpServiceDao.NoSuchDeviceException ignored)
		{
		}
		return d;
	}

	public void startServices(Callbacks.ResultCallback<LastChangeReader> avListener,
	                          Callbacks.ResultCallback<LastChangeReader> rcListener) throws Exception
	{
		// This guard makes repeated calls do nothing while the services are started; isStarted
		// reads the same field.
		if (primaryService == null)
		{
			Device device = getDevice();
			RendererState.setDevice(device);
			UnsignedIntegerFourBytes[] instanceIds = deviceFinder.prepareForConnection(device);
			// Index 0 drives the AV transport and index 1 the rendering control, so the array must
			// hold at least two ids.
			UnsignedIntegerFourBytes instanceId = instanceIds[0];
			primaryService = new AvTransportService(getContext(), getUpnpService(), getHost(), instanceId);
			primaryService.init();
			if (avListener != null)
			{
				primaryService.addListener(avListener);
			}
			secondaryService = new RenderingControlDao(getContext(), getUpnpService(), getHost(), instanceIds[1]);
			secondaryService.subscribeWithRetries();
			if (rcListener != null)
			{
				secondaryService.subscribe(rcListener);
			}
		}
	}

	public void stopServices() throws Exception
	{
		if (primaryService != null)
		{
			primaryService.stopMonitoring();
			primaryService = null;
		}

		if (secondaryService != null)
		{
			secondaryService.stopMonitoring();
			secondaryService = null;
		}

		// Runs even when nothing was started.
		deviceFinder.connectionComplete();
	}

	public boolean isStarted()
	{
		return primaryService != null;
	}
}
