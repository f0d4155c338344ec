/*
 * Normalizes a workers' compensation upload after the common commercial conversion has run on the
 * same data collection. It gives Locations ids, fills empty WorkCompLocInfo LocationRef values
 * with the id of a Location in the same state, and fills empty rate-state codes from the
 * referenced Location. It then adds Locations for rate states that have none, and copies the
 * controlling state's WorkCompRateState from the original document when the current data lacks it.
 * The steps share the APDataCollection and tie Location.@id to WorkCompLocInfo.@LocationRef, so
 * their order matters.
 */
package com.quatator.intkit.core.upload.converter;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.security.UserCredentials;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.RandomGUID;
import com.quatator.intkit.core.upload.resolver.TransactionResolver;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.upload.IUploadDataConverter;
import com.quatator.webshared.ControlData;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WorkersCompUploadDataConverter class is a implement of IUploadDataConverter,
 * which adjusts the Data Collection of a workers' compensation upload.
 *
 */

public class WorkersCompUploadDataConverter implements IUploadDataConverter {
	
	/**
	 * The logger of QuataTor.
	 */
	private static final Logger logger = LoggingManager.getLogger( WorkersCompUploadDataConverter.class.getPackage().getName() );
	
	/**
	 * XPath of Location.
	 */
	private static final String LOCATION_XPATH = "Location";
	
	/**
	 * XPath of ControllingState.
	 */
	private static final String CONTROLLING_STATE_XPATH = "CommlPolicy.ControllingStateProvCd";
	
	/**
	 * XPath of WorkCompRateState.
	 */
	private static final String WORKCOMP_RATESTATE_XPATH = "WorkCompLineBusiness.WorkCompRateState";
	
	/**
	 * XPath of WorkCompLocInfo.
	 */
	private static final String WORKCOMP_LOCINFO_XPATH = WORKCOMP_RATESTATE_XPATH + ".WorkCompLocInfo";
	
	/* (non-Javadoc)
	 * @see com.quatator.upload.IUploadDataConverter#alterImportData(com.quatator.domXML.APDataCollection, com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData)
	 */
	@Override
	public void alterImportData( APDataCollection apData, AgencyConnectConversionStepData stepData ) {
		
		// Common commercial adjustments run first, so every later step sees data already changed
		// by them.
		new CommlCommonUploadDataConverter().alterImportData( apData , stepData);
		
		// Ids are assigned before any reference is resolved, because getLocationRef returns a
		// Location's @id and would otherwise find an empty one.
		updateLocationId( apData );
		updateLocRefInWorkCompLocInfo( apData );
		updateStateProvCd( apData );		
		addLocationsForWorkCompRateState( apData , stepData);
		
		// The ControlData holds the user credentials, the upload method and the collection name,
		// and is used to build the DataManager whose index manager supplies a view type in
		// updateWorkCompRateState.
		ControlData controlData = new ControlData();
		UserCredentials uc = stepData.getUserCredentials();	
		controlData.put("USERID", uc.getUserId() );
		controlData.put("PASSWORD", uc.getPassword() );

		controlData.put("METHOD", "UPLOAD");
		controlData.put("DEFAULT_DATA_COLLECTION", apData.getName() );
		
		try {
			// If the transaction cannot be resolved, the error is logged and the DataManager is
			// still built, just without TRANSACTION_NAME.
			controlData.put( "TRANSACTION_NAME", new TransactionResolver().getTransaction( apData ).getId() );
		} catch ( APException e ) {
			logger.log(Level.SEVERE, "Failed to set TRANSACTION_NAME based on TransactionResolver.getTransaction()", e );
		}
		
		DataManager dataMgr = new DataManager( null, controlData, null, null );
			
		// Runs last, after Locations and state codes have been adjusted.
		updateWorkCompRateState( apData, dataMgr );
	}

	/**
	 * 
	 * This method sets a generated 'id' attribute on each XML Element 'Location' that has none.
	 *
	 * @param apData
	 */
	private static void updateLocationId( APDataCollection apData ) {				

		int count = apData.getCount( LOCATION_XPATH );
		
		for ( int i = 0; i < count; i++) {
			// The "" default makes a missing id and an empty id both count as absent.
			String locId = apData.getFieldValue( LOCATION_XPATH + ".@id", i, "" );
			
			if ( locId.length() <= 0 ) {			
				apData.setFieldValue( LOCATION_XPATH + ".@id", i, RandomGUID.generateGUID() );
			}
		}
	}

	/**
	 * 
	 * The method can check the attribute  'LocationRef' in Element'WorkCompLocInfo', if it was empty,
	 * set the value of the attribute .
	 *
	 * @param apData
	 */
	private static void updateLocRefInWorkCompLocInfo( APDataCollection apData ) {
		
		int workCompRateStateCount = apData.getCount( WORKCOMP_RATESTATE_XPATH );
		
		for( int i = 0; i < workCompRateStateCount; i++ ) {
			
			String stateProvCd = apData.getFieldValue( WORKCOMP_RATESTATE_XPATH + ".StateProvCd", i, "" );
			
			if ( stateProvCd.length() > 0 ) {
				
				// Counts only the WorkCompLocInfo elements under the i-th rate state.
				int workCompLocInfoCount = apData.getCount( WORKCOMP_LOCINFO_XPATH, i );				
				for( int j = 0; j < workCompLocInfoCount; j++ ) {
					String locationRefId = apData.getFieldValue( WORKCOMP_LOCINFO_XPATH + ".@LocationRef", i, j, "" );
					
					if ( locationRefId.length() <= 0 ) {
						
						// Returns the id of the first Location in the same state, or "" when none
						// matches, in which case an empty LocationRef is written.
						String locationRef = getLocationRef( apData, stateProvCd );					
						apData.setFieldValue( WORKCOMP_LOCINFO_XPATH + ".@LocationRef", i, j, locationRef );
					}
				}
			}
		}
	}

	/**
	 * 
	 * If the value of 'StateProvCd' in Element 'WorkCompRateState' is empty, set a value for it.
	 *
	 * @param apData
	 */
	private static void updateStateProvCd( APDataCollection apData ) {
		
		int workCompRateStateCount = apData.getCount( WORKCOMP_RATESTATE_XPATH );
		
		for ( int i = 0; i < workCompRateStateCount; i++) {
			
			String stateProvCd = apData.getFieldValue( WORKCOMP_RATESTATE_XPATH + ".StateProvCd", i, "" );
			
			if ( stateProvCd.length() <= 0 ) {
				
				// Only the first WorkCompLocInfo is consulted; e.g. if its LocationRef is "L1",
				// the state is copied from Location[@id='L1'].Addr.StateProvCd.
				String locationRefId = apData.getFieldValue( WORKCOMP_LOCINFO_XPATH + ".@LocationRef", i, 0, "" );
				
				if ( locationRefId.length() > 0 ) {					
					String stateCode = apData.getElementText( LOCATION_XPATH + "[@id='" + locationRefId + "'].Addr.StateProvCd" );
					apData.setFieldValue( WORKCOMP_RATESTATE_XPATH + ".StateProvCd", i, stateCode );
				}
			}
		}
	}
	
	/**
	 * 
	 * This method will update the WorkCompRateState based on ControllingStateProvCd.
	 *
	 * @param apData
	 * @param dataMgr
	 */
	private static void updateWorkCompRateState( APDataCollection apData, DataManager dataMgr ) {
		
		// An empty controlling state yields a predicate matching StateProvCd="".
		String currentControllingState = apData.getFieldValue( CONTROLLING_STATE_XPATH, "" );
		ElementPathExpression currentXPath = new ElementPathExpression( WORKCOMP_RATESTATE_XPATH + "[StateProvCd =\""
																				+ currentControllingState + "\"]" );

		// A null result means the current data has no rate state for the controlling state, which
		// the check below relies on.
		int[] currentIdArray = apData.normalizeXPathExpressionToIdArray( currentXPath, null );
		// A missing rate state can only be restored when an original document exists.
		if ( apData.hasOriginalDocument() ) {
			
			IndexManager indexManager = dataMgr.getIndexManager();	
			int indexMgrViewType = indexManager.getViewTypeForIndex();
			// save holds the view type in effect before this change and is restored in the finally
			// block, so the caller's view is unchanged even on an exception.
			int save = apData.changeViewType( indexMgrViewType );				
			try {
				
				apData.changeViewType( 2 );				
				String controllingState = apData.getFieldValue( CONTROLLING_STATE_XPATH, "" );
				
				if ( controllingState.length() > 0 ) {					
					ElementPathExpression targetXPath = new ElementPathExpression( WORKCOMP_RATESTATE_XPATH 
							+ "[StateProvCd =\"" + controllingState + "\"]" );

					int[] originalIdArray = apData.normalizeXPathExpressionToIdArray( targetXPath, null );
					// Copying happens only when the original data has the controlling state's rate
					// state and the current data has none.
					if ( originalIdArray != null && currentIdArray == null) {						
						Aggregate workCompRateStateAgg = new Aggregate();
						
						workCompRateStateAgg.acquireFrom( apData, WORKCOMP_RATESTATE_XPATH, originalIdArray );
						// The clone, not the acquired aggregate, is what gets appended.
						workCompRateStateAgg = ( Aggregate )workCompRateStateAgg.clone();
						
						apData.changeViewType( 0 );
												
						int stateCount = apData.getCount( WORKCOMP_RATESTATE_XPATH );
						
						// The id array ends in stateCount, one past the last existing rate state;
						// e.g. with two rate states present, the copy is placed at index 2.
						currentIdArray = IndexManager.appendToIdArray( currentIdArray, stateCount );
						workCompRateStateAgg.appendTo( apData, "WorkCompLineBusiness", currentIdArray );
					}
				}
				
			} finally {				
				apData.changeViewType( save );				
			}
		}
	}
	
	/**
	 * This method add a new Location Element to the data collection.
	 *
	 * @param apData
	 * @param stepData
	 */
	private static void addLocationsForWorkCompRateState( APDataCollection apData, AgencyConnectConversionStepData stepData ) {
			
		AgencyConnectStatusMessageCollection msgs = stepData.getStatusMessageCollections();
		int workCompRateStateCount = apData.getCount( WORKCOMP_RATESTATE_XPATH );
		
		for( int i = 0; i < workCompRateStateCount; i++) {			
			
			String stateProvCd = apData.getFieldValue( WORKCOMP_RATESTATE_XPATH + ".StateProvCd", i, "" );
			if( stateProvCd.length() > 0 ) {					
				String locationRef = getLocationRef(apData, stateProvCd );
				
				if( locationRef.length() == 0 ) {
					
					// Using the count as the index writes one past the last Location, which
					// creates a new Location; e.g. with three Locations, index 3.
					int count = apData.getCount( LOCATION_XPATH );
					
					apData.setFieldValue( LOCATION_XPATH + ".@id", count, RandomGUID.generateGUID() );
					apData.setFieldValue( LOCATION_XPATH + ".Addr.StateProvCd", count, stateProvCd);
					// A status message records, per step, each state that received a new Location.
					msgs.add( "New Location aggregate added for State (" + stateProvCd + ").", 
							1, 2, stepData.getStepName() );				
				}
			}		
		}
	}
	
	/**
	 * This method return a string, which is the value of Location.@id and WorkCompLineBusiness.WorkCompRateState.WorkCompLocInfo.@LocationRef.
	 *
	 * @param apData
	 * @param stateProvCd
	 * 
	 * @return The string is the value of Location.@id.
	 */
	private static String getLocationRef( APDataCollection apData, String stateProvCd ) {
		
		String locId = "";
		int count = apData.getCount( LOCATION_XPATH );
		
		for( int i = 0; i < count; i++ ) {
			
			String locState = apData.getFieldValue( LOCATION_XPATH + ".Addr.StateProvCd", i, "" );
			
			// The match is case-insensitive, skips Locations that have no state, and stops at the
			// first match.
			if ( locState.length() > 0 && locState.equalsIgnoreCase(stateProvCd) ) {
				locId = apData.getFieldValue( LOCATION_XPATH + ".@id", i, "" );		
				break;								
			}
		}		
		// Returns "" when no Location matches, which callers detect by its length.
		return locId;		
	}

}
