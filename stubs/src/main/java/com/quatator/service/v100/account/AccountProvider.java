// Stand-in for the host platform's com.quatator.service.v100.account.AccountProvider: the client of the policy and
// account system. That system cannot be had; this stand-in keeps the accounts it is sent (table ext_account), gives a
// new account and its contacts/locations external ids, and answers reads, merges, transfers, removals and the risk
// check from what it holds. Its first holdings come from the data file named by setting account_provider.data_file.
package com.quatator.service.v100.account;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.utils.AppProperties;

import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.DOMBuilder;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.XMLOutputter;

public class AccountProvider {

    private static final String ID = "ExternalSystemId";

    private static String seededUrl;

    public AccountProvider(User user) {
    }

    /** Adds the account for the user group; answers the stored account with its new external ids. */
    public Response addAccount(org.w3c.dom.Document account, String userGroupId) throws ServiceException {
        return addAccount(account);
    }

    public Response addAccount(org.w3c.dom.Document account) throws ServiceException {
        try (Connection c = connect()) {
            Element root = plain(account);
            String externalId = "ACC-" + new IDCreator(c).createId("ext_account");
            setId(root, externalId);
            assignIds(c, root);
            store(c, externalId, root, account, "ACTIVE", true);
            return answer(root);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Applies an update (action attributes mark the changed parts); answers the stored account. */
    public Response updateAccount(org.w3c.dom.Document account) throws ServiceException {
        try (Connection c = connect()) {
            Element root = plain(account);
            String externalId = idOf(root);
            load(c, externalId);
            assignIds(c, root);
            store(c, externalId, root, account, "ACTIVE", false);
            return answer(root);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public Response getAccount(String externalAccountId) throws ServiceException {
        try (Connection c = connect()) {
            return answer(load(c, externalAccountId));
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public Response removeAccount(String externalAccountId) throws ServiceException {
        try (Connection c = connect()) {
            load(c, externalAccountId);
            status(c, externalAccountId, "REMOVED");
            return new Response(externalAccountId);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Moves the policies to the other account. */
    public Response transferPolicies(List<String> policyIds, String fromAccountId, String toAccountId)
            throws ServiceException {
        try (Connection c = connect()) {
            load(c, fromAccountId);
            load(c, toAccountId);
            for (String policyId : policyIds) {
                try (PreparedStatement ps = c.prepareStatement(sql(
                        "MERGE INTO ${db_table_prefix}ext_policy (policy_id, account_external_id) KEY (policy_id) VALUES (?,?)"))) {
                    ps.setString(1, policyId);
                    ps.setString(2, toAccountId);
                    ps.executeUpdate();
                }
            }
            return new Response(toAccountId);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Merges the source into the target: contacts and locations the target lacks join it, policies move. */
    public Response mergeAccounts(String fromAccountId, String toAccountId) throws ServiceException {
        try (Connection c = connect()) {
            Element from = load(c, fromAccountId);
            Element to = load(c, toAccountId);
            List<String> known = new ArrayList<String>();
            for (Element party : to.getChildren("MiscParty")) {
                known.add(party.getChild("ItemIdInfo") == null ? "" : party.getChild("ItemIdInfo").getChildText(ID));
            }
            for (Element party : from.getChildren("MiscParty")) {
                Element info = party.getChild("ItemIdInfo");
                if (info == null || !known.contains(info.getChildText(ID))) {
                    Element copy = party.clone();
                    copy.getChildren("MiscPartyInfo").removeIf(i -> "AccountHolder".equals(i.getChildText("MiscPartyRoleCd")));
                    append(to, copy);
                }
            }
            for (Element location : from.getChildren("Location")) {
                append(to, location.clone());
            }
            try (PreparedStatement ps = c.prepareStatement(sql(
                    "UPDATE ${db_table_prefix}ext_policy SET account_external_id=? WHERE account_external_id=?"))) {
                ps.setString(1, toAccountId);
                ps.setString(2, fromAccountId);
                ps.executeUpdate();
            }
            store(c, toAccountId, to, null, "ACTIVE", false);
            status(c, fromAccountId, "MERGED");
            return answer(to);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** @return true when the account holds a policy of the product written by another producer */
    public boolean isRiskReserved(String externalAccountId, String producerCode, ProductCode productCode)
            throws ServiceException {
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement(sql("SELECT COUNT(*) FROM ${db_table_prefix}ext_policy"
                        + " WHERE account_external_id=? AND product_code=? AND producer_code<>?"))) {
            ps.setString(1, externalAccountId);
            ps.setString(2, productCode.name());
            ps.setString(3, producerCode);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private static Connection connect() throws Exception {
        Connection c = DatabaseAgent.getDatabaseInstance().getConnection();
        c.setAutoCommit(true);
        String url = AppProperties.getAppProperties().getStringProperty("db_url");
        synchronized (AccountProvider.class) {
            if (!String.valueOf(url).equals(seededUrl)) {
                seed(c);
                seededUrl = String.valueOf(url);
            }
        }
        return c;
    }

    /** Loads the data file's accounts and policies that are not held yet. */
    private static void seed(Connection c) throws Exception {
        String file = AppProperties.getAppProperties().getStringProperty("account_provider.data_file",
                "policy-system-accounts.xml");
        try (InputStream is = AccountProvider.class.getClassLoader().getResourceAsStream(file)) {
            if (is == null) {
                return;
            }
            Element data = new SAXBuilder().build(is).getRootElement();
            for (Element account : data.getChildren("Account")) {
                String id = idOf(account);
                if (find(c, id) == null) {
                    store(c, id, account.clone(), null, "ACTIVE", true);
                }
            }
            for (Element policy : data.getChildren("Policy")) {
                try (PreparedStatement ps = c.prepareStatement(sql("MERGE INTO ${db_table_prefix}ext_policy"
                        + " (policy_id, account_external_id, producer_code, product_code) KEY (policy_id) VALUES (?,?,?,?)"))) {
                    ps.setString(1, policy.getAttributeValue("id"));
                    ps.setString(2, policy.getAttributeValue("account"));
                    ps.setString(3, policy.getAttributeValue("producer"));
                    ps.setString(4, policy.getAttributeValue("product"));
                    ps.executeUpdate();
                }
            }
        }
    }

    private static String sql(String text) {
        return DatabaseAgent.databaseNormalizeSQLStatement(text);
    }

    /** @return the document's root, without namespaces and without the action marks */
    private static Element plain(org.w3c.dom.Document document) {
        Element root = new DOMBuilder().build(document).getRootElement().detach();
        strip(root);
        return root;
    }

    /** Takes off namespaces and the action marks; elements marked DELETE go. */
    private static void strip(Element element) {
        element.setNamespace(Namespace.NO_NAMESPACE);
        element.getChildren().removeIf(child -> "DELETE".equals(child.getAttributeValue("action")));
        element.removeAttribute("action");
        for (Attribute attribute : new ArrayList<Attribute>(element.getAttributes())) {
            if (attribute.getNamespace() != Namespace.NO_NAMESPACE) {
                element.removeAttribute(attribute);
            }
        }
        new ArrayList<Namespace>(element.getAdditionalNamespaces()).forEach(element::removeNamespaceDeclaration);
        for (Element child : element.getChildren()) {
            strip(child);
        }
    }

    private static String idOf(Element account) throws ServiceException {
        Element info = account.getChild("ItemIdInfo");
        String id = info == null ? null : info.getChildTextTrim(ID);
        if (id == null || id.isEmpty()) {
            throw new ServiceException("The account carries no ItemIdInfo/ExternalSystemId");
        }
        return id;
    }

    private static void setId(Element owner, String id) {
        Element info = owner.getChild("ItemIdInfo");
        if (info == null) {
            info = new Element("ItemIdInfo");
            owner.addContent(0, info);
        }
        Element idElement = info.getChild(ID);
        if (idElement == null) {
            idElement = new Element(ID);
            info.addContent(idElement);
        }
        idElement.setText(id);
    }

    /** Gives contacts and locations without an external id one of their own. */
    private static void assignIds(Connection c, Element root) throws Exception {
        for (Element party : root.getChildren("MiscParty")) {
            if (party.getChild("ItemIdInfo") == null || party.getChild("ItemIdInfo").getChildTextTrim(ID) == null) {
                setId(party, "CNT-" + new IDCreator(c).createId("ext_contact"));
            }
        }
        for (Element location : root.getChildren("Location")) {
            if (location.getChild("ItemIdInfo") == null || location.getChild("ItemIdInfo").getChildTextTrim(ID) == null) {
                setId(location, "LOC-" + new IDCreator(c).createId("ext_location"));
            }
        }
    }

    private static void append(Element root, Element child) {
        List<Element> same = root.getChildren(child.getName());
        int at = same.isEmpty() ? root.getContentSize() : root.indexOf(same.get(same.size() - 1)) + 1;
        root.addContent(at, child);
    }

    private static void store(Connection c, String id, Element account, org.w3c.dom.Document request, String status,
            boolean insert) throws Exception {
        XMLOutputter out = new XMLOutputter();
        String sql = insert
                ? "INSERT INTO ${db_table_prefix}ext_account (account_xml, last_request, status, external_id) VALUES (?,?,?,?)"
                : "UPDATE ${db_table_prefix}ext_account SET account_xml=?, last_request=COALESCE(?, last_request), status=? WHERE external_id=?";
        try (PreparedStatement ps = c.prepareStatement(sql(sql))) {
            ps.setString(1, out.outputString(account));
            ps.setString(2, request == null ? null : out.outputString(new DOMBuilder().build(request)));
            ps.setString(3, status);
            ps.setString(4, id);
            ps.executeUpdate();
        }
    }

    private static void status(Connection c, String id, String status) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql("UPDATE ${db_table_prefix}ext_account SET status=? WHERE external_id=?"))) {
            ps.setString(1, status);
            ps.setString(2, id);
            ps.executeUpdate();
        }
    }

    private static Element find(Connection c, String id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql(
                "SELECT account_xml FROM ${db_table_prefix}ext_account WHERE external_id=? AND status='ACTIVE'"))) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new SAXBuilder().build(new StringReader(rs.getString(1))).getRootElement().detach() : null;
            }
        }
    }

    private static Element load(Connection c, String id) throws Exception {
        Element account = find(c, id);
        if (account == null) {
            throw new ServiceException("No active account with external id " + id);
        }
        return account;
    }

    private static Response answer(Element account) throws Exception {
        return new Response(new DOMOutputter().output(new Document(account.clone())));
    }

    private static ServiceException failure(Exception e) {
        return e instanceof ServiceException ? (ServiceException) e : new ServiceException(e);
    }
}
