package com.quatator.intkit.analytics;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v100.wc.analytics.WCAnalyticsProvider;
import com.quatator.service.xml.DOMUtils;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.workitem.model.IWorkItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.jdom2.Document;
import org.jdom2.Element;
import org.xml.sax.SAXException;

/**
 * Class responsible for handling the 'Analytics Integration'.
 * The following information is backed up in the database:
 * 1) vendor_response_xml: Vendor scoring response data
 * 2) vendor_report_data: PDF Base64 Encoded report
 * 3) vendor webservice call exception: There are different types of exceptions:
 * 	   a) SoapFault returned as a result of an invalid scoring or report call parameter.
 *     b) Exception throw by the web service call (due to network issue, JAXB not being able
 *        to unmarshall, etc.).
 *     
 * NOTE: This is a sample a developer might use to help create his own.
 * It can be modified or replaced as needed.
 *
 */
@SuppressWarnings("PMD")
public final class AnalyticsProcessor {

	/** Our Logger */
	private static final Logger LOGGER = LoggingManager.getLogger( AnalyticsProcessor.class.getPackage().getName() );
	
	/** <AnalyticsResponse> Element */
	static final private String ELEMENT_ANALYTICS_RESPONSE        = "AnalyticsResponse";

	/**
	 * Filled by parseResponseData or by the ServiceException handler, then written as one row by
	 * persistResponseData. Any field left unset is stored as SQL NULL.
	 */
	private String scoringResponseData      = null;
	private String reportsResponseData      = null;
	private String serviceCallError         = null;
	
	
	
	
	/**
	 * Set by processAnalyticsRequest once the eligibility check passes.
	 * getAnalyticsVendorCallErrors reads it, so it must be called on the same instance after that
	 * point.
	 */
	private IWorkItem workItem = null;

	/** Database Insert Statement - creates a new record in table 'ria_analytics' */
	private final static String INSERT_STATEMENT_ANALYTICS_TABLE = "INSERT INTO ria_analytics (ria_analytics_id, work_item_id, vendor_response_xml, " +
		"vendor_report_data, vendor_ws_call_error, last_update_by, last_update) VALUES (?, ?, ?, ?, ?, ?, ?)";
		
	/** Database Get Statement - get error/exception raised by Analytics Vendor Call */
	private final static String QUERY_GET_ANALYTICS_ERRORS = "Select * from ria_analytics where work_item_id = ? order by ria_analytics_id desc";
	
	/** Identity Column name for 'RiaAnalyticsId' */
	private final static String IDENTITY_COLUMN_ANALYTICS_KEY_NAME = "RiaAnalyticsId";

	/**
	 * Called after successfully completing an XML Download.
	 * User has requested to call a vendor specific service at this point to acquire additional information about this submission
	 * using data just downloaded. Note that some of the data may have transferred to the application
	 * table already.
	 *
	 *
	 * @param dataBundle {@link ConnectorDataBundle} source bundle.
	 * @throws APException  thrown if cannot download or process data
	 */
	public void processAnalyticsRequest(final ConnectorDataBundle dataBundle) throws APException {

		// get the incoming dataCollection and control data instance from the bundle passed in by the framework
		APDataCollection dataCollection = dataBundle.getDataCollection();

		// check if user is configured to use this integration point ----
		if ( !shouldCallAnalytics(dataCollection) ) {
			// Returning here makes no vendor call and writes no row.
			LOGGER.info("Conditions not met. New Vendor Analytics call will not be made.");
	        return;
		}
		LOGGER.info("Initiating analytics service to run");

		//Retrieve WorkItem from passed in ConnectorDataBundle
		workItem = dataBundle.getControlData().getWorkItem();
		
		// This would need to be set according to the vendor's expectation...
		String policyId = Integer.toString(dataCollection.getId());
		
		String transactionType = workItem.getTransactionType();
				
		//policyType is derived from the transaction type: "New" or "Renewal".
		String newRenewalFlag;
        // Only RENEWAL and NEW_BUSINESS lead to a vendor call. Comparing from the literal means a
        // null type also falls to the else branch rather than throwing.
        if ( "RENEWAL".equals( workItem.getTransactionType() ) ){
            newRenewalFlag = "Renewal";
        } else if ( "NEW_BUSINESS".equals( workItem.getTransactionType() ) ){
            newRenewalFlag = "New";
        } else {
        	LOGGER.info( "transaction type "+transactionType +" is invalid. Processing stopped." );
            // No row is written for an unsupported transaction type.
            return;
        }
  
		// Only ServiceException from the vendor call is caught here. An APException from parsing
		// or persisting propagates without an error row being written.
		try {	
			//Sample Analytics Call into a vendor	
			Response response = callAnalyticsVendor (
				dataCollection, newRenewalFlag, policyId, null);

			//Unmarshall response as document
			Document responseDoc = XMLConverter.asJDOMDocument((org.w3c.dom.Document) response.getResponse());
			Element rootElement = responseDoc.getRootElement();

			//Get response for <AnalyticsResponse> tag
			Element analyticsResponse = rootElement.getChild( ELEMENT_ANALYTICS_RESPONSE );
									
			// The element's text carries the scoring and report markup as a string, which
			// parseResponseData parses a second time.
			parseResponseData(analyticsResponse.getText());
					
			//Persist data into the database
			persistResponseData(workItem);
			
		} catch (ServiceException e) {
			//Set exception data into persistible field
			if (e.getSoapFault() != null) {
				//For invalid Soap Faults
				serviceCallError = e.getSoapFault().getFaultString() + "\r\nSoap Fault XML: \r\n" + DOMUtils.asString(e.getSoapFault().getDetail());
			} else {
				//For other exceptions, keep only the part of the message before the first colon.
				serviceCallError = e.getMessage().split(":")[0];
			}
			//Persist exception data into the database
			persistResponseData(workItem);

			// The error row is written before rethrowing, so getAnalyticsVendorCallErrors can
			// still read the failure after the caller sees the exception.
			throw new APException(e);
		}	
	}	
	
	
	/**
	 * Determines if a Vendor Web Service call should be made.
	 * Vendor Specific business rules for checking validation/eligibility data.
	 *
	 * @param dataCollection {@link APDataCollection}
	 * @return  true is all conditions met to make a call to a Vendor Web Service 
	 */
	private boolean shouldCallAnalytics (APDataCollection dataCollection) {
				
		// Always true as written, so every bundle goes on to the transaction-type check.
		boolean shouldCallAnalytics = Boolean.TRUE;

		// TODO -add code to establish driving information to trigger scoring/report here

		return shouldCallAnalytics;		
	}

	
	/**
	 * Calls the vendor analytic provider to request scoring and additional report information.
	 *
	 * @param apData {@link APDataCollection}
	 * @param policyType policyType
	 * @param policyId policyId
	 * @param customParams Map of custom parameters
	 * @return {@link Response}
	 * @throws ServiceException Throw when there is an error calling the web service
	 */
	private Response callAnalyticsVendor (APDataCollection apData, String policyType, String policyId, Map<String, String> customParams) throws ServiceException {

		// Marshalling APData Collection to W3C document
		org.w3c.dom.Document w3cRequestDoc = XMLConverter.asW3CDocument(apData.getCurrentDocument());

		WCAnalyticsProvider analyticsProvider = new WCAnalyticsProvider();
		// policyType here is the "New" or "Renewal" flag built in processAnalyticsRequest.
		return analyticsProvider.doAnalytics(w3cRequestDoc, null, policyType, policyId);
	}
	
	/**
	 * Parses the response from doAnalytics SOAP service call
	 *
	 * @param analyticsResponse String of <AnalyticsResponse> element
	 * @throws APException Thrown if Exception occurred processing
	 * 
	 */
	private void parseResponseData(String analyticsResponse) throws APException{	
		
		try {
			//Build String to parse scoring_response and report_response elements
			String stringToParse = "<" + ELEMENT_ANALYTICS_RESPONSE + ">" + analyticsResponse + "</" + ELEMENT_ANALYTICS_RESPONSE + ">";
			// The wrapping root is required because the text can hold two sibling elements,
			// ValenScoringResponseData and ValenReportsResponseData, and an XML document needs
			// exactly one root.
			Document doc = createDocumentFrom(stringToParse);
			Element rootElement = doc.getRootElement();

			Element scoringResponseElement = rootElement.getChild( "ValenScoringResponseData" );
			// A missing element leaves the field null, which is stored as SQL NULL.
			scoringResponseData = (null!=scoringResponseElement) ? scoringResponseElement.getTextTrim() : null;
			
			Element reportsResponseElement = rootElement.getChild( "ValenReportsResponseData" );
			// AnalyticsReportServlet later parses this stored text as XML whose root has a report
			// child holding the Base64 PDF.
			reportsResponseData = (null!=reportsResponseElement) ? reportsResponseElement.getTextTrim() : null;

		} catch (IllegalStateException se) {
			LOGGER.severe("IllegalStateException occurred while parsing response from Analytics Provider.");		
			throw new APException(se);
		}		
	}
	
	
	/**
	 * A method for persisting the response into the database
	 *	
	 * @param workItem the work item the response belongs to
	 * @throws APException Thrown if Exception occurred processing
	 * 
	 */
	private void persistResponseData(IWorkItem workItem) throws APException {
	
		PreparedStatement pStmt = null;
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

		try {
			// A new id is created on every call, so each call inserts a new row. Readers treat the
			// row with the highest ria_analytics_id as the latest.
			IDCreator idCreator = new IDCreator(dra.getConnection(Boolean.FALSE));
			Id id = new Id(Integer.valueOf(idCreator.createId(IDENTITY_COLUMN_ANALYTICS_KEY_NAME).intValue()));
				
			pStmt = dra.getPreparedStatement(INSERT_STATEMENT_ANALYTICS_TABLE);							
			pStmt.setInt(1, id.intValue());
			pStmt.setInt(2, workItem.getWorkItemId().intValue());
			pStmt.setString(3, scoringResponseData);
			pStmt.setString(4, reportsResponseData);
			pStmt.setString(5, serviceCallError);			
			pStmt.setInt(6, workItem.getLastUpdatedBy().intValue());
			pStmt.setTimestamp(7, new APDate().getTimestamp());
			pStmt.executeUpdate();			
			// The insert is committed explicitly here and rolled back on SQLException.
			dra.getConnection(Boolean.FALSE).commit();
				
		} catch (SQLException sqlEx) {	
			dra.rollback(this);
			ExceptionLogger.log(sqlEx, getClass(), "persistResponseData");
			throw new APException(sqlEx);
					
		} finally {
			// Runs on success and failure alike, releasing the statement and connection.
			dra.closeDatabaseResources(this);
		}			
	}
	
	/**
	 *  This is meant to be called from an external source and it will return any error messages related to the service to presented to the user.
	 *  Method will do the following:  
	 *  1) Catch any SoapFaults' reponse
	 *  2) Some other exception occurred during ws call <message>
	 *  
	 *  @return List<String> List of string messages to be presented in messge page or log.
	 *  @throws APException Thrown if any Exception occurred while processing. 
	 * 	 
	*/
	public List<String> getAnalyticsVendorCallErrors() throws APException {

		List<String> errorMessages = new ArrayList<String>();
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

		try {
			dra.getConnection(Boolean.TRUE);
			pStmt = dra.getPreparedStatement(QUERY_GET_ANALYTICS_ERRORS);
			pStmt.setInt(1, workItem.getWorkItemId().intValue());
			rs = pStmt.executeQuery();			
			
			//Get only latest record for current work item
			if(rs.next()) {
				// A null column becomes "", which parseErrorXML returns as a one-element list
				// holding an empty string. If the work item has no row at all, the list stays
				// empty.
				String errorXML = (null==rs.getString("vendor_ws_call_error")) ? "" : rs.getString("vendor_ws_call_error");	
				// Only the first row is read, and the query orders by id descending, so older
				// errors for the work item are ignored.
				errorMessages= parseErrorXML(errorXML);	
			}
			
		}catch (SQLException sqlEx) {
			ExceptionLogger.log(sqlEx, this.getClass ( ), "getAnalyticsVendorCallErrors");
			throw new APException(sqlEx);

		} catch (APException apEx) {
			ExceptionLogger.log(apEx, this.getClass ( ), "getAnalyticsVendorCallErrors");
			throw new APException(apEx);

		}finally {
			dra.closeDatabaseResources(this);
		}

		return errorMessages;

	}
	
	
	/**
	 * Method will parse error data stored in vendor_ws_call_error column in ria_analytics table in the database.
	 * Having a single column to present error/exceptions simplifies 'reading' in a single place.
	 * This method looks into different types of error, beautifies some of their message to be presented to the user.
	 * It searches for any validation errors or exeptions and return a list of simple message, one per error, to be presented in a message page (in a run-time application's context).
	 * 
	 * @param errMsg String vendor_ws_call_error column data from database.
	 * @return List<String> List of String messages.
	 * @throws APException Thrown if any Exception occurred while processing.	
	 * 
	 */
	private List<String> parseErrorXML(String errMsg) throws APException {
		
		List<String> errorMessages = new ArrayList<String>();
		
		//Check if there is a Soap Fault exception, look for any expression with '<soap:'
		int beginIndex = errMsg.indexOf("<soap:");  
		// The stored SOAP error is the fault string, CRLF, "Soap Fault XML: ", CRLF, then the
		// detail XML. For example, "Bad zip\r\nSoap Fault XML: \r\n<soap:Detail>…" is cut to start
		// at "<soap:Detail>", so that only the XML is parsed.
		if (beginIndex > -1) {
			String errorXML = errMsg.substring(beginIndex);	
			//Present errors or exception fault from Soap
			try{
			Document doc = createDocumentFrom(errorXML);
			Element rootElement = doc.getRootElement();
			Element valenResponseElement = rootElement.getChild( "ValenResponse" );
			
			// Structured faults yield one message per child of response/errors. A ValenResponse
			// without child elements yields its trimmed text as the single message.
			if (!valenResponseElement.getChildren().isEmpty()) {
				Element errorsElement = valenResponseElement.getChild("response").getChild("errors");
				for (Element validationError: errorsElement.getChildren()){
					// getChildText returns null when an error has no description child, so the
					// list can hold nulls.
					errorMessages.add(validationError.getChildText("description"));
				}
			}else {
				errorMessages.add(valenResponseElement.getTextTrim());
			}
		} catch (IllegalStateException se) {
			LOGGER.severe("IllegalStateException occurred while parsing response from Analytics Provider.");		
			throw new APException(se);
		}		
		
		} else {
			// Non-SOAP errors, already cut at the first colon when stored, are returned whole as
			// one message.
			errorMessages.add(errMsg);
		}
		
		return errorMessages;			
	}
	
	/**
	 * Creates a new XML Document from xmlString
	 * 
	 * @param xmlString String representation of xml document.
	 * @return {@link Document}
	 * @throws APException Thrown if any Exception occurred while processing.		 
	 * 
	 */
	private Document createDocumentFrom (String xmlString) throws APException {
	
		org.w3c.dom.Document doc = null;
				
		try {	
			DocumentBuilder builder;
			builder = DOMUtils.newBuilder();
			// An unsupported encoding would surface as IOException and be wrapped like other read
			// failures.
			doc = builder.parse ( new ByteArrayInputStream( xmlString.getBytes("UTF-8") ) );
			
		} catch (ServiceException se) {
			LOGGER.severe("ServiceException occurred while creating new XML Document from xmlString");		
			throw new APException(se);
		} catch (IOException ioe) {
			LOGGER.severe("IOException occurred while new XML Document from xmlString");		
			throw new APException(ioe);
		} catch (SAXException saxe) {
			LOGGER.severe("SAXException occurred while new XML Document from xmlString");		
			throw new APException(saxe);
		}		
	
		// Converted to JDOM so callers can use getChild and getTextTrim.
		return  XMLConverter.asJDOMDocument(doc);		
			
	}
	
}
