// Stand-in for the host platform's com.quatator.service.v100.turnstile.TurnstileUploadProvider: the client of the forms-recognition gateway (an outside server).
package com.quatator.service.v100.turnstile;

import com.quatator.fileattachment.IAttachment;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends forms to the gateway. The gateway cannot be had: this stand-in reads the files and acknowledges
 * the request with its id, status "success" when every file is a PDF, else "error" naming the first
 * file that is not. The recognition result comes back later through the staging SOAP callback.
 */
public class TurnstileUploadProvider {

    private static final byte[] PDF_MAGIC = "%PDF".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return the acknowledgement: UploadFormsResponse with requestid, status, message
     */
    public Response uploadForms(String guid, List<IAttachment> attachments, String securityToken) throws ServiceException {
        if (securityToken == null || securityToken.isEmpty()) {
            throw new ServiceException("No security token for the forms gateway");
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) doc.appendChild(doc.createElement("UploadFormsResponse"));
            root.appendChild(doc.createElement("requestid")).setTextContent(guid);
            Element status = (Element) root.appendChild(doc.createElement("status"));
            Element message = (Element) root.appendChild(doc.createElement("message"));
            String rejected = null;
            for (IAttachment attachment : attachments) {
                byte[] content;
                try (InputStream in = attachment.getInputStream()) {
                    content = in.readAllBytes();
                }
                if (rejected == null && (content.length < PDF_MAGIC.length
                        || !Arrays.equals(Arrays.copyOf(content, PDF_MAGIC.length), PDF_MAGIC))) {
                    rejected = attachment.getName();
                }
            }
            status.setTextContent(rejected == null ? "success" : "error");
            message.setTextContent(rejected == null ? attachments.size() + " form file(s) accepted"
                    : "Not a PDF file: " + rejected);
            return new Response(doc);
        } catch (ParserConfigurationException | IOException e) {
            throw new ServiceException(e);
        }
    }
}
