// Stand-in for the host platform's page context (no platform class of this name): puts in place what the platform has
// when it calls a plug-in on a work item (the stored work item, its data, PreConditions, DataManager, the user) and runs the
// HostExample sub-commands connector, list, correct, view and tdp.
package com.quatator.host;

import com.quatator.connector.impl.ConnectorManager;
import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.data.corrections.CorrectiveActionAudit;
import com.quatator.data.corrections.IDataValueCorrector;
import com.quatator.data.corrections.TransactionCorrectionReport;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.view.IView;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.html.elements.SelectListElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.id.Id;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.model.impl.Subject;
import com.quatator.security.model.impl.UserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.builtin.PortalSecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.builtin.XMLTransactionDefinitionProvider;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.util.HashMap;

/** The platform's side of the option list, correction, view, page and connector hooks. */
public final class HostLists {

    private HostLists() {
    }

    /** Reads an XML file. */
    public static Element readXml(String file) throws Exception {
        return new SAXBuilder().build(new File(file)).getRootElement().detach();
    }

    /** A work item's data from an XML file (named after its root element). */
    public static APDataCollection readData(String file) throws Exception {
        Element root = readXml(file);
        return new APDataCollection(root.getName(), new Document(root));
    }

    /**
     * The signed-in user: login id from the setting host_user (default hostexample); a user of the sign-in directory
     * gets the profile the application's profile manager builds (groups, licences, roles), any other a plain one.
     */
    public static ISecurityProfile profile() {
        PortalSecurityProfile profile = new PortalSecurityProfile();
        String login = AppProperties.getAppProperties().getStringProperty("host_user", "hostexample");
        try {
            com.quatator.security.profile.ISecurityProfileManager manager =
                    com.quatator.security.profile.impl.SecurityProfileManager.get();
            com.quatator.security.model.ISubject subject = manager.getSecurityProvider().getSubject(login);
            if (subject != null) {
                return manager.buildProfile(subject);
            }
        } catch (Exception e) {
            System.out.println("Not a user of the sign-in directory (" + e + "): " + login);
        }
        profile.setSubject(new Subject(new UserPrincipal(new Id(1), login), new HashMap<Object, Object>()));
        return profile;
    }

    /** The transaction of the data: the first whose target is the root element and whose LOB is the data's, else by target. */
    public static Transaction transactionFor(APDataCollection data) {
        Transaction byTarget = null;
        for (Transaction transaction : TransactionDefinitionManager.getAllTransactions()) {
            if (transaction.getTarget().equals(data.getRootElement().getName())) {
                if (data.getLobCode() != null && data.getLobCode().equals(transaction.getLobCode())) {
                    return transaction;
                }
                byTarget = byTarget == null ? transaction : byTarget;
            }
        }
        return byTarget;
    }

    /**
     * Puts the request context in place: PreConditions on the data (with the named field values of {@code fields}:
     * {@code <field id="..">value</field>} children) bound to the thread, and a DataManager on the control data.
     */
    public static DataManager context(APDataCollection data, Element fields, IWorkItem workItem, Transaction transaction,
            ISecurityProfile profile) {
        ControlData controlData = new ControlData();
        controlData.put("DEFAULT_DATA_COLLECTION", data.getName());
        controlData.put("DATABASE_CONNECTION_TYPE", 1);
        if (workItem != null) {
            controlData.put("WORKITEMID", workItem.getWorkItemId().intValue());
            controlData.setWorkItem(workItem);
        }
        if (transaction != null) {
            controlData.put("TRANSACTION_NAME", transaction.getId());
            controlData.setTransaction(transaction);
        }
        PreConditions pc = new PreConditions(data);
        pc.setControlData(controlData);
        pc.setSecurityProfile(profile);
        if (fields != null) {
            for (Element field : fields.getChildren("field")) {
                pc.setFieldValue(field.getAttributeValue("id"), field.getText());
            }
        }
        PreConditionsStore.setPreConditions(pc);
        DataManager dataManager = new DataManager(null, controlData, null, null);
        dataManager.getDataCollectionProcessor().setAPDataCollection(data);
        controlData.put("DATAMANAGER", dataManager);
        return dataManager;
    }

    private static String print(Element element) {
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }

    /** {@code connector <class> <workitem.xml | work item id> [<custom-params.xml>] [<status>]}: see WorkItemHost.connector. */
    public static void connector(ConnectorManager connector, String[] files) throws Exception {
        WorkItemHost.connector(connector, files);
    }

    /**
     * {@code list <class> <config.xml> [<workitem.xml>]}: config is {@code <list target=".."><field id>v</field>
     * <option value>text</option></list>}; the options, if any, are the list the builder updates.
     */
    public static OptionList list(ICustomListBuilder builder, String[] files) throws Exception {
        Element config = readXml(files[0]);
        APDataCollection data = files.length > 1 ? readData(files[1]) : new APDataCollection("ACORD", new Document(new Element("ACORD")));
        DataManager dataManager = context(data, config, null, null, profile());
        OptionList existing = null;
        for (Element option : config.getChildren("option")) {
            existing = existing == null ? new OptionList() : existing;
            existing.add(new OptionEntry(option.getAttributeValue("value"), option.getTextTrim()));
        }
        OptionList.Key key = new OptionList.Key("custom", builder.getClass().getName(), config.getAttributeValue("target"));
        OptionList list = builder.generate(dataManager, key, existing);
        System.out.println("List " + key + ": " + (list == null ? "none" : list.size() + " entries"));
        if (list != null) {
            for (OptionEntry entry : list) {
                System.out.println("  " + entry);
            }
            System.out.println("Default value: " + builder.getDefaultValue(dataManager, key, list));
        }
        return list;
    }

    /**
     * {@code correct <class> <correction.xml> <workitem.xml>}: correction.xml is {@code <correct field="path" ids="0,0"
     * optionListReferenceTag=".."><correction correctorClass minWordMatchPct optionListReferenceTag?/><field id>v</field></correct>}.
     */
    public static String correct(IDataValueCorrector corrector, String[] files) throws Exception {
        Element config = readXml(files[0]);
        APDataCollection data = readData(files[1]);
        Transaction transaction = transactionFor(data);
        DataManager dataManager = context(data, config, null, transaction, profile());
        String path = config.getAttributeValue("field");
        String[] ids = config.getAttributeValue("ids", "0").split(",");
        int[] idArray = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            idArray[i] = Integer.parseInt(ids[i].trim());
        }
        SelectListElement field = new SelectListElement(path, config.getAttributeValue("optionListReferenceTag"));
        field.setControlData(dataManager.getControlData());
        CorrectionElement correction = new CorrectionElement(field, config.getChild("correction"));
        AggregateDataContainer section = new AggregateDataContainer(null, dataManager, data, idArray);
        TransactionCorrectionReport report = new TransactionCorrectionReport(null);
        String before = data.getFieldValue(path, idArray, "");
        boolean corrected = corrector.correctDataValue(path, path, before, section, correction, null,
                new TransactionDataContainer(dataManager, data, transaction), null, report);
        String after = data.getFieldValue(path, idArray, "");
        System.out.println("Value before: " + before);
        System.out.println("Corrected: " + corrected);
        System.out.println("Value after: " + after);
        for (CorrectiveActionAudit audit : report.getAudits()) {
            System.out.println("Correction: " + audit);
        }
        return after;
    }

    /**
     * {@code view <class> <views.xml> <workitem.xml>}: initialises the class with each {@code <view>} of the file that names
     * it (else with the first view) and reads it for each WorkCompRateState of the data, then for a state without one.
     */
    public static void view(IView plugin, String[] files) throws Exception {
        java.util.List<Element> definitions = new java.util.ArrayList<>();
        for (Element candidate : readXml(files[0]).getChildren("view")) {
            if (plugin.getClass().getName().equals(candidate.getAttributeValue("class"))) {
                definitions.add(candidate);
            }
        }
        if (definitions.isEmpty()) {
            definitions.add(readXml(files[0]).getChildren("view").get(0));
        }
        APDataCollection data = readData(files[1]);
        int states = data.getCount("WorkCompLineBusiness.WorkCompRateState");
        for (Element definition : definitions) {
            IView view = definition == definitions.get(0) ? plugin : plugin.getClass().getDeclaredConstructor().newInstance();
            view.init(definition.clone());
            System.out.println("View " + definition.getAttributeValue("id") + ":");
            for (int i = 0; i <= states; i++) {
                String state = i < states ? data.getFieldValue("WorkCompLineBusiness.WorkCompRateState.StateProvCd", i, "") : "ZZ";
                String path = "WorkCompLineBusiness.WorkCompRateState[StateProvCd='" + state + "']";
                System.out.println("  " + state + ": " + view.read(data, null, "(none)", path));
            }
        }
    }

    /**
     * {@code tdp <class> <page.xml> <workitem.xml>}: the provider (for the data's LOB) is asked its interest in the page,
     * then alters it; prints the interest and the page.
     */
    public static Element tdp(XMLTransactionDefinitionProvider provider, String[] files) throws Exception {
        Element pageXml = readXml(files[0]);
        APDataCollection data = readData(files[1]);
        Transaction transaction = transactionFor(data);
        provider.setLob(data.getLobCode() != null ? data.getLobCode().getCode() : null);
        context(data, null, null, transaction, profile());
        PreConditions pc = PreConditionsStore.getPreConditions();
        Page page = new Page(pageXml, transaction);
        int interest = provider.interestLevelInPage(new CompoundKey(transaction != null ? transaction.getId() : "", page.getId()), pc);
        provider.alterPage(page, pc);
        System.out.println("Interest in page " + page.getId() + ": " + interest);
        System.out.println(print(page.getPageMetaData()));
        return page.getPageMetaData();
    }
}
