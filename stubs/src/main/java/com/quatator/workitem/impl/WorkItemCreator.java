// Stand-in for the host platform's work item creator: makes the work item a WorkItemCreateInfo describes.
package com.quatator.workitem.impl;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the item through the manager of the transaction's work item type, passing the create info
 * and its custom attributes on.
 */
public class WorkItemCreator implements IWorkItemCreator {

    private final WorkItemCreateInfo info;

    public WorkItemCreator(WorkItemCreateInfo info) {
        this.info = info;
    }

    public IWorkItem createWorkItem(DatabaseResourceAgent dra) throws WorkItemException {
        Map<Object, Object> attributes = new HashMap<Object, Object>();
        if (info.getCustomAttributes() != null) {
            attributes.putAll(info.getCustomAttributes());
        }
        attributes.put("WORK_ITEM_CREATE_INFO", info);
        ISecurityProfile profile = info.getSecurityProfile();
        Id userId = profile == null ? new Id(-1) : profile.getSubject().getId();
        Id groupId = new Id(-1);
        if (profile != null && profile.getUserGroups() != null
                && profile.getUserGroups().getPrimaryUserGroup(profile.getSubject().getPrincipal()) != null) {
            groupId = profile.getUserGroups().getPrimaryUserGroup(profile.getSubject().getPrincipal()).getId();
        }
        WorkItemManager manager = (WorkItemManager) WorkItemFactory.createWorkItemManager(info.getTransaction().getWorkItemType());
        try {
            // No data given (e.g. an account synchronised in): a new, empty collection of the transaction's target.
            return manager.createWorkItem(dra.getConnection(false), info.getDataCollection() != null ? info.getDataCollection()
                : com.quatator.domXML.APDOMFactory.createDataCollection(info.getTransaction().getTarget()), info.getTransaction(), userId,
                groupId, info.isUpload(), info.getCommitFlag(), profile, attributes);
        } catch (WorkItemException e) {
            throw e;
        } catch (APException | java.sql.SQLException e) {
            throw new WorkItemException(e);
        }
    }
}
