/*
 * Runs a ContentDirectory Search request on the calling thread and keeps the outcome on the
 * instance. executeSearch() builds the invocation and sends it. It then reads NumberReturned and
 * TotalMatches, repairs TotalMatches when it is smaller than the returned count, and parses the
 * DIDL Result into a list for getResult(). Failures are returned as an ActionException, except a
 * service with no Search action, which throws ActionNotImplementedException. The result fields are
 * reset on each call, but the estimated flag is not.
 */
package com.evdelin.upnp.action;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.client.DidlContentList;
import com.evdelin.upnp.client.DidlFallbackParser;
import com.evdelin.upnp.service2.UpnpServiceDao;
import com.evdelin.util2.Logger2;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.SortCriterion;

public class SearchAction {

    private static final String TAG = Logger2.tagFor(SearchAction.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    private ControlPoint controlPoint;
    /**
     * Set when TotalMatches is replaced by an estimate; nothing in this class clears it, so once
     * true it stays true for later searches on the same instance.
     */
    private boolean totalMatchesEstimated = false;
    Service service;
    private DidlContentList result;
    private long numberReturned;
    private long totalMatches;
    private String rawXml;

    public SearchAction(Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    /**
     * Delegates unchanged to executeSearch.
     */
    public ActionException search(String containerId, String searchCriteria, String filter,
                                  long firstResult, long maxResults, SortCriterion... orderBy)
                    throws UpnpServiceDao.ActionNotImplementedException {
        return executeSearch(containerId, searchCriteria, filter, firstResult, maxResults, orderBy);
    }

    @SuppressLint("DefaultLocale")
    public ActionException executeSearch(String containerId, String searchCriteria, String filter,
                                  long firstResult, long maxResults, SortCriterion... orderBy)
            throws UpnpServiceDao.ActionNotImplementedException {

        if (BaseApplication.isDebugBuild()) Logger2.verbose(TAG, String.format(
                "SearchAction: objectId=%s, criteria=%s, filter=%s, offset=%d, limit=%d",
                containerId, searchCriteria, filter, firstResult, maxResults));

        // Reset before sending so that a failed call leaves result null and both counts at -1,
        // which the getters report as 0.
        result = null;
        numberReturned = -1;
        totalMatches = -1;

        ActionInvocation<? extends Service> invocation = createInvocation(
                containerId, searchCriteria, filter, firstResult, maxResults, orderBy);


        // Exit if createInvocation is unable to create the an action invocation
        if (invocation == null) {
            throw new UpnpServiceDao.ActionNotImplementedException("Search");
        }

        // run() executes on the calling thread, so this blocks until the server answers or the
        // call fails.
        new ActionCallback.Default(invocation, controlPoint).run();

        ActionException e = invocation.getFailure();
        if (e != null) {
            return e;
        }

        UnsignedIntegerFourBytes mNumberReturnedBytes = (UnsignedIntegerFourBytes) invocation
                .getOutput("NumberReturned").getValue();
        // A null value keeps numberReturned at -1, to be filled from the parsed entries below.
        if (mNumberReturnedBytes != null) {
            Long l = mNumberReturnedBytes.getValue();
            if (l != null) {
                numberReturned = l.longValue();
            }
        }
        if (DEBUG) Logger2.verbose("SearchAction complete: numReturned=", numberReturned);

        UnsignedIntegerFourBytes totalMatchesBytes = (UnsignedIntegerFourBytes) invocation
                .getOutput("TotalMatches").getValue();
        if (totalMatchesBytes != null) {
            Long l = totalMatchesBytes.getValue();
            if (l != null) {
                totalMatches = l.longValue();
            }
        }

        if (DEBUG) Logger2.verbose("SearchAction complete: totalMatches=", totalMatches);


        // Estimate totalMatches when the server reports fewer matches than it returned.
        if ((totalMatches < numberReturned)) {
            totalMatchesEstimated = true;
            totalMatches = firstResult + numberReturned;
            if (numberReturned >= maxResults) {
                totalMatches += 10;
            }
            if (DEBUG) Logger2.verbose(TAG, "    setting totalMatches=" + totalMatches);
        } else if (firstResult > 0 && totalMatches < firstResult) {
            totalMatches = firstResult;
        }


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
                // A missing NumberReturned is flagged through assertFail and then taken from the
                // number of parsed entries.
                if (numberReturned < 0) {
                    BaseApplication.assertFail();
                    numberReturned = result.getCount();
                }
                if (totalMatches < 0) {
                    BaseApplication.assertFail();
                    // Same last-page assumption as the estimate above, but without the extra 10.
                    totalMatches = firstResult + numberReturned;
                }
            } catch (Exception ex) {
                // A parse error becomes an ACTION_FAILED exception wrapping the cause, and result
                // stays null.
                return new ActionException(ErrorCode.ACTION_FAILED,
                        "Can't parse DIDL XML response: " + ex, ex);
            }
        } else {
            if (DEBUG) Logger2.warn(TAG, "Empty xml returned from search action");
            // An empty or missing Result gives an empty list; any counts still at -1 stay that
            // way.
            result = new DidlContentList();
        }

        if (xml != null) {
            final int MAX = 500;
            int samLen = Math.min(MAX, xml.length());
            if (DEBUG) Logger2.verbose(TAG, xml.substring(0, samLen));
        } else {
            if (DEBUG) Logger2.verbose(TAG, "search xml is null");
        }

        return null;
    }

    /**
     * Null before the first search, after a failed one, and after one whose XML could not be
     * parsed.
     */
    public DidlContentList getResult() {
        return result;
    }

    private ActionInvocation<Service> createInvocation(
            String containerId, String searchCriteria, String filter,
            long firstResult, long maxResults, SortCriterion... orderBy) {

        // A service without a Search action yields null, which executeSearch() turns into
        // ActionNotImplementedException.
        Action action = service.getAction("Search");
        if (action == null) {
            return null;
        }
        ActionInvocation<Service> invocation = new ActionInvocation<Service>(action);


        invocation.setInput("ContainerID", containerId);
        invocation.setInput("SearchCriteria", searchCriteria);
        invocation.setInput("Filter", filter);
        invocation.setInput("StartingIndex", new UnsignedIntegerFourBytes(firstResult));
        invocation.setInput("RequestedCount", new UnsignedIntegerFourBytes(toRequestCount(maxResults)));
        invocation.setInput("SortCriteria", SortCriterion.toString(orderBy));

        return invocation;
    }

    public long getNumberReturned() {
        if (numberReturned < 0) {
            BaseApplication.assertFail();
            return 0;
        }
        return numberReturned;
    }

    /**
     * Returns 0 and calls assertFail while the total is unknown; after a successful search it may
     * be an estimate, see isTotalMatchesEstimated().
     */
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

    public boolean isTotalMatchesEstimated() {
        return totalMatchesEstimated;
    }

    // A limit of 0 requests 999 entries.
    private long toRequestCount(long maxResults) {
        return (maxResults == 0) ? 999 : maxResults;
    }
}
