// Stand-in for the host platform's com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData: one upload request and the reply built for it.
package com.quatator.connect.conversion.distributed;

import com.quatator.connect.conversion.shared.APHMTLMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.connect.conversion.shared.XMLHelper;
import com.quatator.connect.security.AuthenticationException;
import com.quatator.connect.security.UserCredentials;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

/**
 * An upload conversion step: read from an ACORD request (or status reply) with its sign-on, request
 * id, import message and status messages ({@code MsgStatus/ExtendedStatus} with {@code TypeCd},
 * {@code SeverityCd}, {@code Step}); it then carries the profile, the reply, the portal URLs and the
 * HTML content that the import adds.
 */
public class AgencyConnectConversionStepData {

    private String inputStream;

    private Element importMessage;

    private final UserCredentials userCredentials;

    private ISecurityProfile securityProfile;

    private final AgencyConnectStatusMessageCollection statusMessages = new AgencyConnectStatusMessageCollection();

    private final List<APHMTLMessage> htmlContentList = new ArrayList<APHMTLMessage>();

    private String conversionGUID;

    private String outputStream;

    private String webAppLoginUrl;

    private String customData;

    /**
     * Reads the request.
     *
     * @throws APException when the stream is not XML
     */
    public AgencyConnectConversionStepData(InputStream stream) throws APException {
        setInputStream(stream);
        Document request;
        try {
            request = new SAXBuilder().build(new ByteArrayInputStream(inputStream.getBytes(StandardCharsets.UTF_8)));
        } catch (JDOMException | IOException e) {
            throw new APException("The upload request is not readable XML: " + e.getMessage(), e);
        }
        Element root = request.getRootElement();
        conversionGUID = text(root, "RqUID");
        String login = text(root, "CustLoginId");
        try {
            userCredentials = login == null ? new UserCredentials() : new UserCredentials(login, text(root, "Pswd"), "NONE", null);
        } catch (AuthenticationException e) {
            throw new APException(e);
        }
        for (Element status : root.getDescendants(Filters.element("ExtendedStatus"))) {
            statusMessages.add(status.getChildText("ExtendedStatusDesc"), Integer.parseInt(status.getAttributeValue("TypeCd", "-1")),
                    Integer.parseInt(status.getAttributeValue("SeverityCd", "-1")), status.getAttributeValue("Step"));
        }
        Element service = root.getChild("InsuranceSvcRq");
        if (service != null) {
            for (Element child : service.getChildren()) {
                if (!"RqUID".equals(child.getName()) && !"MsgStatus".equals(child.getName())) {
                    importMessage = child.clone();
                    break;
                }
            }
        }
    }

    private static String text(Element root, String name) {
        for (Element element : root.getDescendants(Filters.element(name))) {
            return element.getTextTrim();
        }
        return null;
    }

    /** @return a copy of the request's import message (the first element of InsuranceSvcRq after RqUID), or null */
    public Element getImportMessage() {
        return importMessage == null ? null : importMessage.clone();
    }

    public UserCredentials getUserCredentials() {
        return userCredentials;
    }

    public ISecurityProfile getSecurityProfile() {
        return securityProfile;
    }

    public void setSecurityProfile(ISecurityProfile securityProfile) {
        this.securityProfile = securityProfile;
    }

    public AgencyConnectStatusMessageCollection getStatusMessageCollections() {
        return statusMessages;
    }

    /** @return the name of the step, written with the status messages it adds */
    public String getStepName() {
        return "Import";
    }

    public String getInputStream() {
        return inputStream;
    }

    /** Keeps the request text; null drops it, so it is not echoed in the reply. */
    public void setInputStream(String inputStream) {
        this.inputStream = inputStream;
    }

    public void setInputStream(InputStream stream) throws APException {
        try {
            this.inputStream = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new APException(e);
        }
    }

    public String getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(String outputStream) {
        this.outputStream = outputStream;
    }

    public String getConversionGUID() {
        return conversionGUID;
    }

    public void setConversionGUID(String conversionGUID) {
        this.conversionGUID = conversionGUID;
    }

    public String getWebAppLoginUrl() {
        return webAppLoginUrl;
    }

    public void setWebAppLoginUrl(String webAppLoginUrl) {
        this.webAppLoginUrl = webAppLoginUrl;
    }

    /** The portal link for a user already signed on: nothing reads it here. */
    public void setWebAppExistingSessionUrl(String webAppExistingSessionUrl) {
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public List<APHMTLMessage> getHtmlContentList() {
        return htmlContentList;
    }

    /**
     * @return the status reply: {@code ACORD/InsuranceSvcRs} with the request id and a {@code MsgStatus}
     * (Error when an error message is present, else Success) holding the status messages
     */
    public Document buildDOM() {
        Element service = XMLHelper.addNode("InsuranceSvcRs", null);
        service.addContent(XMLHelper.addNode("RqUID", conversionGUID));
        Element status = XMLHelper.addNode("MsgStatus", null);
        boolean failed = !statusMessages.getMessages(-1, AgencyConnectStatusMessageCollection.ERROR).isEmpty();
        status.addContent(XMLHelper.addNode("MsgStatusCd", failed ? "Error" : "Success"));
        for (AgencyConnectStatusMessage message : statusMessages.getMsgCollection()) {
            Element extended = XMLHelper.addNode("ExtendedStatus", null);
            extended.setAttribute("TypeCd", String.valueOf(message.getType()));
            extended.setAttribute("SeverityCd", String.valueOf(message.getSeverity()));
            if (message.getStep() != null) {
                extended.setAttribute("Step", message.getStep());
            }
            extended.addContent(XMLHelper.addNode("ExtendedStatusDesc", message.getText()));
            status.addContent(extended);
        }
        service.addContent(status);
        Element root = XMLHelper.addNode("ACORD", null);
        root.addContent(service);
        return new Document(root);
    }
}
