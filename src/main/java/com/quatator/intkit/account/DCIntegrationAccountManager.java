package com.quatator.intkit.account;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.domXML.changemanagement.ModInfoGroup;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;

/**
 * Account manager that sends only the changed parts of the account to the external system. Each
 * changed aggregate is marked with an action attribute of ADD, UPDATE or DELETE, and the returned
 * data is then merged back into the account.
 */
public class DCIntegrationAccountManager extends IntegrationAccountManager {
	private static final Logger LOGGER = LoggingManager.getLogger(IntegrationAccountManager.class.getPackage().getName());

    private static final String ACCOUNT_CONTACT_XPATH = "MiscParty";

    private static final String ACCOUNT_RISK_LOCATION = "Location";

    // XPaths relevant to the account header
	private static final List<String> ACCOUNT_HOLDER_DETAILS_XPATHS = 
		Collections.unmodifiableList(Arrays.asList(
    		ACCOUNT_CONTACT_XPATH + ".GeneralPartyInfo.NameInfo.PersonName",
    		ACCOUNT_CONTACT_XPATH + ".GeneralPartyInfo.NameInfo.CommlName",
    		ACCOUNT_CONTACT_XPATH + ".GeneralPartyInfo.NameInfo",
    		ACCOUNT_CONTACT_XPATH + ".GeneralPartyInfo.Addr"));
    
    private static final String EMAIL_XPATH = ACCOUNT_CONTACT_XPATH + ".GeneralPartyInfo.Communications.EmailInfo";
	
    private static final String PHONE_XPATH = ACCOUNT_CONTACT_XPATH + ".GeneralPartyInfo.Communications.PhoneInfo";
    
    private static final String ACCOUNT_RISK_LOCATION_ADDR = ACCOUNT_RISK_LOCATION + ".Addr";
    
	private static final String EXTERNAL_PAS_ACTION_ATTRIBUTE="action";
	
    private static final String ACTION_ADD = "ADD";
    private static final String ACTION_UPDATE = "UPDATE";
    private static final String ACTION_DELETE = "DELETE";
 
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
		// An external id equal to NULL_ID means the account has never been linked, so the account
		// is added rather than updated. The same test is repeated before the provider call, and
		// both places must stay in step.
		boolean addMode = IExternalRelationshipConstants.NULL_ID.equals(externalSystemId);

		// Get a cleansed and validated clone copy of the input data collection.
		APDataCollection accountDC = account.getDataCollection();
		// On an update, a SecurityException from the change detection is passed on.
		APDataCollection accountForExternalSystem = prepareAccountForExternalSystem(
				accountDC,
				addMode,securityProfile);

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
			// The provider expects a namespaced document, and its response is stripped of the
			// namespace again before it is merged.
			w3cDocument = XSLTProcessor.addACORDNameSpace(w3cDocument);
			AccountProvider accountProvider = new AccountProvider(UserFactory.create(securityProfile));
			
			Response response;
			
			if(IExternalRelationshipConstants.NULL_ID.equals(externalSystemId)) {
				LOGGER.info("Calling external system to add account data for account with internal id: " +
					account.getWorkItemId());
				
                // Only the add call carries the user group id. An update is keyed by the external
                // id already held in the document.
                String userGroupId = account.getUserGroupId().asString();
                response = accountProvider.addAccount(w3cDocument, userGroupId);
			}
			else {
				LOGGER.info("Calling external system to update account data for account with internal id: " +
						account.getWorkItemId());				
				response = accountProvider.updateAccount(w3cDocument);
			}
			
			org.w3c.dom.Document externalUpdates = XSLTProcessor.removeNameSpace((org.w3c.dom.Document)response.getResponse());
			
			Document externalUpdatesDocument = XMLConverter.asJDOMDocument(externalUpdates);
			accountForExternalSystem.setDocument(externalUpdatesDocument);
			// The response replaces the document, so the view is forced back to 0 before the
			// merge. Change detection may have left it on another view.
			accountForExternalSystem.changeViewType(0);
			prepareExternalDataCollection(accountForExternalSystem);
			
			// Merge the external system updates to the core integration account data collection.
			applyUpdatesFromExternalSystem(
					accountForExternalSystem, account, securityProfile);
		}
		finally {
			// Restore view type 0 if the view type was changed
			if( accountForExternalSystem.getViewType() != 0 ) {
				// This runs even when the call fails, so the clone is never left on the
				// previous-image or merge view.
				accountForExternalSystem.changeViewType(0); 
			}
			// This is always stopped, even when the call throws, so every started measurement is
			// closed.
			perfObject.stop();
		}
	}

	/**
	 * Performs cleanup due to data collection rules (for validation, for example), deselects the external system relationship ID for the add case, 
	 * and removes empty aggregates. Outside add mode the actions detected from the changes are added to the returned clone.
	 * @param accountDC The account data collection
	 * @param inAddMode   True if account is not yet connected to an external relationship
     * @param securityProfile security profile    
	 * @return The external system ready data collection. 
	 */
	protected APDataCollection prepareAccountForExternalSystem(
				APDataCollection accountDC,
				boolean inAddMode, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		
	 	// Handle the case where external account ID will not be sent for account PAS 
	 	// add and merge.
	 	if(inAddMode)
		{
			// In add mode, external system ids are visited and then stripped from the account
			// itself, not from a copy. The removal happens before the clone, so the clone never
			// carries them either.
			ExternalSystemIdRemover externalSystemIdRemover = new ExternalSystemIdRemover();
			accountDC.accept(externalSystemIdRemover);
			externalSystemIdRemover.remove();
		}
		
	 	// Handle specific scenarios such as data collection rules for validation.
		EmptyAggregateRemover emptyAggregateRemover = new EmptyAggregateRemover();
		// Empty aggregates are collected by the visitor first and then removed. This changes the
		// caller's data collection in place.
		accountDC.accept(emptyAggregateRemover);
		emptyAggregateRemover.removeEmptyAggregates(accountDC);
		
		// Actions are written only to this clone, so the stored account never gets the action
		// attributes.
		APDataCollection accountForExternalSystem = (APDataCollection)accountDC.clone();
		//detect change and add actions to documents
		if(!inAddMode){
			try{
				accountChangeDetection(accountForExternalSystem);
			}
			catch(SecurityException e){
				// A SecurityException from change detection is passed on, and persist reports it
				// as a WorkItemException.
				throw new com.quatator.security.exception.SecurityException(e);
			}
		}
		
		return accountForExternalSystem;
	}
	
	/**
	 * Method to initialize action=add,update,delete on appropriate segments of the account data collection going to external system 
	 * @param accountForExternalSystem
	 */
	protected void accountChangeDetection(APDataCollection accountForExternalSystem){
		// Views are switched on a copy, so the working view of the outgoing document stays as it
		// is. View 1 holds the previous image.
		APDataCollection previousImage = (APDataCollection) accountForExternalSystem.clone();
		previousImage.changeViewType(1);
		if(previousImage.getDocument() == null){
			// With no previous image there is nothing to compare against, so no actions are set at
			// all.
			return;
		}
		// this merge manage will be used to detect the changes in the account
		MergeManager mergeManager = accountForExternalSystem.createMergeManager(1,
				0);
		// This will select the previous image IDs. If an entire aggregate is deleted and ID cannot be found
		// in the previous image, then the step will not work correctly 
		accountForExternalSystem.changeMergeViewType(mergeManager, 
				7);
		
		// MiscParty groups are handled by position. The first group is treated as the account
		// holder, and all others as additional contacts.
		ModInfoGroup[] accountContacts = ModInfoGroup.selectModInfoGroups(
				mergeManager, ACCOUNT_CONTACT_XPATH);
		
		// The map is keyed by path, so when several changes hit the same aggregate, only the last
		// action written is kept.
		Map<ElementPathExpression, String> actionMap = new HashMap<>();
		ElementPathExpression accHolderMiscPartyXPath = null;
		for(int i=0; i < accountContacts.length; i++){
			ModInfoGroup accContactModInfoGroup = accountContacts[i];
			if(i == 0){
				// This is the account holder
				accHolderMiscPartyXPath = accContactModInfoGroup.getAggregateElementPath();
				for (ModInfo modInfo : accContactModInfoGroup.getModInfos()) {
					ElementPathExpression modAggrElemPathExpr = modInfo.getDomainAggregateElementPathExpression();
					String modAggrElemXPath =  modAggrElemPathExpr.getExpressionWithOnlyElementHierarchy();
					String parentXPath = modAggrElemPathExpr.getParent().getExpressionWithOnlyElementHierarchy();
					// If one of the fields inside name, address, etc is changed, action  = update will be set on entire information
					// section
					if(ACCOUNT_HOLDER_DETAILS_XPATHS.contains(parentXPath)){
						actionMap.put(accHolderMiscPartyXPath, ACTION_UPDATE);
					}
					// Phone changes carry their own action on the PhoneInfo aggregate.
					if(PHONE_XPATH.equals(parentXPath)){
						actionMap.put(modAggrElemPathExpr.getParent(), getActionForActionCode(modInfo.getActionCode()));
					}
					if(modAggrElemXPath != null && modAggrElemXPath.contains(EMAIL_XPATH)){
						String action = getActionForActionCode(modInfo.getActionCode());
						// A new email is marked on its own aggregate. Updates and deletes are
						// marked on the parent of the changed aggregate.
						if(action.equals(ACTION_ADD)){
							actionMap.put(modAggrElemPathExpr, getActionForActionCode(modInfo.getActionCode()));
						}else{
							actionMap.put(modAggrElemPathExpr.getParent(), getActionForActionCode(modInfo.getActionCode()));
						}
						
					}
				}
			}else{
				/*
				 * Any change on the other contacts sets the action update on the
				 * account holder's MiscParty.
				*/
				if(accContactModInfoGroup.getModInfos().length > 0){
					// This relies on group 0 having been visited first, which sets the holder
					// path. If the list starts with a contact, the key is null.
					actionMap.put(accHolderMiscPartyXPath, ACTION_UPDATE);
				}
			}
		}
		
		// This is just to add actions on location elements when there are changes on those elements
		ModInfoGroup[] riskLocations = ModInfoGroup.selectModInfoGroups(
				mergeManager, ACCOUNT_RISK_LOCATION);
		for (ModInfoGroup riskLocation : riskLocations) {
			ElementPathExpression	riskLocationXPath = riskLocation.getAggregateElementPath();
			for(ModInfo modInfo : riskLocation.getModInfos()){
				ElementPathExpression modAggrElemPathExpr = modInfo.getDomainAggregateElementPathExpression();
				String parentXPath = modAggrElemPathExpr.getParent().getExpressionWithOnlyElementHierarchy();	
					
				// All the ADD, UPDATE, DELETE operations are made at the Location level.
				if(ACCOUNT_RISK_LOCATION.equals(modAggrElemPathExpr.getExpressionWithOnlyElementHierarchy())){
						actionMap.put(riskLocationXPath, getActionForActionCode(modInfo.getActionCode()));
				}
				// Change on any of the address fields are made at location's address level
				if(ACCOUNT_RISK_LOCATION_ADDR.equals(parentXPath)){
						// Any address field change marks that changed aggregate as UPDATE,
						// whatever the original action code was.
						actionMap.put(modAggrElemPathExpr, ACTION_UPDATE);	
				}
			}
		}
		
		Iterator<Map.Entry<ElementPathExpression, String>> it = actionMap.entrySet().iterator();
		// The action (add/update/delete) is passed to the external system as an attribute
		// of the respective aggregate elements.
		while (it.hasNext()) {
		      Map.Entry<ElementPathExpression, String> entity = it.next();
		      ElementPathExpression elemPath = entity.getKey();
		      String action = entity.getValue();
		      // The action is written as an "action" attribute on the element at each collected
		      // path.
		      accountForExternalSystem.setAttributeText(elemPath.toString(), EXTERNAL_PAS_ACTION_ATTRIBUTE, action);
		}
		// After adding the action at all specified places then this document is set into the ap data collection
		Document jdomDocument = accountForExternalSystem.getDocument();
		// The document is set back onto the same data collection once all attributes are in place.
		accountForExternalSystem.setDocument(jdomDocument);
	}
	
	// Maps a ModInfo action code (1 add, 4 delete, 2 update) to the external action; update by default
	private String getActionForActionCode(int actionCode){
		// Any code other than 1 or 4 falls back to UPDATE. For example, a code of 3 yields UPDATE.
		String action = ACTION_UPDATE;
		if(actionCode == 1){
			action = ACTION_ADD;
		}else if(actionCode == 4){
			action = ACTION_DELETE;
		}
		else if(actionCode == 2){
			action = ACTION_UPDATE;
		}
		
		return action;
	}
}
