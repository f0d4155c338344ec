/*
 * Runs the commercial auto data prefill as a connector step when the CA_PREFILL feature is
 * enabled. execute skips the work if every Location is already flagged as prefilled. Otherwise it
 * sends the current document to the prefill provider, replaces the document with the response and
 * flags locations. It then refreshes ids, updates precondition state and calls runDataCorrections.
 * Last, it stores any corrections and marks the vehicle page visited in one database transaction.
 */
package com.quatator.intkit.commlauto;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.data.DataManager;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.intkit.core.IntegrationKitFeature;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.ca.CADataPrefillProvider;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

public class DataprefillConnectorManager extends ConnectorManager {

	private static final Logger LOGGER = LoggingManager.getLogger(DataprefillConnectorManager.class.getPackage().getName()); 
	private static final String DATAPREFILLED = "dataprefilled"; //$NON-NLS-1$
	private static final String CA_PREFILL = "CA_PREFILL";

    /**
     * Runs data corrections on the prefilled data.
     * @param dataBundle the connector data bundle
     * @return the transaction correction report
     * @throws APException
     */
    protected TransactionCorrectionReport runDataCorrections(final ConnectorDataBundle dataBundle) throws APException {
    	      
	    LOGGER.info("Running data corrections on data prefill service response");
	    
	    DataManager dataManager = dataBundle.getDataManager();
	    Page page = dataBundle.getPage();
	    ISecurityProfile securityProfile = dataManager.getSecurityProfile(); 
	        	    
	    //build source data container
	    APDataCollection dataCollection = dataBundle.getDataCollection();
	    // Wraps the data collection as it stands, so when called from execute it sees the
	    // provider's response rather than the request document.
	    TransactionDataContainer sourceDataContainer = new TransactionDataContainer(dataManager, dataCollection, page.getOwningTransaction());
	    
	    //instantiate correction officer to correct/augment data changed by the custom connector
	    CorrectionOfficer correctionOfficer = new CorrectionOfficer(sourceDataContainer, null);
	    // Corrections are attributed to the login id of the current security profile's subject.
	    correctionOfficer.runInitialReportAndMakeCorrections(securityProfile.getSubject().getLoginId());
	    dataManager.setPage(page);
	    
	    return correctionOfficer.getTransactionCorrectionReport();	     
    }

	@Override
	public Outcome execute(final ConnectorDataBundle dataBundle) throws APException {
				
		// With the feature disabled the step reports CONDITIONS_MET without touching the data.
		if (!shouldRunPrefill()) {
			LOGGER.info("Data prefill connector manager not configured to run");
			return Outcome.CONDITIONS_MET;
		}
		
		try {
						
			APDataCollection dataCollection = dataBundle.getDataCollection();
			
			int numLocations = dataCollection.getCount("Location"); //$NON-NLS-1$
			// Example: with 3 locations and 3 flagged, the step returns early; with 3 and 1 it
			// calls the provider. With no locations both counts are 0, so it also returns early.
			int numLocationsPrefilled = dataCollection.getCount("Location[@dataprefilled='true']"); //$NON-NLS-1$
			
			// We don't need to prefill if every location is flagged as prefilled
			if (numLocationsPrefilled == numLocations) {
				LOGGER.info("Data prefill already run for all locations for work item:" + dataCollection.getId());
				return Outcome.CONDITIONS_MET;
			}
			
			LOGGER.info("Initiating data prefill service to run");
			
			DataManager dataManager = dataBundle.getDataManager();
			ISecurityProfile securityProfile = dataManager.getSecurityProfile();			
			User user = UserFactory.create(securityProfile);

			// Create the vendor provider and do the prefill portion.
			CADataPrefillProvider prefillProvider = new CADataPrefillProvider(user);
			// The provider works on W3C DOM, so the JDOM document is converted going out, and the
			// response is cast back to a W3C Document and converted again.
			org.w3c.dom.Document w3cRequestDoc = XMLConverter.asW3CDocument(dataCollection.getCurrentDocument());
			Response response =  prefillProvider.doDataPrefill(w3cRequestDoc, true, null);
			org.jdom2.Document jDOM = XMLConverter.asJDOMDocument((org.w3c.dom.Document) response.getResponse());
			dataCollection.setDocument(jDOM);

			// Loops over the location count taken before the response replaced the document.
			for (int i = 0; i < numLocations; i++) {
				String dataPrefilled = dataCollection.getAttributeTextIfExists("Location", i, DATAPREFILLED); //$NON-NLS-1$

				// Flag non-prefilled locations that have assigned vehicles as prefilled
				if (!Boolean.TRUE.toString().equals(dataPrefilled)) {
					String locationId = dataCollection.getAttributeText("Location", i, "id"); //$NON-NLS-1$ //$NON-NLS-2$
					// A location is flagged only when some vehicle's LocationRef equals its id. A
					// location with no vehicles stays unflagged, so the counts differ on the next
					// run and the provider is called again.
					boolean hasVehicles = dataCollection.getCount("CommlAutoLineBusiness.CommlRateState.CommlVeh[@LocationRef='" + locationId + "']") > 0; //$NON-NLS-1$ //$NON-NLS-2$
					
					if (hasVehicles) {
						dataCollection.setAttributeText("Location", i, DATAPREFILLED, Boolean.TRUE.toString()); //$NON-NLS-1$
					}
				}
			}
			
			// Id attributes are brought up to date after the flag changes.
			if (dataCollection.shouldAutoMaintainIDAttributes())
				dataCollection.updateIdAttributes(null, null);
		  
			int vehiclesReturned = dataCollection.getCount("CommlAutoLineBusiness.CommlRateState.CommlVeh");
			
			LOGGER.info("Data prefill service returned " + vehiclesReturned + " vehicles");
			
			LOGGER.info("Begin processing data prefill service response");
			// Precondition state is updated from the new data before corrections run.
			PreConditions pc = PreConditionsStore.getPreConditions();
			pc.updatePersistableState(dataBundle.getDataCollection());
		    TransactionCorrectionReport tcr =  runDataCorrections(dataBundle);
		    
			DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
			try {
				Connection connection = dra.getConnection(false);
				
				// A report is stored, keyed by the work item id, only when at least one correction
				// was applied.
				if(tcr != null && tcr.getNumberOfCorrectionsApplied() > 0) {
				    TransactionCorrectionReportDBManager transactionCorrectionReportDBManager = TransactionCorrectionReportDBManager.create();
				    transactionCorrectionReportDBManager.persist(connection, dataCollection.getId(), tcr);
				}
				
				//update the menu
				MenuController menuController = MenuController.getMenuController(dataManager.getControlData(), dra);
				menuController.setPageStatus("vehicle", 1, "visited"); //$NON-NLS-1$ //$NON-NLS-2$
		        menuController.update();
		        
			    // The commit covers both the stored report and the menu change. On SQLException
			    // both are rolled back, the error is logged and rethrown, and the finally block
			    // releases the database resources in every case.
			    dra.commit(this);
			    
			} catch (SQLException e) {
				dra.rollback(this);
				ExceptionLogger.log(e, this.getClass(),
						"execute"); //$NON-NLS-1$
				throw APException.create(e);
			} finally {
				dra.closeDatabaseResources(this);
			}

			LOGGER.info("Finished processing data prefill service response");

			return Outcome.CONDITIONS_MET;
		} catch (ServiceException e) {
			// Provider service failures surface as APException with the cause kept.
			throw new APException("Service Exception while executing connector", e);
		}
	}
	
	private boolean shouldRunPrefill() {
		return IntegrationKitFeature.isEnabled(CA_PREFILL);
	}

	@Override
	public boolean postProcess(final ConnectorDataBundle dataBundle) {
		return true;
	}
}
