// Stand-in for the host platform's com.quatator.domXML.APDOMFactory: makes data collections and answers path questions without a schema.
package com.quatator.domXML;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Makes data collections and answers schema questions. The host derives these from its schemas; the
 * stand-in has none, so:
 * <ul>
 * <li>an element repeats (takes a place in index arrays) unless it is a single policy-level container:
 * PersPolicy, CommlPolicy or a *LineBusiness element;</li>
 * <li>an element path is valid for a data collection name once a document of that name has held it.</li>
 * </ul>
 */
public final class APDOMFactory {

    private static final Map<String, Set<String>> KNOWN_PATHS = new ConcurrentHashMap<String, Set<String>>();

    private APDOMFactory() {
    }

    /** @return a new data collection whose document is an empty root element of that name */
    public static APDataCollection createDataCollection(String name) {
        return new APDataCollection(name, new Document(new Element(name)));
    }

    /** @return the meta information of an element path of a data collection */
    public static APDOMMetaInfo getMetaInfo(String dataCollectionName, String elementPath) {
        return new APDOMMetaInfo();
    }

    /**
     * @param dataCollectionName the data collection name
     * @param elementPath a dotted path (qualifiers are ignored)
     * @return true if a document of that data collection has held that element path
     */
    public static boolean isValidElementPath(String dataCollectionName, String elementPath) {
        Set<String> known = KNOWN_PATHS.get(dataCollectionName);
        if (known == null) {
            return false;
        }
        try {
            return known.contains(new ElementPathExpression(elementPath).getExpressionWithOnlyElementHierarchy());
        } catch (IllegalArgumentException notAPath) {
            return false;
        }
    }

    /** Appends a step to a dotted path being built. */
    public static void constructElementPath(StringBuffer path, String step) {
        if (path.length() > 0) {
            path.append('.');
        }
        path.append(step);
    }

    /** @return true if elements of that name can repeat under their parent */
    static boolean isRepeating(String elementName) {
        return !(elementName.startsWith("@") || elementName.equals("PersPolicy") || elementName.equals("CommlPolicy")
                || elementName.endsWith("LineBusiness"));
    }

    /** Records the element paths of a document under its data collection name. */
    static void register(String dataCollectionName, Document document) {
        if (dataCollectionName != null && document != null && document.hasRootElement()) {
            registerChildren(known(dataCollectionName), document.getRootElement(), "");
        }
    }

    /** Records one element path (an element was added). */
    static void register(String dataCollectionName, String elementPath) {
        if (dataCollectionName != null) {
            known(dataCollectionName).add(elementPath);
        }
    }

    private static Set<String> known(String name) {
        return KNOWN_PATHS.computeIfAbsent(name, k -> Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
    }

    private static void registerChildren(Set<String> known, Element parent, String prefix) {
        List<Element> children = parent.getChildren();
        for (Element child : children) {
            String path = prefix.isEmpty() ? child.getName() : prefix + "." + child.getName();
            known.add(path);
            registerChildren(known, child, path);
        }
    }
}
