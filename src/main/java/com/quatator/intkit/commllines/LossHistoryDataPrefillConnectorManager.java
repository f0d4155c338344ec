/*
 * Runs commercial loss history prefill as a connector step by handing the work to a new
 * LossHistoryDataPrefillProcessor on each call. When the processor reports that prefill should not
 * run, execute returns at once. Otherwise it processes the bundle and turns each vendor error the
 * processor collected into a warning. Vendor errors do not fail the step, so every path that does
 * not throw ends in CONDITIONS_MET.
 */
package com.quatator.intkit.commllines;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.util.List;
import java.util.logging.Logger;

public class LossHistoryDataPrefillConnectorManager extends ConnectorManager {
    private static final Logger LOGGER = LoggingManager.getLogger(LossHistoryDataPrefillConnectorManager.class.getPackage().getName());

    @Override
    public Outcome execute(ConnectorDataBundle dataBundle) throws APException {       
        LossHistoryDataPrefillProcessor lossHistoryProcessor = new LossHistoryDataPrefillProcessor();
        if (!lossHistoryProcessor.shouldRunLossHistoryPrefill(dataBundle)) {
            LOGGER.info("Clue Commercial Data prefill connector manager not configured to run");
            return Outcome.CONDITIONS_MET;
        }

        lossHistoryProcessor.processRequest(dataBundle);
        
        List<String> errorMessages = lossHistoryProcessor.getLossHistoryVendorErrors();
        
        // Register vendor errors as warning messages.
        for (String errMsg : errorMessages) {
            // Each error text is added under the warning type with the two other arguments left
            // null.
            getMessageMap().addMessage("warning", null, null, errMsg );
        }
        
        return Outcome.CONDITIONS_MET;
    }

    @Override
    public boolean postProcess(final ConnectorDataBundle dataBundle) {
        // Returns false, where the auto prefill connector returns true.
        return false;
    }
}
