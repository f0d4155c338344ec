package com.quatator.intkit.core.workitem;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.intkit.core.external.IExternalRelationshipConstants;
import com.quatator.intkit.core.xml.IConstants;
import com.quatator.intkit.core.xml.entity.AddressBlock;
import com.quatator.intkit.core.xml.entity.ContactAndAddress;
import com.quatator.intkit.core.xml.entity.ContactName;
import com.quatator.intkit.core.xml.entity.ExternalSystemId;
import com.quatator.intkit.core.xml.entity.Location;
import com.quatator.intkit.core.xml.entity.WorkCompIndividual;
import com.quatator.intkit.core.xml.entity.XMLAggregate;
import com.quatator.intkit.core.xml.entity.XMLEntity;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares entities within two sets of data and reconciles the entities that
 * would match.
 */
public class AccountEntityResolver {


    private static final Logger LOGGER = LoggingManager.getLogger(AccountEntityResolver.class.getPackage().getName());

    private final APDataCollection accountData;
    private final APDataCollection workItemData;

    /** Map<ElementPathExpression, List<XMLAggregate>> */
    private final Map<ElementPathExpression, List<XMLAggregate>> accountAggregates = new HashMap<>();
    /** Map<ElementPathExpression, List<XMLAggregate>> */
    private final Map<ElementPathExpression, List<XMLAggregate>> workItemAggregates = new HashMap<>();

    /**
     * Builds both aggregate maps up front, so later changes to either data collection are not seen
     * by resolveAndUpdate.
     */
    public AccountEntityResolver(APDataCollection accountData, List<ElementPathExpression> accountEntityPaths, APDataCollection workItemData, List<ElementPathExpression> workItemEntityPaths) {
        this.accountData = accountData;
        this.workItemData = workItemData;
        initializeAggregateMap(accountAggregates, this.accountData, accountEntityPaths);
        initializeAggregateMap(workItemAggregates, this.workItemData, workItemEntityPaths);
    }

    /**
     * Fills aggregateMap with one list per entity path that is valid for dataSource's form; paths
     * that fail the check get no entry at all, not an empty list.
     */
    private void initializeAggregateMap(Map<ElementPathExpression, List<XMLAggregate>> aggregateMap, APDataCollection dataSource, List<ElementPathExpression> entityPaths) {
        for (ElementPathExpression entityPath : entityPaths) {
            String entityPathValue = entityPath.getExpressionWithAllPredicates();
            //if path is invalid for this particular form then do not include into the map
            if (!APDOMFactory.isValidElementPath(dataSource.getName(), entityPathValue)) {
                continue;
            }

            // LOCATION_XPATH is treated as both address-based and location-based, so it gets a
            // Location; other address paths only become address-based through the ".Addr" check
            // below.
            boolean isAddressBasedEntity = entityPath.equals(IConstants.LOCATION_XPATH);
            boolean isLocationBasedEntity = isAddressBasedEntity;
            boolean isFullContactEntity = entityPath.getExpressionWithAllPredicates().endsWith(IConstants.CONTACT_XPATH.getExpressionWithAllPredicates());
            ElementPathExpression addressEntityPath = entityPath;

            // For a path like "X.Addr" the data values are read from "X", the parent of the last
            // Addr segment, while the identity stays on the full path.
            int addressElementPosition = entityPathValue.lastIndexOf(".Addr");
            if (addressElementPosition > -1) {
                isAddressBasedEntity = true;
                addressEntityPath = new ElementPathExpression(entityPathValue.substring(0, addressElementPosition));
            }
            List<XMLAggregate> aggregates = new ArrayList<>();
            // The list is registered before it is filled, so a path with no matching elements
            // still maps to an empty list.
            aggregateMap.put(entityPath, aggregates);
            //create all aggregates for entity path(could be multiple elements)
            for (int[] index : dataSource.createIndexTraversalBasis(entityPath)) {
                // The identity always comes from entityPath itself, even when the data values come
                // from the trimmed address path.
                XMLEntity identity = new ExternalSystemId(entityPath, dataSource, index);
                XMLEntity dataValuesEntity;
                if (isAddressBasedEntity) {
                    if (isLocationBasedEntity) {
                        dataValuesEntity = new Location(addressEntityPath, dataSource, index);
                    } else {
                        dataValuesEntity = new AddressBlock(addressEntityPath, dataSource, index);
                    }
                } else if (entityPath.equals(IConstants.WORK_COMP_INDIVIDUALS_XPATH)) {
                    dataValuesEntity = new WorkCompIndividual(entityPath, dataSource, index);
                } else if (entityPath.equals(IConstants.GENERAL_LIABILITY_ADDL_INT_XPATH)) {
                    dataValuesEntity = new ContactAndAddress(entityPath, dataSource, index);
                } else {
                    dataValuesEntity = new ContactName(entityPath, dataSource, index);
                }
                //XMLAggregate is a class to ensure the data Id, and data values together
                XMLAggregate aggregate = new XMLAggregate(identity, dataValuesEntity);
                aggregates.add(aggregate);
                // Contact paths get a second aggregate sharing the same identity, so a work item
                // contact can match an account one by name alone or by name plus address.
                if (isFullContactEntity){
                    dataValuesEntity = new ContactAndAddress(entityPath, dataSource, index);
                    aggregates.add(new XMLAggregate(identity, dataValuesEntity));
                }
            }
        }
    }


    /**
     * Goes through each of the work item aggregates and compares it to the
     * account aggregates. If a work item aggregate matches an account
     * aggregate by both identity and data values, then the identity of the two
     * entities is considered in sync and no update is applied. If a work item
     * aggregate matches an account aggregate by data values, then the identity
     * of the work item entity is synchronized with that of the matching
     * account entity. Otherwise the identity on the work item entity is
     * assumed to be invalid and will be removed if non empty.
     *
     * @return number of changes
     */
    public int resolveAndUpdate() {
        // Each work item aggregate adds at most two updates (both identity fields copied) or one
        // (identity removed).
        int numberOfUpdates = 0;

        //compare each work item aggregate to the account aggregates
        for (Map.Entry<ElementPathExpression, List<XMLAggregate>> workItemEntry : workItemAggregates.entrySet()) {
            //XMLAggregate is a construct to pair identity and data values together
            for (XMLAggregate workItemAggregate : workItemEntry.getValue()) {
                XMLAggregate accountAggregateWithMatchingDataValues = null;
                XMLAggregate accountAggregateWithMatchingIdentity = null;
                //where does the match occur?

                for (Iterator<Map.Entry<ElementPathExpression, List<XMLAggregate>>> iterator = accountAggregates.entrySet().iterator(); iterator.hasNext() && (accountAggregateWithMatchingDataValues == null || accountAggregateWithMatchingIdentity == null);) {
                    Map.Entry<ElementPathExpression, List<XMLAggregate>> accountEntry = iterator.next();
                    for (Iterator<XMLAggregate> innerIterator = accountEntry.getValue().iterator(); innerIterator.hasNext() && (accountAggregateWithMatchingDataValues == null || accountAggregateWithMatchingIdentity == null);) {
                        XMLAggregate accountAggregate = innerIterator.next();
                        if (accountAggregateWithMatchingDataValues == null && workItemAggregate.equalDataValues(accountAggregate)) {
                            accountAggregateWithMatchingDataValues = accountAggregate;
                        }
                        if (accountAggregateWithMatchingIdentity == null && workItemAggregate.equalIdentities(accountAggregate)) {
                            accountAggregateWithMatchingIdentity = accountAggregate;
                        }
                    }
                }
                // Either match may be null here; applyUpdate gets one call for every work item
                // aggregate.
                numberOfUpdates += applyUpdate(workItemAggregate, accountAggregateWithMatchingDataValues, accountAggregateWithMatchingIdentity);
            }
        }
        return numberOfUpdates;
    }

    /**
     * applies the update based on where the matches are resolved
     * @param workItemAggregate any given pair of Identity and DataValues
     * @param accountAggregateWithMatchingDataValues match should be resolved based on the DataValues
     * @param accountAggregateWithMatchingIdentity match should be resolved based on the Identity
     * @return number of updates applied
     */
    private int applyUpdate(XMLAggregate workItemAggregate, XMLAggregate accountAggregateWithMatchingDataValues, XMLAggregate accountAggregateWithMatchingIdentity) {
        XMLEntity workItemIdentity = workItemAggregate.getIdentity();

        //if both match do nothing
        if (workItemAggregate.equalDataValues(accountAggregateWithMatchingIdentity)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("No update taken due to matching identities and data values. Work item aggregate: {" + workItemAggregate.toString() + "}, account aggregate: { " + accountAggregateWithMatchingIdentity.toString() + "}");
            }
            return 0;
        }
        //if only data values match, update work item entity identity
        if (workItemAggregate.equalDataValues(accountAggregateWithMatchingDataValues)) {
            XMLEntity accountIdentity = accountAggregateWithMatchingDataValues.getIdentity();
            String sourceIdentityXPath = accountIdentity.getPath().getExpressionWithAllPredicates() + "." + IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID;
            // Only non-empty account values are copied, so an empty source field leaves the work
            // item field as it was.
            String identityValue = accountData.getFieldValue(sourceIdentityXPath, accountIdentity.getIndex(), null);
            int updateCnt = 0;
            if (!StringUtilities.isEmpty(identityValue)) {
                String targetIdentityXPath = workItemIdentity.getPath().getExpressionWithAllPredicates() + "." + IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID;
                workItemData.setFieldValue(targetIdentityXPath, workItemIdentity.getIndex(), identityValue);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Updating identity on work item aggregate: {" + workItemAggregate.toString() + "}, from account aggregate: { " + accountAggregateWithMatchingDataValues.toString() + "}");
                }
                updateCnt++;
            }

            // SystemId is copied on its own, separately from the external account id; each copied
            // field counts as one update, so this branch returns 0, 1 or 2.
            sourceIdentityXPath = accountIdentity.getPath().getExpressionWithAllPredicates() + "." + "ItemIdInfo.SystemId";
            identityValue = accountData.getFieldValue(sourceIdentityXPath, accountIdentity.getIndex(), null);
            if (!StringUtilities.isEmpty(identityValue)) {
                String targetIdentityXPath = workItemIdentity.getPath().getExpressionWithAllPredicates() + "." + "ItemIdInfo.SystemId";
                workItemData.setFieldValue(targetIdentityXPath, workItemIdentity.getIndex(), identityValue);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Updating identity on work item aggregate: {" + workItemAggregate.toString() + "}, from account aggregate: { " + accountAggregateWithMatchingDataValues.toString() + "}");
                }
                updateCnt++;
            }
            return updateCnt;
        }
        //otherwise remove identity from work item entity; for a contact's name and address
        //aggregate this is left to its name-only aggregate, which shares the identity
        boolean contactNameAndAddress = workItemAggregate.getDataEntity() instanceof ContactAndAddress
                && workItemIdentity.getPath().getExpressionWithAllPredicates().endsWith(IConstants.CONTACT_XPATH.getExpressionWithAllPredicates());
        if (!workItemIdentity.isEmpty() && !contactNameAndAddress) {

            // Both identity fields are deleted but reported as a single update.
            ElementPathExpression deletePath = new ElementPathExpression(workItemIdentity.getPath() + "." + IExternalRelationshipConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID);
            workItemData.deleteElementIfExists(deletePath, workItemIdentity.getIndex());
            deletePath = new ElementPathExpression(workItemIdentity.getPath() + "." + "ItemIdInfo.SystemId");
            workItemData.deleteElementIfExists(deletePath, workItemIdentity.getIndex());
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Removing identity from work item aggregate: {" + workItemAggregate.toString() + "}");
            }
            return 1;
        }
        return 0;
    }
}
