// Stand-in for the host platform's com.quatator.service.v100.commllines.LossHistoryDataPrefillProvider: the loss-run
// vendor, a server that cannot be had. It answers from the policies of the request and the losses listed in the data
// file named by setting loss_history_integration.data_file (one <Loss> per claim, with its PolicyNumber and LOBCd).
package com.quatator.service.v100.commllines;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.utils.AppProperties;
import com.quatator.ws.soap.SOAPFaultCode;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.DOMBuilder;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;

public class LossHistoryDataPrefillProvider {

    /**
     * @param request {@code <LossRunInqRq>} with one {@code <Policy><PolicyNumber/></Policy>} per policy to report on
     * @param flag not used by the stand-in
     * @param additionalParams {@code <LossHistoryAddlParam>} (work item, account, supported LOBs); not used
     * @return {@code <LossRunInqRs>}: an {@code InsuranceSvcRq} with one {@code <LOBCd>PolicyQuoteInqRq} per LOB of the
     *         losses found, each with {@code CommlPolicy/LOBCd} and the losses, and a {@code MsgStatus} naming the
     *         requested policies that have no losses on file
     * @throws ServiceException a SOAP Sender fault when the request names no policy
     */
    public Response getLossHistoryData(org.w3c.dom.Document request, boolean flag, org.w3c.dom.Document additionalParams)
            throws ServiceException {
        Element rq = new DOMBuilder().build(request).getRootElement();
        if (rq.getChildren("Policy").isEmpty()) {
            throw new ServiceException(SOAPFaultCode.Sender, "Loss run request " + rq.getName() + " names no Policy");
        }
        String file = AppProperties.getAppProperties().getStringProperty("loss_history_integration.data_file",
                "loss-history-data.xml");
        Element data;
        try (InputStream is = LossHistoryDataPrefillProvider.class.getClassLoader().getResourceAsStream(file)) {
            if (is == null) {
                throw new ServiceException("Loss history data file not found: " + file);
            }
            data = new SAXBuilder().build(is).getRootElement();
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        Element rs = new Element("LossRunInqRs");
        Element svc = new Element("InsuranceSvcRq");
        Map<String, Element> byLob = new LinkedHashMap<String, Element>();
        Element status = new Element("MsgStatus");
        for (Element policy : rq.getChildren("Policy")) {
            String number = policy.getChildTextTrim("PolicyNumber");
            boolean found = false;
            for (Element loss : data.getChildren("Loss")) {
                if (loss.getChildTextTrim("PolicyNumber").equals(number)) {
                    found = true;
                    String lob = loss.getChildTextTrim("LOBCd");
                    Element commlPolicy = byLob.get(lob);
                    if (commlPolicy == null) {
                        commlPolicy = new Element("CommlPolicy").addContent(new Element("LOBCd").setText(lob));
                        svc.addContent(new Element(lob + "PolicyQuoteInqRq").addContent(commlPolicy));
                        byLob.put(lob, commlPolicy);
                    }
                    commlPolicy.addContent(loss.clone());
                }
            }
            if (!found) {
                status.addContent(new Element("PolicyNotFound").setText(number));
            }
        }
        if (status.getContentSize() > 0) {
            rs.addContent(status);
        }
        rs.addContent(svc);
        try {
            return new Response(new DOMOutputter().output(new Document(rs)));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
