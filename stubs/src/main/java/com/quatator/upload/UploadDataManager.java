// Stand-in for the host platform's com.quatator.upload.UploadDataManager: writes an input data collection into an
// output one page by page, as if a user keyed each page of the transaction (the page data is read with
// TransactionDataReader and staged through the DataManager), then runs validation and corrections.
package com.quatator.upload;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;

import org.jdom2.Document;
import org.jdom2.Element;

public class UploadDataManager {

    protected final APDataCollection input;
    protected final DataManager dataManager;
    protected final IndexManager indexManager;

    private APDataCollection output;
    private boolean inPlace;
    private TransactionValidationReport finalReport;

    public UploadDataManager(DataManager dataManager, APDataCollection input) throws APException {
        this.dataManager = dataManager;
        this.input = input;
        this.indexManager = dataManager.getIndexManager();
    }

    /** The manager of an import (the platform's import pipeline and UploadDataManagerFactory make it so). */
    public UploadDataManager(DataManager dataManager, APDataCollection input,
            com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData stepData,
            com.quatator.agencyconnect.ImportDataBundle importDataBundle) throws APException {
        this(dataManager, input);
    }

    /** Writes the input into a new output data collection, page by page; returns the output. */
    public APDataCollection create(Transaction transaction) throws APException {
        output = createOutputDataCollection(transaction, false);
        dataManager.getDataCollectionProcessor().setAPDataCollection(output);
        establishPreConditions(transaction);
        executePreDataTransfer(output, transaction, false);
        executeDataTransfer(output, transaction, false);
        return output;
    }

    /** As create, with the input as the output (the data manager is left on it). */
    public void updateInputDataCollectionInPlace(Transaction transaction, boolean retainIdAttributes) throws APException {
        inPlace = true;
        try {
            create(transaction);
        } finally {
            inPlace = false;
        }
    }

    protected APDataCollection createOutputDataCollection(Transaction transaction, boolean retainIdAttributes)
            throws APException {
        return inPlace ? input : APDOMFactory.createDataCollection(input.getName());
    }

    protected void establishPreConditions(Transaction transaction) throws APException {
    }

    protected void executePreDataTransfer(APDataCollection output, Transaction transaction, boolean retainIdAttributes)
            throws APException {
    }

    /** Reads each page's data from the input and hands it to update. */
    protected void executeDataTransfer(APDataCollection output, Transaction transaction, boolean retainIdAttributes)
            throws APException {
        TransactionDataReader reader = TransactionDataReader.create(transaction.getId(), dataManager, input, 3);
        for (Page page : transaction.getAllPages()) {
            PageDataContainer pageDataContainer = reader.read(page);
            if (pageDataContainer != null) {
                readPageFields(pageDataContainer);
                update(output, pageDataContainer);
            }
        }
    }

    /** Stages each aggregate of the page into the output (a roster entry at the input's index). */
    protected void update(APDataCollection output, PageDataContainer pageDataContainer) throws APException {
        readPageFields(pageDataContainer);
        dataManager.getDataCollectionProcessor().setAPDataCollection(output);
        for (AggregateDataContainer aggregate : pageDataContainer.getAggregateDataContainers()) {
            dataManager.setHTMLDataContainer(aggregate.getHTMLDataContainer());
            dataManager.getDataCollectionProcessor().loadScreenInput(aggregate.getHTMLDataContainer(), true);
            int accessType = 2;
            if (pageDataContainer.isRosterBased()) {
                int[] ids = aggregate.getSourceIdArray();
                indexManager.setCurrentIdArray(pageDataContainer.getRosterDataSource(), ids);
                accessType = output.getCount(pageDataContainer.getRosterDataSource()) > ids[0] ? 2 : 1;
            }
            dataManager.executeDataStagingForModification(accessType);
        }
    }

    /** Puts the input's value of each page field (its id is the data path) into each empty section container. */
    private void readPageFields(PageDataContainer pageDataContainer) {
        for (AggregateDataContainer aggregate : pageDataContainer.getAggregateDataContainers()) {
            if (!aggregate.getHTMLDataContainer().getCopyOfFields().isEmpty()) {
                continue;
            }
            int[] ids = pageDataContainer.isRosterBased() ? aggregate.getSourceIdArray() : null;
            for (Element section : pageDataContainer.getPage().getPageMetaData().getChildren("pageElement")) {
                for (Element field : section.getChildren("fieldElement")) {
                    String value = input.getFieldValue(field.getAttributeValue("id"), ids, null);
                    if (value != null) {
                        aggregate.getHTMLDataContainer().put(field.getAttributeValue("id"), value);
                    }
                }
            }
        }
    }

    /** Validates the output and lets the correction officer correct it; the result is the final report. */
    public void runDataCorrection(Transaction transaction, int accessType) throws APException {
        Document original = getOriginalDocumentSystemOfRecord(transaction, output, false);
        if (original != null && !output.hasOriginalDocument()) {
            output.setOriginalDocument(original);
        }
        CorrectionOfficer officer = createCorrectionOfficer(transaction);
        TransactionValidationReport initial = new TransactionValidationManager(dataManager, output).create(transaction);
        String loginId = dataManager.getSecurityProfile() == null ? null
                : dataManager.getSecurityProfile().getSubject().getLoginId();
        finalReport = officer.makeCorrections(initial, loginId);
    }

    protected Document getOriginalDocumentSystemOfRecord(Transaction transaction, APDataCollection dataCollection,
            boolean retainIdAttributes) throws APException {
        return dataCollection.getDocument(2);
    }

    protected CorrectionOfficer createCorrectionOfficer(Transaction transaction) throws APException {
        return new CorrectionOfficer(new TransactionDataContainer(dataManager, output, transaction), null);
    }

    public TransactionValidationReport getFinalTransactionValidationReport() {
        return finalReport;
    }
}
