// Stand-in helper (no platform class of this name): the reference data that the stand-in integration services (lists, class
// codes, coverage terms, product definitions, question sets) answer from. The class-path file is named by the setting
// reference_data_file (default reference-data.xml).
package com.quatator.service.v100.data;

import com.quatator.service.Response;
import com.quatator.service.ServiceException;
import com.quatator.utils.AppProperties;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Finds the first entry of a kind whose attributes match the request: an attribute the entry has must equal the
 * request's value; an attribute it lacks matches anything. Entries may carry {@code from}/{@code to}
 * (yyyy-MM-dd) to bound the effective dates they serve.
 */
public final class ReferenceData {

    private ReferenceData() {
    }

    private static Element root() throws ServiceException {
        String file = AppProperties.getAppProperties().getStringProperty("reference_data_file", "reference-data.xml");
        try (InputStream in = ReferenceData.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new ServiceException("Reference data not found on the class path: " + file);
            }
            return new SAXBuilder().build(in).getRootElement();
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The first entry of a kind matching the name/value pairs and the date (null: any date), or null.
     */
    public static Element find(String kind, Calendar date, String... namesAndValues) throws ServiceException {
        for (Element entry : root().getChildren(kind)) {
            boolean matches = true;
            for (int i = 0; i < namesAndValues.length && matches; i += 2) {
                String expected = entry.getAttributeValue(namesAndValues[i]);
                matches = expected == null || expected.equals(namesAndValues[i + 1]);
            }
            if (matches && date != null) {
                String day = new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
                matches = day.compareTo(entry.getAttributeValue("from", "0000-00-00")) >= 0
                        && day.compareTo(entry.getAttributeValue("to", "9999-99-99")) <= 0;
            }
            if (matches) {
                return entry;
            }
        }
        return null;
    }

    /** A service reply: a document whose root holds copies of the entry's children (none when no entry). */
    public static Response reply(String rootName, Element entry) throws ServiceException {
        Element root = new Element(rootName);
        if (entry != null) {
            for (Element child : entry.getChildren()) {
                root.addContent(child.clone());
            }
        }
        try {
            return new Response(new DOMOutputter().output(new Document(root)));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
