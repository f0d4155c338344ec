package com.quatator.intkit.core.synch;

import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.data.DataManager;
import com.quatator.database.DatabaseKey;
import com.quatator.database.locking.RecordLock;
import com.quatator.database.locking.RecordLockManager;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.soap.SOAPRequestHelper;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.IPreConditionsFactory;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsFactoryDispenser;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.VersionKey;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.service.ServiceException;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.ws.ISOAPProcessor;
import com.quatator.ws.soap.SOAPFaultCode;
import com.quatator.ws.soap.SOAPRequest;
import com.quatator.ws.soap.SOAPResponse;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;

/**
 * Base synchronous request processor for integration services.
 * 
 * 
 */
public abstract class BaseSynchProcessor extends BaseDBProvider implements ISOAPProcessor {

    /** The Constant LOGGER. */
    protected static final Logger LOGGER = LoggingManager.getLogger(BaseSynchProcessor.class.getPackage()
            .getName());

    /** The Constant SERVICE_FUNC_NAME. */
    protected static final String SERVICE_FUNC_NAME = "processRequest";
    
    /** The Constant MAX_DESCRIPTION_LENGTH. */
    private static final int MAX_DESCRIPTION_LENGTH = 512;

    /**
     * A helper to read information in the SOAP header. 
     */
    protected SOAPRequestHelper requestHelper;
    
    /**
     * The SOAP request. 
     */
    protected SOAPRequest request;
    
    /**
     * Record lock owner.
     */
    protected final Id recordLockOwner = new Id(getClass().getSimpleName() + ":" + Thread.currentThread().getName()
            + ":" + System.currentTimeMillis());
    
    /**
     * The record lock manager.
     */
    protected RecordLockManager recordLockManager;
    
    /**
     * Security profile.
     */
    protected ISecurityProfile updateSecurityProfile;
    
    /**
     * Initialize this processor.
     * 
     * @param soapRequest - 
     *          The request.
     */
    protected void initialize(final SOAPRequest soapRequest) {
        // Subclasses must call this before any method that uses request or requestHelper.
        this.request = soapRequest;
        this.requestHelper = new SOAPRequestHelper(soapRequest);
    }
    
    /**
     * Gets the APDataCollection for the specified element.
     *
     * @param collectionName 
     *              The collection name.
     * @param elementQName 
     *              The elements name.
     * 
     * @return The data collection.
     * 
     * @throws ServiceException if a service exception occurs
     */
    protected APDataCollection getPayload(final String collectionName, final String elementQName) 
            throws ServiceException {
        // Namespaces are stripped before conversion, so the JDOM document handed to the collection
        // holds unqualified element names.
        Document acordDocument = request.getBusinessMessage(elementQName);
        acordDocument = XSLTProcessor.removeNameSpace(acordDocument);
        final org.jdom2.Document jdomDocument = XMLConverter.asJDOMDocument(acordDocument);
        final APDataCollection apDC = APDOMFactory.createDataCollection(collectionName);
        apDC.setDocument(jdomDocument);
        return apDC;
    }
    
    /**
     * Establish update security profile.
     * 
     * @param workItem
     *              The work item.
     * 
     * @return The security profile.
     * 
     * @throws APException if an exception occurs
     * @throws ServiceException if a service exception occurs
     */
    protected ISecurityProfile establishUpdateSecurityProfile(final IWorkItem workItem) 
            throws APException, ServiceException {
        // A batch request with a work item acts under the security profile of the item's owner.
        // Otherwise the request's own profile is used. The result is also kept in
        // updateSecurityProfile, which createDataManager attaches to the pre-conditions, so this
        // must run first.
        updateSecurityProfile = requestHelper.isBatchUser() && workItem != null ? getOwnerSecurityProfile(workItem) : requestHelper.getSecurityProfile();
        return updateSecurityProfile;
    }
    
    /**
     * Creates the data manager and sets up the pre-conditions for the item.
     * 
     * @param workItemId
     *              The work item id; -1 for a new item.
     * @param dataCollection
     *              The data collection being saved.
     * @param customTransactionId
     *              The custom transaction id.
     *
     * @return The data manager.
     * 
     * @throws APException if an exception occurs
     * @throws SQLException if an SQL exception occurs
     * @throws ServiceException if a service exception occurs
     */
    protected DataManager createDataManager(final Id workItemId, final APDataCollection dataCollection, 
            final String customTransactionId) throws APException, SQLException, ServiceException {
        final ControlData controlData = new ControlData();
        // The USERID is always taken from the request's profile, not from updateSecurityProfile.
        controlData.put("USERID", requestHelper.getSecurityProfile()
                .getSubject().getPrincipal().getLoginId());
        controlData.put("METHOD", "UPLOAD");
        controlData.put("DEFAULT_DATA_COLLECTION", dataCollection.getName());
        controlData.put("TRANSACTION_NAME", customTransactionId);
        controlData.put("WORKITEMID", workItemId.intValue());
        final DataManager dataManager = new DataManager(null, controlData, null, null);
        dataManager.getDataCollectionProcessor().setAPDataCollection(dataCollection);
        PreConditions pc = null;
        final VersionKey versionKey = new VersionKey(customTransactionId, VersionNumber.getDefaultVersion());
        // An id of -1 marks a new item. Its pre-conditions are built in memory and stored in
        // PreConditionsStore. An existing item's pre-conditions are acquired from the database.
        if (workItemId.intValue() == -1) { // For new, we just create it in memory
            final IPreConditionsFactory factory = PreConditionsFactoryDispenser.getPreConditionsFactoryInstance();
            pc = factory.create(versionKey);
            PreConditionsStore.setPreConditions(pc);
        } else {
            // If we have a work item, then we acquire the pre-conditions from the database.
            pc = PreConditionsStore.acquire(versionKey, dataCollection, getDatabaseResourceAgent()
                    .getConnection(true), true);
        }
        // If no pre-conditions are available, the control data, the security profile and the
        // received collection are not applied to them.
        if (pc != null) {
            pc.setControlData(controlData);
            pc.setSecurityProfile(updateSecurityProfile);
            // Update the persistable state with the collection that we just received.
            pc.updatePersistableState(dataCollection);
        }
        return dataManager;
    }
    
    /**
     * Evaluate the TVR -- if there are validation errors we throw an exception.
     * 
     * @param tvr
     *              The TVR report.
     * 
     * @throws ServiceException if an exception occurs
     */
    protected void evaluateTVR(final TransactionValidationReport tvr) throws ServiceException {
        // Any validation message fails the whole update with a Sender fault. The messages are
        // joined with LINE_BREAK.
        if (!tvr.isClean()) {
            final String validationErrors = ArrayHelper.stringArrayAsString(tvr
                    .getAllValidationTextMessages(), AppProperties.LINE_BREAK);
            throw new ServiceException(SOAPFaultCode.Sender, "Validation issues encountered with update of item for id: "
                    + tvr.getSourceDataContainer().getDataSource().getId() + ", validation issues: "
                    + validationErrors);
        }        
    }    
    
    /**
     * Locks given item
     * 
     * @param workItemLoadAttributeId - 
     *          The owner of the lock.
     * @param itemId - 
     *          The id of the item.
     * @param externalId
     *          The external id of the source work item.
     *          
     * @throws ServiceException if an exception occurs
     * @throws APException if an exception occurs
     */
    protected void lock(final Id workItemLoadAttributeId, final Id itemId, final Id externalId) 
        throws ServiceException, APException {
        // The database key is built from the integer value of the item id.
        final DatabaseKey databaseKey = new DatabaseKey(itemId.intValue());

        final ISubject subject = requestHelper.getSecurityProfile().getSubject();
        // A new lock manager is created on every call.
        final RecordLockManager lockManager = new RecordLockManager(3, getDatabaseResourceAgent());
        final RecordLock recordLock = lockManager.acquireLock(databaseKey, workItemLoadAttributeId, subject.getId(), subject.getUserInfo().getFullName());
        // Only a locked value of 1 counts as acquired. On failure a Receiver fault is thrown, and
        // the previously stored manager stays in place.
        if (recordLock.getLocked() != 1) { // if we were unable to lock the item
            throw new ServiceException(SOAPFaultCode.Receiver, "Cannot acquire lock for item with external id of: "
                    + externalId + " and internal id of: " + itemId);
        }
        // It is stored only after a successful lock, so unlock later works through the manager
        // from the most recent successful lock.
        this.recordLockManager = lockManager; // keep track of the lock for later release
    }
    
    /**
     * Unlocks given item
     * 
     * @param ownerId
     *              The owner id.
     */
    protected void unlock(final Id ownerId) {
        // This does nothing when no lock was ever acquired. A release failure is logged rather
        // than thrown, so calling this during cleanup does not replace an exception already in
        // flight.
        if (recordLockManager != null) {
            try {
                // Locks are released by owner. Pass the same owner id that was given to lock.
                recordLockManager.releaseLocks(ownerId);
            } catch (final APException e) {
                ExceptionLogger.log(e, getClass(), "unlock");
            }
        }
    }
    
    /**
     * Gets the owner security profile.
     * 
     * @param workItem
     *           The work item to get the security profile from. 
     *
     * @return The security profile.
     * 
     * @throws SecurityException if a security exception occurs
     */
    @SuppressWarnings("deprecation")
    protected ISecurityProfile getOwnerSecurityProfile(final IWorkItem workItem) throws com.quatator.security.exception.SecurityException {
        final ISecurityProfileManager profileManager = SecurityProfileManager.get();
        final ISecurityProvider securityProvider = profileManager.getSecurityProvider();
        // The subject is resolved from the work item's owner, not from the caller.
        final ISubject subject = securityProvider.getSubject(workItem.getOwner());
        return profileManager.buildProfile(subject);
    }    
    
    /**
     * The real handler for the SOAP request.
     * 
     * @param soapRequest
     *            the soap request
     *            
     * @throws ServiceException 
     *            if a service layer exception occurs
     * @throws SOAPException 
     *            if a soap exception occurs
     * 
     * @return
     *            the soap response
     */
    protected abstract SOAPResponse processRequest(SOAPRequest soapRequest) throws SOAPException, ServiceException;

    /**
     * Process the soap request.
     * 
     * @param soapRequest
     *            the soap request
     *            
     * @throws ServiceException 
     *            if a service layer exception occurs
     * @throws SOAPException 
     *            if a soap exception occurs
     * 
     * @return
     *            the soap response
     */
    @Override
    public final SOAPResponse service(final SOAPRequest soapRequest) throws SOAPException, ServiceException {
        // Timing covers the whole of processRequest. The measurement is stopped even when
        // processRequest throws.
        final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".service");
        try {
            return processRequest(soapRequest);
        } finally {
            perfObject.stop();
        }
    }
    
    /**
     * Gets the audit record secondary link specific to a given work item.
     * 
     * @param workItem - 
     *              The work item.
     *
     * @return The audit link.
     */
    protected abstract AuditLink getAuditRecordSecondaryLink(IWorkItem workItem);
    
    /**
     * Write an audit record.
     *
     * @param workItem
     *          The work item being audited.
     * @param description
     *          The audit description. Truncated to MAX_DESCRIPTION_LENGTH characters.
     * @param successFlag
     *          The audit success flag; true if successful, false otherwise.
     */
    protected void writeAuditRecord(final IWorkItem workItem, final String description, final boolean successFlag) {
        AuditLink actor = null;
        String finalDescription = description;
        // The description must not be null. A longer text is cut to its first 512 characters; for
        // example, 600 characters become 512.
        if (finalDescription.length() > MAX_DESCRIPTION_LENGTH) {
            finalDescription = finalDescription.substring(0, MAX_DESCRIPTION_LENGTH); 
        }
        final ISecurityProfile securityProfile = requestHelper.getSecurityProfile();
        // With no security profile on the request, the system is recorded as the actor.
        if (securityProfile != null) {
            actor = securityProfile.getSubjectAuditLink();
        } else {
            actor = AuditLink.createSystemLink();
        }
        final AuditLink primaryTargetLink = workItem.getAuditLink();
        
        final AuditLink secondaryTargetLink = getAuditRecordSecondaryLink(workItem);
        // Regular LOB items are audited under work item tracking, all others under account tracking
        final String auditRealm = workItem.getWorkItemType().equals(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE) ?
                "workitem_tracking" : "account_tracking";
        final AuditRecord audit = AuditRecord.create(auditRealm, actor,
                "update", primaryTargetLink,
                secondaryTargetLink, finalDescription, false);
        // The success flag is set before the record is written, so it is included in the write.
        audit.setSuccessFlag(successFlag);
        audit.write(auditRealm);        
    }
}
