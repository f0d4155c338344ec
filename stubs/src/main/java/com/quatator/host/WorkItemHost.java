// Stand-in for the host platform's side of the work item hooks (HostExample connector and command): stores a work
// item as the portal does, runs a connector or a work list command on it as the platform would and prints the result.
package com.quatator.host;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.Outcome;
import com.quatator.connector.Result;
import com.quatator.connector.impl.ConnectorManager;
import com.quatator.connector.impl.ConnectorProcessor;
import com.quatator.connector.model.CustomConnector;
import com.quatator.data.DataManager;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.pagebuilder.Page;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.servlets.base.APCommand;
import com.quatator.servlets.base.WorkItemCommand;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.validation.IPageDataValidator;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.workitem.command.BaseCommandImpl;
import com.quatator.workitem.command.Command;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;


/**
 * The platform's calls of the work item hooks (user and transaction as in HostLists; the page is the transaction's
 * last). System properties: {@code account} (related account id; the account goes in the control data as RELATEDACCOUNT), {@code attachments}
 * (files the user attached to the work item, comma list).
 */
public final class WorkItemHost {

    private WorkItemHost() {
    }

    /**
     * {@code connector <class> <workitem.xml | stored work item id> [<custom-params.xml>] [<status on success>]}:
     * stores the XML as a new work item (or opens the stored one), runs the connector (execute, postProcess) with
     * the page command, saves the work item and its data as the portal does after a page submit (with the status
     * when the outcome is CONDITIONS_MET) and prints the outcome, the messages and the work item.
     */
    public static void connector(ConnectorManager connector, String[] args) throws Exception {
        ConnectorDataBundle bundle = open(connector, args);
        IWorkItem item = bundle.getControlData().getWorkItem();
        ISecurityProfile profile = bundle.getDataManager().getSecurityProfile();
        Outcome outcome = connector.process(bundle);
        System.out.println("Outcome: " + outcome);
        for (Result result : connector.getMessageMap().getResults()) {
            System.out.println("Message: " + result);
        }
        DatabaseResourceAgent dra = new DatabaseResourceAgent(WorkItemHost.class);
        try {
            Connection connection = dra.getConnection(false);
            if (args.length > 2 && outcome == Outcome.CONDITIONS_MET) {
                item.setWorkItemStatus(WorkItemFactory.createWorkItemStatusManager().get(args[2]));
            }
            manager().persist(connection, item, profile);
            new APDOMDBManager(connection).persist(bundle.getDataCollection(), profile.getSubject().getLoginId(), 1);
            dra.commit(WorkItemHost.class);
        } finally {
            dra.closeDatabaseResources(WorkItemHost.class);
        }
        print(item.getWorkItemId(), profile);
    }

    /**
     * {@code validate <class> <workitem.xml | stored work item id> <custom-params.xml>}: the page validator (a
     * connector set up as {@code connector} sets it up) verifies the item's page; prints the report's results.
     */
    public static void validate(ConnectorManager connector, String[] args) throws Exception {
        ConnectorDataBundle bundle = open(connector, args);
        TransactionValidationReport report = new TransactionValidationReport(null);
        ((IPageDataValidator) connector).verify(new PageDataContainer(bundle.getPage(), bundle.getDataManager(),
            bundle.getDataCollection()), bundle.getDataCollection(), bundle.getDataManager(), report);
        System.out.println("Validation results: " + report.getAllValidationTextMessages().length);
        for (String message : report.getAllValidationTextMessages()) {
            System.out.println("Validation result: " + message);
        }
    }

    /** {@code delete <work item id>}: deletes the item through the manager of its type; prints what is left. */
    public static void delete(String id) throws Exception {
        ISecurityProfile profile = HostLists.profile();
        DatabaseResourceAgent dra = new DatabaseResourceAgent(WorkItemHost.class);
        try {
            Connection connection = dra.getConnection(false);
            IWorkItem item = manager().read(connection, new Id(Integer.parseInt(id)), profile);
            WorkItemFactory.createWorkItemManager(item.getWorkItemType()).delete(connection, item, profile);
            dra.commit(WorkItemHost.class);
        } finally {
            dra.closeDatabaseResources(WorkItemHost.class);
        }
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "SELECT (SELECT COUNT(*) FROM ${db_table_prefix}work_item WHERE work_item_id=?), (SELECT COUNT(*)"
                        + " FROM ${db_table_prefix}external_relation WHERE internal_id=?)"))) {
            ps.setInt(1, Integer.parseInt(id));
            ps.setInt(2, Integer.parseInt(id));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                System.out.println("Work item " + id + " deleted; rows left: work_item " + rs.getInt(1)
                    + ", external_relation " + rs.getInt(2));
            }
        }
    }

    /**
     * Stores the XML as a new work item (or opens the stored one), relates it to the account of system property
     * {@code account}, and sets the connector up on the transaction's last page with the custom parameters.
     */
    private static ConnectorDataBundle open(ConnectorManager connector, String[] args) throws Exception {
        ISecurityProfile profile = HostLists.profile();
        IWorkItem item;
        APDataCollection data;
        Transaction transaction;
        IWorkItem relatedAccount = null;
        DatabaseResourceAgent dra = new DatabaseResourceAgent(WorkItemHost.class);
        try {
            Connection connection = dra.getConnection(false);
            if (args[0].matches("\\d+")) {
                item = manager().read(connection, new Id(Integer.parseInt(args[0])), profile);
                data = new APDOMDBManager(connection).get(item.getWorkItemId().intValue());
                transaction = TransactionDefinitionManager.getTransaction(item.getTransactionId());
            } else {
                data = HostLists.readData(args[0]);
                transaction = HostLists.transactionFor(data);
                WorkItemCreateInfo info = new WorkItemCreateInfo(profile, transaction);
                info.setDataCollection(data);
                info.setCommitFlag(true);
                item = WorkItemFactory.createWorkItemCreator(info).createWorkItem(dra);
                System.out.println("Work item " + item.getWorkItemId() + " stored (transaction " + transaction.getId() + ")");
            }
            if (System.getProperty("account") != null) {
                ((WorkItem) item).setRelatedAccountId(new Id(Integer.parseInt(System.getProperty("account"))));
                manager().persist(connection, item, profile);
                relatedAccount = WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE).read(connection,
                    new Id(Integer.parseInt(System.getProperty("account"))), profile);
            }
            attach(connection, item.getWorkItemId().intValue());
            dra.commit(WorkItemHost.class);
        } finally {
            dra.closeDatabaseResources(WorkItemHost.class);
        }
        DataManager dataManager = HostLists.context(data, null, item, transaction, profile);
        if (relatedAccount != null) {
            dataManager.getControlData().put("RELATEDACCOUNT", relatedAccount);
        }
        Page[] pages = transaction.getAllPages();
        Page page = pages.length == 0 ? null : pages[pages.length - 1];
        dataManager.setPage(page);
        APCommand command = new APCommand();
        command.setSecurityProfile(profile);
        command.setVerificationReport(new TransactionValidationReport(null));
        connector.init(new CustomConnector(connector.getClass().getName(), args.length > 1 ? HostLists.readXml(args[1]) : null),
            new ConnectorProcessor());
        return new ConnectorDataBundle(dataManager, page, command);
    }

    /**
     * {@code command <class> <work item id> [open mode]}: a WorkItemCommand launches the item; a work list
     * action (BaseCommandImpl) runs on a request with parameter WORKITEMID. Prints the result and the item(s).
     */
    public static void command(Object plugin, String[] args) throws Exception {
        ISecurityProfile profile = HostLists.profile();
        Id id = new Id(Integer.parseInt(args[0]));
        if (plugin instanceof WorkItemCommand) {
            WorkItemCommand command = (WorkItemCommand) plugin;
            command.setSecurityProfile(profile);
            System.out.println("Launch URL: " + command.launchWorkItem(id, WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE,
                args.length > 1 ? args[1] : "edit"));
        } else {
            Map<String, Object> attributes = new HashMap<String, Object>();
            Command command = ((BaseCommandImpl) plugin).execute(new Command(
                request(args[0], attributes, profile), WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE));
            System.out.println("Next page: " + command.getNextPage());
            System.out.println("Result: " + attributes.get("ResultJSONString"));
            Matcher copy = Pattern.compile("newWorkItemId\":\"(\\d+)").matcher(String.valueOf(attributes.get("ResultJSONString")));
            if (copy.find() && !copy.group(1).equals(args[0])) {
                print(new Id(Integer.parseInt(copy.group(1))), profile);
            }
        }
        print(id, profile);
    }

    /** A request with parameter WORKITEMID, attributes set into the map, and a session holding the profile. */
    private static HttpServletRequest request(String workItemId, Map<String, Object> attributes, ISecurityProfile profile) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(WorkItemHost.class.getClassLoader(),
            new Class<?>[] {HttpSession.class}, (proxy, method, a) -> "getAttribute".equals(method.getName())
                && SecurityProfileManager.PROFILE_ATTRIBUTE.equals(a[0]) ? profile : null);
        return (HttpServletRequest) Proxy.newProxyInstance(WorkItemHost.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, a) -> {
                switch (method.getName()) {
                    case "getParameter":
                        return "WORKITEMID".equals(a[0]) ? workItemId : null;
                    case "setAttribute":
                        attributes.put((String) a[0], a[1]);
                        return null;
                    case "getSession":
                        return session;
                    default:
                        return null;
                }
            });
    }

    private static IWorkItemManager manager() {
        return WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
    }

    /** Stores the files of system property attachments as the work item's attachments (table fileAttachment). */
    private static void attach(Connection connection, int workItemId) throws Exception {
        String files = System.getProperty("attachments");
        if (files == null || files.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "INSERT INTO ${db_table_prefix}fileAttachment (work_item_id, fileName, documentType, last_update_by,"
                    + " last_update, fileImage) VALUES (?,?,?,?,?,?)"))) {
            for (String name : files.split(",")) {
                File file = new File(name.trim());
                try (FileInputStream in = new FileInputStream(file)) {
                    ps.setInt(1, workItemId);
                    ps.setString(2, file.getName());
                    ps.setString(3, "SUPPORTING_DOCUMENT");
                    ps.setString(4, HostLists.profile().getSubject().getLoginId());
                    ps.setTimestamp(5, new Timestamp(file.lastModified()));
                    ps.setBinaryStream(6, in, file.length());
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Prints the stored work item, its data and what the policy system holds for its external id. */
    static void print(Id id, ISecurityProfile profile) throws Exception {
        DatabaseResourceAgent dra = new DatabaseResourceAgent(WorkItemHost.class);
        try {
            Connection connection = dra.getConnection(true);
            WorkItem item = (WorkItem) manager().read(connection, id, profile);
            Object externalId = item.getPropertyValue("EXTERNAL_ID");
            System.out.println("Work item " + id + ": status=" + item.getWorkItemStatus() + " premium=" + item.getPremium()
                + " policyNumber=" + item.getPolicyNumber() + " externalId=" + externalId);
            try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "SELECT status, premium, (SELECT COUNT(*) FROM ${db_table_prefix}ps_attachment a WHERE"
                        + " a.submission_number=s.submission_number) FROM ${db_table_prefix}ps_submission s WHERE submission_number=?"))) {
                ps.setString(1, String.valueOf(externalId));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        System.out.println("Policy system " + externalId + ": status=" + rs.getString(1) + " premium="
                            + rs.getBigDecimal(2) + " attachments=" + rs.getInt(3));
                    }
                }
            }
            APDataCollection data = new APDOMDBManager(connection).get(id.intValue());
            System.out.println(data == null ? "(no data)" : data.getXMLDocument());
        } finally {
            dra.closeDatabaseResources(WorkItemHost.class);
        }
    }
}
