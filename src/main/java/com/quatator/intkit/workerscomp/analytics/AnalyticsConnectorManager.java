/*
 * Runs the analytics request for a connector data bundle, but only when the WORK_ANALYTICS
 * integration kit feature is enabled. When the vendor call fails, the processor's collected errors
 * are added to the message map as "error" messages instead of failing the connector.
 */
package com.quatator.intkit.workerscomp.analytics;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.intkit.analytics.AnalyticsProcessor;
import com.quatator.intkit.core.IntegrationKitFeature;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.util.List;
import java.util.logging.Logger;

public class AnalyticsConnectorManager extends ConnectorManager {

	private static final Logger LOGGER = LoggingManager.getLogger(AnalyticsConnectorManager.class.getPackage().getName());

	private static final String ENABLE_INTEGRATION_KITS_PREFIX = "WORK_ANALYTICS";

	@Override
	public Outcome execute(ConnectorDataBundle dataBundle) throws APException {
		// When the feature is disabled, the step still reports CONDITIONS_MET, so it is skipped
		// without being treated as a failure.
		if (!IntegrationKitFeature.isEnabled(ENABLE_INTEGRATION_KITS_PREFIX)) {
			LOGGER.info("Analytics connector manager not configured to run");
			return Outcome.CONDITIONS_MET;
		}
		AnalyticsProcessor analyticsProcessor = new AnalyticsProcessor();
		try {
			analyticsProcessor.processAnalyticsRequest(dataBundle);
		} catch (APException apEx) {
			LOGGER.info("Webservice call to Analytics Vendor returned ServiceException");
			// A failed vendor call does not fail the connector. Each vendor error becomes an
			// "error" message, and the outcome stays CONDITIONS_MET.
			List<String> errorMessages = analyticsProcessor.getAnalyticsVendorCallErrors();
			// The error list is read from the same processor instance that made the failed call.
			for (String errMsg : errorMessages) {
				getMessageMap().addMessage("error", null, null, errMsg);
			}
		}
		return Outcome.CONDITIONS_MET;
	}

	/**
	 * Returns true in every case, with nothing done after execute.
	 */
	@Override
	public boolean postProcess(ConnectorDataBundle dataBundle) {
		return true;
	}

}
