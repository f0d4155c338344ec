package com.quatator.intkit.core.workitem;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.WorkItemCommand;
import com.quatator.shared.APException;
import com.quatator.workitem.model.IWorkItem;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A concrete implementation of the WorkItemCommand, used by the Integration system to launch work item.
 */
public class IntegrationWorkItemCommand extends WorkItemCommand{

	private static final Logger LOGGER = LoggingManager.getLogger(IntegrationWorkItemCommand.class.getPackage().getName());


	/**
	 * When the work item is launched it could be flagged as being tied to an
	 * external system policy. If so then a lookup and import of the policy image
	 * from the external system is performed as part of opening the work item so
	 * that the most current content is displayed.
	 * @param workItem work item being launched.
	 * @param workItemOpenMode opening mode of work item such as "view mode" or regular.
	 * @param launchURL launch URL of the work item
	 * @return the unchanged launch URL
	 * @throws APException when retrieving or saving the policy fails
	 */
	@Override
	protected StringBuilder customLaunchWorkItem( IWorkItem workItem, String workItemOpenMode, StringBuilder launchURL ) throws APException {

		// Other work item types are launched unchanged with no external import.
		if (!(workItem instanceof IntegrationWorkItem)) {
			return launchURL;
		}
		IntegrationWorkItem lobWorkItem = (IntegrationWorkItem) workItem;

		if (!lobWorkItem.isSubmitted()) {
			//work item has not been submitted so do not re-import policy from back end system
			return launchURL;
		}

		Id submissionNumber = lobWorkItem.getExternalId();
		// NULL_ID marks a work item with no link to the external system, so there is nothing to
		// import.
		if (IExternalRelationshipConstants.NULL_ID.equals(submissionNumber)) {
			return launchURL;
		}
		LOGGER.info("Retrieving policy image from external system for work item id="+lobWorkItem.getWorkItemId()+" and submission number="+submissionNumber);

	    // One resource agent spans retrieval and persist, so the commit below covers the reloaded
	    // data as a single unit.
	    DatabaseResourceAgent dra = new DatabaseResourceAgent( this );
	    try {
	    	//get the policy from the external system
	    	ISecurityProfile securityProfile = this.getSecurityProfile();
	    	PolicyRetriever policyRetriever = new PolicyRetriever(dra, securityProfile);
			APDataCollection dataCollection = policyRetriever.getPolicy(submissionNumber, lobWorkItem);
			LOGGER.info("Updating local copy of work item from data extracted from external system for work item id="+workItem.getWorkItemId()+" and submission number="+submissionNumber);
			//persist the updated policy data
			APDOMDBManager dbManager = new APDOMDBManager(dra.getConnection(false));
	    	// Version 1 matches the version PolicyRetriever reads back from the database.
	    	dbManager.persist(dataCollection, securityProfile.getSubject().getId().toString(), 1);
	    	dra.commit(this);
	    	// Runs only on success; if persist or commit throws, dbManager is not closed here.
	    	dbManager.close();
	    	if (LOGGER.isLoggable(Level.FINE)) {
	    		LOGGER.fine("Policy Image XML: {");
	    		LOGGER.fine(dataCollection.getXMLDocument());
	    		LOGGER.fine("}");
	    	}
   		} catch (SQLException sqlException) {
   	        // Every failure path rolls back before rethrowing, and finally always releases the
   	        // agent's resources.
   	        dra.rollback( this );
   	        throw new APException( sqlException );
		} catch (IOException ioException) {
   	        dra.rollback( this );
   	        throw new APException( ioException );
		} catch (APException apException) {
   	        dra.rollback( this );
   	        throw apException;
		} finally {
			dra.closeDatabaseResources( this );
		}
		return launchURL;

	}
}
