package com.quatator.intkit.account;

import com.quatator.account.AccountRelationshipManager;
import com.quatator.account.impl.AccountDataMergeManager;
import com.quatator.account.impl.AccountManager;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLookupProvider;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.builtin.ElementDecryptorTransformer;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalRelationshipManager;
import com.quatator.intkit.core.external.ExternalSystemUpdateOperation;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.xml.IConstants;
import com.quatator.intkit.core.xml.entity.AddressBlock;
import com.quatator.intkit.core.xml.entity.XMLEntity;
import com.quatator.logging.LoggingManager;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.account.AccountProvider;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 *
 * Override to provide functionality relating to the account object.
 *
 */
public abstract class IntegrationAccountManager extends AccountManager {

    /** The logger. */
    private static final Logger LOGGER =
            LoggingManager.getLogger(IntegrationAccountManager.class.getPackage().getName());
    /** Set to true if in the process of creating an account from an uploaded work item */
    private boolean creatingAnAccountFromAnUploadedWorkItem;

    /**
     * A class that locates all occurrences of the ExternalSystemId element and removes them
     * from the document. Implements the {@link IAPDataCollectionVisitor} to intercept events
     */
    protected static class ExternalSystemIdRemover implements IAPDataCollectionVisitor {
        /** Instance variable that holds references to the external system id elements. */
        private final List<Element> externalSystemIdElements = new ArrayList<Element>();

        /**
         * Event fired with each element
         *
         * @param apData
         * @param element
         * @param elementPath
         * @param elementSchemaInfo
         * @return
         * @see com.quatator.domXML.visitor.IAPDataCollectionVisitor#visit(APDataCollection, Element, String, APDOMMetaInfo)
         */
        public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
            // Matches on the local element name only, so the namespace is ignored. The collection
            // is marked dirty as soon as one element is found.
            if (element.getName().equals("ExternalSystemId")) {
                // Elements are only gathered while the visit runs. They are detached later in
                // remove(), so the tree is not changed during the traversal.
                this.externalSystemIdElements.add(element);
                apData.setDirtyFlag(true);
            }
            // Returning true keeps the visit going through the rest of the document.
            return true;
        }

        /**
         * Method call to remove the elements
         *
         */
        public void remove() {
            for (final Element externalSystemIdElement : this.externalSystemIdElements) {
                final Element parent = externalSystemIdElement.getParentElement();
                // Assumes every gathered element still has a parent. This holds when remove() is
                // called once, right after a single accept.
                parent.removeContent(externalSystemIdElement);
            }
        }
    }
    
    /**
     * casts the work item as an IK account
     *
     * @param workItem
     * @return
     */
    protected IntegrationAccount castAsIKAccount(IWorkItem workItem) {
        final IAccount account = downcast(workItem);
        if (account instanceof IntegrationAccount) {
            return (IntegrationAccount) account;
        } else {
            throw new IllegalArgumentException("Wrong account type: " + workItem.getClass().getName() + ", expecting account type of: " + IntegrationAccount.class.getName());
        }

    }

   /**
     * Gets a copy of the main account data collection and removes elements that should not be sent to
     * the external system.
     *
     * @param accountDC
     * @param inAddMode
     * @return
     */
    protected APDataCollection prepareAccountForExternalSystem(APDataCollection accountDC, boolean inAddMode) {

        // In add mode the account is not yet known to the external system, so any ExternalSystemId
        // elements are taken out of the document before it is sent.
        if (inAddMode) {
            final ExternalSystemIdRemover externalSystemIdRemover = new ExternalSystemIdRemover();
            accountDC.accept(externalSystemIdRemover);
            externalSystemIdRemover.remove();
        }
        final EmptyAggregateRemover emptyAggregateRemover = new EmptyAggregateRemover();
        accountDC.accept(emptyAggregateRemover);
        // Empty aggregates are removed from the account data collection itself, not from the copy.
        // Only the clone below is sent on.
        emptyAggregateRemover.removeEmptyAggregates(accountDC);
        // From here on the location is removed only from the copy, so the stored account keeps its
        // location that matches the account holder.
        final APDataCollection accountForExternalSystem = (APDataCollection) accountDC.clone();
        if (inAddMode) {
            final Aggregate accountHolder = new Aggregate();
            // The address comparison is done only when an account holder exists. Without one, no
            // location is removed.
            if (accountHolder.acquireFrom(accountForExternalSystem, IConstants.ACCOUNT_HOLDER_XPATH.getExpressionWithAllPredicates(), null)) {
                final XMLEntity accountHolderAddress = new AddressBlock(IConstants.ACCOUNT_HOLDER_PARTY_INFO_XPATH,
                        accountForExternalSystem, null);
                final XMLEntity matchingLocation = XMLEntity.find(accountHolderAddress, IConstants.LOCATION_XPATH,
                        accountForExternalSystem);
                if (null != matchingLocation) {
                    // Delete the location that matches the account holder's address.
                    accountForExternalSystem.deleteElement(IConstants.LOCATION_XPATH, matchingLocation.getIndex());
                }
            }
        }

        return accountForExternalSystem;
    }

    /**
     * Apply the DC from the external system to an internal account. Perform an AMM validation
     * check.
     *
     * @param updatesFromExternalSystem
     * @param accountToUpdate
     * @param securityProfile
     * @return
     * @throws WorkItemException
     */
    public TransactionValidationReport applyUpdatesFromExternalSystem(APDataCollection updatesFromExternalSystem,
            IntegrationAccount accountToUpdate,
            ISecurityProfile securityProfile) throws WorkItemException, ServiceException {
        final APDataCollection accountDC = accountToUpdate.getDataCollection();
        final String externalAccountIdValue = updatesFromExternalSystem.getFieldValue(
                IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID, null, null);
        if (null == externalAccountIdValue) {
            throw new WorkItemException(
                    "External system did not return a required key value for this account");
        } else {
            // The external id is set before the merge, so the account keeps it even if the merge
            // reports validation issues.
            accountToUpdate.setExternalId(new Id(externalAccountIdValue));
            LOGGER.info("Merging external account data for external id: " + externalAccountIdValue
                    + " with account with internal id: "
                    + accountToUpdate.getWorkItemId());
            final Transaction transactionInEffect = TransactionDefinitionManager
                    .getTransaction(accountToUpdate.getTransactionId());
            final AccountMergeManager accountMergeManager = AccountMergeManager.create(
                    transactionInEffect, updatesFromExternalSystem, accountDC, true);
            // The validation report is returned and not checked here. Callers may pass it to
            // evaluateTVR.
            final TransactionValidationReport tvr = accountMergeManager.merge();
            // Force a regeneration of any new data elements generated by the external system
            // back
            // into a data collection
            LOGGER.info("Reshredding account data to pick up data elements generated by external system");
            // Transfer runs even when the report is not clean, so merged data is always written
            // back into the account.
            super.transfer(accountDC, transactionInEffect, accountToUpdate, securityProfile);
            return tvr;
        }
    }

    /**
     * Evaluates and throws a {@link WorkItemException} if there are problems with the update
     *
     * @param tvr
     * @throws WorkItemException
     */
    protected void evaluateTVR(TransactionValidationReport tvr) throws WorkItemException {
        // A clean report returns without effect. Otherwise all messages are joined with line
        // breaks into one exception.
        if (!tvr.isClean()) {
            final String validationErrors = ArrayHelper.stringArrayAsString(tvr
                    .getAllValidationTextMessages(), AppProperties.LINE_BREAK);
            throw new WorkItemException(
                    "Validation issues encountered with update of item for id: "
                            + tvr.getSourceDataContainer().getDataSource().getId()
                            + ", validation issues: "
                            + validationErrors);
        }
    }

    /**
     * Adds the account to, or updates it on, the external system.
     *
     * @param accountWorkItem
     * @param securityProfile
     * @throws WorkItemException
     * @throws ServiceException
     * @throws com.quatator.security.exception.SecurityException
     */
    protected abstract void addOrUpdateAccountOnExternalSystem(final IntegrationAccount accountWorkItem,
            final ISecurityProfile securityProfile) throws WorkItemException,
            ServiceException, com.quatator.security.exception.SecurityException;

    /**
     * This operation removes an account on the external system.
     *
     * If the account has no external id on record, only a message is logged. This method is
     * called from {@link #persist} and {@link #softDelete}.
     *
     * @param integrationAccount
     * @param securityProfile
     * @throws ServiceException
     * @throws com.quatator.security.exception.SecurityException
     */
    protected void removeAccountFromExternalSystem(final IntegrationAccount integrationAccount, final ISecurityProfile securityProfile) throws ServiceException,
            com.quatator.security.exception.SecurityException {
        final Id externalSystemId = integrationAccount.getExternalId();
        // An account whose external id equals the null id was never registered, so no remote call
        // is made.
        final boolean isRegisteredOnExternalSystem = !IExternalRelationshipConstants.NULL_ID.equals(externalSystemId);

        if (isRegisteredOnExternalSystem) {
            LOGGER.info("Calling external system to remove account for internal id: " + integrationAccount.getWorkItemId() + ", external id: " + externalSystemId);
            AccountProvider accountProvider = new AccountProvider(UserFactory.create(securityProfile));
            accountProvider.removeAccount(externalSystemId.toString());
        } else {
            LOGGER.info("Deferring call to external system to remove account for internal id: " + integrationAccount.getWorkItemId() + ", no external account id on record");
        }
    }

    /**
     * Adds, updates or removes the account on the external system before persisting it.
     *
     * @param connection
     * @param account
     * @param securityProfile
     * @return
     * @throws WorkItemException
     */
    @Override
    public IWorkItem persist(final Connection connection, final IWorkItem account, ISecurityProfile securityProfile) throws WorkItemException {
        // Call external system to persist the account and register it
        if (!ExternalSystemUpdateOperation.isInEffect() && !creatingAnAccountFromAnUploadedWorkItem) {
            final IntegrationAccount thisAccount = castAsIKAccount(account);
            // determines if invoking the persist on an remove event
            final IWorkItemStatus status = account.getWorkItemStatus();
            // A work item in status INACTIVE is being removed, so the external account is removed
            // instead of added or updated.
            final boolean remove = status.getMnemomic().equals("INACTIVE");
            try {
                if (remove) {
                    removeAccountFromExternalSystem(thisAccount, securityProfile);
                } else {
                    addOrUpdateAccountOnExternalSystem(thisAccount, securityProfile);
                }
            } catch (ServiceException serviceException) {
                // Service and security failures are wrapped so callers only have to handle
                // WorkItemException. The local persist below does not run when the external call
                // fails.
                throw new WorkItemException(serviceException);
            } catch (com.quatator.security.exception.SecurityException securityException) {
                throw new WorkItemException(securityException);
            }
        }
        return super.persist(connection, account, securityProfile);
    }

    /**
     * Override to allow IK account work item to be terminated.
     *
     * @param connection
     * @param account
     * @param securityProfile
     * @throws WorkItemException
     */
    @Override
    public void softDelete(final Connection connection, final IWorkItem account, ISecurityProfile securityProfile) throws WorkItemException {
        try {
            // As in persist, the external removal is skipped while an external update is in
            // effect. The local soft delete runs only if the external removal did not throw.
            if (!ExternalSystemUpdateOperation.isInEffect()) {
                final IntegrationAccount thisAccount = castAsIKAccount(account);
                removeAccountFromExternalSystem(thisAccount, securityProfile);
            }
            super.softDelete(connection, account, securityProfile);
        } catch (com.quatator.security.exception.SecurityException securityException) {
            throw new WorkItemException(securityException);
        } catch (ServiceException serviceException) {
            throw new WorkItemException(serviceException);
        }
    }

    /**
     * Does not soft delete any relationships for the account.
     *
     * @param resourceAgent
     * @param workItem
     * @param securityProfile
     * @throws WorkItemException
     */
    protected void softDeleteRelationships(final DatabaseResourceAgent resourceAgent, final IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {
        // Intentionally empty
    }

    /**
     * Save any external system and/or relations
     *
     * @param dra
     * @param workItem
     * @throws WorkItemException
     */
    @Override
    protected void saveRelationships(final DatabaseResourceAgent dra, final IWorkItem workItem) throws WorkItemException {
        super.saveRelationships(dra, workItem);
        final IntegrationAccount thisAccount = castAsIKAccount(workItem);
        // Write external relationship but only if the item is committed.
        final Id externalId = thisAccount.getExternalId();
        // The relationship is written only for committed items that have an external id. It is
        // added only when no internal id is already mapped to that external id, so saving again
        // does not create a duplicate mapping.
        if (workItem.getCommitFlag() && !IExternalRelationshipConstants.NULL_ID.equals(externalId)) {
            final ExternalRelationshipManager earm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, dra);
            if (IExternalRelationshipConstants.NULL_ID.equals(earm.getRelatedInternalId(externalId))) {
                earm.addExternalRelationship(workItem.getWorkItemId(), thisAccount.getExternalId());
            }
        }

    }

    /**
     * Load any external system and/or relations
     *
     * @param dra
     * @param account
     * @throws WorkItemException
     */
    @Override
    protected void loadRelationships(final DatabaseResourceAgent dra, final IWorkItem account) throws WorkItemException {
        super.loadRelationships(dra, account);
        final IntegrationAccount theAccount = castAsIKAccount(account);
        final ExternalRelationshipManager earm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, dra);
        // Sets the external id from the stored relationship on every load. When no relationship is
        // stored this may be the null id, and that is what removeAccountFromExternalSystem checks
        // for.
        theAccount.setExternalId(earm.getRelatedExternalId(theAccount.getWorkItemId()));
    }

    /**
     * removes any external relations
     *
     * @param dra
     * @param workItem
     * @throws WorkItemException
     */
    @Override
    protected void deleteRelationships(final DatabaseResourceAgent dra, final IWorkItem workItem) throws WorkItemException {
        super.deleteRelationships(dra, workItem);
        final ExternalRelationshipManager earm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, dra);
        earm.deleteExternalRelationship(workItem.getWorkItemId());

    }

    /**
     * Hook into account creation: records an external id passed in the custom attributes and
     * saves the relationships.
     *
     * @param connection
     * @param apdata
     * @param transaction
     * @param userId
     * @param userGroupId
     * @param isUpload
     * @param commitFlag
     * @param securityProfile
     * @param customAttributes
     * @return
     * @throws WorkItemException
     */
    @Override
    public IWorkItem createWorkItem(final Connection connection, final APDataCollection apdata, final Transaction transaction, final Id userId, final Id userGroupId, final Boolean isUpload, final Boolean commitFlag, final ISecurityProfile securityProfile,
            final Map<?, ?> customAttributes) throws WorkItemException {
        // Before creating the account, determine if the account is being created from
        // an uploaded work item.
        if (null != customAttributes) {
            // The create info is read before the super call so that the upload flag is set before
            // super.createWorkItem runs; persist reads that flag to skip the external call.
            final WorkItemCreateInfo workItemCreateInfo = (WorkItemCreateInfo) customAttributes.get("WORK_ITEM_CREATE_INFO");
            if (null != workItemCreateInfo) {
                final IWorkItem sourceWorkItem = workItemCreateInfo.getSourceWorkItem();
                if (sourceWorkItem instanceof ILOBWorkItem) {
                    final ILOBWorkItem lobWorkItem = (ILOBWorkItem) sourceWorkItem;
                    // The flag is set here and reset once this create is done, so later creates
                    // and persists on the same manager reach the external system again.
                    this.creatingAnAccountFromAnUploadedWorkItem = lobWorkItem.getUploadFlag();
                }
            }
        }
        final IWorkItem item;
        try {
            item = super.createWorkItem(connection, apdata, transaction, userId, userGroupId, isUpload, commitFlag, securityProfile, customAttributes);
        } finally {
            this.creatingAnAccountFromAnUploadedWorkItem = false;
        }
        if (null != customAttributes) {
            Id externalId = (Id) customAttributes.get("EXTERNAL_ID");

            if (null != externalId) {
                final IntegrationAccount integrationAccount = castAsIKAccount(item);
                // This special value makes up an external id from the new internal id. For
                // example, work item id 42 gives "pc:test:42".
                if (IConstants.FORCE_CREATE_EXTERNAL_ID.equals(externalId.toString())) {
                    externalId = new Id("pc:test:" + item.getWorkItemId());
                    LOGGER.info("Simulated an external id value = " + externalId);
                }
                integrationAccount.setExternalId(externalId);
                // The external id is also written into the data collection, so the document and
                // the relationship table hold the same value.
                apdata.setFieldValue(IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID, null,
                        externalId.toString());
            }
        }
        // Save with an external id
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(connection);
        // Relationships are saved after the external id is set, so saveRelationships can record it
        // for committed items.
        saveRelationships(dra, item);
        return item;
    }

    /**
     * Helper method that verifies that an account exists in the external system
     *
     * @param dra
     * @param internalAccountId
     * @param earm
     * @param securityProfile
     * @return
     * @throws APException
     * @throws ServiceException
     */
    private Id verifyExistenceOfAccountInExternalSystem(final DatabaseResourceAgent dra,
            final Id internalAccountId, final ExternalRelationshipManager earm,
            final ISecurityProfile securityProfile)
    throws APException, ServiceException {
        Id externalAccountId = earm.getRelatedExternalId(internalAccountId);
        if (IExternalRelationshipConstants.NULL_ID.equals(externalAccountId)) {
            // No external id on record: persist the account so that it gets registered
            // on the external system, then pick up the resulting external id.
            APDOMDBManager domDBMgr = null;
            try {
                final Connection connection = dra.getConnection(false);
                // The account row and its stored data collection are read separately; the data
                // collection is attached before persist so the external call sees the full
                // document.
                IntegrationAccount account = castAsIKAccount(
                        read(connection, internalAccountId, securityProfile));
                domDBMgr = new APDOMDBManager(connection);
                APDataCollection accountDC = domDBMgr.get(internalAccountId.intValue());
                account.setDataCollection(accountDC);
                // Persisting here triggers the add call on the external system, which is what
                // assigns the external id read back below.
                persist(dra.getConnection(false), account, securityProfile);
                // The data collection is stored again after persist because the external call may
                // have set fields on it, such as the external account id.
                domDBMgr.persist(accountDC, securityProfile.getSubject().getLoginId());
                // Still the null id if the external system did not register the account; callers
                // pass it on unchanged.
                externalAccountId = account.getExternalId();
            } catch (SQLException sqlException) {
                throw APException.create(sqlException);
            } finally {
                if (null != domDBMgr) {
                    domDBMgr.close();
                }
            }
        }
        return externalAccountId;
    }

    /**
     * Merges the source account into the target account, including the external relationship
     * of the source account, moves the work item relationships, re-indexes the target account,
     * deletes the source account and writes audit records for both accounts.
     *
     * @param dra
     * @param sourceAccountId
     * @param targetAccountId
     * @param securityProfile
     * @return
     * @throws APException
     */
    public IWorkItem mergeAccount(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId,
            ISecurityProfile securityProfile)
            throws APException {

        LOGGER.entering(this.derivedClassName, "mergeAccount");
        final PerfObject perfObject = PerfObjectCollector.startNew(this.derivedClassName + ".mergeAccount");
        try {
            final ExternalRelationshipManager earm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, dra);
            final Id fromExternalAccountId = earm.getRelatedExternalId(sourceAccountId);
            final Id toExternalAccountId = earm.getRelatedExternalId(targetAccountId);
            // The source's external relationship is dropped before the merge so that, after the
            // source is deleted, no external id still points at an internal account that no longer
            // exists. Both external ids were read first so the merge manager still gets them.
            earm.deleteExternalRelationship(sourceAccountId);
            IntegrationAccount sourceAccount = castAsIKAccount(read(dra.getConnection(false),
                    sourceAccountId, securityProfile));
            IntegrationAccount targetAccount = castAsIKAccount(read(dra.getConnection(false),
                    targetAccountId, securityProfile));

            // Merge the two accounts
            AccountDataMergeManager accountDataMergeManager = createAccountDataMergeManager(
                    sourceAccount, targetAccount, fromExternalAccountId, toExternalAccountId);
            APDataCollection apData = accountDataMergeManager.merge(securityProfile, dra);
            final Transaction transaction = TransactionDefinitionManager.getTransaction(
                    targetAccount.getTransactionId());
            // The merged data is transferred into the target before the work item relationships
            // move, so moved items attach to an account that already holds the merged data.
            super.transfer(apData, transaction, targetAccount, securityProfile);

            // Update relations
            final AccountRelationshipManager relationMgr = new AccountRelationshipManager(dra);
            relationMgr.updateWorkItemRelationships(sourceAccountId, targetAccountId);

            // Reload the target account with the merged data
            final Connection connection = dra.getConnection(false);
            // The target is read again so the index is built from the stored row with the merged
            // data collection, not from the copy read before the merge.
            IWorkItem toAccount = read(connection, targetAccountId, securityProfile);
            toAccount.setDataCollection(apData);

            // Update the index
            IAccountLookupProvider provider = AccountRelationshipManager.getAccountLookupProvider();
            provider.indexAccount(connection, downcast(toAccount));

            // Delete the from account
            IWorkItem fromAccount = read(connection, sourceAccountId, securityProfile);
            // The source account is deleted only after its work items have been moved to the
            // target.
            delete(connection, fromAccount, securityProfile);

            // Write audit record
            final BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory().createEvent(
                    "ACCOUNT_MERGE", null, targetAccountId);
            auditEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
            final IUserGroups userGroups = securityProfile.getUserGroups();
            // User groups may be null, and the primary group may be missing; the group fields are
            // then left unset on the event.
            if (null != userGroups) {
                final IUserGroup userGroup = userGroups.getPrimaryUserGroup(
                        securityProfile.getSubject().getPrincipal());
                if (null != userGroup) {
                    auditEvent.setGroupId(userGroup.getId());
                    auditEvent.setGroupName(userGroup.getName());
                }
            }
            final AuditManager auditManager = new AuditManager(dra);
            // The same event object is persisted twice: first recorded against the target, then
            // its work item id is switched to the source and it is written again, so both accounts
            // carry the merge in their audit trail.
            auditManager.persist(auditEvent);
            auditEvent.setWorkItemId(sourceAccountId);
            auditManager.persist(auditEvent);
            return toAccount;
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new APException(ex);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Override to provide move functionality of external work items.
     */
    @Override
    public IWorkItem moveWorkItems(DatabaseResourceAgent dra, Id sourceAccountId, Id targetAccountId,
            Set<Id> items, ISecurityProfile securityProfile)
            throws APException {
        // Move underlying work items
        if (!ExternalSystemUpdateOperation.isInEffect()) {
            // Call external system to move external work items
            if (!hasNoSourceAccountId(sourceAccountId)) {
                try {
                    final ExternalRelationshipManager earm = new ExternalRelationshipManager(IExternalRelationshipConstants.ACCOUNT_RELATIONSHIP_TYPE, dra);
                    // Both accounts must be known to the external system before policies can be
                    // transferred. An account with no external id is persisted first, which
                    // registers it.
                    final Id fromExternalAccountId = verifyExistenceOfAccountInExternalSystem(dra, sourceAccountId, earm,
                            securityProfile);
                    final Id toExternalAccountId = verifyExistenceOfAccountInExternalSystem(dra, targetAccountId, earm,
                            securityProfile);

                    final String detailMsg = "From account internal id: " + sourceAccountId
                            + ", from account external id: " + fromExternalAccountId
                            + ", to account internal id: " + targetAccountId + ", to account external id: "
                            + toExternalAccountId;

                    // Generate a list of external work items id's to pass on to the external system
                    final List<String> externalWorkItemsLinked = new ArrayList<String>();
                    final ExternalRelationshipManager ewrm = new ExternalRelationshipManager(IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, dra);
                    // Work items with no external id are skipped and only logged, so the transfer
                    // call gets only items that already exist on the external system.
                    for (final Id workItemId : items) {
                        final Id externalWorkItemId = ewrm.getRelatedExternalId(workItemId);
                        if (!IExternalRelationshipConstants.NULL_ID.equals(externalWorkItemId)) {
                            externalWorkItemsLinked.add(externalWorkItemId.toString());
                        } else {
                            LOGGER.info("No external id for work item with internal id: " + workItemId
                                    + ". This is most likely okay because the work item has not progress further enough in the work flow."
                                    + detailMsg);
                        }
                    }
                    // The external transfer is made only when at least one item has an external
                    // id; an empty list never reaches the external system.
                    if (externalWorkItemsLinked.size() > 0) {
                        AccountProvider accountProvider = new AccountProvider(UserFactory
                                .create(securityProfile));
                        LOGGER.info("Moving work items with external ids: " + externalWorkItemsLinked
                                + ". " + detailMsg);
                        accountProvider.transferPolicies(externalWorkItemsLinked,
                                fromExternalAccountId.toString(),
                                toExternalAccountId.toString());
                    } else {
                        LOGGER.info("Deferred moving any work items in external system because none were found to have external ids registered. Internal work ids: " + items
                                + ". "
                                + detailMsg);
                    }
                } catch (ServiceException serviceException) {
                    throw new WorkItemException(serviceException);
                }

            }
        }
        // The internal move runs in every case: when an external update is already in effect, when
        // the source id is null or zero, and after the external transfer.
        return super.moveWorkItems(dra, sourceAccountId, targetAccountId, items, securityProfile);

    }

    /**
     * True for both the null id and the zero id, so either value skips the external system calls
     * in the move.
     */
    protected boolean hasNoSourceAccountId(Id id) {
        return (IExternalRelationshipConstants.NULL_ID.equals(id) || IExternalRelationshipConstants.ZERO_ID.equals(id));
    }

    /**
     * Transforms the account data collection so that the account holder is the first contact
     * and its 'AccountHolder' role is the first of its contact roles.
     *
     * @param accountDataCollection
     * @return
     * @throws XPathException
     */
    public static Aggregate reorderAccountContactAndAccountContactRole(APDataCollection accountDataCollection)
            throws XPathException {

        final Aggregate accountHolder = accountDataCollection.selectSingleNode(IConstants.ACCOUNT_HOLDER_XPATH);
        if (null != accountHolder) {

            // Step 1: Ensure the AccountHolder Party (Contact) Aggregate is the first in the Contact
            // list.
            final Aggregate firstContact = accountDataCollection.selectSingleNode(IConstants.CONTACT_XPATH);

            // Compare the first Contact with the Account Holder Aggregate to ensure that it is the
            // account
            // holder contact that is first.
            if (!firstContact.getElement().equals(accountHolder.getElement())) {
                // Delete all of the Contact elements and re-add them with AccountHolder element
                // first.
                final Element accountHolderElement = accountHolder.getElement(); // The Account
                // Holder Aggregate
                final Element accountHolderParent = accountHolderElement.getParentElement();
                final APDOMMetaInfo schemaInfo = APDOMFactory.getMetaInfo(accountDataCollection
                        .getName(), IConstants.CONTACT_XPATH.getExpressionWithOnlyElementHierarchy());
                final List<Element> parties = accountHolderParent.getChildren(IConstants.CONTACT_XPATH.getExpressionWithOnlyElementHierarchy(),
                        accountHolderElement.getNamespace());

                Iterator<Element> it = parties.iterator();
                List<Element> partiesToReAdd = new ArrayList<Element>();
                while (it.hasNext()) {
                    final Element party = it.next();
                    if (!party.equals(accountHolderElement)) {
                        partiesToReAdd.add(party);
                    }
                    // Every contact is detached, including the account holder, so it can be added
                    // back as the first child. The others are re-added in their original order.
                    it.remove();
                }

                // Re-add the AccountHolder element and the remaining elements in the DC.
                accountDataCollection.addChild("", accountHolderParent, schemaInfo, accountHolderElement);

                for (Element party : partiesToReAdd) {
                    accountDataCollection.addChild("", accountHolderParent, schemaInfo, party);
                }
            }

            // Step 2: Ensure that the first AccountContactRole specified for the Account Holder
            // Party (Contact) is 'AccountHolder'
            final Element accountHolderElement = accountHolder.getElement();

            // See if the first AccountContactRole element is that of the AccountHolder
            XPathExpression<Element> expression = XPathExpression
                    .get("MiscPartyInfo[MiscPartyRoleCd='AccountHolder']");
            final Element accountHolderPartyInfo = expression.evaluateFirst(accountHolderElement);
            final List<Element> partyInfos = accountHolderElement.getChildren("MiscPartyInfo",
                    accountHolderElement.getNamespace());

            // If the AccountContactRole ('MiscPartyInfo') list for the AccountHolder Party is out
            // of order
            // reset them
            if (!partyInfos.get(0).equals(accountHolderPartyInfo)) {
                Iterator<Element> it = partyInfos.iterator();
                List<Element> partyInfosToReAdd = new ArrayList<Element>();
                while (it.hasNext()) {
                    final Element partyInfo = it.next();
                    if (!partyInfo.equals(accountHolderPartyInfo)) {
                        partyInfosToReAdd.add(partyInfo);
                    }
                    // Every role is detached before the AccountHolder role is added back first,
                    // followed by the rest in their original order.
                    it.remove();
                }

                // Re-add
                final APDOMMetaInfo schemaInfo = APDOMFactory.getMetaInfo(accountDataCollection.getName(), "MiscParty.MiscPartyInfo");

                accountDataCollection.addChild(accountHolderElement.getName(),
                        accountHolderElement,
                        schemaInfo,
                        accountHolderPartyInfo);

                for (Element partyInfo : partyInfosToReAdd) {
                    accountDataCollection.addChild(accountHolderElement.getName(),
                            accountHolderElement,
                            schemaInfo,
                            partyInfo);
                }
            }
        }
        return accountHolder;
    }

    /**
     * Prepare an external data collection for transformation and persistence in to the internal
     * system.
     *
     * @param accountFromExternalSystem
     * @return
     * @throws ServiceException
     */
    public static boolean prepareExternalDataCollection(APDataCollection accountFromExternalSystem)
            throws ServiceException {
        String accountHolderType = null;
        try {
            Aggregate agg = accountFromExternalSystem
                    .selectSingleNode("MiscParty[MiscPartyInfo/MiscPartyRoleCd='AccountHolder']/GeneralPartyInfo/NameInfo/NameTypeCd");
            if (null != agg) {
                accountHolderType = agg.getElement().getTextTrim();
            }
            // With no account holder name type, the account is rejected unless it is frozen. A
            // frozen account returns false and is not reordered.
            if (StringUtilities.isEmpty(accountHolderType)) {
                final String frozen = accountFromExternalSystem.getFieldValue("Frozen",
                        Boolean.FALSE.toString());
                if (Boolean.valueOf(frozen).equals(Boolean.FALSE)) {
                    throw new ServiceException(
                            "Account type could not be ascertained from Account Holder data");
                }
                return false;
            } else {
                // Throws IllegalArgumentException when the name type text is not an AccountType
                // constant. The constant's name is stored as BroadLOBCd.
                final IAccount.AccountType accountType = IAccount.AccountType.valueOf(accountHolderType);
                accountFromExternalSystem.setFieldValue("BroadLOBCd", accountType.name());
            }
            // Reset the position of the 'AccountHolder' contact role.
            reorderAccountContactAndAccountContactRole(accountFromExternalSystem);
            return true;
        } catch (XPathException xpathException) {
            LOGGER.severe(accountFromExternalSystem.toString());
            throw new ServiceException("The account holder or a role type "
                    + "could not be ascertained from the external account",
                    xpathException);
        }

    }

    /**
     * Override to indicate that you can merge accounts that are not of matching types.
     *
     * @return
     */
    public boolean canMergeAccountWithOtherType() {
        // The default is false. Subclasses override this to allow merging accounts of different
        // types.
        return false;
    }

    /**
     * Factory method for generating a custom AccountDataMergeManager.
     *
     * @param sourceAccount
     * @param targetAccount
     * @param fromExternalAccountId
     * @param toExternalAccountId
     * @return
     */
    protected AccountDataMergeManager createAccountDataMergeManager(IntegrationAccount sourceAccount,
            IntegrationAccount targetAccount,
            Id fromExternalAccountId,
            Id toExternalAccountId) {
        return new IntegrationAccountDataMergeManager(sourceAccount, targetAccount, fromExternalAccountId,
                toExternalAccountId);
    }

    /**
     * Decrypts the encrypted fields in the provided account data collection.
     *
     * @param accountForExternalSystem the account data collection
     * @return <code>true</code> if the fields were successfully decrypted; <code>false</code>,
     *         otherwise.
     * @throws WorkItemException if the fields could not be successfully decrypted.
     */
    protected boolean decryptSensitiveData(APDataCollection accountForExternalSystem)
        throws WorkItemException {
        try {
            ElementDecryptorTransformer transformer = new ElementDecryptorTransformer();
            // Decrypts the given collection in place. Any transformation failure is wrapped, so
            // the method either returns true or throws.
            transformer.transform(accountForExternalSystem, null, null);
        } catch (APDataCollectionTransformationException e) {
            throw new WorkItemException(e);
        }
        return true;
    }
}
