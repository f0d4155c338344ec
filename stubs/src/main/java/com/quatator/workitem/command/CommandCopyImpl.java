// Stand-in for the host platform's com.quatator.workitem.command.CommandCopyImpl: the work list copy action.
package com.quatator.workitem.command;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.impl.WorkItemManager;
import com.quatator.workitem.model.IWorkItem;

import java.sql.Connection;

/**
 * Copies a work item: reads the source, calls {@link #preCopy}, then stores a new in-progress item with
 * the source's fields and a copy of its stored data collection. The new id goes to the request
 * attribute ResultJSONString.
 */
public class CommandCopyImpl extends BaseCommandImpl {

    protected DatabaseResourceAgent dbResourceAgent;

    protected ISecurityProfile securityProfile;

    @Override
    public Command execute(Command command) throws APException {
        initialize(command);
        command.setNextPage("/worklist/worklistResponse.jsp");
        securityProfile = SecurityProfileManager.get().acquire(request.getSession());
        dbResourceAgent = new DatabaseResourceAgent(this);
        try {
            Connection connection = dbResourceAgent.getConnection(false);
            WorkItemManager manager = (WorkItemManager) WorkItemFactory.createWorkItemManager(workItemType);
            IWorkItem source = manager.read(connection, new Id(wiId), securityProfile);
            preCopy(connection, source);
            APDataCollection data = new APDOMDBManager(connection).get(source.getWorkItemId().intValue());
            WorkItem copy = (WorkItem) manager.read(connection, source.getWorkItemId(), securityProfile);
            copy.setWorkItemId(new Id(-1));
            copy.setWorkItemStatus(WorkItemFactory.createWorkItemStatusManager().get("INPROGRESS"));
            copy.setPremium(null);
            copy.setPolicyNumber(null);
            copy.setCommitFlag(false);
            manager.persist(connection, copy, securityProfile);
            if (data != null) {
                data.setId(copy.getWorkItemId().intValue());
                new APDOMDBManager(connection).persist(data, securityProfile.getSubject().getId().toString());
            }
            dbResourceAgent.commit(this);
            request.setAttribute("ResultJSONString",
                "{\"copyResponse\":[{\"newWorkItemId\":\"" + copy.getWorkItemId() + "\",\"openMode\":\"editMode\"}]}");
            return command;
        } catch (APException e) {
            dbResourceAgent.rollback(this);
            throw e;
        } catch (java.sql.SQLException e) {
            dbResourceAgent.rollback(this);
            throw new APException(e);
        } finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /** Hook: runs on the source item before it is copied; nothing here. */
    protected void preCopy(Connection connection, IWorkItem sourceWorkItem) throws WorkItemException {
    }
}
