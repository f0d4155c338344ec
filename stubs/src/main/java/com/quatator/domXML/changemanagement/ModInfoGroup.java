// Stand-in for the host platform's com.quatator.domXML.changemanagement.ModInfoGroup: the changes within one instance of an aggregate.
package com.quatator.domXML.changemanagement;

import com.quatator.domXML.ElementPathExpression;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ModInfoGroup {

    private final ElementPathExpression aggregatePath;
    private final ModInfo[] modInfos;

    private ModInfoGroup(ElementPathExpression aggregatePath, ModInfo[] modInfos) {
        this.aggregatePath = aggregatePath;
        this.modInfos = modInfos;
    }

    /** @return one group per instance of the dotted aggregate path in the merge view, in document order */
    public static ModInfoGroup[] selectModInfoGroups(MergeManager mergeManager, String aggregatePath) {
        List<String> paths = new ArrayList<String>();
        if (mergeManager.getMergedDocument() != null) {
            collect(mergeManager.getMergedDocument().getRootElement(), aggregatePath.split("\\."), 0, "", paths);
        }
        List<ModInfoGroup> groups = new ArrayList<ModInfoGroup>();
        for (String path : paths) {
            List<ModInfo> inGroup = new ArrayList<ModInfo>();
            for (ModInfo modInfo : mergeManager.selectModInfos()) {
                String changed = modInfo.getDomainAggregateElementPathExpression().toString();
                if (changed.equals(path) || changed.startsWith(path + ".")) {
                    inGroup.add(modInfo);
                }
            }
            groups.add(new ModInfoGroup(new ElementPathExpression(path), inGroup.toArray(new ModInfo[0])));
        }
        return groups.toArray(new ModInfoGroup[0]);
    }

    private static void collect(Element parent, String[] names, int step, String prefix, List<String> paths) {
        List<Element> children = parent.getChildren(names[step], parent.getNamespace());
        for (int i = 0; i < children.size(); i++) {
            String path = prefix + names[step] + "[" + i + "]";
            if (step == names.length - 1) {
                paths.add(path);
            } else {
                collect(children.get(i), names, step + 1, path + ".", paths);
            }
        }
    }

    /** @return the indexed path of the aggregate instance */
    public ElementPathExpression getAggregateElementPath() {
        return aggregatePath;
    }

    public ModInfo[] getModInfos() {
        return modInfos;
    }
}
