package com.quatator.intkit.core.workitem;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.job.PolicyProvider;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.jdom2.Document;

/**
 * This class is responsible for retrieving policy images from the external system and
 * transforming them into the APData model.
 */
public final class PolicyRetriever {
    private static final Logger LOGGER = LoggingManager.getLogger(PolicyRetriever.class.getPackage().getName());

    private final ISecurityProfile securityProfile;
    private final DatabaseResourceAgent dra;

    /**
     * Creates a new instance of a PolicyRetriever
     * @param dra - dra for the application
     * @param securityProfile - security profile of the current user
     */
    public PolicyRetriever(DatabaseResourceAgent dra, ISecurityProfile securityProfile) {
    	this.securityProfile = securityProfile;
    	this.dra = dra;
    }
    
    /**
     * Loads the work item's APDataCollection and updates it with the policy image from the external system.
     * @param submissionNumber submission number of the policy in the external system
     * @param workItem work item the policy belongs to
     * @return - the work item's APDataCollection updated with the policy image
     * @throws WorkItemException if the policy could not be retrieved
     */
    public APDataCollection getPolicy(Id submissionNumber, ILOBWorkItem workItem) throws WorkItemException {

        try {
        	
        	LOGGER.info("Retrieving policy image from external system for work item id=" + workItem.getWorkItemId() + " and submission number=" + submissionNumber);
        	// The external service call runs under the current user's identity.
        	PolicyProvider policyProvider = new PolicyProvider(UserFactory.create(securityProfile));

        	// the work item's LOB holds the product code value.
        	String productCodeValue = workItem.getLOB();
        	// The LOB must equal a ProductCode constant name; any other value makes valueOf throw
        	// IllegalArgumentException, which the catches here do not handle.
        	ProductCode productCode = ProductCode.valueOf(productCodeValue);
        	        	
        	Calendar effectiveDate = (Calendar) workItem.getEffectiveDate().get().clone();
        	
        	// Move a copy of the effective date one minute forward; the work item keeps its own.
        	effectiveDate.add(Calendar.MINUTE, 1);
        	
            Response response = policyProvider.getPolicy(submissionNumber.toString(), productCode, effectiveDate);
            Document policyImage = XMLConverter.asJDOMDocument((org.w3c.dom.Document)response.getResponse());
            
            //load the work item's data collection
            APDOMDBManager dbManager = new APDOMDBManager(dra.getConnection(false));
            // Version 1 of the work item's stored data collection is loaded and then overwritten
            // with the external image.
            APDataCollection dataCollection = dbManager.get(workItem.getWorkItemId().intValue(), 1);         
            updateDataCollectionWithServiceResponse(policyImage, dataCollection);
            return dataCollection;
        } catch (ServiceException serviceException) {
        	throw new WorkItemException("Could not get policy from submission # " + submissionNumber + ", Effective date " + workItem.getEffectiveDate(), serviceException);
       	} catch (SQLException sqlException) {
    		throw new WorkItemException("Could not get policy from submission # " + submissionNumber + ", Effective date " + workItem.getEffectiveDate(), sqlException);
       	} catch (APException apException) {
    		throw new WorkItemException("Could not get policy from submission # " + submissionNumber + ", Effective date " + workItem.getEffectiveDate(), apException);
		}
    }

    /**
     * Converts the specified Acord standard document to a APDataDocument and updates the specified data collection
     * with its content.
     * @param acordStandardDocument jdom2 representation of the xml.
     * @param dataCollection - data collection to be updated with the data from response
     * @throws APDataCollectionTransformationException 
     */
    public static void updateDataCollectionWithServiceResponse(Document acordStandardDocument, APDataCollection dataCollection) 
    throws APDataCollectionTransformationException {
    	
    	// Replaces the collection's document with the ACORD image in view 0 before any transform
    	// runs.
    	dataCollection.setDocument(acordStandardDocument, 0, true);

    	IAPDataCollectionTransformer transformer = dataCollection.getRegisteredTransformer(TargetFormat.ACORDSimplified);
    	
    	// apply the registered ACORD simplified transformer, if any.
   		if (transformer != null) {
   			// The transform runs in view type 0; finally puts back the caller's view type even if
   			// the transform throws.
   			int saveViewType = dataCollection.changeViewType(0);
   			try {
                transformer.transform(dataCollection, TargetFormat.ACORDSimplified, null);
    	    } finally {
    	        dataCollection.changeViewType(saveViewType);
            }
   		}
    }

    /**
     * Removes imported policy data from the provided ap data collection document.
     * @param dataCollection data collection to remove the service data from
     * @throws WorkItemException
     */
    public static void cleanServiceData( APDataCollection dataCollection) throws WorkItemException {

        try {
				// Id attributes are reset before the clean-up stylesheet runs.
				dataCollection.updateIdAttributes(null, null);

                // The stylesheet is found by LOB code, e.g. "HOME.cleanServiceData.xslt"; if there
                // is none, only the id reset is applied.
                String xsltFile = dataCollection.getLobCode() + ".cleanServiceData.xslt";

                Templates templates = XSLTProcessor.getTemplates( xsltFile );
                if ( templates != null ) {
                    int saveViewType = dataCollection.changeViewType( 0 );
                    try {
                        DOMResult domResult = XSLTProcessor.runTemplate( XMLConverter.asW3CDocument( dataCollection.getCurrentDocument() ), templates );
                        Document jdom = XMLConverter.asJDOMDocument((org.w3c.dom.Document)domResult.getNode());
                        // Unlike the import, this setDocument passes false as the last argument.
                        dataCollection.setDocument( jdom, 0, false );
                    } finally {
                        dataCollection.changeViewType( saveViewType );
                    }
                }
        } catch (TransformerException e) {
            ExceptionLogger.log(e, PolicyRetriever.class, "cleanServiceData");
            throw new WorkItemException("TransformerException while remvoing service data from ap datacollection " , e);
        }catch (ServiceException e) {
            ExceptionLogger.log(e, PolicyRetriever.class, "cleanServiceData");
            throw new WorkItemException("ServiceException while remvoing service data from ap datacollection " , e);
        }
    }
}
