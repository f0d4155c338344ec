package com.quatator.intkit.account;

import com.quatator.data.DataManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.factory.GenericFactory;
import com.quatator.intkit.core.xml.IConstants;
import com.quatator.intkit.core.xml.entity.Contact;
import com.quatator.intkit.core.xml.entity.ExternalSystemId;
import com.quatator.intkit.core.xml.entity.Location;
import com.quatator.intkit.core.xml.entity.ProducerCode;
import com.quatator.intkit.core.xml.entity.XMLEntity;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.service.text.StringUtilities;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.upload.UploadDataManager;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.xpath.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Extends the UploadDataManager class to allow it to perform a merge of 
 * data instead of creating a fresh object from a set of data inputs.
 * 
 */
public class AccountMergeManager extends UploadDataManager 
{
    private final static Logger LOGGER = LoggingManager.getLogger ( AccountMergeManager.class.getPackage ().getName () );
    /**
     * Used to exclude fields that should not be taken from the source DOM during a merge.
     * Typically this would be identifiers and other values specific to the source system.
     * 
     */
    public static class Exclusion
    {
        private final Pattern pattern;
        
        /**
         * Creates a new pattern with the supplied pattern.
         * 
         * @param pattern The pattern to match.
         */
        public Exclusion ( String pattern )
        {
            this.pattern = Pattern.compile ( pattern );
        }

        /**
         * @param value The value to check for a match.
         * 
         * @return true if this Exclusion matches the supplied value.
         * 
         * @see java.util.regex.Matcher#find()
         */
        public boolean matches ( String value )
        {
            // This uses find rather than a full match, so a pattern such as "@id" excludes every
            // field id that merely contains it.
            return pattern.matcher ( value ).find ();
        }

        @Override
        public String toString ()
        {
            return pattern.toString ();
        }
    }
    /**
     * These fields are excluded by default.
     * 
     */
    private final static Exclusion[] DEFAULT_EXCLUSIONS =  {new Exclusion ( "@id" ), new Exclusion ( "RqUID" ), new Exclusion ( "CurCd" ), new Exclusion ( "TransactionRequestDt" )};
    private final APDataCollection target;
    private final Transaction transaction;
    private final List<Exclusion> exclusions = new ArrayList<Exclusion> ();

    private static final class ValidationOnlyCorrectionOfficer extends CorrectionOfficer
    {
        private ValidationOnlyCorrectionOfficer ( TransactionDataContainer sourceDataContainer )
        {
            // A null second argument is passed because this officer only hands back the report it
            // is given and makes no corrections.
            super ( sourceDataContainer, null );
        }
        @Override
        public TransactionValidationReport makeCorrections ( TransactionValidationReport initialReport, String userId )
          throws APException
        {
            // merge doesn't do any correction propagation
            return initialReport;
        }
    }

    /**
     * Creates a new account merge manager with the supplied transaction, 
     * source and target APDataCollections.
     * The source parties are always reordered to align with the target before the manager is created.
     * 
     * @param transaction The transaction being used for this merge datamanager.
     * @param source The source APDataCollection.
     * @param target The target APDataCollection.
     * @param applyDefaultExclusions If true, will apply {@link #DEFAULT_EXCLUSIONS} to this
     * manager upon creation.
     * @return The created account merge manager.
     * @throws WorkItemException if an APException occurs or the manager cannot be properly constructed.
     */
    public static AccountMergeManager create ( Transaction transaction, APDataCollection source, APDataCollection target, 
                                               boolean applyDefaultExclusions ) throws WorkItemException
    {
        try 
        {
            ControlData controlData = new ControlData ();
            controlData.put ( "METHOD", "UPLOAD" );
            controlData.put ( "DEFAULT_DATA_COLLECTION", source.getName () );
            controlData.put ( "TRANSACTION_NAME", transaction.getId () );
            controlData.setTransaction ( transaction );
            DataManager dataManager = new DataManager ( null, controlData, null, null );
            // Reordering runs before the manager is built, so roster indices in the source line up
            // with the target's parties by external system id.
            reorderSourceTargetDataCollections ( source, target );
            // The concrete class comes from the intkit.merge_manager_class_name setting,
            // defaulting to this class, so a subclass must keep this four-argument constructor.
            AccountMergeManager accountMergeManager = (AccountMergeManager) GenericFactory.create ( 
                    "intkit.merge_manager_class_name", 
                    AccountMergeManager.class.getName (), 
                    new Object [] {dataManager, transaction, source, target} );
            // Default exclusions are added only on request; callers may still add their own
            // through addExclusions.
            if ( applyDefaultExclusions )
            {
                accountMergeManager.addExclusions ( DEFAULT_EXCLUSIONS );
            }
            
            LOGGER.info ( "Creating an account merge manager of type: " + accountMergeManager.getClass ().getName () );
            return accountMergeManager;
        }
        catch ( APException apException )
        {
            throw new WorkItemException ( apException );
        }
    }

    /**
     * Constructor that creates a new account merge manager with the supplied DataManager, 
     * transaction, source, and target APDataCollections.
     * 
     * @param dataManager The parent DataManager.
     * @param transaction The transaction being used for this merge datamanager.
     * @param source The source APDataCollection.
     * @param target The target APDataCollection.
     * @throws APException if an exception occurs during creation of manager.
     */
    public AccountMergeManager ( DataManager dataManager, Transaction transaction, APDataCollection source, 
                                 APDataCollection target ) throws APException
    {
        super ( dataManager, source );
        this.target = target;
        this.transaction = transaction;
    }
    
    /**
     * For the merge data manager, the output data collection is always the 
     * target object that the source data collection is being merged into.
     * 
     */
    protected APDataCollection createOutputDataCollection ( Transaction transaction, boolean retainIdAttributes )
    throws APException
    {
        // The merge writes into the supplied target instead of a fresh document, so the flags are
        // ignored.
        return target;
    }

    @Override
    protected void establishPreConditions ( Transaction transaction ) throws APException
    {
        super.establishPreConditions ( transaction );
        PreConditions pc = PreConditionsStore.getPreConditions ();
        if ( pc != null )
        {
            // The input is attached to the shared preconditions in upload writer mode; merge
            // clears that mode when it finishes.
            pc.attach ( input, true );
            pc.setInUploadWriterMode ( true );
        }
    }

    @Override
    protected void executePreDataTransfer ( APDataCollection output, Transaction transaction, boolean retainIdAttributes )
    throws APException
    {
        // Never overwrite the account holder.

        // get the account holder insure id of the incoming source.
        String sourceAccountHolderId = input.getFieldValue ( IConstants.ACCOUNT_HOLDER_INSURER_ID, null, null );
         
        // get the account holder insure id of the target (e.g. the item that is already locked).
        String targetAccountHolderId = output.getFieldValue ( IConstants.ACCOUNT_HOLDER_INSURER_ID, null, null );

        
        // Only when both sides carry a non-empty account holder id and the ids differ is the
        // target's holder role moved; if either is missing, the target's holder stays as it is.
        if ( !StringUtilities.isEmpty ( sourceAccountHolderId ) && !StringUtilities.isEmpty ( targetAccountHolderId ) &&
          !StringUtilities.areEqual ( sourceAccountHolderId, targetAccountHolderId ) )
        {
            // If a new account holder is present, it means we need to purge the one already present (if there is one), and staged in the output doc. 
            // Delete current account holder value.
            output.deleteElement ( IConstants.ACCOUNT_HOLDER_ACCOUNT_HOLDER_ROLE_XPATH, null );
            // Get path to the role of the incoming account contact.
            String newAccountHolderXPath = "MiscParty[ItemIdInfo.ExternalSystemId='" + sourceAccountHolderId + "'].MiscPartyInfo.MiscPartyRoleCd";

            // Set incoming account contact to "AccountHolder".
            output.setFieldValue ( newAccountHolderXPath, -1, "AccountHolder" );
            // Roles change before the base transfer runs, so the reorder and the later data copy
            // both see the new account holder.
            IntegrationAccountManager.reorderAccountContactAndAccountContactRole ( output );
        }

        super.executePreDataTransfer ( output, transaction, retainIdAttributes );
    }

    /**
     * Driver method to perform a merge of the source DOM into the target.
     *
     * @return Any warnings, problems or general messages that occurred as a result
     * of the merge attempt.
     * 
     * @throws WorkItemException if an exception occurs.
     */
    public TransactionValidationReport merge () throws WorkItemException
    {
        try 
        {
            create ( transaction );
            // Access type 2 is passed for the correction pass; the officer created below hands
            // back its initial report unchanged.
            this.runDataCorrection ( transaction, 2 );
            return this.getFinalTransactionValidationReport ();
        }
        catch ( APException apException )
        {
            throw new WorkItemException ( apException );
        }
        finally
        {
            // Upload writer mode set in establishPreConditions is cleared here on both success and
            // failure so later flows do not see it.
            PreConditions pc = PreConditionsStore.getPreConditions ();
            if ( pc != null )
            {
                // Now that we are done processing the merge, indicate that we are no longer in an Upload writer flow.
                pc.setInUploadWriterMode ( false );
            }
        }
    }
    
    /**
     * Adds the specified exclusions to the list as a setter method.
     * 
     * @param exclusions The specified exclusions to add. 
     */
    public void addExclusions ( Exclusion... exclusions )
    {
        for ( Exclusion exclusion : exclusions )
        {
            this.exclusions.add ( exclusion );
        }
    }
    
    /**
     * @return The list of exclusions.
     */
    public List<Exclusion> getExclusions ()
    {
        return exclusions;
    }

    /**
     * @param fieldId The field id to check.
     * 
     * @return true if any exclusions match the supplied fieldId, false otherwise.
     */
    protected boolean isExcluded ( String fieldId )
    {
        for ( Exclusion exclusion : exclusions )
        {
            if ( exclusion.matches ( fieldId ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Points the data collection processor of the DataManager at the supplied collection.
     *  
     * @param apData The APDataCollection to set.
     */
    private void setAPDataCollectionOnCollectionProcessor ( APDataCollection apData )
    {
        dataManager.getDataCollectionProcessor ().setAPDataCollection ( apData );
    }

    /**
     * Removes all excluded fields from the supplied HTMLDataContainer.
     * 
     * @param htmlDC The supplied HTMLDataContainer.
     */
    protected void removeExcludedFields ( HTMLDataContainer htmlDC )
    {
        // Iteration runs over a copy of the fields, so removing from htmlDC inside the loop does
        // not disturb the iteration.
        for ( Map.Entry<String, String[]> entry : htmlDC.getCopyOfFields ().entrySet () )
        {
            String fieldId = entry.getKey ();
            if ( isExcluded ( fieldId ) )
            {
                htmlDC.remove ( fieldId );
            }
        }
    }

    /**
     * Override update method to apply the incoming source data into
     * targetAPDataCollection.
     * 
     */
    @Override
    protected void update ( APDataCollection target, PageDataContainer pageDataContainer )
    throws APException
    {
        // A null page container means there is nothing to merge, and deletions are skipped as
        // well.
        if ( pageDataContainer == null )
        {
            // nothing to merge
            return;
        }
        // The collection processor must point at the target before screen input is loaded so
        // staging writes into the target rather than the source.
        setAPDataCollectionOnCollectionProcessor ( target );
        AggregateDataContainer[] aggregateDataContainers = pageDataContainer.getAggregateDataContainers ();
        for ( int ix = 0; ix < aggregateDataContainers.length; ix++ )
        {
            AggregateDataContainer aggregateDataContainer = aggregateDataContainers [ix];
            HTMLDataContainer htmlDataContainer = aggregateDataContainer.getHTMLDataContainer ();
            removeExcludedFields ( htmlDataContainer );
            dataManager.setHTMLDataContainer ( htmlDataContainer );
            dataManager.getDataCollectionProcessor ().loadScreenInput ( htmlDataContainer, true );
            
            // Only apply target indices if this is a roster page.
            // If not a roster page, always add/update any data.
            if ( !pageDataContainer.isRosterBased () )
            {
                dataManager.executeDataStagingForModification ( 2 );
            }
            else
            {   // If roster page, locate the matching roster entry at the same level in the target.
                
                int [] targetIds = this.calculateTargetIndex ( target, pageDataContainer, aggregateDataContainer );
                indexManager.setCurrentIdArray ( pageDataContainer.getRosterDataSource (), targetIds );
                // Choose the data access type based on whether the target roster already has an entry at this index.

                int targetCount = target.getCount ( pageDataContainer.getRosterDataSource () );
                int dataAccessType;
                // When the matched index is below the target count, the entry exists and is
                // updated with access type 2; otherwise the index is at or past the end and access
                // type 1 is used, as for a new entry.
                if ( targetCount > targetIds [0] )
                {
                    dataAccessType = 2;
                }
                else
                {
                    dataAccessType = 1;
                }
                dataManager.executeDataStagingForModification ( dataAccessType );
            }
        }        
        // Deletions run after every aggregate has been staged so unmatched target entries are
        // removed only once the merge has placed the matched ones.
        applyDeletions ( target, pageDataContainer );
    }
    
    /**
     * Determine the correct roster position in the target for this particular sub-set of information.
     * 
     * @param target The supplied APDataCollection.
     * @param pageDataContainer The saved data off the page (e.g. header + roster output 
     * of the document for all instances of data).
     * @param aggregateDataContainer The container of the page data to merge based upon 
     * @return an int[] of indices to the entry in the target document that matches the
     * source entry, or the next sequential index in the target roster.
     * @throws APException  if an exception occurs.
     */
    protected int [] calculateTargetIndex ( APDataCollection target, PageDataContainer pageDataContainer, AggregateDataContainer aggregateDataContainer )
      throws APException
    {
        // look for a target entry with the same external system id
        ElementPathExpression repeaterPath = new ElementPathExpression ( pageDataContainer.getRosterDataSource () );
        XMLEntity searchEntity = new ExternalSystemId ( repeaterPath, input, aggregateDataContainer.getSourceIdArray () );
        XMLEntity matchingEntity = XMLEntity.find ( searchEntity, repeaterPath, target );
        if ( matchingEntity != null )
        {
            return matchingEntity.getIndex ();
        }
        
        // Allow entity type to control search, such as by first class element.
        XMLEntity domainSpecificEntity = getDomainSpecificEntity ( repeaterPath, input, aggregateDataContainer.getSourceIdArray () );
        matchingEntity = XMLEntity.find ( domainSpecificEntity, repeaterPath, target );
        if (matchingEntity != null) 
        {
            // only return the matched entity if its external system id is the same as the searched one.
            XMLEntity targetIdentityEntity = new ExternalSystemId ( matchingEntity.getPath (), target, matchingEntity.getIndex () );
            // A domain match counts only if the target entry has a non-empty external system id
            // equal to the source's, so two parties that look alike but carry different ids are
            // not merged.
            if ( !targetIdentityEntity.isEmpty () && targetIdentityEntity.equals ( searchEntity ) )
            {
                return matchingEntity.getIndex ();
            }
        }

        // Otherwise fall back to the next index in the target roster.
        int [] nextIndex = new int [] { target.getCount ( pageDataContainer.getRosterDataSource () ) };
        searchEntity = new ExternalSystemId ( repeaterPath, input, nextIndex );
        matchingEntity = XMLEntity.find ( searchEntity, repeaterPath, target );
        if ( matchingEntity != null )
        {
            // An entity with the same external system id exists in the target, so use its index.
            return matchingEntity.getIndex ();
        }

        return nextIndex;
    }
    
    protected Document getOriginalDocumentSystemOfRecord (
            Transaction transaction, APDataCollection dataCollectionAfterUploadDataManagerRan, boolean retainIdAttributes )
            throws APException
    {
        // The system-of-record document is taken from the collection as it stands after the upload
        // manager ran, read with access type 2.
        return dataCollectionAfterUploadDataManagerRan.getDocument ( 2 );
    }

    protected CorrectionOfficer createCorrectionOfficer ( Transaction transaction )
        throws APException
    {
        PreConditions pc = PreConditionsStore.getPreConditions ();
        if ( pc != null )
        {
            // The shared preconditions take their persistable state from the target before the
            // correction officer is built over it.
            pc.updatePersistableState ( target );
        }
        TransactionDataContainer sourceDataContainer = new TransactionDataContainer ( dataManager, target, transaction );
        return new ValidationOnlyCorrectionOfficer ( sourceDataContainer );
    }

    /**
     * When working with a roster type of page, you may have less entries on the incoming page side than 
     * the destination page so any entry in the target page that is not matched to a source entry must be 
     * removed from the DOM
     * 
     * @param target The supplied APDataCollection.
     * @param pageDataContainer The supplied PageDataContainer.
     * @throws APException if an exception occurs.
     */
    protected void applyDeletions ( APDataCollection target, PageDataContainer pageDataContainer ) 
      throws APException
    {
        Page page = pageDataContainer.getPage ();
        if ( !page.isRoster ()) 
        {
            return;
        }

        // Now apply deletions
        Stack<int []> deletions = new Stack<int []> ();
        ElementPathExpression repeaterPath = new ElementPathExpression ( pageDataContainer.getRosterDataSource () );
        // Each target entry is kept only if an entry with the same external system id exists in
        // the input; target entries without a match in the source are removed.
        for ( int [] index : target.createIndexTraversalBasis ( pageDataContainer.getRosterDataSource () ) )
        {
            // see if this entry occurs in the input
            XMLEntity targetEntity = new ExternalSystemId ( repeaterPath, target, index );
            XMLEntity matchingEntity = XMLEntity.find ( targetEntity, repeaterPath, input );
            if ( matchingEntity == null )
            {
                deletions.add ( index );
            }
        }
        while ( !deletions.empty () )
        {
            // The stack pops the last-collected index first, so deletions run from the highest
            // index down and each removal leaves the lower indices still pointing at the entries
            // they were collected for.
            int [] deletion = deletions.pop();
            target.deleteElement ( pageDataContainer.getRosterDataSource (), deletion );
        }
    }

    /**
     * Constructs the domain specific entity (Location, Contact or ProducerCode) for the
     * supplied element path and index. <p>
     * 
     * Allows subclass to return an entity that ignores some attributes for a 
     * specific domain entity to support special matching.
     * 
     * @param domainElementPath The domainElementPath.
     * @param dataCollection The supplied APDataCollection,
     * @param index The index pointing to the element in the source data collection.
     * @return The domain specific entity.
     */
    protected XMLEntity getDomainSpecificEntity ( ElementPathExpression domainElementPath, APDataCollection dataCollection, int [] index )
    {
        // Allow first class element singleton types, such as Location, to override the search.
        if ( domainElementPath.equals ( IConstants.LOCATION_XPATH ) )
        {
            return new Location ( domainElementPath, dataCollection, index );
        }
        else if ( domainElementPath.equals ( IConstants.CONTACT_XPATH ) )
        {
            return new Contact ( domainElementPath, dataCollection, index );
        }
        else if ( domainElementPath.equals ( IConstants.PRODUCER_XPATH ) )
        {
            return new ProducerCode ( domainElementPath, dataCollection, index );
        }
        // Only the location, contact and producer paths are supported; any other roster path
        // reaches this throw from calculateTargetIndex unless a subclass overrides this method.
        throw new IllegalArgumentException ( "No specific entity class for domain entity for element path: " + domainElementPath );
    }

    /**
     * Reorder contact entities in the source DOM so that they align with the
     * contact entities (by external system id) in the target DOM. <p>
     *
     * @param source The supplied APDataColleciton.
     * @param target The supplied APDataColleciton.
     * @throws WorkItemException if an exception occurs.
     */
    protected static void reorderSourceTargetDataCollections ( APDataCollection source, APDataCollection target ) 
      throws WorkItemException
    {
        List <Element> sourceParties = null;
        List <Element> targetParties = null;
        try 
        {
            sourceParties = getMiscParties ( source );
            targetParties = getMiscParties ( target );
            // This requires the source to have an account holder; if it has none, the select
            // returns null and this line throws.
            Element accountHolderElement = source.selectSingleNode ( IConstants.ACCOUNT_HOLDER_XPATH ).getElement ();
            Element accountHolderParent = accountHolderElement.getParentElement ();
            // When the target has no account holder, getMiscParties returns null and the source is
            // left in its original order.
            if ( targetParties != null )
            {
                // Reorder the source based upon the target for consistency.
                XPathFactory factory = XPathFactory.instance();
                XPathExpression<Object> xpathExpression = factory.compile ( "ItemIdInfo/ExternalSystemId" );
                Iterator <Element> itTarget = targetParties.iterator ();
                LinkedList <Element> sourceOrderedPartiesToReAdd = new LinkedList <Element> ();
                while ( itTarget.hasNext () )
                {
                    Element targetParty = itTarget.next ();
                    Element externalSystemIDElement = (Element) xpathExpression.evaluateFirst ( targetParty );
                    // A target party with no external system id gets the empty string, and a
                    // source party without an id is skipped by the null check, so parties lacking
                    // ids are never paired by this step.
                    String targetExternalId = externalSystemIDElement != null ? externalSystemIDElement.getText () : "";
                    Iterator <Element> itSource = sourceParties.iterator ();
                    Element sourcePartyToReAdd = null;
                    // The loop stops at the first source party with a matching id, so with
                    // duplicate ids each target party claims at most one source party and later
                    // duplicates fall through to the unmatched tail.
                    while ( itSource.hasNext () && sourcePartyToReAdd == null )
                    {
                        Element sourceParty = itSource.next ();
                        Element sourceExternalId = (Element) xpathExpression.evaluateFirst ( sourceParty );
                        if ( sourceExternalId != null && targetExternalId.equals ( sourceExternalId.getText () ) )
                        {
                            sourceOrderedPartiesToReAdd.add ( sourceParty );
                            itSource.remove ();
                            sourcePartyToReAdd = sourceParty;
                        }
                    }
                }
                // Source parties that matched no target party are appended after the matched ones,
                // keeping their original relative order.
                Iterator <Element> itSource = sourceParties.iterator ();
                while ( itSource.hasNext () )
                {
                    Element sourceParty = itSource.next ();
                    sourceOrderedPartiesToReAdd.add ( sourceParty );
                    itSource.remove ();
                }
                APDOMMetaInfo schemaInfo = APDOMFactory.getMetaInfo (
                        source.getName (),
                        IConstants.CONTACT_XPATH.getExpressionWithOnlyElementHierarchy() );
                // Parties are added back under the account holder's parent in the new order:
                // target-matched parties first, in target order, then the rest.
                for ( Element party : sourceOrderedPartiesToReAdd )
                {
                    source.addChild ( "", accountHolderParent, schemaInfo, party );
                }
            }
        }
        catch ( XPathException xpathException )
        {
            throw new WorkItemException ( xpathException );
        }
    }

    /**
     * Get the misc parties on the DOM.
     * 
     * @param apData The supplied APDataCollection
     * @return A list containing misc party information for the supplied apData object.
     * @throws XPathException if an exception occurs.
     */
    protected static List <Element> getMiscParties ( APDataCollection apData )
      throws XPathException
    {
        Aggregate accountHolder = apData.selectSingleNode ( IConstants.ACCOUNT_HOLDER_XPATH );
        if ( accountHolder == null )
        {
            // A null result, not an empty list, signals a missing account holder to callers.
            return null;
        }
        Element accountHolderElement = accountHolder.getElement ();
        Element accountHolderParent = accountHolderElement.getParentElement ();
        // These siblings of the account holder share its parent and namespace; the returned list
        // is what reordering removes from and re-adds to.
        return accountHolderParent.getChildren ( IConstants.CONTACT_XPATH.getExpressionWithOnlyElementHierarchy (), accountHolderElement.getNamespace () );
    }
}
