package com.quatator.intkit.core.workitem;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.intkit.core.external.ExternalRelationshipManager;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.impl.WorkItemManager;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;

/**
 * WorkItemManager specific to the Integration systems.
 *
 */
public class IntegrationWorkItemManager extends WorkItemManager {

	/**
	 * Cast the generic IWorkItem to an IntegrationWorkItem to return it.
	 * @param workItem work item to cast.
	 * @return casted IntegrationWorkItem
	 */
	protected IntegrationWorkItem castAsIKWorkItem( IWorkItem workItem ) {

		// downcast may change the object, so the type check applies to its result, not to workItem
		// itself.
		ILOBWorkItem lobWorkItem = downcast( workItem );
		if (lobWorkItem instanceof IntegrationWorkItem) {
			return (IntegrationWorkItem) lobWorkItem;
		}

		throw new IllegalArgumentException("Wrong work item type: " + workItem.getClass().getName() + ", expecting work item type of: " + IntegrationWorkItem.class.getName());
	}

	/**
	 * Overridden to save the external system's id on a work item.
	 */
	@Override
	protected void saveRelationships( DatabaseResourceAgent dra, IWorkItem workItem ) throws WorkItemException {

		super.saveRelationships( dra, workItem );
		IntegrationWorkItem thisWorkItem = castAsIKWorkItem( workItem );

		Id externalId = thisWorkItem.getExternalId();
		// Only committed saves with a real external id write a link, and only when that external
		// id is not already linked to some internal id, so no duplicate link is added.
		if (workItem.getCommitFlag() && !IExternalRelationshipConstants.NULL_ID.equals(externalId)) {
			// 'W' is the relationship kind used for work items in save, load and delete alike.
			ExternalRelationshipManager earm = new ExternalRelationshipManager( IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, dra );
			if (IExternalRelationshipConstants.NULL_ID.equals(earm.getRelatedInternalId(externalId))) {
				earm.addExternalRelationship( workItem.getWorkItemId(), thisWorkItem.getExternalId() );
			}
		}
	}

	/**
	 * Overridden to load the external system's id for a work item.
	 */
	@Override
	protected void loadRelationships( DatabaseResourceAgent dra, IWorkItem workItem ) throws WorkItemException {

		super.loadRelationships( dra, workItem );
		IntegrationWorkItem theWorkItem = castAsIKWorkItem( workItem );

		ExternalRelationshipManager earm = new ExternalRelationshipManager( IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, dra );
		// Replaces whatever external id the item held with the stored one, which may be NULL_ID.
		theWorkItem.setExternalId(earm.getRelatedExternalId( theWorkItem.getWorkItemId() ));
	}
	/**
	 * Overriden to delete the external system's id.
	 */
	@Override
	protected void deleteRelationships( DatabaseResourceAgent dra, IWorkItem workItem ) throws WorkItemException{

		super.deleteRelationships(dra, workItem);
		ExternalRelationshipManager earm = new ExternalRelationshipManager( IExternalRelationshipConstants.WORK_ITEM_RELATIONSHIP_TYPE, dra );
		earm.deleteExternalRelationship(workItem.getWorkItemId());
	}
}
