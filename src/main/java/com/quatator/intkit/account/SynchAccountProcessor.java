package com.quatator.intkit.account;

import com.quatator.audit.AuditLink;
import com.quatator.data.DataManager;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalRelationshipManager;
import com.quatator.intkit.core.external.ExternalSystemUpdateOperation;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.synch.BaseSynchProcessor;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.service.ServiceException;
import com.quatator.service.xml.DOMUtils;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.ws.soap.SOAPElementItem;
import com.quatator.ws.soap.SOAPFaultCode;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPException;

/**
 * SynchAccountProcessor
 * This class is responsible for processing external account (policyholder) change requests.
 * If the local account doesn't exist this class creates it; otherwise the class applies
 * the incoming account data onto the existing local account.  Subclasses may require that the
 * incoming data carries a time stamp not older than that of the local account before it is applied.
 * The class uses SOAP.  The payload is the XML schema representation of the account, named either
 * "Account" or "acord:Account".
 */
public class SynchAccountProcessor extends BaseSynchProcessor {

    /**
     * This method is used to obtain an existing account.
     * @param externalAccountId An external account id.
     * @return A reference to the account on the local system or a null reference.
     * @throws APException In the event of QuataTor errors.
     * @throws SQLException In the event of SQL errors.
     */
    protected IntegrationAccount getExistingAccount(Id externalAccountId) throws APException, SQLException {
        ExternalRelationshipManager externalRelationshipManager = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, dbResourceAgent);
        Id internalAccountId = externalRelationshipManager.getRelatedInternalId(externalAccountId);
        // NULL_ID, not a Java null, marks a missing relationship. Returning null here sends
        // processRequest into create mode.
        if (IExternalRelationshipConstants.NULL_ID.equals(internalAccountId)) {
            // If No account record is on file for this external id
            //  Then return a null reference to indicate no account
            LOGGER.info("No account record on file for external id: " + externalAccountId.toString());
            return null;
        }
        IWorkItemManager accountMgr = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
        // Reads with a true connection flag and the caller's security profile, outside the
        // unit-of-work connection used later for writes.
        IntegrationAccount integrationAccount = (IntegrationAccount) accountMgr.read(getDatabaseResourceAgent()
                .getConnection(true), internalAccountId, requestHelper.getSecurityProfile());
        // Gets the Account DataCollection
        APDataCollection sourceXML = integrationAccount.getDataCollection();
        // When the read leaves no data collection, it is loaded from the database and cached on
        // the account, so later steps can use getDataCollection without a null check.
        if (sourceXML == null) {
            APDOMDBManager dbMgr = new APDOMDBManager();
            try {
                // Get the DataCollection associated with the account
                sourceXML = dbMgr.get(integrationAccount.getWorkItemId().intValue(), CollectionProcessor
                        .resolveDomainType(integrationAccount.getWorkItemType()));
                // Keep the DataCollection 
                integrationAccount.setDataCollection(sourceXML);
            } finally {
                // The finally block closes the manager even when get throws, so the exception
                // passes to the caller without leaving the handle open.
                dbMgr.close();
            }
        }

        return integrationAccount;
    }

    /**
     * This method updates, validates and persists the most recent data for the account.
     * @param dataManager A data manager for the account.
     * @param externalSystemDataCollection The account data from the external system.
     * @param account An account work item reference.
     * @throws APException In the event of QuataTor errors.
     * @throws SQLException In the event of SQL errors.
     * @throws ServiceException In the event of errors serializing XML documents.
     */
    protected void shredValidateAndPersist(DataManager dataManager,
            APDataCollection externalSystemDataCollection, IntegrationAccount account) throws APException,
            SQLException, ServiceException {
        Transaction transaction = TransactionDefinitionManager.getTransaction(account.getTransactionId());
        IWorkItemManager wim = WorkItemFactory.createWorkItemManager(transaction.getWorkItemType());
        // Passing false fetches the non-auto-commit connection shared by every persist below.
        // Taking a different connection for any step would move that write out of the single
        // commit or rollback.
        Connection unitOfWorkConnection = getDatabaseResourceAgent().getConnection(false);
        // Only IntegrationAccountManager can apply external updates. Any other manager configured
        // for the transaction's work item type is rejected before anything is written.
        if (wim instanceof IntegrationAccountManager) {
            IntegrationAccountManager iam = (IntegrationAccountManager) wim;
            TransactionValidationReport tvr = iam.applyUpdatesFromExternalSystem(externalSystemDataCollection, account,updateSecurityProfile);
            // evaluateTVR runs before any persist call, so validation problems it acts on stop the
            // request before the account is stored.
            evaluateTVR(tvr);
            wim.persist(unitOfWorkConnection, account, requestHelper.getSecurityProfile());
            APDataCollection apData = dataManager.getAPDataCollection();
            // The saved flags are set on the data manager's collection just before it is
            // persisted, so the stored copy always carries them.
            updateAccountContactMetaDataSetting(apData);
            APDOMDBManager dbManager = new APDOMDBManager(unitOfWorkConnection);
            // The login id comes from the system update profile, not from the caller's request
            // profile used on the work item persist above.
            dbManager.persist(apData, updateSecurityProfile.getSubject().getLoginId());
            PreConditionsStore.persist(dataManager.getPreConditions(), unitOfWorkConnection);
            ControlData controlData = dataManager.getControlData();

            // Mark every page of the transaction as visited for this account
            controlData.setWorkItem(account);
            MenuController menuController = MenuController.getMenuController(controlData, getDatabaseResourceAgent());
            List<String> pages = transaction.getAllPageIds();
            for (String pageId : pages) {
                // Every page id in the transaction is set to status 1 "visited". A transaction
                // with no pages leaves the menu unchanged apart from the store call.
                menuController.setPageStatus(pageId, 1, "visited");
            }
            menuController.store();
            // Commit happens only after the work item, the data collection, the preconditions and
            // the menu status are all written on the same unit-of-work connection. An exception
            // before this point leaves everything uncommitted, so processRequest can roll it all
            // back.
            getDatabaseResourceAgent().commit(this);
        } else {
            throw new APException(
                    "shredValidateAndPersist() only works if the integration account manager is properly configured.");
        }
    }

    /**
     * This method is used to set the saved attribute of a contact on the data collection.
     * A contact is marked saved=true if it has MiscPartyInfo; otherwise saved=false.
     * @param apData A data collection representing an account.
     * @throws APException In the event of QuataTor errors.
     */
    private void updateAccountContactMetaDataSetting(APDataCollection apData) throws APException {
        int count = apData.getCount("MiscParty");
        if (count > 0) {
            // A single-element index array is reused for each MiscParty, so setAttributeText
            // addresses MiscParty[i] one at a time.
            int[] idArray = new int[1];
            for (int i = 0; i < count; i++) {
                idArray[0] = i;
                // The path index and idArray[0] must stay equal, so the saved flag lands on the
                // same MiscParty that was tested. With a count of 0 nothing is touched.
                if (apData.exists("MiscParty[" + i + "].MiscPartyInfo")) {
                    apData.setAttributeText("MiscParty", idArray, "saved", "true");
                } else {
                    apData.setAttributeText("MiscParty", idArray, "saved", "false");
                }
            }
        }
    }
 
    /**
     * This method is used to test whether a comparison of time stamps should be performed as existing 
     * accounts are being updated.
     * This default implementation returns false; subclass implementations may override it.
     * @param integrationAccount An account work item.
     * @param accountFromExternalSystem A data collection representing the node containing the update.
     * @return True if a time stamp comparison is required during existing account update operations.
     * False by default.
     */
    protected boolean verificationOfUpdateTimeApplies(IntegrationAccount integrationAccount,
            APDataCollection accountFromExternalSystem) {
        // Override this method in subclass implementations if time stamp comparison are required.
        return false;
    }
    
    /**
     * This method is used to test whether incoming update values should be applied to the local system.
     * @param integrationAccount An account work item.
     * @param accountFromExternalSystem A data collection representing the node containing the update.
     * @return True if the update should be applied to the local system; false otherwise.
     * @throws ServiceException In the event of processing errors.
     */
    protected boolean verifyIncomingUpdateTime(IntegrationAccount integrationAccount,
            APDataCollection accountFromExternalSystem) throws ServiceException  {
        // The local last-update time is read before the external value. It is used in both log
        // messages, even when the external field is absent.
        APDate accountLastUpdateTime = new APDate(integrationAccount.getLastUpdateTime());
        // The transaction effective date in UTC/GMT is used for update time
        String externalUpdateTimeValue = null;

        // The transaction effective should be in UTC/GMT
        DateFormat dateFormat = APDate.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true);

        // Stays false when TransactionEffectiveDt is missing or the schema lacks it, so the update
        // is refused in either case.
        boolean verified = false;
        try {
            // A null default means an absent element gives null. That path skips the comparison
            // and writes no audit record.
            externalUpdateTimeValue = accountFromExternalSystem.getFieldValue("TransactionEffectiveDt", null);
            if (externalUpdateTimeValue != null) {
                APDate externalUpdateTimeStamp = new APDate();
                DOMUtils.setCalendar(DOMUtils.createXMLDate(externalUpdateTimeValue), externalUpdateTimeStamp.get());
	            // A >= 0 comparison value indicates the one APDate object is "equal to" or chronologically "after" another
	            verified = (APDate.compare(externalUpdateTimeStamp, accountLastUpdateTime) >= 0L);
            }
        } catch (IllegalArgumentException iae) {
            // Field 'TransactionEffectiveDt' is not contained within the xml schema definition
            String msg = "The element 'TransactionEffectiveDt' is missing from XML schema definition for the data collection name: "+accountFromExternalSystem.getName();
            LOGGER.severe(msg);
            writeAuditRecord(integrationAccount, msg, false);
        }
        if (verified) {
            String msg = "External account update time stamp: "+externalUpdateTimeValue+" compared greater than or equal to local account time stamp: " + accountLastUpdateTime.getStringDate(dateFormat);
            LOGGER.info(msg);
            writeAuditRecord(integrationAccount, msg, true);
        } else if (externalUpdateTimeValue != null) {
            String msg = "External account update time stamp: "+externalUpdateTimeValue+" preceded the account update time stamp on the local system: " + accountLastUpdateTime.getStringDate(dateFormat);
            LOGGER.warning(msg);
            writeAuditRecord(integrationAccount, msg, false);
        }
        return verified;
    }

    /**
     * This method is used to determine the transaction from the incoming account data for the new account being created.
     * This default implementation returns the very generic transaction definition representing an account.
     * Subclass implementations can override this method to assign a different transaction.
     * @param accountDataCollection A node in a request containing data pertaining to the new account.
     * @return An account transaction.
     */
    protected Transaction determineTransactionForNewAccount(APDataCollection accountDataCollection) {
        // The transaction id "account" must exist in the transaction definitions, because the
        // create path calls getId on the result.
        return TransactionDefinitionManager.getTransaction("account");
    }

    /**
     * This method is used to process account data from an external system with an external id for which
     * the local system has no account record.
     * @param accountFromExternalSystem A document representing the account from the outside system.
     * @param externalAccountId The external account's id from the outside system.
     * @return A SOAP response.
     * @throws APException In the event of QuataTor errors.
     * @throws SOAPException In the event of SOAP errors.
     * @throws ServiceException In the event errors are encountered saving the new account.
     * @throws SQLException In the event of SQL errors.
     */
    protected SOAPResponse synchAccountCreateMode(APDataCollection accountFromExternalSystem, Id externalAccountId)
            throws APException, SOAPException, ServiceException, SQLException {
        LOGGER.info("Synchronize account mode = create");
        Transaction transactionForNewAccount = determineTransactionForNewAccount(accountFromExternalSystem);

        // Verify that the data contains all necessary keys
        if (!(IntegrationAccountManager.prepareExternalDataCollection(accountFromExternalSystem))) {
            // Nothing special, just return with no data in the message response body.
            return createAccountSOAPResponse(null);
        }
        // Create the local account
        WorkItemCreateInfo workItemCreateInfo = new WorkItemCreateInfo(updateSecurityProfile, transactionForNewAccount);
        // The creator commits the new work item itself, so it survives even if the later shred and
        // persist step fails and rolls back.
        workItemCreateInfo.setCommitFlag(true); // Commit this transaction
        Map<Object, Object> customAttributes = new HashMap<Object, Object>(); // Set up the external id constraint
        // Binds the new work item to the external id, so later requests carrying the same id
        // resolve to this account in getExistingAccount.
        customAttributes.put("EXTERNAL_ID", externalAccountId);
        workItemCreateInfo.setCustomAttributes(customAttributes);
        IWorkItemCreator workItemCreator = WorkItemFactory.createWorkItemCreator(workItemCreateInfo);
        IntegrationAccount integrationAccount = (IntegrationAccount) workItemCreator
                .createWorkItem(getDatabaseResourceAgent());

        // Shred apply and validate the incoming account data
        shredValidateAndPersist(createDataManager(integrationAccount.getWorkItemId(), integrationAccount
                .getDataCollection(), transactionForNewAccount.getId()), accountFromExternalSystem, integrationAccount);
        String msg = "Account synchronization(create-mode) applied from external system with external id of: "+integrationAccount.getExternalId()+" onto internal account data store with internal id of: " + integrationAccount.getWorkItemId();
        LOGGER.info(msg);
        writeAuditRecord(integrationAccount, msg, true);
        // Build a response message body
        return createAccountSOAPResponse(integrationAccount.getDataCollection());
    }

    /**
     * This method is used to test whether account locking should be applied during existing account updates.
     * @param integrationAccount A reference to the account
     * @return True if an account should be locked; false otherwise.
     * This default implementation returns false but allows subclass implementations to override this behavior.
     */
    protected boolean recordLockingApplies(IntegrationAccount integrationAccount) {
        // Override this method in subclass implementations if record locking is required.
        return false;
    }
    
    /**
     * This method is used to process account data coming from an external system having an external id
     * for which the local system has a matching account record.
     * @param integrationAccount The account retrieved in this synchronization operation.
     * @param accountFromExternalSystem A document representing the account from the outside system.
     * @param externalAccountId The external account's id from the outside system.
     * @return A SOAP response.
     * @throws APException In the event of QuataTor errors.
     * @throws SOAPException In the event of SOAP errors.
     * @throws ServiceException In the event of processing errors.
     * @throws SQLException In the event of SQL errors.
     */
    protected SOAPResponse synchAccountUpdateMode(IntegrationAccount integrationAccount,
            APDataCollection accountFromExternalSystem, Id externalAccountId) throws APException,
            SOAPException, ServiceException, SQLException {
        LOGGER.info("Synchronize account mode = update");

        // The lock is taken before any data is read for update. The finally block in
        // processRequest calls unlock whether or not a lock was taken.
        if (recordLockingApplies(integrationAccount)) {
            // Lock account 
            lock(recordLockOwner, integrationAccount.getWorkItemId(), externalAccountId);
        }
        // Get the data manager for the account
        DataManager dataManager = createDataManager(
                                integrationAccount.getWorkItemId(), 
                                integrationAccount.getDataCollection(),
                                integrationAccount.getTransactionId());

        // Verify that the data contains all necessary keys
        if (!IntegrationAccountManager.prepareExternalDataCollection(accountFromExternalSystem)) {
            // Nothing special, just return with no data in the message response body.
            return createAccountSOAPResponse(null);
        }
        
        // Shred apply and validate the incoming account data
        shredValidateAndPersist(dataManager, accountFromExternalSystem, integrationAccount);
        String msg = "Account synchronization(update-mode) applied from external system with external id of: "+externalAccountId+" onto internal account data store with internal id of: " + integrationAccount.getWorkItemId();
        LOGGER.info(msg);
        writeAuditRecord(integrationAccount, msg, true);
        // Build a response message body
        return createAccountSOAPResponse(integrationAccount.getDataCollection());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SOAPResponse processRequest(SOAPRequest soapRequest) throws SOAPException, ServiceException {
        try {
            // Set that an external system operation is underway
            ExternalSystemUpdateOperation.setIsInEffect(true);
            // The external-update flag is set before initialize, and the finally block clears it
            // on every exit path, including thrown exceptions.
            initialize(soapRequest);
            // The top level payload is named either "Account" or "acord:Account"
            APDataCollection accountFromExternalSystem = getPayload("Account", "acord:Account");
            // Retrieve the external id value for this account
            String externalSystemIdValue = accountFromExternalSystem.getFieldValue(IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID,
                    null, null);
            LOGGER.info("Verifying presence of external system account id");
            // A missing or empty external account id is reported as a Sender SOAP fault that names
            // the XPath expected.
            if (StringUtilities.isEmpty(externalSystemIdValue)) {
                throw new ServiceException(SOAPFaultCode.Sender,
                        "Missing requisite external id at XPath location : " + IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID.getElementPathExpression().getW3CXPath());
            }
            Id externalAccountId = new Id(externalSystemIdValue);
            LOGGER.info("Detected external system account id = "+externalAccountId);
            // Locate the account in the local data store
            IntegrationAccount integrationAccount = getExistingAccount(externalAccountId);
            // Establish a system security profile for the update
            establishUpdateSecurityProfile(integrationAccount);
            if (integrationAccount == null) {
                // Creating and returning a SOAP response
                return synchAccountCreateMode( accountFromExternalSystem, externalAccountId);
            }

            // There is an account for the incoming external id value.  
            // The rules for when an account is updated are as follows:
            //   a) If verification of update times doesn't apply, do the update
            //   b) If verification of update times apply and incoming data is newer, do the update
            //   c) Do not update if verification of update times applies and incoming data is not newer
            if (!verificationOfUpdateTimeApplies(integrationAccount, accountFromExternalSystem) || verifyIncomingUpdateTime(integrationAccount, accountFromExternalSystem)) {
                return synchAccountUpdateMode( integrationAccount, accountFromExternalSystem, externalAccountId);
            } else {
                String msg = "Account synchronization deferred for data originating from external system with external account id of: "+externalSystemIdValue+" onto internal account data store with internal id of: " + integrationAccount.getWorkItemId();
                LOGGER.info(msg);
                writeAuditRecord(integrationAccount, msg, false);
                // A deferred update answers with an empty SOAP body, unlike the empty Account
                // element returned when the keys are missing.
                return new SOAPResponse(new SOAPElementItem[0]);
            }
        } catch (APException e) {
            // Roll back transaction
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, getClass(), "processRequest");
            throw new ServiceException(e);
        } catch (SQLException e) {
            // Roll back transaction
            getDatabaseResourceAgent().rollback(this);
            ExceptionLogger.log(e, getClass(), "processRequest");
            throw new ServiceException(e);
        } finally {
            // Unlock the account on which work has been undertaken.
            unlock(recordLockOwner);
            // Clean-up transient database handles
            getDatabaseResourceAgent().closeDatabaseResources(this);
            // Clear this operation from the system
            ExternalSystemUpdateOperation.clear();
        }

    }
    
    /**
     * {@inheritDoc}
     */
   @Override
   protected AuditLink getAuditRecordSecondaryLink(IWorkItem item) {
            AuditLink secondaryTargetLink = null;
            if (item instanceof IntegrationAccount) {
                IntegrationAccount integrationAccount = (IntegrationAccount) item;
                // The audit secondary link carries the account's external id and the remote
                // address of the calling system.
                secondaryTargetLink = AuditLink.create(integrationAccount.getExternalId(), "externalAccountId", request.getRequest().getRemoteAddr());
            } else {
                // This is weak but, in the absence of user customization, 
                //  it should suffice to have the external system in the absence of an account.
                secondaryTargetLink = AuditLink.create(new Id(), "urlId", request.getRequest().getRequestURI());
            }
        return secondaryTargetLink;
    }

    /**
     * This convenience method creates a SOAPResponse object with the specified account.
     * @param account A value of null is permissible.  A null account will be replaced by a new, empty account data collection.
     * @return Returns a SOAPResponse object with a full (nested) account datacollection if a value exists for the 
     * account parameter, else an empty account.
     * @throws SOAPException in the event of SOAP errors returning the payload in the SOAP Response
     * @throws ServiceException in the event of errors handling the ACORD namespace on the payload.
     */
    public static SOAPResponse createAccountSOAPResponse(APDataCollection account) throws SOAPException,
            ServiceException {
        APDataCollection returnAccount = account;
        if (returnAccount == null) {
            // A null account becomes an empty "Account" collection, so callers always receive an
            // Account payload.
            returnAccount = APDOMFactory.createDataCollection("Account");
        }
        // The ACORD namespace is added after conversion to a W3C document, so the response matches
        // the "acord:Account" form accepted on input.
        return new SOAPResponse(XSLTProcessor.addACORDNameSpace(XMLConverter.asW3CDocument(returnAccount
                .getDocument())), null);
    }
}
