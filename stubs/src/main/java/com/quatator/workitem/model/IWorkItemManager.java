// Stand-in for the host platform's com.quatator.workitem.model.IWorkItemManager: reads and writes work items.
package com.quatator.workitem.model;

import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.workitem.impl.WorkItemException;

import java.sql.Connection;

/**
 * Reads, saves and deletes the work items of one type.
 */
public interface IWorkItemManager {

    IWorkItem read(Connection connection, Id workItemId, ISecurityProfile securityProfile) throws WorkItemException;

    IWorkItem persist(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException;

    void delete(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException;

    void softDelete(Connection connection, IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException;
}
