/*
 * Before a work item is copied, refreshes its stored data from the external system when it has a
 * live submission, so the copy starts from the external policy image rather than the local one.
 * preCopy drops out early unless the source is a submitted IntegrationWorkItem with a real
 * external id. It then fetches the policy through PolicyRetriever, cleans it and persists it with
 * APDOMDBManager. Every checked failure is rethrown as WorkItemException.
 */
package com.quatator.intkit.core.workitem.commandimpl;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.workitem.IntegrationWorkItem;
import com.quatator.intkit.core.workitem.PolicyRetriever;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation for the copy command. This implementation first retrieves the policy image from the external system
 * using the submission number.  That policy image is then applied to the local copy of the work item.
 *
 */
public class CommandCopyImpl extends com.quatator.workitem.command.CommandCopyImpl {

	private static final Logger LOGGER = LoggingManager.getLogger(CommandCopyImpl.class.getPackage().getName());

	/**
	 * Three early returns leave the copy untouched: the source is not an IntegrationWorkItem, it
	 * is not submitted, or its external id equals NULL_ID and so has no submission to fetch.
	 */
	@Override
	protected void preCopy(final Connection connection, final IWorkItem sourceWorkItem) throws WorkItemException {
		if (!(sourceWorkItem instanceof IntegrationWorkItem)) {
			return;
		}

		final IntegrationWorkItem lobWorkItem = (IntegrationWorkItem) sourceWorkItem;
		if (!lobWorkItem.isSubmitted()) {
			return;
		}

		final Id submissionNumber = lobWorkItem.getExternalId();
		if (IExternalRelationshipConstants.NULL_ID.equals(submissionNumber)) {
			return;
		}

		LOGGER.info("Retrieving policy image from external system for work item id=" + lobWorkItem.getWorkItemId() + " and submission number=" + submissionNumber);
		try {
			final PolicyRetriever policyRetriever = new PolicyRetriever(this.dbResourceAgent, this.securityProfile);
			final APDataCollection dataCollection = policyRetriever.getPolicy(submissionNumber, lobWorkItem);
			// cleanServiceData runs on the retrieved collection before it is persisted, so the
			// cleaned data is what gets stored.
			PolicyRetriever.cleanServiceData(dataCollection);

			LOGGER.info("Updating local copy of work item from data extracted from external system for work item id=" + sourceWorkItem.getWorkItemId() + " and submission number=" + submissionNumber);
			final APDOMDBManager dbManager = new APDOMDBManager(this.dbResourceAgent.getConnection(false));
			dbManager.persist(dataCollection, this.securityProfile.getSubject().getId().toString(), 1);

			// The guard skips building the full XML string when FINE logging is off.
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Policy Image XML: {");
				LOGGER.fine(dataCollection.getXMLDocument());
				LOGGER.fine("}");
			}
		} catch (final SQLException sqlException) {
			throw new WorkItemException(sqlException);
		} catch (final IOException ioException) {
			throw new WorkItemException(ioException);
		} catch (final APException apException) {
			throw new WorkItemException(apException);
		}
	}
}
