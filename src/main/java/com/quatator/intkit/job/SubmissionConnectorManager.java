package com.quatator.intkit.job;

import com.quatator.account.model.IAccount;
import com.quatator.cache.CacheDirectory;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Outcome;
import com.quatator.connector.Result;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.connector.model.CustomConnector;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.fileattachment.IAttachment;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.UserFactory;
import com.quatator.intkit.core.workitem.AccountEntityResolver;
import com.quatator.intkit.core.workitem.IntegrationWorkItem;
import com.quatator.intkit.core.workitem.PolicyRetriever;
import com.quatator.intkit.core.xml.IConstants;
import com.quatator.intkit.core.xml.XMLConverter;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.http.SecureHttpRequest;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.service.EntityIdType;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.config.ConfigurationManager;
import com.quatator.service.security.User;
import com.quatator.service.v100.fileattachment.AttachmentProvider;
import com.quatator.service.v100.job.SubmissionAPI;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.service.xml.DOMUtils;
import com.quatator.service.xml.XPath;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.IPageDataValidator;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.jdom2.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * SubmissionConnectorManager sends the work item's data to the submission service
 * and reports the messages returned by it.
 */
public class SubmissionConnectorManager extends ConnectorManager implements IPageDataValidator {

	private static final Logger LOGGER = LoggingManager.getLogger(SubmissionConnectorManager.class.getPackage()
			.getName());

	private static final Messages NO_MESSAGES = new Messages();

	/**
	 * This flag informs {@link #verify} that {@link #execute} is running transaction
	 * verification and it should no-op.
	 */
	private static final ThreadLocal<Boolean> TVR_INFLIGHT = new ThreadLocal<>();

	/**
	 * The property value will provide a list string with comma deliminated levels that should be included.
	 * For ease of use, no spaces should be allowed in the levels.  This value is used as the default if the
	 * property is not configured.
	 */
	private static final String MESSAGE_SEVERITY_LEVELS = "info,warning,error,system";
	
	
	/**
	 * This set will contain the severity levels that should be added to the report.
	 * The key is the name of the class with .message.level.filter appended to the end; for example:
	 *    com.quatator.intkit.job.SubmissionConnectorManager.message.level.filter
	 */
	private static final Set<String> MESSAGE_SEVERITY_LEVELS_FILTER = loadMessageSeverityLevelsFilter();

	/**
	 * Whether the related account is used: its number is passed to the submission service
	 * and entities are resolved back to it. Set by the useAccount custom parameter.
	 */
	private boolean passAccount = true;
	
	

	/**
	 * Rebuilds a data collection from only the pages up to and including a given page, so an
	 * evaluate request sees the data the user has entered so far rather than the whole
	 * transaction.
	 */
	private static final class SubmissionUploadDataManager extends UploadDataManager {
		private String upThroughAndIncludingPageId;
		
		private SubmissionUploadDataManager(DataManager mgr, APDataCollection inputDataCollection, String upThroughAndIncludingPageId) throws APException {
			super(mgr, inputDataCollection);
			this.upThroughAndIncludingPageId = upThroughAndIncludingPageId;
		}		


		@Override
		protected void executeDataTransfer(APDataCollection targetDataCollection, Transaction theTransaction,
				boolean hasRepOverride) throws APException {
			PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".executeDataTransfer");
			try {
				Page[] pages = theTransaction.getAllPages();
				// The trailing 3 is passed through to TransactionDataReader unchanged.
				TransactionDataReader tdr = TransactionDataReader.create(theTransaction.getId(),dataManager, this.input, 3);

				for (int pageIx = 0; pageIx < pages.length; pageIx++) {
					Page page = pages[pageIx];
					PageDataContainer pageDataContainer = tdr.read(page);
					if (pageDataContainer != null) {
						update(targetDataCollection, pageDataContainer);
					}
					// The page limit is inclusive: data for the matching page is merged before
					// returning. If no page id matches, every page is read, which gives the same
					// result as a full upload.
					if (upThroughAndIncludingPageId.equals(page.getId())) {
						return;
					}
				}

			} finally {
				perfObject.stop();
			}
		}
		
		private static APDataCollection getDataCollectionUpThroughPage(DataManager dataMgr, APDataCollection inputDataCollection, String upThroughAndIncludingPageId) throws APException {
			IndexManager indexManager = dataMgr.getIndexManager();
			// The index manager and preconditions are saved before the replay because the upload
			// pass mutates both; the finally block restores them and points the data collection
			// processor back at the input, so the caller's state is unchanged whether the replay
			// returns or throws.
			IndexManager restoreIndexManager = (IndexManager)indexManager.clone();
			PreConditions restorePC = dataMgr.getPreConditions();
			try {
				// The replay works on a cloned copy of the preconditions so that changes made
				// while re-reading pages do not leak into the live preconditions restored in the
				// finally block.
				PreConditions replayPreConditions = (PreConditions)dataMgr.getPreConditions().clone();
				PreConditionsStore.setPreConditions(replayPreConditions);		
				Transaction transaction = dataMgr.getControlData().getTransaction();
				List<String> pageIds = transaction.getAllPageIds();
				// The input already holds every page, so when the target is the last page no
				// replay is needed; an empty page list would throw here, so the transaction is
				// expected to have at least one page.
				if (upThroughAndIncludingPageId.equals(pageIds.get(pageIds.size()-1))) {
					// We are on the last page, just return the input.
					return inputDataCollection;
				}
				UploadDataManager uploadDataManager = new SubmissionUploadDataManager(dataMgr, inputDataCollection, upThroughAndIncludingPageId);
				return uploadDataManager.create(transaction);
				
			} catch (CloneNotSupportedException ex) {
				throw new APException(ex);
			} finally {
				PreConditionsStore.setPreConditions(restorePC);
				indexManager.reset(restoreIndexManager);
				dataMgr.getDataCollectionProcessor().setAPDataCollection(inputDataCollection);
			}
		}
		
	}

	/**
	 *  Reads a property that contains a list of severity levels we want to include in the message report.
	 *  This key accepts a list of levels, be sure to make sure there is no spaces in the list.
	 *  Remember that the key is the class name (this class) and '.message.level.filter' appended to the end.
	 *  
	 *    com.quatator.intkit.job.SubmissionConnectorManager.message.level.filter
	 * @return Set<String>, the severity levels that should be included in the message report.
	 */
	private static Set<String> loadMessageSeverityLevelsFilter() {
		String property = SubmissionConnectorManager.class.getName() + ".message.level.filter";
		String configuredLevels  = ConfigurationManager.get().getStringProperty(property,MESSAGE_SEVERITY_LEVELS);
		// The split does not trim, so a configured value such as "info, error" yields " error",
		// which never matches a severity.
		String[] levels = configuredLevels.split(",");
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(levels)));
	}
	
	
	private static boolean inFlight() {
		Boolean inFlight = TVR_INFLIGHT.get();
		if (inFlight == null) {
			return false;
		}
		return inFlight;
	}
	
	/**
	 * This method is invoked as a part of the TVR
	 * 
	 * @param pageContainer
	 * @param dataCollection
	 * @param dataManager
	 * @param report
	 */
	public void verify(PageDataContainer pageContainer, APDataCollection dataCollection, DataManager dataManager, TransactionValidationReport report){
		// Returns at once while execute() has verification in flight on this thread, so the
		// submission service is called only once per execute.
		if (inFlight()) {
			return;
		}
		
		try {
			// Run the submission in TVR mode and report its error messages as validation results.
			Messages messages = run(pageContainer.getPage(),dataCollection,dataManager, true);
			if (messages.numberOfErrors() > 0) {
				for (Messages.Message message : messages.getMessage()) {
					if (message.isError()) {
						// A separate ValidationResults is added for each error message, each bound
						// to the first aggregate data container of the page.
						ValidationResults vrs = new ValidationResults(this,
								pageContainer.getAggregateDataContainers()[0]);
						report.addResults(vrs);
						vrs.addResult(pageContainer.getPage().getKey(), 1, message.getText(),
								message.getValidationContext());
					}
				}
			}
		} catch (APException exception) {
			/**
			 * If there is an exception running this code, don't hold up user from proceeding through the
			 * case.
			 */
		}
	}

	
	// let us control whether or not we kick off the connectors for this case.
	@Override
	protected boolean shouldRun(IWorkItem workItem) {
		IntegrationWorkItem wi = (IntegrationWorkItem)workItem;
		// A work item that is already submitted is never sent again.
		if (wi.isSubmitted()) {
			return false;
		}
		Map<String, MessageMap> mapOfMessageMaps = connectorProcessor.getMapOfMessageMaps();
		for (Map.Entry<String, MessageMap> messageMapEntry : mapOfMessageMaps.entrySet()) {
			MessageMap messageMap = messageMapEntry.getValue();
			// Any error recorded by an earlier connector in this chain stops this one, so a
			// failing upstream step is not followed by a submission.
			List<Result> results = messageMap.getResultsByType("error");
			if (results != null && results.size() > 0) {
				// An error has been found from a previous connector.
				// this connector should not run.
				return false;
			}
		}
		return true;
	}

	
	
	
	private APDataCollection getAccountDataCollection(ILOBWorkItem workItem) throws APException {
		Id accountId     = workItem.getRelatedAccountId();
		APDOMDBManager accountDataManager = new APDOMDBManager();

		try {
			APDataCollection accountDataCollection = accountDataManager.get(accountId.intValue(),5);
			if(accountDataCollection == null){
				throw new APException("Could not find account with id=" + accountId + " for work item with id=" + workItem.getWorkItemId());
			}
			return accountDataCollection;
		} finally {
			accountDataManager.close();
		}
	}
	
	/**
	 * Apply entity updates from the account.
	 * @param workItem
	 * @param dataCollection
	 * @throws APException
	 */
	protected void resolveEntitiesBackToAccount(ILOBWorkItem workItem,APDataCollection dataCollection) throws APException {
		PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".resolveEntitiesBackToAccount");
		try {
			LOGGER.info("Running account entity resolution processor");
			APDataCollection accountDataCollection = getAccountDataCollection(workItem);
			AccountEntityResolver accountEntityResolver = new AccountEntityResolver(accountDataCollection, IConstants.ACCOUNT_SEARCH_XPATHS,dataCollection, IConstants.WORK_ITEM_XPATHS);
			int numberOfUpdates = accountEntityResolver.resolveAndUpdate();
			LOGGER.info(accountEntityResolver.getClass().getName() + " applied " + numberOfUpdates + " updates to the data collection for work item id=" + dataCollection.getId());
		} finally {
			perfObject.stop();
		}
	}
	
	

	protected Messages run(Page page,APDataCollection collection,DataManager dataManager, boolean isTVR) throws APException {
		try {
			APDataCollection dataCollection = collection;
			ILOBWorkItem workItem = (ILOBWorkItem)dataManager.getControlData().getWorkItem();
			if (workItem == null) {
				return NO_MESSAGES;
			}
			SubmissionParameters param = getSubmissionParameters(page,workItem,dataManager.getSecurityProfile(),dataCollection);
			// Parameters are built before the shouldRun check because building them also reads the
			// useAccount flag that decides account handling below; verification mode skips the
			// check and always calls the service.
			if (!isTVR && !shouldRun(workItem)) {
					// The connector should not run for this work item; do nothing and get out.
					return NO_MESSAGES;
			}
			LOGGER.info("Initiating submission connector manager to run");
	
			ISecurityProfile securityProfile = dataManager.getSecurityProfile();
	
			User user = UserFactory.create(securityProfile);
			SubmissionAPI submissionAPI = new SubmissionAPI(user);
			if (passAccount) {
				resolveEntitiesBackToAccount(workItem, dataCollection);				
			}
			// For evaluate, the request is built from a replay up through the current page instead
			// of the full collection.
			if (param.getType().equals(SubmissionAPI.Type.evaluate)) {
				// getting a simulated data collection up through the current page.
				dataCollection = SubmissionUploadDataManager.getDataCollectionUpThroughPage(dataManager,dataCollection,page.getId());
			}
			
			Document w3cRequestDoc = XMLConverter.asW3CDocument(deriveACORDStandardDocument(dataCollection));
			
			Response response = submissionAPI.process(param.getType(), w3cRequestDoc, param.getAccountNumber(), param.getProductCode(), param.getProducerCode());
			Messages messages = createMessages(response);
			// Only a real rate or submit run (not verification, not evaluate) writes the service
			// response back into the data collection and the work item; submit also stores
			// attachments, which need the external id set just before.
			if (!isTVR && !param.getType().equals(SubmissionAPI.Type.evaluate)) {
				XPath path = new XPath(
				"//*[contains(local-name(),'PolicyQuoteInqRq')]");
				Node acordNode = path.evaluate((Node) response.getResponse());
				Document responseDocument = DOMUtils.createDocumentFrom(acordNode);
				org.jdom2.Document jDOM = XMLConverter.asJDOMDocument(responseDocument);
				PolicyRetriever.updateDataCollectionWithServiceResponse(jDOM, dataCollection);
				if (param.getType().equals(SubmissionAPI.Type.rate)) {
					updateExternalRelationship(response, workItem);
				}
				if (param.getType().equals(SubmissionAPI.Type.submit)) {
					updateExternalRelationship(response, workItem);
					saveSubmissionFileAttachments(workItem);
				}
			}
	
			LOGGER.info("Finished Submission service ");
			return messages;
	
	
		} catch (ServiceException exception) {
			// A service failure is turned into error messages instead of propagating; execute
			// copies them into the message map.
			Messages messages = createMessages(exception);
			ExceptionLogger.log(exception, this.getClass(), "execute()");
			return messages;
		}
	}
	
	
	
	/**
	 * Determine up through which page Transaction Verification should be run.
	 * @param dataBundle
	 * @return the id of the current page, or null in an upload situation
	 */
	private String determineTVRUpToAndIncludingPage(ConnectorDataBundle dataBundle) {
		APCommand apCommand = dataBundle.getAPCommand();
		if (apCommand.isUploadSituation()) {
			// No page limit for an upload situation.
			return null;
		}
		return dataBundle.getPage().getId();
	}

	@Override
	public Outcome execute(ConnectorDataBundle dataBundle) throws APException {
		APCommand apCommand = dataBundle.getAPCommand();
		try {
			// Mark verification as in flight so that verify() no-ops when re-entered.
			TVR_INFLIGHT.set(true);
			TransactionValidationReport tvr = apCommand.runTransactionVerification(true, true,	determineTVRUpToAndIncludingPage(dataBundle), dataBundle.getPage().getOwningTransaction(),null);
			// We won't run the connector if the data fails TVR.  
			if (tvr.isClean()) {
				Messages messages = run(dataBundle.getPage(),dataBundle.getDataCollection(),dataBundle.getDataManager(), false);
				// CONDITIONS_NOT_MET is returned only when the service reports at least one error
				// message, counted before the severity filter is applied.
				return transferMessagesToMessageMap(messages,getMessageMap()) == 0 ? Outcome.CONDITIONS_MET : Outcome.CONDITIONS_NOT_MET;
			}
			
			
			return Outcome.CONDITIONS_MET;
		} finally {
			// Clear the in-flight flag.
			TVR_INFLIGHT.remove();
		}
	}

	@Override
	public boolean postProcess(ConnectorDataBundle dataBundle) {
		return true;
	}

	/**
	 * This method is to determine parameters need to proceed Submission service
	 * @param page,workItem,securityProfile,dataCollection
	 * @return SubmissionParameters
	 * @exception APException
	 */
	protected SubmissionParameters getSubmissionParameters(Page page,
			ILOBWorkItem workItem, ISecurityProfile securityProfile,
			APDataCollection dataCollection) throws APException {
		SubmissionAPI.Type type;
		ProductCode productCode;
		CustomConnector customConnector = getConnector();
		
		Element customParameterElem = customConnector.getCustomParameters();
		String submissionTypeName = customParameterElem.getChild(
				"submissiontype").getTextTrim();
		// valueOf throws IllegalArgumentException when submissiontype names no Type constant, and
		// a missing submissiontype element throws NullPointerException.
		type = SubmissionAPI.Type.valueOf(submissionTypeName);
		
		// passAccount is an instance field updated on every call, so once a connector sets
		// useAccount to false it stays false for later runs that omit the parameter.
		// Boolean.valueOf treats anything but "true" in any case as false.
		if(null != customParameterElem.getChild("useAccount")) {
               String useAccount = customParameterElem.getChild("useAccount").getTextTrim();
               passAccount = Boolean.valueOf(useAccount).booleanValue();
		}
		
		LOBCode lobCd = page.getOwningTransaction().getLobCode();
		String lob = lobCd.getCode();
		// The line of business code must match a ProductCode constant name exactly or valueOf
		// throws.
		productCode = ProductCode.valueOf(lob);
		SubmissionParameters param = new SubmissionParameters();
		// Falls back to the work item's user group id when the producer contract number field has
		// no value.
		String producerCode = dataCollection.getFieldValue(
				"Producer.ProducerInfo.ContractNumber", workItem
						.getUserGroupId().toString());

		if (passAccount) {
			DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
			try {
				IWorkItemManager accountManager = WorkItemFactory
						.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
				setAccountParam(workItem, securityProfile, param,
						accountManager, dra);

			} catch (SQLException e) {
				ExceptionLogger.log(e, this.getClass(), "getSubmissionParameters");
				throw APException.create(e);
			} finally {
				// Database resources are released on every path, including a failed account read.
				dra.closeDatabaseResources(this);
			}
		} else {
			// Without account use the service is sent an empty account number.
			param.setAccountNumber("");
		}
		param.setProducerCode(producerCode);
		param.setType(type);
		param.setProductCode(productCode);

		return param;
	}

	/**
	 * This method is to determine Account parameters using for Submission
	 * service
	 * 
	 * @param workItem,securityProfile,param,accountManager,dra
	 * @exception WorkItemException
	 * @exception APException
	 * @exception SQLException
	 */
	protected void setAccountParam(ILOBWorkItem workItem,
			ISecurityProfile securityProfile, SubmissionParameters param,
			IWorkItemManager accountManager, DatabaseResourceAgent dra)
			throws WorkItemException, APException, SQLException {
		IAccount account = (IAccount) accountManager.read(dra.getConnection(true), workItem
				.getRelatedAccountId(), securityProfile);
		param.setAccountNumber(account.getAccountNumber());

	}

	protected Messages createMessages(Response response) throws ServiceException {
		try {
			
			XPath path = new XPath("//*[local-name() = 'Messages']");
			Node messagesNode = path.evaluate((Node) response.getResponse());
			// A response with no Messages element yields the shared empty instance, which callers
			// only read.
			if(messagesNode == null) {
				return NO_MESSAGES;
			}
			JAXBContext jaxbContext = JAXBContext.newInstance(Messages.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			Messages messages = (Messages)jaxbUnmarshaller.unmarshal(messagesNode);
			
			messages.removeDuplicates();
			return messages;
		} catch (JAXBException exception) {
			throw new ServiceException("exception binding messages",exception);
		}
	}

	protected int transferMessagesToMessageMap(Messages messages,MessageMap messageMap) {
		for (Messages.Message message : messages.getMessage()) {
			String messageSeverity = message.getSeverity();
			// Messages whose severity is not in the configured filter are left out of the map but
			// still count toward the returned error total.
			if (MESSAGE_SEVERITY_LEVELS_FILTER.contains(messageSeverity)){
				messageMap.addMessage(message.getSeverity(), message.getValidationContext(), null, message.getText(), null);				
			}
		}
		return messages.numberOfErrors();
	}

	protected Messages createMessages(ServiceException exception) {
		// Each run of text starting with "error" and ending at a period becomes its own message;
		// if nothing matches, the whole exception text is used as one message.
		Pattern pattern = Pattern.compile("(?)error[\\.a-zA-Z0-9/\\s*():\"]+\\.");
		Matcher matcher = pattern.matcher(exception.getLocalizedMessage());
		List<String> allMatches = new ArrayList<String>();
		while (matcher.find()) {
			allMatches.add(matcher.group());
		}
		Messages messages = new Messages();
		if (allMatches.size() == 0) {
			Messages.Message message = new Messages.Message("error", exception.getClass().getName(), exception.getLocalizedMessage());
			messages.addMessage(message);
		}else {
			for (String error:allMatches){
				Messages.Message message = new Messages.Message("error", exception.getClass().getName(), error);
				messages.addMessage(message);
			}
		}
		messages.removeDuplicates();
		return messages;		
	}

	/**
	 * This method is to update JobNumber,Premium and policyNumber from
	 * Submission service's response
	 * 
	 * @param response,workItem
	 * @exception ServiceException
	 */
	protected void updateExternalRelationship(Response response,	ILOBWorkItem workItem) throws ServiceException {
		XPath path = new XPath("//*[local-name() = 'parameter']/*[local-name()='JobNumber']");
		Node responseNode = path.evaluate((Node) response.getResponse());
		// JobNumber and CurrentTermAmt are required: if either node is absent this throws
		// NullPointerException. PolicyNumber is optional and left unset when missing.
		String jobNumber = responseNode.getTextContent();
		path = new XPath("//*[contains(local-name(),'LineBusiness')]/*[local-name()='CurrentTermAmt']/*[local-name()='Amt']");
		responseNode = path.evaluate((Node) response.getResponse());
		String premium = responseNode.getTextContent();
		path = new XPath("//*[contains(local-name(),'Policy')]/*[local-name()='PolicyNumber']");
		responseNode = path.evaluate((Node) response.getResponse());
		String policy = "";
		if (responseNode != null) {
			policy = responseNode.getTextContent();
		}
		IntegrationWorkItem integrationWorkItem = (IntegrationWorkItem) workItem;
		integrationWorkItem.setExternalId(new Id(jobNumber));
		if (!BaseValidator.checkIsEmpty(premium)) {
			// The premium text must parse as a BigDecimal, for example "1250.00"; otherwise
			// NumberFormatException is thrown.
			workItem.setPremium(new BigDecimal(premium));
		}
		if (!BaseValidator.checkIsEmpty(policy)) {
			workItem.setPolicyNumber(policy);
		}
	}
	
	protected org.jdom2.Document deriveACORDStandardDocument(APDataCollection dataCollection) throws APDataCollectionTransformationException {
		// The transform runs on a clone, so the collection's current document is not altered; the
		// view type is restored even when the transform throws. With no registered transformer the
		// plain clone is returned.
		org.jdom2.Document acordStandardDocument = dataCollection
				.getCurrentDocument().clone();
		IAPDataCollectionTransformer transformer = dataCollection
				.getRegisteredTransformer(TargetFormat.ACORDStandard);
		if (transformer != null) {
			// The constant 4 is the view type used for the ACORD standard transform and is
			// restored afterwards.
			dataCollection.setDocument(acordStandardDocument, 4, false);
			int saveViewType = dataCollection.changeViewType(4);
			try {
				transformer.transform(dataCollection,TargetFormat.ACORDStandard,null);
			} finally {
				dataCollection.changeViewType(saveViewType);
			}
		}
		return acordStandardDocument;
	}
	
	/**
	 * This method is to create attachments and save them through the attachment provider
	 * 
	 * @param workItem
	 * @exception APException
	 */
	protected void saveSubmissionFileAttachments(ILOBWorkItem workItem) throws APException {
		LOGGER.info("Start file attachment service ");
		SubmissionFileProvider fileProvider = new SubmissionFileProvider();
		IntegrationWorkItem integrationWorkItem = (IntegrationWorkItem) workItem;
		CacheDirectory cacheDirectory = SecureHttpRequest.getCacheDirectory();
		fileProvider.setCacheDirectory(cacheDirectory);
		List<IAttachment> attachments = null;
		try {
			attachments = fileProvider.createAttachments(workItem.getWorkItemId());
			if (attachments.size() > 0) {
				AttachmentProvider attachmentProvider = new AttachmentProvider();
				// Attachments are filed under the external id that updateExternalRelationship has
				// just set from the JobNumber.
				attachmentProvider.saveAttachments(integrationWorkItem.getExternalId().toString(), EntityIdType.SUBMISSION_NUMBER,attachments);
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw APException.create(e);
		} catch (APException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw APException.create(e);
		} catch (ServiceException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw APException.create(e);
		} finally {
			// Cached files are deleted on every path; attachments is still null here when
			// createAttachments threw.
			fileProvider.deleteCacheFiles(attachments);
		}
		LOGGER.info("Finished file attachment service ");
	}
}
