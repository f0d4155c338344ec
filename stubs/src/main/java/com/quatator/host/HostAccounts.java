// Stand-in for the host platform's account pages (no platform class of this name): runs HostExample account, the
// account manager operations as the portal calls them (create, save, deactivate, remove, read, merge, move).
package com.quatator.host;

import com.quatator.account.impl.AccountManager;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * {@code account <op> ...}, through the manager that WorkItemFactory gives for the account work item type:
 * {@code create <account.xml>} (new account saved), {@code persist <id> <changes.xml>} (the user's edits saved: {@code
 * <changes><field id="path">value</field><delete id="path"/></changes>}; the stored data is the previous image), {@code deactivate <id>}, {@code remove <id>} (soft delete), {@code read <id>},
 * {@code merge <sourceId> <targetId>}, {@code move <sourceId> <targetId> <workItemId>...}.
 */
public final class HostAccounts {

    private HostAccounts() {
    }

    public static void account(String[] args) throws Exception {
        AccountManager accounts = (AccountManager) WorkItemFactory.createWorkItemManager(WorkItemType.ACCOUNT_WORK_ITEM_TYPE);
        ISecurityProfile profile = HostLists.profile();
        String login = profile.getSubject().getLoginId();
        DatabaseResourceAgent dra = new DatabaseResourceAgent(HostAccounts.class);
        try {
            Connection connection = dra.getConnection(false);
            Id id = args.length > 1 && args[1].matches("\\d+") ? new Id(Integer.parseInt(args[1])) : null;
            IWorkItem account = id == null ? null : accounts.read(connection, id, profile);
            APDataCollection data = id == null ? null : new APDOMDBManager(connection).get(id.intValue());
            switch (args[0]) {
                case "create":
                    data = HostLists.readData(args[1]);
                    WorkItemCreateInfo info = new WorkItemCreateInfo(profile, TransactionDefinitionManager.getTransaction("account"));
                    info.setDataCollection(data);
                    info.setCommitFlag(true);
                    account = WorkItemFactory.createWorkItemCreator(info).createWorkItem(dra);
                    break;
                case "persist":
                    data.setDocument(data.getCurrentDocument().clone(), 1, false);
                    for (Element change : HostLists.readXml(args[2]).getChildren()) {
                        if ("delete".equals(change.getName())) {
                            data.deleteElement(change.getAttributeValue("id"));
                        } else {
                            data.setFieldValue(change.getAttributeValue("id"), change.getText());
                        }
                    }
                    account.setDataCollection(data);
                    accounts.persist(connection, account, profile);
                    new APDOMDBManager(connection).persist(data, login);
                    break;
                case "deactivate":
                    account.setDataCollection(data);
                    account.setWorkItemStatus(WorkItemFactory.createWorkItemStatusManager().get("INACTIVE"));
                    accounts.persist(connection, account, profile);
                    break;
                case "remove":
                    accounts.softDelete(connection, account, profile);
                    break;
                case "read":
                    break;
                case "merge":
                    account = accounts.mergeAccount(dra, id, new Id(Integer.parseInt(args[2])), profile);
                    data = account.getDataCollection();
                    break;
                case "move":
                    Set<Id> items = new LinkedHashSet<Id>();
                    for (int i = 3; i < args.length; i++) {
                        items.add(new Id(Integer.parseInt(args[i])));
                    }
                    account = accounts.moveWorkItems(dra, id, new Id(Integer.parseInt(args[2])), items, profile);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown account operation: " + args[0]);
            }
            dra.commit(HostAccounts.class);
            print(connection, account, data);
        } catch (Exception e) {
            dra.rollback(HostAccounts.class);
            throw e;
        } finally {
            dra.closeDatabaseResources(HostAccounts.class);
        }
    }

    /** Prints the account, its 'A' relation, its work items, the policy system's copy and the last request it got. */
    static void print(Connection connection, IWorkItem account, APDataCollection data) throws Exception {
        int id = account.getWorkItemId().intValue();
        System.out.println("Account " + id + " (" + account.getEntityName() + "), status "
                + (account.getWorkItemStatus() == null ? null : account.getWorkItemStatus().getMnemomic()));
        String external = query(connection, "SELECT external_id FROM ${db_table_prefix}external_relation WHERE relation_type='A' AND internal_id=?", id);
        System.out.println("external id on the account: " + ((com.quatator.workitem.impl.WorkItem) account).getPropertyValue("EXTERNAL_ID")
                + "; external_relation 'A': " + external);
        System.out.println("Work items of the account: "
                + query(connection, "SELECT GROUP_CONCAT(work_item_id) FROM ${db_table_prefix}work_item WHERE related_account_id=?", id));
        if (external != null) {
            try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                    "SELECT status, last_request FROM ${db_table_prefix}ext_account WHERE external_id=?"))) {
                ps.setString(1, external);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        System.out.println("Policy system: account " + external + " " + rs.getString(1) + "; last request: " + rs.getString(2));
                    }
                }
            }
        }
        if (data != null && data.getCurrentDocument() != null) {
            System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(data.getCurrentDocument()));
        }
    }

    private static String query(Connection connection, String sql, int id) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(sql))) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
