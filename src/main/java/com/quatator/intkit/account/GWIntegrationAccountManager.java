package com.quatator.intkit.account;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.account.AccountProvider;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.impl.WorkItemException;

import java.util.logging.Logger;

import org.jdom2.Document;

/**
 * Account manager that sends the whole prepared account without per-aggregate action attributes.
 * The add call takes only the document.
 */
public class GWIntegrationAccountManager extends IntegrationAccountManager {
	
	private static final Logger LOGGER = LoggingManager.getLogger(IntegrationAccountManager.class.getPackage().getName());
	
	/**
	 * Adds the account to the external system. This method co-ordinates the following
	 * - Call external system to add/update the account
	 * - Merge the data returned by the external system
	 *
	 * @param account The account to add/update.
	 * @param securityProfile The security profile.
	 * @exception WorkItemException Underlying exception.
	 */
	@Override
	protected void addOrUpdateAccountOnExternalSystem(IntegrationAccount account, ISecurityProfile securityProfile) 
														throws WorkItemException, ServiceException, com.quatator.security.exception.SecurityException {
		
		// Determine the action.
		Id externalSystemId = account.getExternalId();
		// An external id equal to NULL_ID means the account is not yet linked, so add is chosen
		// and the add-mode cleanup runs.
		boolean addMode = IExternalRelationshipConstants.NULL_ID.equals(externalSystemId);

		// Get a cleansed and validated clone copy of the input data collection.
		APDataCollection accountDC = account.getDataCollection();
		APDataCollection accountForExternalSystem = prepareAccountForExternalSystem(
				accountDC,
				addMode);

		// Decrypt the data collection
		decryptSensitiveData(accountForExternalSystem);

		// Retrieve the internal DOM.
		Document jdomDocument = accountForExternalSystem.getCurrentDocument();
		
		// Performance analysis
		PerfObject perfObject = PerfObjectCollector.startNew(AccountProvider.class.getName() + (addMode ? ".addAccount" : ".updateAccount"));
		
		// Call external system.
		try {
			// Add / update the account  on the external system.
			org.w3c.dom.Document w3cDocument = XMLConverter.asW3CDocument(jdomDocument);
			w3cDocument = XSLTProcessor.addACORDNameSpace(w3cDocument);
			AccountProvider accountProvider = new AccountProvider(UserFactory.create(securityProfile));
			
			Response response;
			
			if(IExternalRelationshipConstants.NULL_ID.equals(externalSystemId)) {
				LOGGER.info("Calling external system to add account data for account with internal id: " +
					account.getWorkItemId());				
				// The add call here takes no user group id, unlike the variant that sets action
				// attributes.
				response = accountProvider.addAccount(w3cDocument);
			}
			else {
				LOGGER.info("Calling external system to update account data for account with internal id: " +
						account.getWorkItemId());				
				response = accountProvider.updateAccount(w3cDocument);
			}
			
			org.w3c.dom.Document externalUpdates = XSLTProcessor.removeNameSpace((org.w3c.dom.Document)response.getResponse());
			
			Document externalUpdatesDocument = XMLConverter.asJDOMDocument(externalUpdates);
			// The response document replaces the prepared copy's content before it is merged back
			// into the account.
			accountForExternalSystem.setDocument(externalUpdatesDocument);
			prepareExternalDataCollection(accountForExternalSystem);
			
			// Merge the external system updates to the core integration account data collection.
			applyUpdatesFromExternalSystem(
					accountForExternalSystem,
					account,securityProfile);
		}
		finally {
			// This is always stopped, so the measurement closes even if the call or the merge
			// throws.
			perfObject.stop();
		}
	}
}
