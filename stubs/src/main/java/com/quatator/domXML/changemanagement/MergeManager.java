// Stand-in for the host platform's com.quatator.domXML.changemanagement.MergeManager: compares a "from" document
// (e.g. the previous image) with a "to" document (e.g. the current data). Children are paired by their id attribute,
// else by position among same-named siblings. The merge view is the "to" document with the deleted elements kept.
package com.quatator.domXML.changemanagement;

import com.quatator.domXML.ElementPathExpression;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;

public class MergeManager {

    private final List<ModInfo> modInfos = new ArrayList<ModInfo>();
    private final Document mergedDocument;

    public MergeManager(Document from, Document to) {
        mergedDocument = to == null ? null : to.clone();
        if (from != null && to != null) {
            compare(from.getRootElement(), to.getRootElement(), mergedDocument.getRootElement(), "");
        }
    }

    /** @return every change, in document order of the merge view */
    public ModInfo[] selectModInfos() {
        return modInfos.toArray(new ModInfo[0]);
    }

    /** @return the "to" document with the deleted elements put back after their same-named siblings */
    public Document getMergedDocument() {
        return mergedDocument;
    }

    /** The merge view is the same whatever the view type (APDataCollection.changeMergeViewType switches to it). */
    public void setViewType(int viewType) {
    }

    private void compare(Element from, Element to, Element merged, String path) {
        if (from.getChildren().isEmpty() && to.getChildren().isEmpty()) {
            if (!path.isEmpty() && !from.getTextTrim().equals(to.getTextTrim())) {
                add(2, path, from.getTextTrim(), to);
            }
            return;
        }
        Set<String> names = new LinkedHashSet<String>();
        for (Element child : to.getChildren()) {
            names.add(child.getName());
        }
        for (Element child : from.getChildren()) {
            names.add(child.getName());
        }
        for (String name : names) {
            List<Element> previous = new ArrayList<Element>(from.getChildren(name, from.getNamespace()));
            List<Element> current = to.getChildren(name, to.getNamespace());
            List<Element> mergedKids = merged.getChildren(name, merged.getNamespace());
            int count = current.size();
            for (int i = 0; i < count; i++) {
                String childPath = (path.isEmpty() ? "" : path + ".") + name + "[" + i + "]";
                Element match = match(current.get(i), i, previous);
                if (match == null) {
                    add(1, childPath, null, current.get(i));
                } else {
                    compare(match, current.get(i), mergedKids.get(i), childPath);
                }
            }
            for (Element deleted : previous) {
                if (deleted != null) {
                    int at = mergedKids.isEmpty() ? merged.getContentSize() : merged.indexOf(mergedKids.get(mergedKids.size() - 1)) + 1;
                    merged.addContent(at, deleted.clone());
                    add(4, (path.isEmpty() ? "" : path + ".") + name + "[" + count++ + "]", deleted.getTextTrim(), deleted);
                }
            }
        }
    }

    /** Takes the partner of the element out of the list (the slot is set to null). */
    private static Element match(Element element, int position, List<Element> previous) {
        String id = element.getAttributeValue("id");
        for (int i = 0; i < previous.size(); i++) {
            Element candidate = previous.get(i);
            if (candidate != null && id != null && id.equals(candidate.getAttributeValue("id"))) {
                previous.set(i, null);
                return candidate;
            }
        }
        if (position < previous.size() && previous.get(position) != null
                && (id == null || previous.get(position).getAttributeValue("id") == null)) {
            return previous.set(position, null);
        }
        return null;
    }

    private void add(int actionCode, String path, String previousValue, Element element) {
        modInfos.add(new ModInfo(actionCode, new ElementPathExpression(path), previousValue, element.getAttributeValue("id")));
    }
}
