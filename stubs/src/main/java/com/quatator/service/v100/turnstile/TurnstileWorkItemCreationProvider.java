// Stand-in for the host platform's com.quatator.service.v100.turnstile.TurnstileWorkItemCreationProvider: the service that makes work items from a recognised forms response.
package com.quatator.service.v100.turnstile;

import com.quatator.connect.conversion.shared.URLHandler;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.id.Id;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.v200.security.SecurityProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.model.WorkItemType;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFault;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.XMLOutputter;

/**
 * For each LOB asked for, makes a work item of the LOB's transaction from the response's
 * {@code *PolicyQuoteInqRq} of that LOB, and stores its snippet data (the pages of the response's forms of
 * that LOB, table snippet_data). With an account id the items join that account. A LOB without a known code or without a request in the response is
 * answered with a SOAP fault whose subcode is LobNotFound.
 */
public class TurnstileWorkItemCreationProvider {

    /**
     * @return {@code <WorkItemCreationResponse><ResponseEntry>LOBCd, accountid, workitemid, MsgStatus/MsgStatusCd,
     *         com.quatator.URL</ResponseEntry>...}
     */
    public Response process(String securityToken, org.w3c.dom.Document stagedResponse, List<String> lobs, String guid,
            String accountId) throws ServiceException {
        if (securityToken == null || securityToken.isEmpty()) {
            throw new ServiceException("No security token for the work item creation service");
        }
        Document staged = new DOMBuilder().build(stagedResponse);
        Map<String, Element> requests = new LinkedHashMap<>();
        for (String lob : lobs) {
            Element request = null;
            for (Element element : staged.getDescendants(Filters.element())) {
                LOBCode code = element.getName().endsWith("PolicyQuoteInqRq") ? LOBCode.forRootElement(element.getName()) : null;
                if (request == null && code != null && code.getCode().equals(lob)) {
                    request = element;
                }
            }
            Transaction transaction = findTransaction(lob);
            if (request == null || transaction == null) {
                throw lobNotFound(lob);
            }
            requests.put(transaction.getId(), request);
        }
        ISecurityProfile profile = signOn(securityToken);
        boolean withAccount = !accountId.isEmpty();
        Element root = new Element("WorkItemCreationResponse");
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection()) {
            connection.setAutoCommit(false);
            for (Map.Entry<String, Element> entry : requests.entrySet()) {
                Transaction transaction = TransactionDefinitionManager.getTransaction(entry.getKey());
                Element acord = new Element("ACORD").addContent(new Element("InsuranceSvcRq").addContent(entry.getValue().clone()));
                WorkItemCreateInfo info = new WorkItemCreateInfo(profile, transaction);
                info.setDataCollection(new APDataCollection(transaction.getTarget(), new Document(acord)));
                info.setUpload(true);
                WorkItem item = (WorkItem) WorkItemFactory.createWorkItemCreator(info).createWorkItem(new DatabaseResourceAgent(connection));
                if (withAccount) {
                    item.setRelatedAccountId(new Id(Integer.parseInt(accountId)));
                    WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE).persist(connection, item, profile);
                }
                storeSnippetData(connection, item.getWorkItemId().intValue(), staged, item.getLOB());
                root.addContent(entry(item.getLOB(), withAccount ? accountId : "", item.getWorkItemId().asString(),
                        "UploadServlet?ConversionGUID=" + guid + "&TRANSACTION_NAME=" + transaction.getId() + "&USERINFO=" + securityToken));
            }
            connection.commit();
            return new Response(new DOMOutputter().output(new Document(root)));
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * @return the profile of the user whose credentials the token carries (USERID, Base64 PASSWORD), checked by the
     *         sign-in directory
     */
    private static ISecurityProfile signOn(String token) throws ServiceException {
        try {
            Map<String, String> user = URLHandler.generateMapFromURLParameters(EncryptionHelper.get().decrypt(token));
            String password = new String(Base64.getDecoder().decode(user.get("PASSWORD")), StandardCharsets.UTF_8);
            new SecurityProvider().getSecurityProfile(user.get("USERID"), password, false);
            ISecurityProfileManager manager = SecurityProfileManager.get();
            return manager.buildProfile(manager.getSecurityProvider().getSubject(user.get("USERID")));
        } catch (SecurityException e) {
            throw new ServiceException(e);
        }
    }

    /** The first LOB (not account) transaction of the code, or null. */
    private static Transaction findTransaction(String lob) {
        for (Transaction transaction : TransactionDefinitionManager.getAllTransactions()) {
            if (transaction.getWorkItemType() == WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE && transaction.getLobCode() != null
                    && transaction.getLobCode().getCode().equals(lob)) {
                return transaction;
            }
        }
        return null;
    }

    private static Element entry(String lob, String accountId, String workItemId, String url) {
        return new Element("ResponseEntry").addContent(new Element("LOBCd").setText(lob))
                .addContent(new Element("accountid").setText(accountId))
                .addContent(new Element("workitemid").setText(workItemId))
                .addContent(new Element("MsgStatus").addContent(new Element("MsgStatusCd").setText("SuccessWithInfo")))
                .addContent(new Element("com.quatator.URL").setText(url));
    }

    /**
     * Stores the pages of the response's forms of the LOB: one pagesToProcess per file (name in lower
     * case, without .pdf, blanks as _), the first confidence score.
     */
    private static void storeSnippetData(Connection connection, int workItemId, Document staged, String lob) throws Exception {
        Map<String, String> pages = new LinkedHashMap<>();
        String score = null;
        for (Element form : staged.getDescendants(Filters.element("Form"))) {
            if (lob.equals(form.getChildTextTrim("LOBCd"))) {
                String file = form.getChildTextTrim("FileName").toLowerCase().replace(".pdf", "").replaceAll("\\s", "_");
                pages.merge(file, form.getChildTextTrim("Pages"), (a, b) -> a + "," + b);
                score = score == null ? form.getChildTextTrim("ConfidenceScore") : score;
            }
        }
        Element data = new Element("SnippetData");
        if (score != null) {
            data.addContent(new Element("snippet").addContent(new Element("confidencescore").setText(score)));
        }
        for (Map.Entry<String, String> page : pages.entrySet()) {
            data.addContent(new Element("pagesToProcess").setAttribute("fileName", page.getKey()).setText(page.getValue()));
        }
        try (PreparedStatement ps = connection.prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "MERGE INTO ${db_table_prefix}snippet_data (work_item_id, snippet_xml) KEY (work_item_id) VALUES (?,?)"))) {
            ps.setInt(1, workItemId);
            ps.setString(2, new XMLOutputter().outputString(data));
            ps.executeUpdate();
        }
    }

    /** A ServiceException carrying a SOAP 1.2 fault whose Subcode reads LobNotFound. */
    private static ServiceException lobNotFound(String lob) {
        try {
            SOAPFault fault = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage().getSOAPBody()
                    .addFault(SOAPConstants.SOAP_SENDER_FAULT, "LOB not found in the forms response: " + lob);
            fault.appendFaultSubcode(new QName("http://www.quatator.com/application/turnstile/", "LobNotFound", "ts"));
            org.w3c.dom.Element subcode = (org.w3c.dom.Element) fault.getElementsByTagNameNS("*", "Subcode").item(0);
            subcode.insertBefore(subcode.getOwnerDocument().createTextNode("ts:LobNotFound"), subcode.getFirstChild());
            return new ServiceException("LOB not found in the forms response: " + lob).setSoapFault(fault);
        } catch (javax.xml.soap.SOAPException e) {
            return new ServiceException(e);
        }
    }
}
