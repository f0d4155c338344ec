package com.quatator.intkit.account;

import com.quatator.account.impl.AccountDataMergeManager;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.Index;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalSystemUpdateOperation;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.account.AccountProvider;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Manages the data merge between two accounts. It completes the following:
 * <ul>
 *     <li>The invocation of the external system for update and merge.</li>
 *     <li>The merge of the external system data into the to account data collection.</li>
 * </ul>
 *
 */
public class IntegrationAccountDataMergeManager extends
		AccountDataMergeManager {
	private static final Logger LOGGER = LoggingManager.getLogger(IntegrationAccountDataMergeManager.class.getPackage().getName());

    private final Id fromExternalAccountId;

	private final Id toExternalAccountId;

	private final IntegrationAccount fromAccount;

	private final IntegrationAccount toAccount;
	
	/**
	 * ctor.
	 * @param fromAccount The from account.
	 * @param toAccount The to account.
	 * @param fromExternalAccountId The external relationship account Id for from account.
	 * @param toExternalAccountId The external relationship account Id for to account.
	 */
	public IntegrationAccountDataMergeManager(IntegrationAccount fromAccount, 
			IntegrationAccount toAccount, 
			Id fromExternalAccountId,
			Id toExternalAccountId
			) {
		super(fromAccount.getWorkItemId(), toAccount.getWorkItemId());
		this.fromExternalAccountId = fromExternalAccountId;
		this.toExternalAccountId = toExternalAccountId;
		this.fromAccount = fromAccount;
		this.toAccount = toAccount;
	}
	
    // Defaults the role code of every MiscParty without one to NamedInsured
    protected void mergeAcordData(APDataCollection fromApData, APDataCollection toApData) throws APException {
    	PerfObject perfObject = PerfObjectCollector.startNew(this.derivedClassName + ".mergeAcordData");
    	// Every MiscParty in the merged result gets checked, wherever it appears in the document.
    	List<Aggregate> miscParties = toApData.selectNodes("//MiscParty");
		for (Aggregate miscParty : miscParties) {
			Index index = miscParty.computeIndex(toApData);
			String roleCode = toApData.getFieldValue(
					"MiscParty.MiscPartyInfo.MiscPartyRoleCd",
					index.getIdArray(), null);
			// Only a missing role code is filled in. An existing role is never overwritten.
			if (roleCode == null) {
				toApData.setFieldValue(
						"MiscParty.MiscPartyInfo.MiscPartyRoleCd",
						index.getIdArray(), "NamedInsured");
			}
		}
		// Roster metadata is reset after the role codes change, so it reflects the final data.
		executeRosterMetaDataReSetting(toApData);
    	perfObject.stop();
	}
    
    /**
	 * Handle data merging between 2 Accounts
	 * @param securityProfile
	 * @param dbResourceAgent
	 * @return APDataCollection
	 * @throws WorkItemException
	 */
	@Override
	public APDataCollection merge(ISecurityProfile securityProfile, DatabaseResourceAgent dbResourceAgent)
			throws WorkItemException {
		PerfObject perfObject = PerfObjectCollector.startNew(this.derivedClassName + ".merge");
		try {
			 // Both accounts are read from the database over the same connection, and the result
			 // is persisted on it as well.
			 Connection connection = dbResourceAgent.getConnection(false);
			 APDOMDBManager domManager = new APDOMDBManager(connection); 
			 APDataCollection fromApData = domManager.get(getFromAccountId().intValue());
			 APDataCollection toApData = domManager.get(getToAccountId().intValue());
			 //Reset the data collections of both accounts before the call is made to the external system.
			fromAccount.setDataCollection(fromApData);
			toAccount.setDataCollection(toApData);
			try {
				String detailMsg = "From account internal id: " +
						getFromAccountId() + ", from account external id: " + fromExternalAccountId +
						", to account internal id: " + getToAccountId() + ", to account external id: " +
						toExternalAccountId;
                AccountProvider accountProvider = new AccountProvider(UserFactory.create(securityProfile));
            	Response response= null;
            	LOGGER.info("Calling external system to merge accounts. " + detailMsg);
                // When an external update operation is in effect, the merge is not requested
                // again. Only the current state of the to account is fetched.
                if (ExternalSystemUpdateOperation.isInEffect()) {
        			response = accountProvider.getAccount(this.toExternalAccountId.toString());
        		}
        		else {
        			response = accountProvider.mergeAccounts(
        					this.fromExternalAccountId.toString(), 
        					this.toExternalAccountId.toString());
        		}
				
				Document externalUpdates = XSLTProcessor.removeNameSpace((Document)response.getResponse());
				org.jdom2.Document externalUpdatesDocument = XMLConverter.asJDOMDocument(externalUpdates);
				// The clone is taken from the to account so that its view settings carry over. Its
				// document is then replaced by the external result.
				APDataCollection updatesFromExternalSystem = (APDataCollection)toApData.clone();
				updatesFromExternalSystem.setDocument(externalUpdatesDocument);
				IntegrationAccountManager.prepareExternalDataCollection(updatesFromExternalSystem);
				LOGGER.info("Merging external account data for external id: " +
						this.toExternalAccountId + " with account with internal id: " + toAccount.getWorkItemId());
				
				final Transaction transactionInEffect = TransactionDefinitionManager.getTransaction(
						toAccount.getTransactionId());
				AccountMergeManager accountMergeManager = AccountMergeManager.create(
						transactionInEffect,
						updatesFromExternalSystem, toApData,true);

				accountMergeManager.merge();
			}
			catch (ServiceException serviceException) {
				// Service failures are wrapped, so callers only need to handle WorkItemException.
				throw new WorkItemException(serviceException);
			}
			
            //get the new composite view of the account data collection after the above update.
            mergeAcordData(fromApData, toApData);
            // The dirty flag is set after the merge so the persist call writes the changed
            // collection.
            toApData.setDirtyFlag(true);
            //Persist the merged data of the to account and update its precondition information.
            domManager.persist(toApData,
                    securityProfile.getSubject().getLoginId(), 
                    CollectionProcessor.resolveDomainType( WorkItemType.ACCOUNT_WORK_ITEM_TYPE ));
            // The precondition is refreshed after the persist, so later checks compare against the
            // merged data.
            updatePrecondition(connection, getToAccountId(),toApData, securityProfile.getSubject().getLoginId());
            return toApData;
        }catch(APException e){
        	throw new WorkItemException(e);
        }catch(SQLException e){
        	throw new WorkItemException(e);
        }finally{        	
        	perfObject.stop();
        }
    }
	
	/**
	 * Returns the external account id of from account.
	 * @return The Id.
	 */
	public Id getFromExternalAccountId() {
	    	return fromExternalAccountId;
	}

	/**
	 * Returns the external account id of to account.
	 * @return The Id.
	 */
	public Id getToExternalAccountId() {
		return toExternalAccountId;
	}
	
	/**
	 * Reference to from account.
	 * @return The account.
	 */
	public IntegrationAccount getFromAccount() {
		return fromAccount;
	}

	/**
	 * Reference to to account.
	 * @return The account.
	 */
	public IntegrationAccount getToAccount() {
		return toAccount;
	}
}
