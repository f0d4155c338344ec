package com.quatator.intkit.commllines;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.model.IAccount;
import com.quatator.account.model.IAccountLossSummaryManager;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.data.DataManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectionOfficer;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.data.corrections.TransactionCorrectionReportDBManager;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.intkit.core.IntegrationKitFeature;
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
import com.quatator.service.v100.commllines.LossHistoryDataPrefillProvider;
import com.quatator.service.xml.DOMUtils;
import com.quatator.service.xslt.XSLTProcessor;
import com.quatator.shared.APException;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.XMLUtilities;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.xml.XMLWriter;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.jdom2.Document;
import org.jdom2.Element;

public class LossHistoryDataPrefillProcessor {

    /*
     * Logger instantiation
     */
    private static final Logger LOGGER =
            LoggingManager.getLogger(LossHistoryDataPrefillProcessor.class.getPackage().getName());

    /*
     * Attribute names, property names, id keys and statements.
     */
    private static final String DATAPREFILLED = "dataprefilled";
    private static final String LOSS_HISTORY_PREFILL_PREFIX = "LOSS_HISTORY_DATA_PREFILL";
    private static final String LOSS_HISTORY_SUPPORTED_LOBS =
            LOSS_HISTORY_PREFILL_PREFIX + ".SUPPORTED_LOBS";
    private static final String IDENTITY_COLUMN_LOSS_HISTORY_KEY_NAME = "RiaLossHistoryId";
    private static final String INSERT_STATEMENT_RIA_LOSS_HISTORY =
            "INSERT INTO ria_loss_history (ria_loss_hostory_id, work_item_id, related_account_id, vendor_response_xml, vendor_business_error, vendor_ws_call_error, last_update_by, last_update_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private IWorkItem workItem = null;
    private IAccount relatedAccount = null;

    // XPath
    private static final String XPATH_LOCATION = "Location";

    /**
     * Service faults are logged and stored but never rethrown, so a failed vendor call does not
     * interrupt the user; other APExceptions propagate.
     */
    public void processRequest(ConnectorDataBundle dataBundle) throws APException {
        APDataCollection dataCollection = dataBundle.getDataCollection();
        VendorResponseParser vendorResponseParser = new VendorResponseParser();

        try {
            // Set up the work item and the related account
            workItem = dataBundle.getControlData().getWorkItem();
            // A missing RELATEDACCOUNT entry leaves relatedAccount null, which getRelatedAccountId
            // maps to NULL_ACCOUNT_ID.
            relatedAccount = (IAccount) dataBundle.getControlData().get("RELATEDACCOUNT");

            // Call the loss history report service
            Response serviceResponse = callLossHistoryDataVendor(dataCollection);

            // Parse the response into an APDC
            Document responseDoc =
                    XMLConverter.asJDOMDocument((org.w3c.dom.Document) serviceResponse.getResponse());
            vendorResponseParser.parseResponse(responseDoc);

            // persist the response and business errors (if any)
            persistResponseData(vendorResponseParser, null);

            // Put the ACORD response xml into the workitem
            updateWorkItem(dataCollection,
                    vendorResponseParser.getACORDXML(dataCollection.getLobCode().getCode()));

            // marks locations as prefilled
            markLocationsAsPrefilled(dataCollection);

            // The losses are pushed to an account only when account management is on and a related
            // account exists, that is, when its id differs from NULL_ACCOUNT_ID.
            if (AccountManagementFeature.get().isOn()
                    && ILOBWorkItem.NULL_ACCOUNT_ID.compareTo(getRelatedAccountId()) != 0) {
                // add the losses to the related account
                upfillLossHistoryToAccount(vendorResponseParser);
            }

            // Id attributes are refreshed after the loss aggregates are appended, so the new
            // aggregates get ids before the state is persisted.
            if (dataCollection.shouldAutoMaintainIDAttributes()) {
                dataCollection.updateIdAttributes(null, null);
            }
            // update persistent state
            PreConditions pc = PreConditionsStore.getPreConditions();
            pc.updatePersistableState(dataBundle.getDataCollection());

            // Validation runs on the collection after prefill, so it sees the appended losses and
            // the prefilled flags.
            runTransactionValidationAndCorrection(dataBundle, dataCollection);

        } catch (ServiceException e) {
            /*
             * 1.soap fault 2.other inner.
             */
            String serviceCallError = "";
            if (e.getSoapFault() != null) {
                serviceCallError = e.getSoapFault().getFaultString() + "\r\nSoap Fault XML: \r\n"
                        + DOMUtils.asString(e.getSoapFault().getDetail());
            } else {
                // Only the text before the first colon of the message is kept.
                serviceCallError = e.getMessage().split(":")[0];
            }
            LOGGER.severe(serviceCallError);

            // persist the web service error.
            persistResponseData(vendorResponseParser, serviceCallError);
            // User doesn't need to be notified.
        }

    }

    private void runTransactionValidationAndCorrection(ConnectorDataBundle dataBundle,
            APDataCollection dataCollection) throws APException {

        TransactionValidationReport tvr = runTransactionValidation(dataBundle);
        TransactionCorrectionReport tcr = runDataCorrections(dataBundle, tvr);

        ValidationResults[] validationResults = tvr.getResults();
        DataManager dataManager = dataBundle.getDataManager();
        APDataCollection apData = dataManager.getAPDataCollection();

        for (int ix = 0; ix < validationResults.length; ix++) {

            // Only results with errors are processed
            if (validationResults[ix].hasErrors()) {
                DataContainer dataContainer = validationResults[ix].getDataContainer();
                if (dataContainer instanceof AggregateDataContainer) {
                    AggregateDataContainer aggregateDataContainer =
                            (AggregateDataContainer) dataContainer;
                    Page thisPage = aggregateDataContainer.getPage();

                    // process Roster aggregates
                    if (thisPage.isRoster()) {

                        // mark the roster entries as not saved
                        int[] idArray = aggregateDataContainer.getSourceIdArray();
                        String rosterDataSource = thisPage.getDataSource();

                        // The data manager works against its current page, so the roster's page is
                        // set before its entries are marked.
                        dataManager.setPage(thisPage);
                        // Roster entries whose aggregate failed validation are flagged as not
                        // saved.
                        dataManager.setSavedAttribute(apData, rosterDataSource, idArray, false);
                    }
                }
            }
        }

        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            Connection connection = dra.getConnection(false);

            // A correction report is written only when at least one correction was applied.
            if (tcr != null && tcr.getNumberOfCorrectionsApplied() > 0) {
                TransactionCorrectionReportDBManager transactionCorrectionReportDBManager =
                        TransactionCorrectionReportDBManager.create();
                transactionCorrectionReportDBManager.persist(connection, dataCollection.getId(),
                        tcr);
            }

            MenuController menuController =
                    MenuController.getMenuController(dataManager.getControlData(), dra);
            // Marks the prefill page as visited in the menu, in the same transaction as the
            // correction report.
            menuController.setPageStatus("prefillLossHistory", 1, "visited");
            menuController.update();

            // The correction report and menu update commit together; a SQLException rolls both
            // back.
            dra.commit(this);
        } catch (SQLException e) {
            dra.rollback(this);
            ExceptionLogger.log(e, this.getClass(), "execute");
            throw APException.create(e);
        } finally {
            dra.closeDatabaseResources(this);
        }

        // The collection is flagged dirty so the prefilled changes get saved.
        dataCollection.setDirtyFlag(true);
    }

    /**
     * Run validations on the whole transaction.
     *
     * @param dataBundle the basic connector objects common to a call
     *
     * @return the transaction validation report for this transaction
     *
     * @throws APException on general errors
     */
    private TransactionValidationReport runTransactionValidation(ConnectorDataBundle dataBundle)
            throws APException {

        TransactionValidationReport tvr;

        DataManager dataManager = dataBundle.getDataManager();
        Page page = dataBundle.getPage();

        // Build the source for the validation engine
        APDataCollection dataCollection = dataBundle.getDataCollection();
        // Validation covers the page's whole owning transaction, not only the current page.
        TransactionDataContainer sourceDataContainer =
                new TransactionDataContainer(dataManager, dataCollection, page.getOwningTransaction());

        // Create a new transaction validation manager for this particular
        // transaction
        TransactionValidationManager tvm =
                new TransactionValidationManager(sourceDataContainer.getDataManager(),
                        sourceDataContainer.getDataSource());

        // Ask it to validate the entire transaction
        tvr = tvm.create(sourceDataContainer.getTransaction());

        // All done, reset the page in the data manager
        dataManager.setPage(page);

        return tvr;
    }

    /**
     * Run auto-corrections for the validation results.
     *
     * @param dataBundle the basic connector objects common to a call
     * @param tvr the transaction validation report
     *
     * @return the transaction correction report
     *
     * @throws APException on general errors
     */
    private TransactionCorrectionReport runDataCorrections(ConnectorDataBundle dataBundle,
            TransactionValidationReport tvr) throws APException {

        // The user's login id is recorded with the corrections
        DataManager dataManager = dataBundle.getDataManager();
        ISecurityProfile securityProfile = dataManager.getSecurityProfile();
        CorrectionOfficer correctionOfficer = new CorrectionOfficer(tvr.getSourceDataContainer(), null);
        // The corrections are recorded under the current user's login id.
        correctionOfficer.makeCorrections(tvr, securityProfile.getSubject().getLoginId());

        return correctionOfficer.getTransactionCorrectionReport();
    }

    /**
     * Check integration kits (established in the config) if data prefill is enabled.
     *
     * @param dataBundle the basic connector objects common to a call
     * @return <code>true</code> if prefill enabled otherwise <code>false</code>
     */
    public boolean shouldRunLossHistoryPrefill(ConnectorDataBundle dataBundle) {
        boolean canCallIntKit = false;

        // Check integration kit and debug flags.
        canCallIntKit = IntegrationKitFeature.isEnabled(LOSS_HISTORY_PREFILL_PREFIX);

        // The config log reports whether the prefill feature flag is on.
        LOGGER.config("LOSS_HISTORY_PREFILL.enable_integration_kits property is set to "
                + String.valueOf(canCallIntKit));

        APDataCollection dataCollection = dataBundle.getDataCollection();

        if (canCallIntKit) {
            /*
             * If current Work Item's LOB are not supported then Loss History prefill should not
             * execute.
             */
            String supportedLOBs = AppProperties.getAppProperties().getStringProperty(LOSS_HISTORY_SUPPORTED_LOBS);
            String workItemLOBCd = dataCollection.getLobCode().getCode();

            // This is a substring test on the raw property text, not a match against a parsed
            // list, so a LOB code contained in a longer listed code also passes.
            if (supportedLOBs.contains(workItemLOBCd)) {
                canCallIntKit = true;
            } else {
                canCallIntKit = false;
                LOGGER.config("Loss history data prefill is not supported for the work item LOB " + workItemLOBCd);
            }
        }

        /*
         * If all the Locations have been prefilled for the Work Item then Loss History prefill
         * should not execute.
         */
        if (canCallIntKit) {
            int numLocations = 0;
            int numLocationsPrefilled = 0;

            // Location is a relative path, so both counts look at the same level of the
            // collection.
            numLocations = dataCollection.getCount(XPATH_LOCATION);

            numLocationsPrefilled = dataCollection.getCount(XPATH_LOCATION + "[@" + DATAPREFILLED + "='true']");

            // With no Location elements both counts are 0, so they match and prefill is skipped;
            // prefill runs only when at least one Location lacks dataprefilled='true'.
            if (numLocationsPrefilled == numLocations) {
                LOGGER.info("Data prefill already run for all locations for work item:" + dataCollection.getId());
                canCallIntKit = false;
            }
        }

        return canCallIntKit;
    }


    private Response callLossHistoryDataVendor(APDataCollection apData)
            throws ServiceException, APException {
        org.w3c.dom.Document w3cRequestDoc = transformLOBToLossRunInqRq(apData);

        LossHistoryDataPrefillProvider lossHistoryProvider = new LossHistoryDataPrefillProvider();
        return lossHistoryProvider.getLossHistoryData(w3cRequestDoc, false,
                getAdditionalParams());
    }

    /**
     * Adds the losses not yet present on the related account to it and updates its loss summary.
     *
     * @param vendorResponseParser the parsed vendor response
     * @throws APException
     */
    private void upfillLossHistoryToAccount(VendorResponseParser vendorResponseParser)
            throws APException {

        Connection connection = null;
        DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
        try {
            // The account is read and persisted on the agent's connection, committed below.
            connection = dbResourceAgent.getConnection(false);

            // Retrieve the data collection from account
            APDOMDBManager domManager = new APDOMDBManager(connection);
            APDataCollection apDataAccount = domManager.get(getRelatedAccountId().intValue());

            // Get the existing loss aggregates.
            List<String> lossUniqueKeyList = getLossAggrKeysFromAccount(apDataAccount);

            Map<String, APDataCollection> parsedDataMap = vendorResponseParser.getLossesForAllLOBs();

            for (Iterator<Map.Entry<String, APDataCollection>> it = parsedDataMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, APDataCollection> entry = it.next();
                APDataCollection apDataWorkItem = entry.getValue();

                // Get the loss aggregates for each lob from workitem data
                // collection.
                XPathExpression<Element> lobLossesExpression = XPathExpression.get(".//Loss");

                // All Loss elements at any depth of each LOB's collection are considered.
                List<Element> lobLossesList = lobLossesExpression.evaluate(apDataWorkItem.getDocument());

                for (Element lobLoss : lobLossesList) {
                    // For each Loss, retrieve the unique key (policy number
                    // and claim number) and check whether the key is present
                    // in the list from Account.
                    String policyNumber = lobLoss.getChildTextNormalize("PolicyNumber");
                    // A Loss without an ItemIdInfo child has no claim number (null).
                    String claimNumber = lobLoss.getChild("ItemIdInfo") == null ? null : lobLoss.getChild("ItemIdInfo").getChildTextNormalize("InsurerId");
                    // Losses are matched on policy number plus claim number joined by a tilde,
                    // e.g. "P100" and "C7" give "P100~C7". This must stay in step with the key
                    // built in getLossAggrKeysFromAccount, or every loss will look new.
                    String lossKey = policyNumber + "~" + claimNumber;
                    if (!lossUniqueKeyList.contains(lossKey)) {
                        // If the unique loss key is not present in the existing
                        // list, then add it to the account.
                        new Aggregate(lobLoss.clone()).appendTo(apDataAccount, "", null);
                        lossUniqueKeyList.add(lossKey);
                    }
                }

            }

            // From account Data Collection, Create or update loss summary
            // information.
            IAccountLossSummaryManager lossSummaryManager = (IAccountLossSummaryManager) GenericFactory
                    .create("loss_history_integration.loss_summary_manager_classname", "");

            // The summary is rebuilt from the account collection after all new losses have been
            // added.
            lossSummaryManager.createOrUpdateLossSummaryInfo(apDataAccount);

            // Persist the DataCollection.
            domManager.persist(apDataAccount, workItem.getLastUpdatedBy().asString());

            // Commits the account changes only after the summary update and the persist both
            // succeed.
            connection.commit();

        } catch (XPathException ex) {
            throw new APException(ex);
        } catch (SQLException ex) {
            LOGGER.severe(ex.getMessage());
            throw new APException(ex);
        } finally {
            dbResourceAgent.closeDatabaseResources(this);
        }

    }

    /**
     * Returns loss history aggregate key consisting of policy number and claim number. Here expect
     * Policy number and Claim number combinantion will give unique loss aggregate element.
     * 
     * @param apData the account data collection
     * @return the keys of the losses on the account
     * @throws XPathException
     */
    private List<String> getLossAggrKeysFromAccount(APDataCollection apData)
            throws XPathException {

        List<String> lossAggregateKeysList = new ArrayList<>();

        // Get the loss aggregates from the account's data collection.
        XPathExpression<Element> lossAggrExpression = XPathExpression.get(".//Loss");
        List<Element> losses = lossAggrExpression.evaluate(apData.getDocument());

        // for each loss aggregate, get the unique key and save it.
        for (Element loss : losses) {
            String policyNumber = loss.getChildTextNormalize("PolicyNumber");
            // Same key format as upfillLossHistoryToAccount; both sides must build keys
            // identically for the duplicate check to work.
            String claimNumber = loss.getChild("ItemIdInfo") == null ? null : loss.getChild("ItemIdInfo").getChildTextNormalize("InsurerId");
            String key = policyNumber + "~" + claimNumber;
            lossAggregateKeysList.add(key);
        }

        return lossAggregateKeysList;
    }

    /*
     * Perform transform of commercial LOB to insruance service request. Following points should be
     * addressed, 1. Commersia LOB will have a data collection. So xpath for accessing a particular
     * element within a LOB should be changed 2. If there are many attributes to set from Commercial
     * lob to Insurance Service request , then try to externalize the parameters. So xslt can be
     * re-used.
     */
    private org.w3c.dom.Document transformLOBToLossRunInqRq(APDataCollection apData)
            throws APException {

        try {
            // Get the stylesheet to use for the transform.
            String fileName = "commlLinesLob_to_lossRunRequest.xslt";
            Templates templates = XSLTProcessor.getTemplates(fileName);

            // Transform the document.
            DOMResult domResult = XSLTProcessor.runTemplate(
                    XMLConverter.asW3CDocument(apData.getCurrentDocument()), templates);

            // The transform result node is wrapped in a standalone document for the provider call.
            return DOMUtils.createDocumentFrom(domResult.getNode());
        } catch (ServiceException | TransformerException cause) {
            throw new APException(cause);
        }
    }

    /*
     * Populate additional parameter. Based on requirement, populate additional parameters
     */
    private org.w3c.dom.Document getAdditionalParams() throws ServiceException, APException {
        /*
         * Account management flag, supported LOBs, work item id and related account id.
         */
        try {
            XMLWriter xmlWriter = new XMLWriter();
            xmlWriter.startElement("LossHistoryAddlParam");
            // These values are passed to the provider alongside the request; RelatedAccountId is
            // NULL_ACCOUNT_ID when there is no related account.
            xmlWriter.addElement("AccountManangementOn",
                    AccountManagementFeature.get().isOn() ? "true" : "false");
            xmlWriter.addElement("SupportedLOBs", AppProperties.getAppProperties()
                    .getStringProperty(LOSS_HISTORY_SUPPORTED_LOBS));
            xmlWriter.addElement("WorkItemId", workItem.getWorkItemId().asString());
            xmlWriter.addElement("RelatedAccountId", getRelatedAccountId().asString());
            xmlWriter.endElement();
            // The XML is encoded as UTF-8 and parsed back, so the declared encoding matches the
            // bytes.
            return DOMUtils
                    .parse(new ByteArrayInputStream(xmlWriter.getXML().getBytes("UTF-8")));
        } catch (IOException ex) {
            throw new APException(ex);
        }
    }

    public List<String> getLossHistoryVendorErrors() {
        List<String> errors = new ArrayList<>();

        // Always empty

        return errors;
    }

    /**
     * @param vendorResponseParser the vendor response hander
     * @param serviceCallError the web service call error, or null if none
     */
    private void persistResponseData(VendorResponseParser vendorResponseParser,
            String serviceCallError) throws APException {
        PreparedStatement pStmt = null;
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        try {
            // Create the id for the new row.
            IDCreator idCreator = new IDCreator(dra.getConnection(false));
            // The row id comes from the id generator named by RiaLossHistoryId, not from the
            // database.
            Id id = new Id(idCreator.createId(IDENTITY_COLUMN_LOSS_HISTORY_KEY_NAME).intValue());

            pStmt = dra.getPreparedStatement(INSERT_STATEMENT_RIA_LOSS_HISTORY);
            pStmt.setInt(1, id.intValue());
            pStmt.setLong(2, workItem.getWorkItemId().longValue());
            pStmt.setLong(3, getRelatedAccountId().intValue());
            pStmt.setString(4, vendorResponseParser.getResponseAsString());
            pStmt.setString(5, vendorResponseParser.getBusinessErrors());
            pStmt.setString(6, serviceCallError);
            pStmt.setInt(7, workItem.getLastUpdatedBy().intValue());
            pStmt.setTimestamp(8, new APDate().getTimestamp());
            pStmt.executeUpdate();

            // The insert commits on its own connection, independently of later steps.
            dra.getConnection(false).commit();
        } catch (SQLException sqlEx) {
            // Rolls back the insert when any statement fails.
            dra.rollback(this);
            ExceptionLogger.log(sqlEx, this.getClass(), "persistResponseData");
            throw new APException(sqlEx);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * Update the current work item with the pre-filled data.
     *
     * @param originalAPData the current AP Data Collection.
     * @param prefilledAPData the pre-fill changes to the APDC.
     */
    private void updateWorkItem(APDataCollection originalAPData, APDataCollection prefilledAPData)
            throws APException {

        // Put the ACORD response xml into the workitem
        if (prefilledAPData == null) {
            // No response collection for the work item's LOB means nothing is appended.
            return;
        }
        try {
            // Select the loss aggregates from the prefilled data
            List<Aggregate> aggregates =
                    prefilledAPData.selectNodes("CommlPolicy/Loss");

            // Now attach the result aggregate
            for (Aggregate aggregate : aggregates) {
                // Each aggregate is cloned before it is appended, so the prefill collection keeps
                // its own nodes.
                aggregate = (Aggregate) aggregate.clone();
                // The losses are placed under CommlPolicy of the work item's collection.
                aggregate.appendTo(originalAPData, "CommlPolicy", null);
            }
        } catch (XPathException ex) {
            throw new APException(ex);
        }
    }

    /**
     * Mark Locations has been prefilled
     *
     * @param dataCollection
     */
    private void markLocationsAsPrefilled(APDataCollection dataCollection) {

        int numLocations = dataCollection.getCount(XPATH_LOCATION);
        for (int i = 0; i < numLocations; i++) {
            String dataPrefilled =
                    dataCollection.getAttributeTextIfExists(XPATH_LOCATION, i, DATAPREFILLED);
            // Only Locations not already flagged "true" are written, so repeated runs leave
            // existing flags alone.
            if (!Boolean.TRUE.toString().equals(dataPrefilled)) {
                dataCollection.setAttributeText(XPATH_LOCATION, i, DATAPREFILLED,
                        Boolean.TRUE.toString());
            }
        }
    }

    /**
     * Return the Id associated with the related account (NULL_ACCOUNT_ID if there is no related
     * account)
     *
     * @return the account's work item Id
     */
    private Id getRelatedAccountId() {
        // Falls back to NULL_ACCOUNT_ID so callers can compare and persist an id without checking
        // for a missing account.
        return (relatedAccount != null ? relatedAccount.getWorkItemId()
                : ILOBWorkItem.NULL_ACCOUNT_ID);
    }

    /**
     * Process nested ACORD response XML. Errors occuring while doing so are rethrown as
     * APException.
     *
     */
    private static final class VendorResponseParser {

        private Map<String, APDataCollection> parsedAPData = new HashMap<>();

        private String responseAsString = null;

        private String businessErrors = null;

        /**
         * Extract various pieces of the response.
         *
         * @param responseDoc the service response
         */
        private void parseResponse(Document responseDoc) throws APException {
            try {
                // Save the full response
                Element rootElement = responseDoc.getRootElement();
                // The whole root element is kept as text for storage in the loss history row.
                responseAsString = XMLUtilities.elementAsString(rootElement);

                // If there are business errors then save them
                Element errorElement = rootElement.getChild("MsgStatus");
                // businessErrors stays null when the response has no MsgStatus child.
                if (errorElement != null) {
                    businessErrors = XMLUtilities.elementAsString(errorElement);
                }

                // Extract the nested ACORD XML
                List<Element> children = rootElement.getChildren("InsuranceSvcRq");
                for (Element child : children) {

                    // Get the PolicyQuoteInqRq
                    for (Element grandChild : child.getChildren()) {
                        // The element name is tested with contains, so any LOB-prefixed
                        // PolicyQuoteInqRq qualifies.
                        if (grandChild.getName().contains("PolicyQuoteInqRq")) {

                            // Create the document
                            String lobXML = XMLUtilities.elementAsString(grandChild);
                            InputStream is =
                                    new ByteArrayInputStream(lobXML.getBytes("UTF-8"));
                            Document lobDoc =
                                    XMLConverter.asJDOMDocument(DOMUtils.parse(is));

                            // create an APDataCollection
                            APDataCollection apData =
                                    new APDataCollection(grandChild.getName(), lobDoc);
                            // Collections are keyed by LOB code, so a later PolicyQuoteInqRq with
                            // the same LOB code replaces an earlier one.
                            parsedAPData.put(apData.getLobCode().getCode(), apData);

                        }
                    }
                }
            } catch (IllegalStateException ex) {
                throw new APException(ex);
            } catch (UnsupportedEncodingException ex) {
                // couldn't encode the XML (shouldn't happen)
                throw new APException(ex);
            } catch (ServiceException ex) {
                // couldn't parse the XML back into a document
                throw new APException(ex);
            }

        }

        /**
         * The full response XML
         *
         * @return the response XML
         */
        public String getResponseAsString() {
            return responseAsString;
        }

        /**
         * Return the resutls for a given lob
         *
         * @return the response APDataCollection
         */
        public APDataCollection getACORDXML(String lobCd) {
            // Returns null when the response held no collection for this LOB.
            return parsedAPData.get(lobCd);
        }

        /**
         * The business errors XML
         *
         * @return the business errors XML, or null if none
         */
        public String getBusinessErrors() {
            return businessErrors;
        }

        public Map<String, APDataCollection> getLossesForAllLOBs() {
            // The map is returned as is, not copied.
            return parsedAPData;
        }

    }
}
