// Stand-in for the host platform's com.quatator.html.optionutils.OptionsMap: resolves an option list key to its list
// ("custom" keys run the named ICustomListBuilder, "xmlreader" keys read a list file).
package com.quatator.html.optionutils;

import com.quatator.customlists.ICustomListBuilder;
import com.quatator.data.DataManager;
import com.quatator.html.elements.BaseListElement;
import com.quatator.webshared.ControlData;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code custom:<builder class>:<target>} runs the builder with the field's DataManager (control data entry
 * DATAMANAGER, else a new one on the control data). {@code xmlreader:<file>:<list id>} reads
 * {@code <list id><option value>text</option></list>} from a class-path file.
 */
public final class OptionsMap {

    private static final Map<String, OptionList> SINGLE_LISTS = new ConcurrentHashMap<>();

    private OptionsMap() {
    }

    /** The list a field shows. */
    public static OptionList getOptionsList(OptionList.Key key, BaseListElement element) {
        if (!"custom".equals(key.getReader())) {
            return getSingleList(key);
        }
        ControlData controlData = element != null && element.getControlData() != null ? element.getControlData() : new ControlData();
        Object dataManager = controlData.get("DATAMANAGER");
        DataManager dm = dataManager instanceof DataManager ? (DataManager) dataManager : new DataManager(null, controlData, null, null);
        ICustomListBuilder builder;
        try {
            builder = (ICustomListBuilder) Class.forName(key.getSource()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("No custom list builder " + key.getSource(), e);
        }
        return builder.generate(dm, key, null);
    }

    /** A static list ({@code xmlreader}); the file is read once, each caller gets its own copy. */
    public static OptionList getSingleList(OptionList.Key key) {
        if (!"xmlreader".equals(key.getReader())) {
            throw new IllegalArgumentException("Unknown option list reader: " + key);
        }
        return new OptionList(SINGLE_LISTS.computeIfAbsent(key.toString(), k -> readList(key.getSource(), key.getTarget())));
    }

    private static OptionList readList(String file, String listId) {
        try (InputStream in = OptionsMap.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new IllegalArgumentException("Option list file not on the class path: " + file);
            }
            for (Element list : new SAXBuilder().build(in).getRootElement().getChildren("list")) {
                if (listId.equals(list.getAttributeValue("id"))) {
                    OptionList options = new OptionList();
                    for (Element option : list.getChildren("option")) {
                        options.add(new OptionEntry(option.getAttributeValue("value"), option.getTextTrim()));
                    }
                    return options;
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read option list file " + file, e);
        }
        throw new IllegalArgumentException("No list '" + listId + "' in " + file);
    }
}
