// Stand-in for the carrier's policy system (an outside server): keeps what it is sent in its own tables
// (ps_submission, ps_attachment) and answers from it and from the rules file named by setting policy_system_rules.
package com.quatator.service.v100.job;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.fileattachment.IAttachment;
import com.quatator.service.ServiceException;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The policy system: evaluates, rates and stores submissions, keeps their policy images, statuses and
 * attachments. Rules, premium rates and number prefixes come from the rules file.
 */
public final class PolicySystem {

    private PolicySystem() {
    }

    /** One finding of the rules file on a request: severity, context, text. */
    static List<String[]> evaluate(Document request) throws ServiceException {
        List<String[]> messages = new ArrayList<String[]>();
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList rules = rules().getElementsByTagName("Rule");
            for (int i = 0; i < rules.getLength(); i++) {
                Element rule = (Element) rules.item(i);
                boolean found = !((String) xpath.evaluate("normalize-space(" + rule.getAttribute("path") + ")", request,
                    XPathConstants.STRING)).isEmpty();
                if (found == "present".equals(rule.getAttribute("when"))) {
                    messages.add(new String[] {rule.getAttribute("severity"), rule.getAttribute("context"), rule.getTextContent().trim()});
                }
            }
            return messages;
        } catch (Exception e) {
            throw new ServiceException("Policy system could not evaluate the request", e);
        }
    }

    /** @return base premium plus each rate's expression value times its factor, on the request's data */
    static BigDecimal premium(Document request) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element premium = (Element) rules().getElementsByTagName("Premium").item(0);
        BigDecimal total = new BigDecimal(premium.getAttribute("base"));
        NodeList rates = premium.getElementsByTagName("Rate");
        for (int i = 0; i < rates.getLength(); i++) {
            Element rate = (Element) rates.item(i);
            Double value = (Double) xpath.evaluate(rate.getAttribute("expr"), request, XPathConstants.NUMBER);
            if (!value.isNaN()) {
                total = total.add(BigDecimal.valueOf(value).multiply(new BigDecimal(rate.getAttribute("times"))));
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    static Element rules() throws Exception {
        String name = AppProperties.getAppProperties().getStringProperty("policy_system_rules", "policy-system.xml");
        try (InputStream in = PolicySystem.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Rules file " + name + " is not on the class path");
            }
            return newBuilder().parse(in).getDocumentElement();
        }
    }

    static Document newDocument() throws Exception {
        return newBuilder().newDocument();
    }

    private static javax.xml.parsers.DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /** @return the first element (document order) whose local name contains the text, or ends with it */
    static Element find(Node node, String text, boolean endsWith) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String name = child.getLocalName() == null ? child.getNodeName() : child.getLocalName();
                if (endsWith ? name.endsWith(text) : name.contains(text)) {
                    return (Element) child;
                }
                Element found = find(child, text, endsWith);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets the text of the child path under the element, making the children that are missing. */
    static void setChildText(Element parent, String text, String... path) {
        Element current = parent;
        for (String step : path) {
            Element next = null;
            for (Node child = current.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && step.equals(child.getLocalName() == null ? child.getNodeName() : child.getLocalName())) {
                    next = (Element) child;
                    break;
                }
            }
            if (next == null) {
                next = current.getOwnerDocument().createElementNS(current.getNamespaceURI(), step);
                current.appendChild(next);
            }
            current = next;
        }
        current.setTextContent(text);
    }

    static String text(Node node) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    static Document parse(String xml) throws Exception {
        return newBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
    }

    /** @return the stored submission number whose policy number the image carries, or a new one */
    static String[] numbersFor(Connection connection, String policyNumber) throws Exception {
        if (policyNumber != null && !policyNumber.isEmpty()) {
            try (PreparedStatement ps = connection.prepareStatement(sql(
                    "SELECT submission_number FROM ${db_table_prefix}ps_submission WHERE policy_number=?"))) {
                ps.setString(1, policyNumber);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new String[] {rs.getString(1), policyNumber};
                    }
                }
            }
        }
        Element numbers = (Element) rules().getElementsByTagName("Numbers").item(0);
        int next = new IDCreator(connection).createId("psSubmission").intValue();
        return new String[] {numbers.getAttribute("submission") + next, numbers.getAttribute("policy") + next};
    }

    static void store(String submissionNumber, String productCode, String accountNumber, String producerCode,
            String policyNumber, BigDecimal premium, String status, String image) throws Exception {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(sql("MERGE INTO ${db_table_prefix}ps_submission"
                    + " (submission_number, product_code, account_number, producer_code, policy_number, premium, status,"
                    + " status_date, policy_image) KEY (submission_number) VALUES (?,?,?,?,?,?,?,?,?)"))) {
            ps.setString(1, submissionNumber);
            ps.setString(2, productCode);
            ps.setString(3, accountNumber);
            ps.setString(4, producerCode);
            ps.setString(5, policyNumber);
            ps.setBigDecimal(6, premium);
            ps.setString(7, status);
            ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            ps.setString(9, image);
            ps.executeUpdate();
        }
    }

    /** @return the stored policy image of the submission */
    static Document image(String submissionNumber) throws ServiceException {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(sql(
                    "SELECT policy_image FROM ${db_table_prefix}ps_submission WHERE submission_number=?"))) {
            ps.setString(1, submissionNumber);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ServiceException("error: unknown submission number " + submissionNumber + ".");
                }
                return parse(rs.getString(1));
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    static void changeStatus(String submissionNumber, String status, Calendar effective) throws ServiceException {
        update(submissionNumber, "UPDATE ${db_table_prefix}ps_submission SET status=?, status_date=? WHERE submission_number=?",
            status, new Timestamp(effective.getTimeInMillis()));
    }

    public static void saveAttachments(String submissionNumber, List<IAttachment> attachments) throws ServiceException {
        image(submissionNumber);
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(sql("INSERT INTO ${db_table_prefix}ps_attachment"
                    + " (submission_number, file_name, document_type, content_type, author, date_modified, content)"
                    + " VALUES (?,?,?,?,?,?,?)"))) {
            for (IAttachment attachment : attachments) {
                ps.setString(1, submissionNumber);
                ps.setString(2, attachment.getName());
                ps.setString(3, attachment.getDocumentType());
                ps.setString(4, attachment.getContentType());
                ps.setString(5, attachment.getAuthor());
                ps.setTimestamp(6, attachment.getDateModified() == null ? null
                    : new Timestamp(attachment.getDateModified().getTimeInMillis()));
                ps.setBinaryStream(7, attachment.getInputStream() == null ? new ByteArrayInputStream(new byte[0])
                    : attachment.getInputStream());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static void update(String submissionNumber, String statement, String value, Timestamp time) throws ServiceException {
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection();
                PreparedStatement ps = connection.prepareStatement(sql(statement))) {
            ps.setString(1, value);
            ps.setTimestamp(2, time);
            ps.setString(3, submissionNumber);
            if (ps.executeUpdate() == 0) {
                throw new ServiceException("error: unknown submission number " + submissionNumber + ".");
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static String sql(String statement) {
        return DatabaseAgent.databaseNormalizeSQLStatement(statement);
    }
}
