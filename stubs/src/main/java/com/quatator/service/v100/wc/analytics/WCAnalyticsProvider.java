// Stand-in for the host platform's com.quatator.service.v100.wc.analytics.WCAnalyticsProvider: the client of the
// workers' comp analytics vendor. The vendor cannot be had: this stand-in scores the request's rate states and class
// codes from the data file named by setting valen.vendor_data, and answers with the vendor's reply (scores and a PDF
// report) or with a SOAP fault for a request it cannot score.
package com.quatator.service.v100.wc.analytics;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.MessageFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Calls the analytics vendor. The reply document holds an {@code AnalyticsResponse} element whose text is
 * {@code <ValenScoringResponseData>} (one {@code ValenAnalytics} per rate state, as escaped XML) followed by
 * {@code <ValenReportsResponseData>} (the vendor's PDF in base64 under {@code report}, as escaped XML).
 */
public class WCAnalyticsProvider {

    /**
     * Scores each rate state of the request.
     *
     * @param request the work item's XML
     * @param customParams extra vendor parameters (not used by the vendor)
     * @param policyType "New" or "Renewal"
     * @param policyId the policy reference
     * @throws ServiceException with the SOAP fault set when the request cannot be scored
     */
    public Response doAnalytics(Document request, Map<String, String> customParams, String policyType, String policyId)
            throws ServiceException {
        Properties data = loadData();
        try {
            Document scoring = newDocument();
            Element scoringRoot = (Element) scoring.appendChild(scoring.createElement("ValenScoringResponse"));
            List<String> errors = new ArrayList<String>();
            List<Element> states = descendants(request.getDocumentElement(), "WorkCompRateState");
            if (states.isEmpty()) {
                errors.add(data.getProperty("fault.noRateState"));
            }
            for (Element state : states) {
                scoreState(state, policyId, data, scoring, scoringRoot, errors);
            }
            if (!errors.isEmpty()) {
                throw fault(data.getProperty("fault.string"), errors);
            }
            Document report = newDocument();
            Element reportRoot = (Element) report.appendChild(report.createElement("ValenReportsResponse"));
            add(report, reportRoot, "report", java.util.Base64.getMimeEncoder().encodeToString(pdf(scoringRoot, policyType, policyId, data)));

            Document reply = newDocument();
            Element root = (Element) reply.appendChild(reply.createElement("AnalyticsResult"));
            Document inner = newDocument();
            Element wrapper = (Element) inner.appendChild(inner.createElement("AnalyticsResponse"));
            add(inner, wrapper, "ValenScoringResponseData", asString(scoring.getDocumentElement()));
            add(inner, wrapper, "ValenReportsResponseData", asString(report.getDocumentElement()));
            String text = asString(wrapper);
            add(reply, root, "AnalyticsResponse", text.substring("<AnalyticsResponse>".length(), text.length() - "</AnalyticsResponse>".length()));
            return new Response(reply);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Analytics vendor call failed: " + e, e);
        }
    }

    private static void scoreState(Element state, String policyId, Properties data, Document doc, Element parent, List<String> errors) {
        String stateCd = childText(state, "StateProvCd");
        List<Element> classes = descendants(state, "WorkCompRateClass");
        if (classes.isEmpty()) {
            errors.add(MessageFormat.format(data.getProperty("fault.noClass"), stateCd));
            return;
        }
        int n = classes.size();
        String[] codes = new String[n];
        String[][] entries = new String[n][];
        double[] payroll = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            codes[i] = childText(classes.get(i), "RatingClassificationCd");
            String entry = data.getProperty("class." + codes[i]);
            if (entry == null) {
                errors.add(MessageFormat.format(data.getProperty("fault.unknownClass"), stateCd, codes[i]));
                continue;
            }
            entries[i] = entry.split("\\|");
            String exposure = childText(classes.get(i), "Exposure");
            payroll[i] = exposure.isEmpty() ? 0 : Double.parseDouble(exposure);
            total += payroll[i];
        }
        if (!errors.isEmpty()) {
            return;
        }
        double[] share = new double[n];
        double hazard = 0;
        int governing = 0;
        for (int i = 0; i < n; i++) {
            share[i] = total > 0 ? payroll[i] / total : 1.0 / n;
            hazard += share[i] * Double.parseDouble(entries[i][0]);
            if (share[i] > share[governing]) {
                governing = i;
            }
        }
        Element analytics = add(doc, parent, "ValenAnalytics", null);
        add(doc, analytics, "StateProvCd", stateCd);
        add(doc, analytics, "ReportID", policyId + "-" + stateCd);
        add(doc, analytics, "ReportDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        int riskScore = bin(hazard);
        Element risk = score(doc, analytics, "RiskScore", riskScore, data.getProperty(band("risk", riskScore)), stateCd);
        add(doc, risk, "PredictionValue", format(hazard * 2));
        int misScore = bin(1 - share[governing]);
        Element mis = score(doc, analytics, "Misclassified", misScore, data.getProperty(band("misclassified", misScore)), stateCd);
        for (int i = 0; i < n; i++) {
            explanation(doc, risk, entries[i][2], share[i] * (Double.parseDouble(entries[i][0]) - 0.5) * 10);
            explanation(doc, mis, entries[i][2], i == governing ? -share[i] : share[i]);
        }
        for (int i = 0; i < n; i++) {
            Element audit = add(doc, analytics, "AuditResults", null);
            add(doc, audit, "RatingClassificationCd", codes[i]);
            add(doc, audit, "Description", entries[i][2]);
            add(doc, audit, "PercentOfObservations", entries[i][1]);
            add(doc, audit, "Governing", i == governing ? "1" : "0");
            if (i == governing) {
                add(doc, audit, "TotalClassPayroll", String.valueOf(Math.round(payroll[i])));
                add(doc, audit, "PercentOfTotalPayroll", format(share[i] * 100));
            } else {
                add(doc, audit, "PercentOfPayroll", format(share[i]));
            }
        }
    }

    private static Element score(Document doc, Element parent, String name, int score, String interpretation, String stateCd) {
        Element element = add(doc, parent, name, null);
        add(doc, element, "Interpretation", MessageFormat.format(interpretation, stateCd, score));
        add(doc, element, "LowerBoundValue", format((score - 1) / 10.0));
        add(doc, element, "UpperBoundValue", format(score / 10.0));
        add(doc, element, "Score", String.valueOf(score));
        return element;
    }

    private static void explanation(Document doc, Element parent, String category, double value) {
        Element explanation = add(doc, parent, "PAExplanation", null);
        add(doc, explanation, "Category", category);
        add(doc, explanation, "Value", format(value));
    }

    /** @return the 1-10 bin of a value between 0 and 1 */
    private static int bin(double value) {
        return Math.max(1, Math.min(10, (int) Math.ceil(value * 10)));
    }

    private static String band(String prefix, int score) {
        return prefix + (score <= 3 ? ".low" : score <= 7 ? ".medium" : ".high");
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The vendor's own PDF report: one line per rate state. */
    private static byte[] pdf(Element scoring, String policyType, String policyId, Properties data) throws Exception {
        PDDocument pdf = new PDDocument();
        try {
            PDPage page = new PDPage();
            pdf.addPage(page);
            PDPageContentStream content = new PDPageContentStream(pdf, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA_BOLD, 14);
            content.moveTextPositionByAmount(50, 740);
            content.drawString(data.getProperty("report.title"));
            content.setFont(PDType1Font.HELVETICA, 10);
            content.moveTextPositionByAmount(0, -24);
            content.drawString(MessageFormat.format(data.getProperty("report.policy"), policyId, policyType));
            for (Element analytics : descendants(scoring, "ValenAnalytics")) {
                content.moveTextPositionByAmount(0, -18);
                content.drawString(MessageFormat.format(data.getProperty("report.state"), childText(analytics, "StateProvCd"),
                        childText(descendants(analytics, "RiskScore").get(0), "Score"),
                        childText(descendants(analytics, "Misclassified").get(0), "Score")));
            }
            content.endText();
            content.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        } finally {
            pdf.close();
        }
    }

    /** A SOAP 1.2 fault whose detail holds ValenResponse/response/errors/error/description. */
    private static ServiceException fault(String faultString, List<String> errors) throws Exception {
        SOAPMessage message = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
        SOAPFault fault = message.getSOAPBody().addFault(SOAPConstants.SOAP_SENDER_FAULT, faultString, Locale.US);
        Detail detail = fault.addDetail();
        detail.setPrefix("soap");
        SOAPElement errorsElement = detail.addChildElement("ValenResponse").addChildElement("response").addChildElement("errors");
        for (String error : errors) {
            errorsElement.addChildElement("error").addChildElement("description").addTextNode(error);
        }
        return new ServiceException(faultString).setSoapFault(fault);
    }

    private static Properties loadData() throws ServiceException {
        String name = AppProperties.getAppProperties().getStringProperty("valen.vendor_data");
        Properties data = new Properties();
        try (InputStream in = name == null ? null : WCAnalyticsProvider.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new ServiceException("Analytics vendor data not found: valen.vendor_data=" + name);
            }
            data.load(in);
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        }
        return data;
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element add(Document doc, Element parent, String name, String text) {
        Element element = doc.createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static List<Element> descendants(Element from, String name) {
        List<Element> found = new ArrayList<Element>();
        for (Node node = from.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if (local.equals(name)) {
                    found.add((Element) node);
                } else {
                    found.addAll(descendants((Element) node, name));
                }
            }
        }
        return found;
    }

    private static String childText(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            if (node instanceof Element && local.equals(name)) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }

    private static String asString(Element element) throws Exception {
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }
}
