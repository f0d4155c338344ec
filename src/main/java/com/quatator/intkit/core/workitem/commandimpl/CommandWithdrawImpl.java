/*
 * Handles the withdraw request. execute sets the next page and calls doWithdraw, which calls
 * withdraw with the session's security profile and reports success or failure as JSON. A
 * WorkItemException becomes a failure response instead of propagating. Unlike requote, withdraw
 * does not check the status: any integration work item is audited, set to WITHDRAW and persisted.
 * The external submission is then withdrawn and the transaction committed. A rollback flag covers
 * every path that does not commit successfully.
 */
package com.quatator.intkit.core.workitem.commandimpl;

import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.workitem.IntegrationWorkItem;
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
import com.quatator.utils.APDate;
import com.quatator.workitem.command.BaseCommandImpl;
import com.quatator.workitem.command.Command;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The implementation for the withdraw command. This implementation sets the work item status to withdrawn
 * and withdraws the submission in the external system.
 *
 */
public class CommandWithdrawImpl extends BaseCommandImpl {

	private static final Logger LOGGER = LoggingManager.getLogger(CommandWithdrawImpl.class.getPackage().getName());

	@Override
	public Command execute(final Command command) throws APException {

		// The next page is set before doWithdraw runs, so it is already on the command even when
		// the withdrawal fails.
		initialize(command);
		// Set the next page to be redirected
		command.setNextPage("/worklist/worklistResponse.jsp");

		doWithdraw();
		return command;
	}

	/**
	 * Performs the work item withdrawal
	 *
	 * @throws WorkItemException
	 */
	protected void doWithdraw() throws WorkItemException {
		try {
			final Id workItemId = new Id(this.wiId);
			try {
				withdraw(workItemId, SecurityProfileManager.get().acquire(request.getSession()));
			} catch (final WorkItemException wex) {
				final JSONStringer json = new JSONStringer();
				json.object();
				json.key("actionResponse");
				json.array();
				json.object();
				json.key("outCome").value("failure");
				json.key("reason").value(wex.getMessage());
				json.endObject();
				json.endArray();
				json.endObject();

				this.request.setAttribute("ResultJSONString", json.toString().trim());

				return;
			}
			// Reached only when withdraw returned normally, giving
			// {"actionResponse":[{"outCome":"success"}]}.
			final JSONStringer json = new JSONStringer();
			json.object();
			json.key("actionResponse");
			json.array();
			json.object();
			json.key("outCome").value("success");
			json.endObject();
			json.endArray();
			json.endObject();

			this.request.setAttribute("ResultJSONString", json.toString().trim());

		} catch (final JSONException jsonexp) {
			ExceptionLogger.log(jsonexp, this.getClass(), "doDelete");
			throw new WorkItemException(jsonexp);
		}
	}

	/**
	 * Perform the work item withdrawal
	 *
	 * @param workItemId
	 *            The work item id to be withdrawn
	 * @param securityProfile
	 *            The security profile
	 * @throws WorkItemException
	 */
	public void withdraw(final Id workItemId, final ISecurityProfile securityProfile) throws WorkItemException {

		final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
		final String messageResource = "message.WorkList.WithdrawStatusError";
		// Stays true unless commit reports success, so finally rolls back on every other exit.
		boolean rollback = true;

		try {

			// Create a connection to the database
			final Connection connection = dbResourceAgent.getConnection(false);

			// Read the work item
			final IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(workItemType);
			final IWorkItem workItem = workItemManager.read(connection, workItemId, securityProfile);

			// A non-integration item is left alone. The method returns without writing, and
			// doWithdraw still reports success.
			if (!(workItem instanceof IntegrationWorkItem)) {
				// -- If not an integration work item job done!
				return;
			}

			final IntegrationWorkItem lobWorkItem = (IntegrationWorkItem) workItem;

			final IWorkItemStatusManager wiStatusMgr = WorkItemFactory.createWorkItemStatusManager();
			// push an event into audit
			final AuditStatusEvent statusEvent = (AuditStatusEvent) AuditManager.getAuditEventFactory().createEvent("STATUS", null, lobWorkItem.getWorkItemId());
			// The old status is captured here, before setWorkItemStatus changes it, so the audit
			// event holds the real transition.
			statusEvent.setOldStatus(lobWorkItem.getWorkItemStatus().getStatusCodeValue().intValue());
			statusEvent.setStatus(wiStatusMgr.get("WITHDRAW").getStatusCodeValue().intValue());
			statusEvent.setLastPageId("Work List");
			statusEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
			// groupId
			final IUserGroups userGrps = securityProfile.getUserGroups();
			// The group id and name are added only when both user groups and a primary group for
			// the principal exist.
			if (null != userGrps) {
				final IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
				if (null != grp) {
					statusEvent.setGroupId(grp.getId());
					statusEvent.setGroupName(grp.getName());
				}
			}
			final AuditManager auditManager = new AuditManager(dbResourceAgent);
			auditManager.persist(statusEvent);

			lobWorkItem.setWorkItemStatus(wiStatusMgr.get("WITHDRAW"));
			LOGGER.info("Changing WI Status for WI " + this.wiId + " to " + "WITHDRAW");
			// The status is persisted before the external call. If changeStatus throws
			// ServiceException, the catch rolls back through the agent before commit is reached.
			workItemManager.persist(connection, lobWorkItem, securityProfile);

			// -- Withdraw the submission in the external system.
			final PolicyProvider provider = new PolicyProvider(UserFactory.create(securityProfile));

			final APDate effectiveDate = lobWorkItem.getEffectiveDate();
			// The calendar passed to changeStatus is the effective date plus one minute, for
			// example 09:00 becomes 09:01.
			effectiveDate.get().add(Calendar.MINUTE, 1);
			provider.changeStatus(lobWorkItem.getExternalId().toString(), "WITHDRAW", effectiveDate.get());

			// A false result from commit keeps rollback true, so finally rolls back.
			rollback = !dbResourceAgent.commit(this);
		} catch (final SQLException sqlexp) {
			// Each catch rolls back, logs, and rethrows with the localized WithdrawStatusError
			// text. doWithdraw shows that text as the failure reason.
			dbResourceAgent.rollback(this);

			ExceptionLogger.log(sqlexp, this.getClass(), "withdraw");
			throw new WorkItemException(ResourceBundleManager.get().getExceptionText(messageResource), sqlexp);
		} catch (final APException apexp) {
			dbResourceAgent.rollback(this);

			ExceptionLogger.log(apexp, this.getClass(), "withdraw");
			throw new WorkItemException(ResourceBundleManager.get().getExceptionText(messageResource), apexp);
		} catch (final ServiceException svcexp) {
			dbResourceAgent.rollback(this);

			ExceptionLogger.log(svcexp, this.getClass(), "withdraw");
			throw new WorkItemException(ResourceBundleManager.get().getExceptionText(messageResource), svcexp);
		} finally {
			// Runs on every exit, including the early return, and always closes the agent's
			// resources.
			if (rollback) {
				dbResourceAgent.rollback(this);
			}
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
}
