// Stand-in for the host platform's com.quatator.connector.impl.ConnectorManager: the base of custom connectors (run on a page
// or transaction event with the work item's data), with the message map they report into.
package com.quatator.connector.impl;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Outcome;
import com.quatator.connector.model.CustomConnector;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.workitem.model.IWorkItem;

/** A connector: {@link #process} runs {@code shouldRun}, {@code execute} and {@code postProcess} as the platform does. */
public abstract class ConnectorManager {

    /** This connector's messages. */
    protected MessageMap messageMap = new MessageMap();

    /** The chain this connector runs in (the message maps of the connectors before it). */
    protected ConnectorProcessor connectorProcessor = new ConnectorProcessor();

    private CustomConnector connector;

    public abstract Outcome execute(ConnectorDataBundle dataBundle) throws APException;

    public abstract boolean postProcess(ConnectorDataBundle dataBundle);

    /** Sets the configured connector and the chain; the message map joins the chain under the connector's class name. */
    public void init(CustomConnector connector, ConnectorProcessor processor) {
        this.connector = connector;
        this.connectorProcessor = processor;
        processor.getMapOfMessageMaps().put(connector.getClassName(), messageMap);
    }

    /** The platform's run: null when {@code shouldRun} says no, else execute's outcome after postProcess. */
    public Outcome process(ConnectorDataBundle dataBundle) throws APException {
        if (!shouldRun(dataBundle.getControlData().getWorkItem())) {
            return null;
        }
        Outcome outcome = execute(dataBundle);
        postProcess(dataBundle);
        return outcome;
    }

    protected boolean shouldRun(IWorkItem workItem) {
        return true;
    }

    public MessageMap getMessageMap() {
        return messageMap;
    }

    public CustomConnector getConnector() {
        return connector;
    }

    /** Validates the bundle's data against its page's transaction. */
    protected TransactionValidationReport runTransactionValidation(ConnectorDataBundle dataBundle) throws APException {
        TransactionValidationReport tvr = new TransactionValidationManager(dataBundle.getDataManager(), dataBundle.getDataCollection())
                .create(dataBundle.getPage() != null ? dataBundle.getPage().getOwningTransaction() : null);
        establishValidationResultFilter(tvr);
        return tvr;
    }

    /** Runs the corrections for a validation report. */
    protected TransactionCorrectionReport runDataCorrections(ConnectorDataBundle dataBundle, TransactionValidationReport tvr,
            boolean applyCorrections) throws APException {
        CorrectionOfficer officer = new CorrectionOfficer(tvr.getSourceDataContainer(), null);
        officer.makeCorrections(tvr, null);
        return officer.getTransactionCorrectionReport();
    }

    /** Hook: sets a filter on the report's findings (none by default). */
    protected void establishValidationResultFilter(TransactionValidationReport tvr) {
    }
}
