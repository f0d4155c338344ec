// Stand-in for the host platform's com.quatator.agencyconnect.ImportBaseProcessor: the import of an ACORD upload request
// (AgencyConnect), with the hooks a plug-in's import processor overrides.
package com.quatator.agencyconnect;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.data.DataManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.security.exception.SecurityException;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.upload.IUploadDataConverter;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * The platform's import of one upload request ({@link #process}): read the request, sign the user on, make
 * the data collection from the request's message, let the line's converter and
 * {@link #customAlterImportData} change it, take it through the upload data manager (validation and
 * corrections), store it as a work item ({@link #customStoreData}, {@link #createFileAttachment}) and write
 * the reply ({@link #writeResponse}). The transaction is the first whose target is the message's element name.
 */
public abstract class ImportBaseProcessor {

    private static final String CONVERTER_FACTORY_PROPERTY = "upload.data_converter_factory_classname";

    private ImportDataBundle importDataBundle;

    /**
     * @return the step data carrying the reply: the import's reply, or the status reply when the user
     * could not be signed on
     */
    public AgencyConnectConversionStepData process(InputStream request, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws APException {
        AgencyConnectConversionStepData stepData = new AgencyConnectConversionStepData(request);
        try {
            establishSecurityProfile(stepData, httpRequest, httpResponse);
        } catch (SecurityException e) {
            stepData.getStatusMessageCollections().addSystemError(e.getMessage(), "Authentication");
            stepData.setOutputStream(new XMLOutputter().outputString(stepData.buildDOM()));
            return stepData;
        }
        Element message = stepData.getImportMessage();
        if (message == null) {
            throw new APException("The upload request carries no import message");
        }
        APDataCollection apData = new APDataCollection(message.getName(), new Document(message.clone()));
        importDataBundle = new ImportDataBundle(apData, new Document(message));
        UploadDataManager manager = customAlterImportData(apData, stepData);
        Transaction transaction = resolveTransaction(apData);
        importDataBundle.setUploadDataManager(manager);
        manager.updateInputDataCollectionInPlace(transaction, shouldRetainIdAttributes(transaction));
        if (shouldRunDataCorrections()) {
            manager.runDataCorrection(transaction, 2);
        }
        if (shouldPersist(importDataBundle, stepData)) {
            store(transaction, apData, stepData);
        }
        return writeResponse(importDataBundle, stepData);
    }

    private Transaction resolveTransaction(APDataCollection apData) throws APException {
        for (Transaction transaction : TransactionDefinitionManager.getAllTransactions()) {
            if (apData.getRootElement().getName().equals(transaction.getTarget())) {
                return transaction;
            }
        }
        throw new APException("No transaction has the target " + apData.getRootElement().getName());
    }

    private void store(Transaction transaction, APDataCollection apData, AgencyConnectConversionStepData stepData)
            throws APException {
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            Connection connection = dra.getConnection(false);
            WorkItemCreateInfo info = new WorkItemCreateInfo(stepData.getSecurityProfile(), transaction);
            info.setDataCollection(apData);
            info.setUpload(true);
            IWorkItem workItem = WorkItemFactory.createWorkItemCreator(info).createWorkItem(dra);
            importDataBundle.setId(workItem.getWorkItemId().intValue());
            customStoreData(connection, stepData.getConversionGUID(), importDataBundle.getId(), apData, stepData);
            createFileAttachment(connection, transaction, stepData, workItem, null);
        } catch (SQLException | APException e) {
            dra.rollback(this);
            throw e instanceof APException ? (APException) e : new APException(e);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /** @return the import's bundle (set once the data collection is made) */
    protected ImportDataBundle getImportDataBundle() {
        return importDataBundle;
    }

    /** Signs on the user of the request's credentials. */
    protected abstract void establishSecurityProfile(AgencyConnectConversionStepData stepData, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException;

    /**
     * Runs the converter that the factory named by the setting {@code upload.data_converter_factory_classname}
     * builds for the data (its static {@code build(APDataCollection)}).
     *
     * @return null: the subclass makes the upload data manager
     */
    protected UploadDataManager customAlterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData)
            throws APException {
        String factory = AppProperties.getAppProperties().getStringProperty(CONVERTER_FACTORY_PROPERTY, null);
        try {
            ((IUploadDataConverter) Class.forName(factory).getMethod("build", APDataCollection.class).invoke(null, apData))
                    .alterImportData(apData, stepData);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw APException.create(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new APException(e);
        }
        return null;
    }

    /** @return a data manager on the import's data, with the upload's control data */
    protected DataManager createDataManager(Transaction transaction, APDataCollection apData,
            AgencyConnectConversionStepData stepData) throws APException {
        ControlData controlData = new ControlData();
        controlData.put("USERID", stepData.getUserCredentials().getUserId());
        controlData.put("METHOD", "UPLOAD");
        controlData.put("DEFAULT_DATA_COLLECTION", apData.getName());
        controlData.put("TRANSACTION_NAME", transaction.getId());
        controlData.setTransaction(transaction);
        DataManager dataManager = new DataManager(null, controlData, null, null);
        dataManager.getDataCollectionProcessor().setAPDataCollection(apData);
        return dataManager;
    }

    protected abstract boolean shouldRetainIdAttributes(Transaction transaction);

    protected abstract boolean shouldRunDataCorrections();

    protected abstract boolean shouldPersist(ImportDataBundle bundle, AgencyConnectConversionStepData stepData);

    /** Stores data of the plug-in's own with the new work item, on the import's connection. */
    protected abstract void customStoreData(Connection connection, String guid, int workItemId, APDataCollection apData,
            AgencyConnectConversionStepData stepData) throws SQLException;

    /** Attaches the uploaded file to the new work item (the stand-in passes no file id). */
    protected abstract void createFileAttachment(Connection connection, Transaction transaction,
            AgencyConnectConversionStepData stepData, IWorkItem workItem, String fileUID) throws APException;

    /** @return the step data that carries the reply */
    protected AgencyConnectConversionStepData writeResponse(ImportDataBundle bundle, AgencyConnectConversionStepData stepData)
            throws APException {
        return stepData;
    }
}
