/*
 * Runs a ContentDirectory Browse request on the calling thread and keeps the outcome on the
 * instance. browse() builds the invocation, sends it through the control point, reads the
 * NumberReturned and TotalMatches counts and parses the DIDL Result into a list. The getters read
 * those fields afterwards. Failures come back as a returned ActionException, not a thrown one,
 * except for a service with no Browse action, which throws ActionNotImplementedException. Each
 * call resets the fields first, so an instance only ever holds the latest browse.
 */
package com.evdelin.upnp.action;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.client.DidlContentList;
import com.evdelin.upnp.client.DidlFallbackParser;
import com.evdelin.upnp.service2.UpnpServiceDao;
import com.evdelin.upnp.util.DidlDump;
import com.evdelin.util2.Logger2;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.SortCriterion;

public class BrowseAction {

    private static final String TAG = Logger2.tagFor(BrowseAction.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    private ControlPoint controlPoint;
    Service service;
    private DidlContentList result;
    private long numberReturned;
    private long totalMatches;
    private String rawXml;
    /**
     * Description of the latest request; it is built only in debug builds or when forceRequest is
     * set, and otherwise each browse() sets it back to null.
     */
    private String lastRequest = null;

    public BrowseAction(Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    /**
     * Returns null on success and the failure otherwise. maxResults 0 is sent as the default count
     * from toRequestCount, and an empty orderBy is sent as whatever SortCriterion.toString gives
     * for no criteria.
     */
    @SuppressLint("DefaultLocale")
    public ActionException browse(String objectId,
            BrowseFlag browseFlag, String filter,
            long firstResult, long maxResults,
            boolean forceRequest,
            SortCriterion... orderBy) throws UpnpServiceDao.ActionNotImplementedException {

        String lastRequest = null;
        // The description is formatted only when it will be logged or kept, so release builds skip
        // the String.format work unless forceRequest asks for it.
        if (DEBUG || forceRequest) {
            lastRequest = String.format(
                                "BrowseAction: objectId=%s, flag=%s, filter=%s, offset=%d, limit=%d, orderBy=%s",
                                objectId, browseFlag.toString(), filter,
                                firstResult, maxResults, SortCriterion.toString(orderBy));
        }
        if (DEBUG) Logger2.verbose(TAG, lastRequest);
        this.lastRequest = lastRequest;

        // Reset before sending so that a failed call leaves result null and both counts at -1,
        // which the getters treat as unknown.
        result = null;
        numberReturned = -1;
        totalMatches = -1;


        ActionInvocation<? extends Service> invocation = createInvocation(objectId,
                browseFlag, filter, firstResult, maxResults, orderBy);


        // Exit if createInvocation is unable to create the an action invocation
        if (invocation == null) {
            throw new UpnpServiceDao.ActionNotImplementedException("Browse");
        }

        // run() executes the invocation on the calling thread, so browse() blocks until the server
        // answers or the call fails.
        new ActionCallback.Default(invocation, controlPoint).run();

        // Transport errors and UPnP faults both end up as the invocation's failure; returning here
        // leaves result null and the counts at -1.
        ActionException e = invocation.getFailure();
        if (e != null) {
            return e;
        }

        // A null value or a null inner Long keeps numberReturned at -1, so the parsing step below
        // can fill it in from the item count.
        UnsignedIntegerFourBytes mNumberReturnedBytes = (UnsignedIntegerFourBytes) invocation
                .getOutput("NumberReturned").getValue();
        if (mNumberReturnedBytes != null) {
            Long l = mNumberReturnedBytes.getValue();
            if (l != null) {
                numberReturned = l.longValue();
            }
        }
        if (DEBUG) Logger2.verbose("BrowseAction complete: numReturned=", numberReturned);


        UnsignedIntegerFourBytes totalMatchesBytes = (UnsignedIntegerFourBytes) invocation
                .getOutput("TotalMatches").getValue();
        if (totalMatchesBytes != null) {
            Long l = totalMatchesBytes.getValue();
            if (l != null) {
                totalMatches = l.longValue();
            }
        }

        if (DEBUG) Logger2.verbose("BrowseAction complete: totalMatches=",
                totalMatches);


        // Process the raw xml
        Object resultValue = invocation.getOutput("Result") != null
                ? invocation.getOutput("Result").getValue() : null;
        String xml = resultValue != null ? resultValue.toString() : null;
        if (BaseApplication.isDebugBuild()) {
            rawXml = xml;
        }
        if (!TextUtils.isEmpty(xml)) {
            try {
                result = DidlFallbackParser.parseWithFallback(xml);
                // Fallback for a server that omitted NumberReturned: use the number of parsed
                // entries, log it, and flag it through assertFail.
                if (numberReturned < 0) {
                    numberReturned = result.getCount();
                    Logger2.error(TAG, "NumberReturned not returned from browse: setting to "
                            + numberReturned);
                    BaseApplication.assertFail();
                }
                if (totalMatches < 0) {
                    // Treats the returned page as the last one, e.g. firstResult 40 with 12
                    // entries gives totalMatches 52.
                    totalMatches = firstResult + numberReturned;
                    Logger2.error(TAG, "TotalMatches not returned from browse:"
                            + " firstResult=" + firstResult
                            + ", mNumberReturned=" + numberReturned);
                    BaseApplication.assertFail();
                }
            } catch (Exception ex) {
                // A parse error becomes an ACTION_FAILED exception wrapping the cause, and result
                // stays null.
                return new ActionException(ErrorCode.ACTION_FAILED,
                        "Can't parse DIDL XML response: " + ex, ex);
            }
        } else {
            // An empty result yields an empty list rather than a failure
            if (DEBUG) Logger2.warn(TAG, "Empty xml returned from browse action");
            // Counts the server did not send stay at -1 on this path, so the getters report 0 for
            // them.
            result = new DidlContentList();
        }

        if (xml != null) {
            // Only the first 500 characters of the XML go to the verbose log.
            final int MAX = 500;
            int samLen = Math.min(MAX, xml.length());
            if (DEBUG) Logger2.verbose(TAG, xml.substring(0, samLen));
        } else {
            if (DEBUG) Logger2.verbose(TAG, "browse xml is null");
        }

        if (DEBUG) Logger2.verbose(TAG, DidlDump.describeXml(xml));

        return null;
    }


    /**
     * Null before the first browse, after a failed one, and after one whose XML could not be
     * parsed.
     */
    public DidlContentList getResult() {
        return result;
    }

    private ActionInvocation<Service> createInvocation(
            String objectID, BrowseFlag browseFlag, String filter,
            long firstResult, long maxResults, SortCriterion... orderBy) {

        // A service without a Browse action yields null, which browse() turns into
        // ActionNotImplementedException.
        Action action = service.getAction("Browse");
        if (action == null) {
            return null;
        }
        ActionInvocation<Service> invocation = new ActionInvocation<Service>(action);


        invocation.setInput("BrowseFlag", browseFlag.toString());
        invocation.setInput("ObjectID", objectID);
        invocation.setInput("Filter", filter);
        // StartingIndex and RequestedCount are sent as unsigned 32-bit values, so both numbers
        // have to fit that range.
        invocation.setInput("StartingIndex", new UnsignedIntegerFourBytes(firstResult));
        invocation.setInput("RequestedCount", new UnsignedIntegerFourBytes(toRequestCount(maxResults)));
        invocation.setInput("SortCriteria", SortCriterion.toString(orderBy));

        return invocation;
    }

    /**
     * Returns 0 and calls assertFail while the count is unknown (-1): before any browse, after a
     * failed one, or when neither the server nor the parser supplied a count.
     */
    public long getNumberReturned() {
        if (numberReturned < 0) {
            BaseApplication.assertFail();
            return 0;
        }
        return numberReturned;
    }

    public long getTotalMatches() {
        if (totalMatches < 0) {
            BaseApplication.assertFail();
            return 0;
        }
        return totalMatches;
    }

    /**
     * Filled only in debug builds; in other builds it stays null.
     */
    public String getRawXml() {
        return rawXml;
    }

    public String getLastRequest() {
        return lastRequest;
    }

    // A limit of 0 requests 999 entries.
    private long toRequestCount(long maxResults) {
        return (maxResults == 0) ? 999 : maxResults;
    }
}
