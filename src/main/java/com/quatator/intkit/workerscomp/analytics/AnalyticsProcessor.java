/*
 * Requests workers' comp analytics through WCAnalyticsProvider, after the same location-state
 * check that AnalyticsHelper applies before building a report. Each rate state entry gets a clone
 * of the collection with earlier analytics results removed, converted to a W3C document for the
 * provider.
 */
package com.quatator.intkit.workerscomp.analytics;

import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.LoggingManager;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.wc.analytics.WCAnalyticsProvider;
import com.quatator.shared.APException;

import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public final class AnalyticsProcessor {

    private static final Logger LOGGER = LoggingManager.getLogger(AnalyticsProcessor.class.getPackage().getName());

    /**
     * Returns null when the state check fails or there are no rate states; otherwise returns the
     * response of the last doAnalytics call.
     */
    public Response acquire(final APDataCollection apData, final String policyType, final String policyId, final Map<String, String> customParams) throws APException, ServiceException {
        Response response = null;
        if (!AnalyticsHelper.checkMultipleStateSupport(apData)) {
            LOGGER.info("Multiple States are not supported.");
            return response;
        }
        int stateCount = apData.getCount("WorkCompLineBusiness.WorkCompRateState");
        for (int i = 0; i < stateCount; i++) {
            WCAnalyticsProvider analyticsProvider = new WCAnalyticsProvider();
            // Earlier analytics results are deleted from the clone only, so they are not sent back
            // in the request.
            APDataCollection clone = (APDataCollection) apData.clone();
            if (clone.exists("WorkCompLineBusiness.ValenAnalytics")) {
                clone.deleteElement("WorkCompLineBusiness.ValenAnalytics");
            }
            Document w3cRequestDoc = XMLConverter.asW3CDocument(clone.getCurrentDocument());

            response = analyticsProvider.doAnalytics(w3cRequestDoc, null, policyType, policyId);
        }
        return response;
    }

}
