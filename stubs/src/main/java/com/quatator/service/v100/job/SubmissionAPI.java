// Stand-in for the host platform's com.quatator.service.v100.job.SubmissionAPI: the policy system's evaluate/rate/submit call.
package com.quatator.service.v100.job;

import com.quatator.database.DatabaseAgent;
import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.service.v100.product.ProductCode;
import com.quatator.service.xslt.XSLTProcessor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends a policy request to the policy system stand-in. The reply is
 * {@code <processResponse><parameter>[<JobNumber/>]<Messages/>[policy image]</parameter></processResponse>}:
 * evaluate gives the rules' messages only; rate and submit refuse (a ServiceException) when a rule
 * finds an error, otherwise they store the image (in the ACORD namespace) with a submission number, policy
 * number and premium.
 */
public class SubmissionAPI {

    /** The kinds of call. */
    public enum Type {
        evaluate, rate, submit
    }

    /** Calls are made for the user (the stand-in does not check it). */
    public SubmissionAPI(User user) {
    }

    public Response process(Type type, Document policyRequest, String accountNumber, ProductCode productCode,
            String producerCode) throws ServiceException {
        Document request = XSLTProcessor.removeNameSpace(policyRequest);
        List<String[]> findings = PolicySystem.evaluate(request);
        StringBuilder errors = new StringBuilder();
        try {
            Document reply = PolicySystem.newDocument();
            Element parameter = reply.createElement("parameter");
            reply.appendChild(reply.createElement("processResponse")).appendChild(parameter);
            Element messages = reply.createElement("Messages");
            for (String[] finding : findings) {
                Element message = (Element) messages.appendChild(reply.createElement("Message"));
                message.appendChild(reply.createElement("MessageSeverity")).setTextContent(finding[0]);
                message.appendChild(reply.createElement("MessageText")).setTextContent(finding[2]);
                message.appendChild(reply.createElement("ValidationContext")).setTextContent(finding[1]);
                if ("error".equalsIgnoreCase(finding[0])) {
                    errors.append("error: ").append(finding[2]).append(' ');
                }
            }
            if (type != Type.evaluate) {
                if (errors.length() > 0) {
                    throw new ServiceException(type + " refused by the policy system: " + errors.toString().trim());
                }
                Element image = (Element) reply.importNode(XSLTProcessor.addACORDNameSpace(request).getDocumentElement(), true);
                Element policy = PolicySystem.find(image, "Policy", true);
                Element policyNumber = policy == null ? null : PolicySystem.find(policy, "PolicyNumber", true);
                String[] numbers;
                BigDecimal premium = PolicySystem.premium(request);
                try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection()) {
                    numbers = PolicySystem.numbersFor(connection, policyNumber == null ? null : policyNumber.getTextContent().trim());
                }
                Element lineBusiness = PolicySystem.find(image, "LineBusiness", false);
                if (lineBusiness != null) {
                    PolicySystem.setChildText(lineBusiness, premium.toPlainString(), "CurrentTermAmt", "Amt");
                }
                if (policy != null) {
                    PolicySystem.setChildText(policy, numbers[1], "PolicyNumber");
                }
                PolicySystem.store(numbers[0], String.valueOf(productCode), accountNumber, producerCode, numbers[1], premium,
                    type == Type.submit ? "SUBMIT" : "QUOTE", PolicySystem.text(image));
                parameter.appendChild(reply.createElement("JobNumber")).setTextContent(numbers[0]);
                parameter.appendChild(messages);
                parameter.appendChild(image);
            } else {
                parameter.appendChild(messages);
            }
            return new Response(reply);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
