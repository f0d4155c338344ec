// Stand-in for the host platform's com.quatator.workitem.factory.WorkItemFactory: managers chosen by settings.
package com.quatator.workitem.factory;

import com.quatator.utils.AppProperties;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemCreator;
import com.quatator.workitem.impl.WorkItemManager;
import com.quatator.workitem.impl.WorkItemStatusManager;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;

/**
 * Creates the manager for a work item type from the setting {@code workitem.<TYPE>.manager_classname}
 * (e.g. workitem.REGULAR_LOB.manager_classname), the status manager and work item creators.
 */
public final class WorkItemFactory {

    private WorkItemFactory() {
    }

    public static IWorkItemManager createWorkItemManager(WorkItemType type) {
        String className = AppProperties.getAppProperties().getStringProperty(
            "workitem." + type.getName() + ".manager_classname", WorkItemManager.class.getName());
        try {
            WorkItemManager manager = (WorkItemManager) Class.forName(className).getDeclaredConstructor().newInstance();
            manager.setWorkItemType(type);
            return manager;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create work item manager " + className, e);
        }
    }

    public static IWorkItemStatusManager createWorkItemStatusManager() {
        return new WorkItemStatusManager();
    }

    public static IWorkItemCreator createWorkItemCreator(WorkItemCreateInfo info) {
        return new WorkItemCreator(info);
    }
}
