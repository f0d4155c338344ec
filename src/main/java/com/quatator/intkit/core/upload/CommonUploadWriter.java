package com.quatator.intkit.core.upload;

import com.quatator.agencyconnect.ImportBaseProcessor;
import com.quatator.agencyconnect.ImportDataBundle;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.APHMTLMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.conversion.shared.XMLHelper;
import com.quatator.connect.security.UserCredentials;
import com.quatator.data.DataManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.intkit.core.upload.manager.UploadDataManagerFactory;
import com.quatator.intkit.core.upload.resolver.TransactionResolverFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.service.ServiceException;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitemassistant.WorkItemAssistant;
import com.quatator.workitemassistant.WorkItemAssistantSection;
import com.quatator.workitemassistant.comments.CommentsManager;
import com.quatator.xml.XMLConverter;
import com.quatator.xml.XMLOutputterFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * The CommonUploadWriter is the {@link ImportBaseProcessor} write side of the upload.
 * 
 * The CommonUploadWriter's job is roughly to build an Acord XML document that can be supplied to the client
 * based on the round trip of the ImportDataBundle through the intake application.
 * 
 *
 */
public final class CommonUploadWriter extends ImportBaseProcessor {


	private static final String PERS_POLICY = "PersPolicy";

	private static final String COMML_POLICY = "CommlPolicy";

	private static final String POLICY_NUMBER = "PolicyNumber";

	private static final String COMML_POLICY_POLICY_NUMBER = COMML_POLICY + "." + POLICY_NUMBER;

	private static final String PERS_POLICY_POLICY_NUMBER = PERS_POLICY + "." + POLICY_NUMBER;

	private static final String PERS_POLICY_CURRENT_TERM_AMT = PERS_POLICY + ".CurrentTermAmt.Amt";
	
	private static final String COMML_POLICY_CURRENT_TERM_AMT = COMML_POLICY + ".CurrentTermAmt.Amt";


	/**
	 * Static instance of the LoggingManager.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(CommonUploadWriter.class.getPackage().getName());

	/** define a constant for comparison in properties file - used to determine if id attributes are retained */
	public static final String SHOULD_RETAIN_ID_ATTRIBUTES_SUFFIX = "should_retain_id_attributes";

	/** define a constant for comparison in properties file - used to determine if the workitem is instantly created and shown on the worklist */
	public static final String SHOULD_SHOW_IMMEDIATELY_ON_WORKLIST = "should_show_immediately_on_worklist";
	
	/** define a constant for comparison in properties file - used to determine if return URLs are supported */
	public static final String SHOULD_SUPPORT_RETURN_URL = "should_support_return_url";
	
	/** define a constant for comparison in properties file - used to determine if the data corrections should be run */
	public static final String SHOULD_RUN_DATA_CORRECTIONS = "should_run_data_corrections";
	
	/** define a constant for comparison in properties file - used to determine if the workitem should be persisted */
	public static final String SHOULD_PERSIST_WORKITEM = "should_persist_workitem";
	
	/** define a constant for comparison in properties file - used to determine if the file attachments should be removed */
	public static final String SHOULD_REMOVE_FILE_ATTACHMENTS = "should_remove_file_attachments";
	
	
	/**
	 * A map of line of business codes to the properties-file/process-group name prefixes 
	 * they are associated with.
	 * 
	 * By default, the LOB code is prepended to the name of a property/process group and is used
	 * to derive the appropriate properties in the upload writer. e.g. a lob of WORK will have a 
	 * property prefix of WORK.whatever. In most cases, however, that is not the prefix name. This 
	 * map is a way to provide a mapping rather than deriving.
	 * 
	 */
	private static Map<String, String> PREFIX_OVERRIDE = new HashMap<String, String>();

	/**
	 * Default constructor
	 */
	public CommonUploadWriter() {
		// These entries are written into a static map on every construction. Repeating a put with
		// the same value has no effect, but the map is shared by all instances.
		PREFIX_OVERRIDE.put("CPKGE", "cpp");
		PREFIX_OVERRIDE.put("WORK", "WORKERSCOMP");
		PREFIX_OVERRIDE.put("AUTOP", "PERSAUTO");
		PREFIX_OVERRIDE.put("UMBRP", "PERSUMBRELLA");
		PREFIX_OVERRIDE.put("HOME", "HOMEOWNERS");
	}


	/**
	 * Newer implementations of conversions may choose to implement a default transaction code instead of relying on the reader to return it.
	 */
	protected String getTransactionName(APDataCollection apData) {
		// The default is null, so addUploadURL names the resolved transaction instead.
		return null;
	}

	protected String getUITargetTransactionName(APDataCollection apData) {
		return getTransactionName(apData);
	}

	/**
	 * The LOB of the resolved transaction is mapped through PREFIX_OVERRIDE, for example WORK to
	 * WORKERSCOMP. A LOB with no entry is returned unchanged. The workItemId and conversionGuid
	 * arguments are not used here.
	 */
	protected String getPropertyNamePrefix(int workItemId, String conversionGuid, APDataCollection apData) {
		try {
			String lob = TransactionResolverFactory.build().getTransaction(apData).getLob();
			String override = PREFIX_OVERRIDE.get(lob);
			if (override == null) 
				return lob;
			else
				return override;
		} catch (APException e) {
			// When the transaction cannot be resolved, an empty prefix is returned rather than an
			// exception, so property lookups fall back to the bare names.
			LOGGER.log(Level.SEVERE, "Could not find transaction name.", e);
			return "";
		}
	}

	/**
	 * The purpose of this method is to establish user credentials that can be used to direct the user to the site. 
	 * In short, after the data corrections and upload process are run, the user is redirected to the site with UI entry points that provide a visual
	 * confirmation of the upload and a means to complete the upload.
	 * 
	 * This method may be overriden to avoid the standard behavior of establishing user credentials which is: build a profile from the
	 * supplied user credentials if there are any, otherwise acquire one from the security profile manager.
	 * 
	 * @param stepRequestData
	 * @param request
	 * @param response
	 * @throws com.quatator.security.exception.SecurityException
	 */
	protected void establishSecurityProfile(AgencyConnectConversionStepData stepRequestData, HttpServletRequest request, HttpServletResponse response) throws com.quatator.security.exception.SecurityException {
		
		PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName()+".establishSecurityProfile");
		
		try {
			
			ISecurityProfile securityProfile = null;
			
			UserCredentials userCredentials = stepRequestData.getUserCredentials();
			
			// Credentials supplied with the request take priority. The security profile manager is
			// used only when there are none or when buildProfile returns null.
			if (!userCredentials.isEmpty())
				securityProfile = userCredentials.buildProfile(request, response);
			
			if (securityProfile == null) {
				securityProfile = SecurityProfileManager.get().acquire(request, response);
			}
			
			if (securityProfile == null)
				throw new com.quatator.security.exception.SecurityException("Could not establish security profile.");
				
			stepRequestData.setSecurityProfile(securityProfile);
		
		} finally {
			// The perf timer is stopped in finally so the measurement closes even when
			// establishing the profile fails.
			perfObject.stop();
		}
	}
	
	/**
	 * alter the import data before we save the data and import the data object before corrections are run.  This method
	 * will run the corrections against the data elseware so any additional corrections should be made before this method
	 * is called.
	 */
	@Override
	protected UploadDataManager customAlterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) throws APException {
		UploadDataManager uploadMngr = null;
		try {
			// Any failure in the base corrections is logged and reported as a system error, and it
			// is not rethrown. The caller always gets an upload manager.
			uploadMngr = super.customAlterImportData(apData, stepData);
		
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CommonUploadWriter.customAlterImportData() : " + e.getMessage(), e);
			stepData.getStatusMessageCollections().addSystemError("Failed to run corrections : " + e.getMessage(), "AlterImportData");
		} finally {
			// This runs in finally, so a manager is built from the resolved transaction whenever
			// the base call failed or returned null. A failure here is thrown as APException and
			// replaces any earlier exception.
			if (uploadMngr == null) {
				Transaction transaction = TransactionResolverFactory.build().getTransaction(apData);
				DataManager dataMngr = createDataManager(transaction, apData, stepData);
				uploadMngr = createUploadDataManager(getImportDataBundle(), dataMngr, apData, stepData);
			}
		}
		
		return uploadMngr;
	}
	

	protected UploadDataManager createUploadDataManager(ImportDataBundle importData, DataManager dataManager , APDataCollection apData, AgencyConnectConversionStepData stepData) throws APException {
		return UploadDataManagerFactory.build(dataManager, apData, stepData, importData);
	}

	/**
	 * Typically, no need to override this.
	 */
	@Override
    protected AgencyConnectConversionStepData writeResponse(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException {

		// The base response is built first. The URL, validation report and escaped messages are
		// then added to that result, and the output XML is built last so it reflects them.
		AgencyConnectConversionStepData superStepData = super.writeResponse(importDataBundle, stepData);

		addUploadURL(importDataBundle, superStepData);
		addValidationReport(importDataBundle, superStepData);
		// Messages are escaped before the output stream is built. The status text is then already
		// escaped wherever it is written later.
		escapeMessages(importDataBundle, superStepData);
		
		// implicitly remove input stream from the output.
		String nullString = null;
		// The variable is typed so that setInputStream resolves to its String overload. The
		// inbound request is then not echoed back in the response.
		superStepData.setInputStream(nullString);
		addOutputStream(importDataBundle, superStepData);
	
		return superStepData;
	}


	/**
	 * This creates the XML that will be written back and handed over to the channel. The XML is modeled in spirit
	 * after the inbound XML request that supports these upload services.
	 * 
	 * Basically, the easiest thing to do is to replace the inbound request nodes with their response equivalents and
	 * build the message status and change status based on the state of the transaction following the import.
	 * 
	 * The basic outline of what we're creating is:
	 * 
	 * <pre>
	 *  
	 * 	 <?xml version="1.0" encoding="UTF-8"?>
	 * 	 <ACORD>
	 *     <InsuranceSvcRs>
	 *       <RqUID></RqUID>
	 *       <Message name="XMLImportPersAutoRs">
	 *         <TransactionResponseDt></TransactionResponseDt>
	 *         <MsgStatus>
	 *           <MsgStatusCd>Success</MsgStatusCd>
	 *           <ChangeStatus IdRef="ag4">
	 *             <ActionCd>Remove</ActionCd>
	 *             <ChangeDesc>This element PersDriver.partyId[1] was deleted.</ChangeDesc>
	 *           </ChangeStatus>
	 *         </MsgStatus>
	 *         <PersDriverRq>
	 *           <InsuredOrPrincipalRef></InsuredOrPrincipalRef>
	 *           <DriverRelationshipToInsuredCd></DriverRelationshipToInsuredCd>
	 *           <LicensePersonRef></LicensePersonRef>
	 *           <DriverInfo>
	 *             <DriverOccupationPeriod>
	 *               <OccupationDesc></OccupationDesc>
	 *             </DriverOccupationPeriod>
	 *           </DriverInfo>
	 *         </PersDriverRq>
	 *         <PolicySummaryInfo>
	 *           <PolicyNumber></PolicyNumber>
	 *           <FullTermAmt>
	 *             <Amt></Amt>
	 *           </FullTermAmt>
	 *           <PolicyStatusCd>QuotedNotBound</PolicyStatusCd>
	 *         </PolicySummaryInfo>
	 *       </Message>
	 *     </InsuranceSvcRs>
	 *   </ACORD>
	 * </pre>
	 * 
	 * @param importDataBundle
	 * @param superStepData
	 * @throws APException
	 */
    protected void addOutputStream(ImportDataBundle importDataBundle, AgencyConnectConversionStepData superStepData) throws APException {
    	
    	Document acordDoc = getOutputStreamDocument(importDataBundle, superStepData);
    	
    	acordDoc = reorderResponse(acordDoc);
    	
    	superStepData.setOutputStream(new XMLOutputter().outputString(acordDoc));
    }


	/**
	 * It is assumed that you can override this method to do further processing 
	 * @param importDataBundle
	 * @param superStepData
	 * @return
	 * @throws APException
	 */
	protected Document getOutputStreamDocument(ImportDataBundle importDataBundle, AgencyConnectConversionStepData superStepData) throws APException {
		// Passing -1 and 4 to getMessages selects the messages counted as errors here. If that
		// list is empty, the data collections are cleared and merged and the ModInfo property is
		// filled. Otherwise the merge is skipped, ModInfo stays as it was, and the response is
		// built from data collection 4 as it stands.
		List<AgencyConnectStatusMessage> errors = superStepData.getStatusMessageCollections().getMessages(-1, 4);
		    	
    	if (errors.isEmpty()) {
    		//
    		// No errors... simply merge the import map data collections and extract the ModInfo information.
    		//

    		// Clear the data collections...
    		importDataBundle.getApData().setDocument(null,  6, false);
        	// Both collections 6 and 4 are cleared before the merge manager is created from 6 into
        	// 4. The change list is built from that merge, so the two steps must stay in this
        	// order.
        	importDataBundle.getApData().setDocument(null,  4, false);
        	
        	// Merge from the domain back to the import...
        	MergeManager mergeManager = importDataBundle.getApData().createMergeManager(6, 4);
        	
        	// Extract the ModInfo's...
        	importDataBundle.setPropertyValue("ModInfo", mergeManager.selectModInfos());
    	}
    	
		Document apDoc = importDataBundle.getApData().getDocument(4);

		// Build Root by cloning and renaming the message node.
		Element elemMsg = apDoc.getRootElement().clone();

		String msgRqName = elemMsg.getName();
		// The response name comes from the request name by replacing every "Rq", not only a
		// suffix. For example, XMLImportPersAutoRq becomes XMLImportPersAutoRs.
		String msgRsName = msgRqName.replace("Rq", "Rs");

		elemMsg.setName(msgRsName);

		
		Document outputDoc = new Document();

		Element elemRoot = XMLHelper.addNode("ACORD", null);
		outputDoc.addContent(elemRoot);
		Element elemSvc = XMLHelper.addNode("InsuranceSvcRs", null);
		elemRoot.addContent(elemSvc);
		Element elemId   = XMLHelper.addNode("RqUID", superStepData.getConversionGUID());
		elemSvc.addContent(elemId);		
		elemSvc.addContent(elemMsg);
		elemMsg.removeChild("TransactionRequestDt");
		Element elemDt = XMLHelper.addNode("TransactionResponseDt", XMLHelper.convertDateToXMLString(Calendar.getInstance()));
		// TransactionResponseDt goes to index 0 and MsgStatus to index 1, so both sit first in the
		// message in that order. reorderResponse may still rearrange the finished document.
		elemMsg.addContent(0, elemDt);

		// Build the Status and change status.
		Element elemStts  = buildMessageStatus(importDataBundle, superStepData);
		elemMsg.addContent(1,elemStts);

		Element elemPolicySummaryInfo = createPolicySummaryAggregate(importDataBundle, superStepData);
	
		// When there is no RemarkText child, getChild returns null and indexOf gives a negative
		// value. The summary is then appended at the end. A RemarkText at index 0 also takes the
		// append branch.
		int indexRemark = elemMsg.indexOf(elemMsg.getChild("RemarkText"));

		// createPolicySummaryAggregate as written never returns null. The null check matters only
		// for overrides, and with a null result the else branch still calls addContent with null.
		if (indexRemark > 0 && elemPolicySummaryInfo != null)
			elemMsg.addContent(indexRemark, elemPolicySummaryInfo);
		else
			elemMsg.addContent(elemPolicySummaryInfo);
		
		return outputDoc;
	}

	/**
	 * The purpose of this method is to build the &lt;MsgStatus&gt;..&lt;/MsgStatus&gt; tags in the ACORD response.
	 * 
	 * The concept here is to switch the status for a message from Failure to Success and from there just create
	 * tasks that indicate the actions taken.
	 * 
	 * @param importDataBundle
	 * @param stepData
	 * @return
	 */
	protected Element buildMessageStatus(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {

		Element elemStts  = XMLHelper.addNode("MsgStatus", null);
		Element elemSttsCd = XMLHelper.addNode("MsgStatusCd", "Success");
		elemStts.addContent(elemSttsCd);

		// ModInfo is set only by the merge in getOutputStreamDocument. When it is absent,
		// MsgStatus holds only MsgStatusCd Success, even if errors were present.
		ModInfo[] modInfos = (ModInfo[]) importDataBundle.getPropertyValue("ModInfo");
		
		if (modInfos != null) {		
			for (ModInfo modInfo : modInfos) {

				//
				// Build ChangeStatus
				Element changeStatus = XMLHelper.addNode("ChangeStatus", null);
				
				//
				// If the mod info refers to a domain aggregate... add the idref.
				if (!StringUtilities.isEmptyOnTrim(modInfo.getDomainAggregateId()))
					changeStatus.setAttribute("IdRef", modInfo.getDomainAggregateId());

				//
				// Create the Action Code and ChangeDesc.
				Element actionCode = XMLHelper.addNode("ActionCd", ModInfo.actionDescriptionFromCode(modInfo.getActionCode()));			

				String elementName = modInfo.getDomainAggregateElementPathExpression().getW3CXPath();

				Element changeDesc = null; 
				// Action codes 1, 2, 4 and 8 get generated text from the W3C XPath. Code 0 uses
				// the ModInfo's own description, and any other code gets an empty ChangeDesc.
				switch(modInfo.getActionCode()) {
				
					case 1 :
						changeDesc = XMLHelper.addNode("ChangeDesc", "This element " + elementName + " was added.");
						break;
	
					case 4 :
						changeDesc = XMLHelper.addNode("ChangeDesc", "This element " + elementName + " was deleted.");
						break;
	
					case 8 :
						changeDesc = XMLHelper.addNode("ChangeDesc", "This element " + elementName + " has relationship changed.");
						break;
	
					case 2 :
						changeDesc = XMLHelper.addNode("ChangeDesc", "This element " + elementName + " was changed.");
						break;
						
					case 0 :
						changeDesc = XMLHelper.addNode("ChangeDesc", modInfo.getChangeDesc());
						break;
						
					default :
						changeDesc = XMLHelper.addNode("ChangeDesc", "");
						break;	
				}			
					
				// The children are written in a fixed order: ActionCd, then PreviousValue for
				// changes, then ChangeDesc.
				changeStatus.addContent(actionCode);
				
				// a changed element also reports its previous value
				if (modInfo.getActionCode() == 2)
					changeStatus.addContent(XMLHelper.addNode("PreviousValue", modInfo.getPreviousValue()));
					
				changeStatus.addContent(changeDesc);
				elemStts.addContent(changeStatus);

			}
		}
		return elemStts;
	}

	/*
	 * Purpose of this routine is to build the policy summary aggregate
	 */
	protected Element createPolicySummaryAggregate(ImportDataBundle importDataBundle, AgencyConnectConversionStepData superStepData) {
		
		// It is assumed that we are processing using the import map data collection...
		APDataCollection apData = importDataBundle.getApData();
		Element elemPolicySummary = XMLHelper.addNode("PolicySummaryInfo", null);

		String policyNumber = "";
		
		// Commercial is checked first, so if the collection's schema allows both paths,
		// CommlPolicy values win. If neither path is valid, the number and amount stay empty and
		// are left out.
		boolean isCommercial = APDOMFactory.isValidElementPath(apData.getName(), COMML_POLICY);
		
		boolean isPersonal = APDOMFactory.isValidElementPath(apData.getName(), PERS_POLICY);

		if (isCommercial)
			policyNumber = apData.getFieldValue(COMML_POLICY_POLICY_NUMBER, "");
		else if (isPersonal)
			policyNumber = apData.getFieldValue(PERS_POLICY_POLICY_NUMBER, "");
		
		
		if (!policyNumber.isEmpty()) {
			Element elemPolNum = XMLHelper.addNode("PolicyNumber", policyNumber);
			elemPolicySummary.addContent(elemPolNum);
		}

		String policyAmt = "";
		
		if (isCommercial)
			policyAmt = apData.getFieldValue(COMML_POLICY_CURRENT_TERM_AMT, "");
		else if (isPersonal)
			policyAmt = apData.getFieldValue(PERS_POLICY_CURRENT_TERM_AMT, "");
		
		if (!policyAmt.isEmpty()) {			
			Element elemFullTerm = XMLHelper.addNode("FullTermAmt", null);
			Element elemAmt = XMLHelper.addNode("Amt", policyAmt);
			elemFullTerm.addContent(elemAmt);

			elemPolicySummary.addContent(elemFullTerm);
		}

		// The status is always QuotedNotBound, whatever state the import ended in.
		Element elemPolStts = XMLHelper.addNode("PolicyStatusCd", "QuotedNotBound");
		elemPolicySummary.addContent(elemPolStts);	

		return elemPolicySummary;

	}	
	
	
    protected void addUploadURL(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) throws APException {
		
    	// The URL is built only when none has been set, so a URL provided upstream is kept. The
    	// same URL is used for both new and existing sessions.
    	if (stepData.getWebAppLoginUrl() == null) {
			// pick up the front servlet URL from the application properties
			String url = AppProperties.getAppProperties().getStringProperty("my_portal_app_frontservlet");
			// first page of the program
			String firstPage = TransactionResolverFactory.build().getTransaction(importDataBundle.getApData()).getFirstPageName();
			// transaction name of the program
			String transactionName = getTransactionName(importDataBundle.getApData());
			if (transactionName == null)
				transactionName = TransactionResolverFactory.build().getTransaction(importDataBundle.getApData()).getId();
			
			// Because of the string concatenation, a missing my_portal_app_frontservlet property
			// produces a URL starting with "null". None of the parameter values are URL-encoded.
			url += "?TRANSACTION_NAME=" + transactionName + "&PAGE_NAME=" + firstPage + "&METHOD=Display&FIRST_TIME=true&UPLOAD_SITUATION=YES";
			// use workitem id as the unique ID
			url += "&WORKITEM=" + importDataBundle.getId();
	
			stepData.setWebAppLoginUrl(url);
			stepData.setWebAppExistingSessionUrl(url);
		}
	}

	/**
	 * adds the validation report data to the response document 
	 * @param importDataBundle
	 * @param stepData
	 */
	private void addValidationReport(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
		// This expects that an upload manager was attached to the bundle. A null manager or report
		// is not checked here.
		TransactionValidationReport tvr = importDataBundle.getUploadDataManager().getFinalTransactionValidationReport();
		XMLOutputter outputter = XMLOutputterFactory.create("", false); 		
		stepData.setCustomData(
				outputter.outputString(CommonMarshaller.marshall(tvr)));
	}
	
	/**
	 * change the messages to use escape characters if necessary
	 * for all MsgStatus.MsgStatusDesc in AgencyConnectStatusMessage list
	 * 
	 * @param importDataBundle used to hold data while it is being processed 	
	 * @param stepData the ACORD message to process 
	 */
	protected void escapeMessages(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
		List<AgencyConnectStatusMessage> messages = stepData.getStatusMessageCollections().getMsgCollection();
		for (AgencyConnectStatusMessage message : messages) {
			message.setText(CommonMarshaller.escape(message.getText()));
		}
	}	
	
	protected void createFileAttachment(Connection conn, Transaction transaction, AgencyConnectConversionStepData stepData, IWorkItem workItem, String fileUID) throws APException {				
		addWorkItemContent(stepData, workItem);
	}
	
	protected void addWorkItemContent(AgencyConnectConversionStepData stepData, IWorkItem workItem) {
		stepData.getHtmlContentList().add(new APHMTLMessage("WORKITEM_ID", workItem.getWorkItemId()+""));
		stepData.getHtmlContentList().add(new APHMTLMessage("WORKITEM_STATUS", workItem.getWorkItemStatus().getMnemomic()));
		stepData.getHtmlContentList().add(new APHMTLMessage("LOB", workItem.getLOB()));
		stepData.getHtmlContentList().add(new APHMTLMessage("TRANSACTION_ID", workItem.getTransactionId()));
		stepData.getHtmlContentList().add(new APHMTLMessage("TRANSACTION_TYPE", workItem.getTransactionType()));
		stepData.getHtmlContentList().add(new APHMTLMessage("ENTITY_NAME", workItem.getEntityName()));		
	}
	
	
	/**
	 * If you create data elements that are to be written out, override this. For example, adding 
	 * workitem comments.
	 * 
	 * @param conn
	 * @param guid
	 * @param workItemId
	 * @param apData
	 * @param stepData
	 * @throws SQLException 
	 */
	protected void customStoreData(Connection conn, String guid, int workItemId,
			APDataCollection apData, AgencyConnectConversionStepData stepData) throws SQLException {
		try {
			Transaction transaction = TransactionResolverFactory.build().getTransaction(apData);
			createUploadComments(conn,transaction,stepData, workItemId);
		} catch (APException e) {
			// APException is wrapped so the method keeps its SQLException-only signature.
			throw new SQLException(e);
		}
	}

	/**
	 * creates upload comments on the work item, one for each matching status message.
	 * @param conn				conn to your RDB
	 * @param transaction   	The transaction resolved based on the import data
	 * @param stepData  		the ACORD message to process
	 * @param workItemId		the work item the comments are attached to
	 * @throws APException 		if a comment cannot be stored
	 */
	protected void createUploadComments(Connection conn, Transaction transaction, AgencyConnectConversionStepData stepData, int workItemId) throws APException {
		
    	String sectionId = getCommentSectionId(transaction);
		
		// Without a comments section, no comments are stored and the upload goes on without error.
		if(sectionId == null) {
			LOGGER.log(Level.WARNING, "No comments section found.");
			return;
		} else {
			LOGGER.log(Level.INFO, "Comments sectionID found:" + sectionId);
		}		
		
		//Entries made during alter import are represented in the status messages
		AgencyConnectStatusMessageCollection messages = stepData.getStatusMessageCollections();
		// Messages selected with (1, 2) are recorded as entered by "System". Those selected with
		// (1, 1) carry the user's full name. Both use the profile's login id, so
		// establishSecurityProfile must have run first.
		for(AgencyConnectStatusMessage message : messages.getMessages(1, 2)) {
			WorkItemAssistant workitemAssistant = new WorkItemAssistant();
	    	workitemAssistant.setSectionId(sectionId);
	    	workitemAssistant.setEnteredBy(stepData.getSecurityProfile().getSubject().getLoginId());
	    	workitemAssistant.setEnteredByName("System");
	    	workitemAssistant.setComment(message.getText());
	    	workitemAssistant.setWorkItemId(workItemId);
	    	// A new resource agent and CommentsManager are created for each comment, all on the
	    	// caller's connection. Committing or closing that connection is left to the caller.
	    	new CommentsManager(new DatabaseResourceAgent(conn)).insertComment(workitemAssistant);
		}
		
		for(AgencyConnectStatusMessage message : messages.getMessages(1, 1)) {
			WorkItemAssistant workitemAssistant = new WorkItemAssistant();
	    	workitemAssistant.setSectionId(sectionId);
	    	workitemAssistant.setEnteredBy(stepData.getSecurityProfile().getSubject().getLoginId());
	    	workitemAssistant.setEnteredByName(stepData.getSecurityProfile().getSubject().getUserInfo().getFullName());
	    	workitemAssistant.setComment(message.getText());
	    	workitemAssistant.setWorkItemId(workItemId);
	    	new CommentsManager(new DatabaseResourceAgent(conn)).insertComment(workitemAssistant);			
		}
	}	

	
	/**
	 * whenever you override the creation of the WorkItemAssistantSections with the WorkItemAssistantProvider, you need to override this.
	 * "comments" is the default type, but you may have other names for your system.
	 * @param transaction the transaction whose sections are searched
	 * @return the transaction section id
	 */
	protected String getCommentSectionId(Transaction transaction) {
		WorkItemAssistantProvider workItemAssistantProvider = transaction.getWorkItemAssistantProvider();
		if(workItemAssistantProvider == null) {
			LOGGER.info("CommonUploadWriter.getCommentSectionId() - could not getWorkItemAssistantProvider for transaction : " + transaction.getId());
			return null;
		}
		
		List<WorkItemAssistantSection> sections = workItemAssistantProvider.getSections();
		String sectionId = null;		
		if (null != sections) {
			Iterator<WorkItemAssistantSection> it = sections.iterator();
			while (it.hasNext()) {
				WorkItemAssistantSection section = it.next();
			    // The first section whose type matches "comments", ignoring case, wins. Later
			    // matches are ignored.
			    if("comments".equalsIgnoreCase(section.getType())) {
			        sectionId = section.getId();
			        break;
			    }
			}
		}
		return sectionId;
	}

	/**
	 * Should upload files actually be removed?
	 * @return
	 */
	protected boolean shouldRemoveFileAttachments() {
		// These flags read unprefixed property names. Removing attachments, persisting, running
		// corrections and return URLs default to true. Retaining ids and showing immediately on
		// the worklist default to false.
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(SHOULD_REMOVE_FILE_ATTACHMENTS, true);
	}
	
	protected boolean shouldPersist(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(SHOULD_PERSIST_WORKITEM, true);
	}
	
	protected boolean shouldRetainIdAttributes(Transaction transaction) {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(SHOULD_RETAIN_ID_ATTRIBUTES_SUFFIX, false);
	}

	protected boolean shouldRunDataCorrections() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(SHOULD_RUN_DATA_CORRECTIONS, true);
	}
	
	protected boolean supportsReturnURLs() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(SHOULD_SUPPORT_RETURN_URL, true);
	}	

	protected boolean showImmediatelyOnWorkList(ImportDataBundle importDataBundle, AgencyConnectConversionStepData stepData) {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(SHOULD_SHOW_IMMEDIATELY_ON_WORKLIST, false);
	}

	
	/**
	 * Reorder the response based on the reorder_acord_response XSL file.
	 * @param acord
	 * @return
	 * @throws APException
	 */
	
	protected Document reorderResponse(Document acord) throws APException {
		
		try {
			Templates templates = XSLTProcessor.getTemplates("reorder_acord_response.xslt");
			// The JDOM document goes through W3C DOM for the XSLT run and back, and the returned
			// document replaces the input. Transform and lookup failures surface as APException.
			DOMResult domResult = XSLTProcessor.runTemplate( XMLConverter.asW3CDocument(acord), templates);
	     	return XMLConverter.asJDOMDocument((org.w3c.dom.Document) domResult.getNode());
			
		} catch (ServiceException | TransformerException cause) {
			throw new APException(cause);
		}	   		
	}
}
