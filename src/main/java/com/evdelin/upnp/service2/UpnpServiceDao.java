package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.R;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;

/**
 * Class purpose:
 *  - Interface for DAO (Data Access object) wrapping one UPnP service on one UPnP device
 *  - Note: The term "sevice" is somewhat overloaded in UPnP, so this class provides the wrapper for one specified {@link org.jupnp.model.meta.Service}
 */
public interface UpnpServiceDao {

    // -------------------------
    // Static nested class types
    // -------------------------

    class UpnpDaoException extends Exception {

        public UpnpDaoException(String detailMessage) {
            super(detailMessage);
        }

    }

    /**
     * The message carries the UDN, e.g. "No such device: " followed by the id.
     */
    class NoSuchDeviceException extends UpnpDaoException {

        public NoSuchDeviceException(String udn) {
            super("No such device: " + udn);
        }

    }

    class NoSuchServiceException extends UpnpDaoException {

        public NoSuchServiceException() {
            super("No such service");
        }

    }

    /**
     * Surfaces when a UPnP device returns an ActionException.
     */
    class ActionFailedException extends UpnpDaoException {

        /**
         * The constructor dereferences actionException, so it must not be null when constructed.
         */
        ActionException actionException;

        public ActionFailedException(ActionException actionException) {
            super(actionException.getMessage());

            this.actionException = actionException;
        }

        public ActionException getActionException() {
            return actionException;
        }

        /**
         * The result is the localized resource prefix, then ": ", the exception's localized
         * message and the error code in parentheses.
         */
        public String getUserMessage(Context context) {
            String msg = context.getString(R.string.media_library_failed_to_get_data_from_media_server);

            if (getActionException() != null) {
                msg += ": " + getActionException().getLocalizedMessage() +
                        " (" + getActionException().getErrorCode() + ")";
            }
            return msg;
        }
    }

    class ActionNotImplementedException extends UpnpDaoException {

        /**
         * The message names the action, e.g. "Browse action not implemented by the media server".
         */
        public ActionNotImplementedException(String actionName) {
            super(actionName + " action not implemented by the media server");
        }
    }

    // ------------------
    // Interface methods
    // ------------------

    /**
     * @return the {@link AndroidUpnpService} that ths class is wrapping.
     */
    AndroidUpnpService getUpnpService();

    /**
     * @return the ServiceType that this class wraps.
     */
    ServiceType getServiceType();

    /**
     * Similar to getServiceType() except this returns the ServiceTypeHeader.
     */
    ServiceTypeHeader getServiceTypeHeader();

    /**
     * Looks up a UPnP Device, searching for it and waiting if it is not registered yet.
     *
     * @param deviceId The DeviceId of the UPnP Device to look for
     * @return the {@link Device} corresponding to the specified id.
     */
    Device discoverDevice(DeviceId deviceId) throws NoSuchDeviceException;

    boolean isDiscovered(DeviceId deviceId);

}
