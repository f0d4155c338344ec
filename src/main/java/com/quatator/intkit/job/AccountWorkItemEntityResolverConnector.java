package com.quatator.intkit.job;

import com.quatator.account.AccountManagementFeature;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.workitem.AccountEntityResolver;
import com.quatator.intkit.core.xml.IConstants;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.model.ILOBWorkItem;

import java.util.logging.Logger;

/**
 * This class is the connector implementation for resolving the entities in an
 * account rated work item data against the related account. When the related
 * account data collection is updated, it does not automatically propagate to
 * the work item that were rated from it. This processor is used to copy that
 * updated account data back to the related work item's data collection.
 *
 */
public class AccountWorkItemEntityResolverConnector extends ConnectorManager {

    /** LOGGER. */
    private static final Logger LOGGER = LoggingManager.getLogger(AccountWorkItemEntityResolverConnector.class.getPackage().getName());

    /* (non-Javadoc)
     * @see com.quatator.connector.impl.ConnectorManager#execute(com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public Outcome execute( ConnectorDataBundle dataBundle ) throws APException {
        // When the account management feature is off the connector does nothing and returns no
        // outcome, so work items are left untouched.
        if ( !AccountManagementFeature.get().isOn() ) {
            return null;
        }

        // The cast assumes the control data always carries a line-of-business work item; any other
        // work item type fails here with a ClassCastException.
        ILOBWorkItem workItem = (ILOBWorkItem)dataBundle.getControlData().getWorkItem();
        APDataCollection dataCollection = dataBundle.getDataCollection();
        resolveEntitiesBackToAccount( workItem, dataCollection );

        return null;
    }

    /* (non-Javadoc)
     * @see com.quatator.connector.impl.ConnectorManager#postProcess(com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public boolean postProcess( ConnectorDataBundle dataBundle ) {
        return false;
    }

    /**
     * Resolve entities back to account.
     *
     * @param workItem the work item
     * @param dataCollection the data collection
     * @throws APException the service exception
     */
    protected void resolveEntitiesBackToAccount( ILOBWorkItem workItem, APDataCollection dataCollection )
                    throws APException {
        // Timing covers the account lookup as well as the resolution, and the finally block stops
        // it even when either one throws.
        PerfObject perfObject = PerfObjectCollector.startNew( this.getClass().getName()
                        + ".resolveEntitiesBackToAccount" );
        try {
            LOGGER.info( "Running account entity resolution processor" );

            APDataCollection accountDataCollection = getAccountDataCollection( workItem );

            // Entities located in the account through the account search paths are matched against
            // the work item paths, and the work item's data collection is updated in place.
            AccountEntityResolver accountEntityResolver = new AccountEntityResolver( accountDataCollection,
                            IConstants.ACCOUNT_SEARCH_XPATHS, dataCollection, IConstants.WORK_ITEM_XPATHS );
            int numberOfUpdates = accountEntityResolver.resolveAndUpdate();

            LOGGER.info( accountEntityResolver.getClass().getName() + " applied " + numberOfUpdates
                            + " updates to the data collection for work item id=" + dataCollection.getId() );
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Get the related account's data collection.
     * @param workItem the work item
     * @return the account's data collection
     * @throws APException if there is a database error, or if an account record cannot
     * be found for the id provided in the work item.
     */
    private APDataCollection getAccountDataCollection( ILOBWorkItem workItem )
                    throws APException {
        // A work item with no related account id fails on intValue() below before any database
        // read happens.
        Id accountId = workItem.getRelatedAccountId();
        APDOMDBManager accountDataManager = new APDOMDBManager();
        try {
            // 5 is the raw data type of account records
            APDataCollection accountDataCollection = accountDataManager.get( accountId.intValue(),
                            5 );
            // A missing account is an error rather than a skip, so the whole connector run fails
            // for that work item.
            if ( accountDataCollection == null ) {
                throw new APException( "Could not find account with id=" + accountId + " for work item with id="
                                + workItem.getWorkItemId() );
            }
            return accountDataCollection;
        } finally {
            // The manager is closed on every path, including the not-found exception thrown above.
            accountDataManager.close();
        }
    }
}
