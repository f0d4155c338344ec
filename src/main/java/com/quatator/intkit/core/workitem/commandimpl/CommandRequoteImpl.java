/*
 * Handles the requote request. execute sets the next page and calls doRequote, which builds the
 * work item Id from wiId and calls requote with the session's security profile, then returns the
 * result as JSON. requote reads the work item inside a transaction and acts only on integration
 * items in SUBMIT status that have an external id. For those it reloads the local data from the
 * external policy, audits and applies a change to INPROGRESS and zeroes the premium. It also
 * removes the external relationship, withdraws the external submission, clears the external id,
 * persists and commits. A rollback flag ensures the transaction is rolled back unless the commit
 * succeeds.
 */
package com.quatator.intkit.core.workitem.commandimpl;

import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalRelationshipManager;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.workitem.IntegrationWorkItem;
import com.quatator.intkit.core.workitem.IntegrationWorkItemManager;
import com.quatator.intkit.core.workitem.PolicyRetriever;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.job.PolicyProvider;
import com.quatator.shared.APException;
import com.quatator.workitem.command.BaseCommandImpl;
import com.quatator.workitem.command.Command;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The implementation for the requote command. For a submitted work item this implementation refreshes the local copy
 * from the external system, sets the work item status back to in progress and withdraws the external submission.
 *
 */
public class CommandRequoteImpl extends BaseCommandImpl {

	private static final Logger LOGGER = LoggingManager.getLogger(CommandRequoteImpl.class.getPackage().getName());

	@Override
	public Command execute(final Command command) throws APException {

		// The next page is set before doRequote runs, so the command already carries it if
		// doRequote throws.
		initialize(command);
		// Set the next page to be redirected
		command.setNextPage("/worklist/worklistResponse.jsp");

		doRequote();
		return command;
	}

	/**
	 * Preforms the requote
	 *
	 * @throws WorkItemException
	 */
	protected void doRequote() throws WorkItemException {
		try {
			final Id workItemId = new Id(this.wiId);
			final IWorkItem newWorkItem = requote(workItemId, SecurityProfileManager.get().acquire(request.getSession()));

			// Builds {"requoteResponse":[{"newWorkItemId":"<id>","openMode":"editMode"}]}. requote
			// returns the work item it read, so the id is that item's. Appending "" turns it into
			// a string, for example 42 becomes "42".
			final JSONStringer json = new JSONStringer();
			json.object();
			json.key("requoteResponse");
			json.array();
			json.object();
			json.key("newWorkItemId").value(newWorkItem.getWorkItemId().intValue() + "");
			json.key("openMode").value("editMode");
			json.endObject();
			json.endArray();
			json.endObject();

			// The JSON is handed to the next page through the ResultJSONString request attribute.
			this.request.setAttribute("ResultJSONString", json.toString().trim());

		} catch (final JSONException jsonexp) {
			ExceptionLogger.log(jsonexp, this.getClass(), "doRequote");
			throw new WorkItemException(jsonexp);
		}
	}

	/**
	 * Perform the work item requote
	 *
	 * @param workItemId
	 *            The work item id to be requoted
	 * @param securityProfile
	 *            The security profile
	 * @return The work item
	 * @throws WorkItemException
	 */
	public IWorkItem requote(final Id workItemId, final ISecurityProfile securityProfile) throws WorkItemException {

		// Each call gets its own DatabaseResourceAgent. This method owns it and closes its
		// resources in finally.
		final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
		final String messageResource = "message.WorkList.RequoteError";
		// Stays true unless commit reports success, so every early return, exception or non-SUBMIT
		// path ends in a rollback in finally.
		boolean rollback = true;

		try {
			// Create a connection to the database
			final Connection connection = dbResourceAgent.getConnection(false);

			// Read the work item
			final IntegrationWorkItemManager workItemManager = (IntegrationWorkItemManager) WorkItemFactory.createWorkItemManager(workItemType);
			final IWorkItem workItem = workItemManager.read(connection, workItemId, securityProfile);

			// A non-integration item is returned unchanged. Nothing has been written, and finally
			// rolls back and closes the connection.
			if (!(workItem instanceof IntegrationWorkItem)) {
				// -- If not an integration work item job done!
				return workItem;
			}

			final IntegrationWorkItem lobWorkItem = (IntegrationWorkItem) workItem;

			final IWorkItemStatus workItemStatus = lobWorkItem.getWorkItemStatus();

			// ONLY SUBMITTED WORK ITEMS
			if (workItemStatus.getMnemomic().equals("SUBMIT")) {
				// Get the submission number
				final Id submissionNumber = lobWorkItem.getExternalId();
				// NULL_ID means there is no external submission to refresh or withdraw.
				if (IExternalRelationshipConstants.NULL_ID.equals(submissionNumber)) {
					return workItem;
				}

				LOGGER.info("Retrieving policy image from external system for work item id=" + lobWorkItem.getWorkItemId() + " and submission number=" + submissionNumber);

				final PolicyRetriever policyRetriever = new PolicyRetriever(dbResourceAgent, securityProfile);
				final APDataCollection dataCollection = policyRetriever.getPolicy(submissionNumber, lobWorkItem);

				// The collection is cleaned before the persist below, as in the copy command.
				PolicyRetriever.cleanServiceData(dataCollection);

				LOGGER.info("Updating local copy of work item from data extracted from external system for work item id=" + workItem.getWorkItemId() + " and submission number=" + submissionNumber);
				final APDOMDBManager dbManager = new APDOMDBManager(dbResourceAgent.getConnection(false));
				dbManager.persist(dataCollection, securityProfile.getSubject().getId().toString(), 1);

				final IWorkItemStatusManager wiStatusMgr = WorkItemFactory.createWorkItemStatusManager();
				// push an event into audit
				final AuditStatusEvent statusEvent = (AuditStatusEvent) AuditManager.getAuditEventFactory().createEvent("STATUS", null, lobWorkItem.getWorkItemId());
				// The old status is read here, before setWorkItemStatus changes it, so the audit
				// event records the real transition.
				statusEvent.setOldStatus(lobWorkItem.getWorkItemStatus().getStatusCodeValue().intValue());
				statusEvent.setStatus(wiStatusMgr.get("INPROGRESS").getStatusCodeValue().intValue());
				statusEvent.setLastPageId("Work List");
				statusEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
				// groupId
				final IUserGroups userGrps = securityProfile.getUserGroups();
				// The group id and name are set only when the profile has user groups and a
				// primary group for the principal. Otherwise the event is persisted without them.
				if (null != userGrps) {
					final IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
					if (null != grp) {
						statusEvent.setGroupId(grp.getId());
						statusEvent.setGroupName(grp.getName());
					}
				}
				final AuditManager auditManager = new AuditManager(dbResourceAgent);
				auditManager.persist(statusEvent);

				// The status and the premium change only on the in-memory item until
				// workItemManager.persist writes it.
				lobWorkItem.setWorkItemStatus(wiStatusMgr.get("INPROGRESS"));

				// Reset the premium
				lobWorkItem.setPremium(BigDecimal.ZERO);

				final ExternalRelationshipManager earm = new ExternalRelationshipManager(IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, dbResourceAgent);
				// The relationship row is deleted, but lobWorkItem still holds the external id
				// that changeStatus reads.
				earm.deleteExternalRelationship(workItem.getWorkItemId());

				// -- Withdraw the submission in the external system.
				final PolicyProvider provider = new PolicyProvider(UserFactory.create(securityProfile));

				// A copy of the work item's effective date is moved one minute later (09:00 becomes
				// 09:01) for the withdraw; the work item keeps its own date.
				final Calendar effectiveDate = (Calendar) lobWorkItem.getEffectiveDate().get().clone();
				effectiveDate.add(Calendar.MINUTE, 1);
				// The external submission is withdrawn using the old external id, with the date
				// shifted by one minute.
				provider.changeStatus(lobWorkItem.getExternalId().toString(), "WITHDRAW", effectiveDate);

				// The id is cleared only after changeStatus has used it. If changeStatus throws
				// ServiceException, the catch rolls back before anything is committed.
				lobWorkItem.setExternalId(IExternalRelationshipConstants.NULL_ID);

				workItemManager.persist(connection, lobWorkItem, securityProfile);
				// commit returns whether it succeeded. A false result leaves rollback true, so
				// finally rolls back.
				rollback = !dbResourceAgent.commit(this);
			}
			return workItem;
		} catch (final SQLException sqlException) {
			// Each catch rolls back, logs, and rethrows with the localized text for
			// messageResource. finally then runs too, with rollback still true, and closes the
			// resources.
			dbResourceAgent.rollback(this);

			ExceptionLogger.log(sqlException, this.getClass(), "requote");
			throw new WorkItemException(ResourceBundleManager.get().getExceptionText(messageResource), sqlException);
		} catch (final APException apException) {
			dbResourceAgent.rollback(this);

			ExceptionLogger.log(apException, this.getClass(), "requote");
			throw new WorkItemException(ResourceBundleManager.get().getExceptionText(messageResource), apException);
		} catch (final ServiceException serviceException) {
			dbResourceAgent.rollback(this);

			ExceptionLogger.log(serviceException, this.getClass(), "requote");
			throw new WorkItemException(ResourceBundleManager.get().getExceptionText(messageResource), serviceException);
		} finally {
			// Runs on every exit path, including the early returns inside the try.
			if (rollback) {
				dbResourceAgent.rollback(this);
			}
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

}
