// Stand-in for the host platform's com.quatator.service.v100.ca.CADataPrefillProvider: the commercial-auto prefill
// vendor, a server that cannot be had. This stand-in adds to the work item the vehicles garaged at the locations it is
// sent, as listed (by postal code) in the data file named by setting ca_prefill.vehicles_file.
package com.quatator.service.v100.ca;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.service.security.User;
import com.quatator.utils.AppProperties;

import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.DOMBuilder;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;

public class CADataPrefillProvider {

    public CADataPrefillProvider(User user) {
    }

    /** @return the work item document with CommlAutoLineBusiness.CommlRateState.CommlVeh[@LocationRef] added */
    public Response doDataPrefill(org.w3c.dom.Document request, boolean includeVehicles, Object options)
            throws ServiceException {
        String file = AppProperties.getAppProperties().getStringProperty("ca_prefill.vehicles_file", "ca-prefill-vehicles.xml");
        try (InputStream is = CADataPrefillProvider.class.getClassLoader().getResourceAsStream(file)) {
            if (is == null) {
                throw new ServiceException("Prefill data file not found: " + file);
            }
            Element vehicles = new SAXBuilder().build(is).getRootElement();
            Document document = new DOMBuilder().build(request);
            Element root = document.getRootElement();
            Namespace ns = root.getNamespace();
            for (Element location : root.getChildren("Location", ns)) {
                Element addr = location.getChild("Addr", ns);
                String postalCode = addr == null ? null : addr.getChildTextTrim("PostalCode", ns);
                for (Element vehicle : vehicles.getChildren("CommlVeh")) {
                    if (includeVehicles && !"true".equals(location.getAttributeValue("dataprefilled")) && vehicle.getAttributeValue("PostalCode").equals(postalCode)) {
                        Element copy = vehicle.clone();
                        copy.removeAttribute("PostalCode");
                        copy.setAttribute("LocationRef", location.getAttributeValue("id", ""));
                        setNamespace(copy, ns);
                        child(child(root, "CommlAutoLineBusiness"), "CommlRateState").addContent(copy);
                    }
                }
            }
            return new Response(new DOMOutputter().output(document));
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static Element child(Element parent, String name) {
        Element child = parent.getChild(name, parent.getNamespace());
        if (child == null) {
            child = new Element(name, parent.getNamespace());
            parent.addContent(child);
        }
        return child;
    }

    private static void setNamespace(Element element, Namespace ns) {
        element.setNamespace(ns);
        for (Element child : element.getChildren()) {
            setNamespace(child, ns);
        }
    }
}
