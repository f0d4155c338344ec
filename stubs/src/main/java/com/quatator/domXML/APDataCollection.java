// Stand-in for the host platform's com.quatator.domXML.APDataCollection: the XML data of a work item or account, read and written by dotted paths (JDOM2).
package com.quatator.domXML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

import com.quatator.domXML.ElementPathExpression.Step;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.xpath.XPathException;

/**
 * A named XML document addressed by dotted paths relative to the root element (see
 * {@link ElementPathExpression}). Path rules:
 * <ul>
 * <li>{@code [n]} is 0-based; a step without an index means its first match (index 0).</li>
 * <li>An index array ({@code int[] idArray}, or the {@code int} arguments) gives one entry per repeating
 * step of the path, in order from the root; single policy-level containers (PersPolicy, CommlPolicy,
 * *LineBusiness) take no entry. An index written in the path wins over the array entry; a missing
 * entry, a null array or a negative entry means 0. For a step with a predicate the entry counts among
 * the elements that satisfy the predicate. Traversal bases, {@link Index} and
 * {@link #normalizeXPathExpressionToIdArray} produce arrays in the same form.</li>
 * <li>A final {@code @name} step addresses an attribute.</li>
 * <li>Reads of a missing element or attribute give the default; writes create what is missing (elements
 * made for a predicate step get the predicate's equality values); deleting a missing element does
 * nothing.</li>
 * <li>Element names match by local name, whatever the namespace; new elements take the parent's
 * namespace.</li>
 * </ul>
 * The collection keeps one document per view type: 0 the data, 1 previous image (as stored), 2 original,
 * 4 ACORD standard, 7 merge view, others as callers use them. Reads and writes act on the active view;
 * {@link #setDocument(Document)} replaces the view 0 data.
 */
public class APDataCollection implements Cloneable {

    /** A field path, parsed once and shared. */
    public static final class FieldId {

        private static final Map<String, FieldId> CACHE = new ConcurrentHashMap<String, FieldId>();

        private final String path;
        private final ElementPathExpression expression;

        private FieldId(String path) {
            this.path = path;
            this.expression = new ElementPathExpression(path);
        }

        /** @return the field id of a dotted path */
        public static FieldId acquire(String path) {
            return CACHE.computeIfAbsent(path, FieldId::new);
        }

        /** @return the parsed path */
        public ElementPathExpression getElementPathExpression() {
            return expression;
        }

        /** @return the dotted path as given */
        public String getAliasElementPath() {
            return path;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    private final String name;
    private Map<Integer, Document> views = new HashMap<Integer, Document>();
    private int viewType;
    private int id;

    /**
     * @param name the data collection name
     * @param document its current (view 0) document
     */
    public APDataCollection(String name, Document document) {
        this.name = name;
        setDocument(document, 0, false);
    }

    // ---------------------------------------------------------------- identity and views

    /** @return the data collection name */
    public String getName() {
        return name;
    }

    /** @return the id of the stored collection (its work item id), 0 if never stored */
    public int getId() {
        return id;
    }

    /** Sets the id of the stored collection (used by the storage stand-in). */
    public void setId(int id) {
        this.id = id;
    }

    /** Marks the collection changed or not (the stand-in keeps no such flag: nothing reads it). */
    public void setDirtyFlag(boolean dirty) {
    }

    /** @return the LOB code: the first LOBCd under the root or a policy/line element, else the root's name */
    public LOBCode getLobCode() {
        Element root = root();
        if (root == null) {
            return null;
        }
        Element lob = child(root, "LOBCd");
        for (Element c : root.getChildren()) {
            if (lob == null && (c.getName().endsWith("Policy") || c.getName().endsWith("LineBusiness"))) {
                lob = child(c, "LOBCd");
            }
        }
        return lob != null && !lob.getTextTrim().isEmpty() ? LOBCode.getLOBType(lob.getTextTrim())
                : LOBCode.forRootElement(root.getName());
    }

    /** @return the active view's document (null if that view has none) */
    public Document getDocument() {
        return views.get(viewType);
    }

    /** @return the document of a view type (null if none) */
    public Document getDocument(int type) {
        return views.get(type);
    }

    /** @return the document as seen in the active view (the same as {@link #getDocument()}) */
    public Document getCurrentDocument() {
        return getDocument();
    }

    /** Replaces the data (the view 0 document); the other views are kept. */
    public void setDocument(Document document) {
        setDocument(document, 0, true);
    }

    /**
     * @param document the document (null removes the view)
     * @param type the view type
     * @param markDirty true to mark the collection changed (no flag is kept)
     */
    public void setDocument(Document document, int type, boolean markDirty) {
        if (document == null) {
            views.remove(type);
        } else {
            views.put(type, document);
            APDOMFactory.register(name, document);
        }
    }

    /** @return true if an original document (view 2) is held */
    public boolean hasOriginalDocument() {
        return views.get(2) != null;
    }

    /** Sets (or with null clears) the original document (view 2). */
    public void setOriginalDocument(Document document) {
        setDocument(document, 2, false);
    }

    /** @return the active view's root element, or null */
    public Element getRootElement() {
        return root();
    }

    /** @return the active view's document as XML text */
    public String getXMLDocument() throws java.io.IOException {
        Document d = getDocument();
        return d == null ? "" : new XMLOutputter(Format.getPrettyFormat()).outputString(d);
    }

    /**
     * @param type the view type to make active
     * @return the view type that was active
     */
    public int changeViewType(int type) {
        int previous = viewType;
        viewType = type;
        return previous;
    }

    /** @return the active view type */
    public int getViewType() {
        return viewType;
    }

    /** @return the changes from the document of view fromType to that of view toType (added by accounts) */
    public com.quatator.domXML.changemanagement.MergeManager createMergeManager(int fromType, int toType) {
        return new com.quatator.domXML.changemanagement.MergeManager(views.get(fromType), views.get(toType));
    }

    /** Sets the merge manager's view type; for the merge view (7) the active view takes the merged document. */
    public void changeMergeViewType(com.quatator.domXML.changemanagement.MergeManager mergeManager, int type) {
        mergeManager.setViewType(type);
        if (type == 7 && mergeManager.getMergedDocument() != null) {
            setDocument(mergeManager.getMergedDocument());
        }
    }

    /** @return the transformer registered for the collection's LOB and the format (TransformerResourceProvider), or null */
    public IAPDataCollectionTransformer getRegisteredTransformer(TargetFormat format) {
        return new com.quatator.domXML.transform.TransformerResourceProvider().getByLOB(getLobCode(), format);
    }

    /** @return meta information of the path if it is known for this collection, else null */
    public APDOMMetaInfo getMetaInfo(String path) {
        return APDOMFactory.isValidElementPath(name, path) ? APDOMFactory.getMetaInfo(name, path) : null;
    }

    /** @return true: the stand-in keeps id attributes on top-level aggregates */
    public boolean shouldAutoMaintainIDAttributes() {
        return true;
    }

    /**
     * Gives an id attribute to every repeating aggregate (an element with child elements) that sits
     * directly under the root or under a single policy/line container and has none.
     */
    public void updateIdAttributes(Object unused1, Object unused2) {
        Element root = root();
        if (root != null) {
            addIds(root);
        }
    }

    private void addIds(Element parent) {
        for (Element c : parent.getChildren()) {
            if (!APDOMFactory.isRepeating(c.getName())) {
                addIds(c);
            } else if (!c.getChildren().isEmpty() && c.getAttribute("id") == null) {
                c.setAttribute("id", RandomGUID.generateGUID());
            }
        }
    }

    // ---------------------------------------------------------------- field reads

    /** @return the field's text, or defaultValue if it is missing */
    public String getFieldValue(String path, String defaultValue) {
        return getFieldValue(path, (int[]) null, defaultValue);
    }

    /** @return the field's text, or defaultValue; index fills the first repeating step */
    public String getFieldValue(String path, int index, String defaultValue) {
        return getFieldValue(path, new int[] {index}, defaultValue);
    }

    /** @return the field's text, or defaultValue; the indexes fill the first two repeating steps */
    public String getFieldValue(String path, int index1, int index2, String defaultValue) {
        return getFieldValue(path, new int[] {index1, index2}, defaultValue);
    }

    /** @return the field's text, or defaultValue */
    public String getFieldValue(FieldId field, int[] idArray, String defaultValue) {
        return read(field.getElementPathExpression(), idArray, defaultValue);
    }

    /** @return the field's text, or defaultValue if it is missing */
    public String getFieldValue(String path, int[] idArray, String defaultValue) {
        return read(new ElementPathExpression(path), idArray, defaultValue);
    }

    /** @return the element's text, or "" if it is missing */
    public String getElementText(String path) {
        return getFieldValue(path, "");
    }

    /** @return the attribute's value, or "" if it is missing */
    public String getAttributeText(String path, int index, String attribute) {
        String v = getAttributeTextIfExists(path, index, attribute);
        return v == null ? "" : v;
    }

    /** @return the attribute's value, or null if it is missing */
    public String getAttributeTextIfExists(String path, int index, String attribute) {
        Element e = locate(new ElementPathExpression(path).steps(), new int[] {index}, false);
        return e == null ? null : e.getAttributeValue(attribute);
    }

    /** @return true if the element (or final attribute) exists */
    public boolean exists(String path) {
        return read(new ElementPathExpression(path), null, null) != null;
    }

    /**
     * @return the number of elements matching the last step, under the parent the path (with index 0
     *         for unindexed steps) addresses
     */
    public int getCount(String path) {
        return getCount(path, (int[]) null);
    }

    /** @return the count, index filling the first repeating step of the parent path */
    public int getCount(String path, int index) {
        return getCount(path, new int[] {index});
    }

    private int getCount(String path, int[] idArray) {
        List<Step> steps = new ElementPathExpression(path).steps();
        Element parent = locate(steps.subList(0, steps.size() - 1), idArray, false);
        if (parent == null) {
            return 0;
        }
        Step last = steps.get(steps.size() - 1);
        if (last.isAttribute()) {
            return parent.getAttribute(last.name.substring(1)) == null ? 0 : 1;
        }
        int n = candidates(parent, last).size();
        return last.index == null ? n : (last.index < n ? 1 : 0);
    }

    // ---------------------------------------------------------------- field writes

    /** Sets the field, creating what is missing. */
    public void setFieldValue(String path, String value) {
        setFieldValue(path, (int[]) null, value);
    }

    /** Sets the field; index fills the first repeating step (-1: the path alone selects). */
    public void setFieldValue(String path, int index, String value) {
        setFieldValue(path, new int[] {index}, value);
    }

    /** Sets the field; the indexes fill the first two repeating steps. */
    public void setFieldValue(String path, int index1, int index2, String value) {
        setFieldValue(path, new int[] {index1, index2}, value);
    }

    /** Sets the field, creating what is missing. */
    public void setFieldValue(FieldId field, int[] idArray, String value) {
        write(field.getElementPathExpression(), idArray, value);
    }

    /** Sets the field, creating what is missing. */
    public void setFieldValue(String path, int[] idArray, String value) {
        write(new ElementPathExpression(path), idArray, value);
    }

    /** Sets an attribute of the element at path, creating the element if missing. */
    public void setAttributeText(String path, String attribute, String value) {
        setAttributeText(path, (int[]) null, attribute, value);
    }

    /** Sets an attribute; index fills the first repeating step. */
    public void setAttributeText(String path, int index, String attribute, String value) {
        setAttributeText(path, new int[] {index}, attribute, value);
    }

    /** Sets an attribute of the element at path, creating the element if missing. */
    public void setAttributeText(String path, int[] idArray, String attribute, String value) {
        Element e = locate(new ElementPathExpression(path).steps(), idArray, true);
        setAttribute(e, attribute, value);
    }

    // ---------------------------------------------------------------- deletion

    /** Deletes the first element the path addresses. */
    public void deleteElement(String path) {
        deleteElement(new ElementPathExpression(path), null);
    }

    /** Deletes the element; index fills the first repeating step. */
    public void deleteElement(String path, int index) {
        deleteElement(new ElementPathExpression(path), new int[] {index});
    }

    /** Deletes the element the path and index array address (nothing if missing). */
    public void deleteElement(String path, int[] idArray) {
        deleteElement(new ElementPathExpression(path), idArray);
    }

    /** Deletes the element the path and index array address (nothing if missing). */
    public void deleteElement(ElementPathExpression path, int[] idArray) {
        List<Step> steps = path.steps();
        if (!steps.isEmpty() && steps.get(steps.size() - 1).isAttribute()) {
            Element e = locate(steps.subList(0, steps.size() - 1), idArray, false);
            if (e != null) {
                e.removeAttribute(steps.get(steps.size() - 1).name.substring(1));
            }
            return;
        }
        Element e = locate(steps, idArray, false);
        if (e != null && e.getParentElement() != null) {
            e.detach();
        }
    }

    /** Deletes the element if it exists. */
    public void deleteElementIfExists(ElementPathExpression path, int[] idArray) {
        deleteElement(path, idArray);
    }

    // ---------------------------------------------------------------- indexes and nodes

    /** @return the index array of every element the path matches, in document order */
    public List<int[]> createIndexTraversalBasis(String path) {
        return createIndexTraversalBasis(new ElementPathExpression(path));
    }

    /** @return the index array of every element the path matches, in document order */
    public List<int[]> createIndexTraversalBasis(ElementPathExpression path) {
        List<int[]> out = new ArrayList<int[]>();
        List<Step> steps = elementSteps(path.steps());
        Element root = root();
        if (root != null) {
            traverse(root, steps, 0, new int[steps.size()], 0, out);
        }
        return out;
    }

    /**
     * @param path a path, possibly with predicates
     * @param idArray indexes for its repeating steps (may be null)
     * @return the plain index array of the element it addresses, or null if there is none
     */
    public int[] normalizeXPathExpressionToIdArray(ElementPathExpression path, int[] idArray) {
        Element e = locate(elementSteps(path.steps()), idArray, false);
        return e == null ? null : indexOf(e).getIdArray();
    }

    /**
     * @return the element the path addresses (index 0 for unindexed steps), or null
     * @throws XPathException never here; declared as the host does
     */
    public Aggregate selectSingleNode(ElementPathExpression path) throws XPathException {
        Element e = locate(elementSteps(path.steps()), null, false);
        return e == null ? null : new Aggregate(e);
    }

    /**
     * @param xpath a W3C XPath, relative to the root element or absolute
     * @return the first matching element, or null
     * @throws XPathException if the XPath is invalid
     */
    public Aggregate selectSingleNode(String xpath) throws XPathException {
        List<Aggregate> all = selectNodes(xpath);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * @param xpath a W3C XPath, relative to the root element or absolute
     * @return the matching elements, in document order (a new modifiable list)
     * @throws XPathException if the XPath is invalid
     */
    public List<Aggregate> selectNodes(String xpath) throws XPathException {
        List<Aggregate> result = new ArrayList<Aggregate>();
        Element root = root();
        if (root == null) {
            return result;
        }
        try {
            for (Element e : XPathFactory.instance().compile(xpath, Filters.element()).evaluate(root)) {
                result.add(new Aggregate(e));
            }
        } catch (RuntimeException e) {
            throw new XPathException("Cannot evaluate XPath '" + xpath + "'", e);
        }
        return result;
    }

    /**
     * Inserts child into parent after the parent's last child of the same name (or at the end).
     */
    public void addChild(String parentPath, Element parent, APDOMMetaInfo childMetaInfo, Element child) {
        if (child.getParent() != null) {
            child.detach();
        }
        int at = parent.getContentSize();
        List<Element> same = children(parent, child.getName());
        if (!same.isEmpty()) {
            at = parent.indexOf(same.get(same.size() - 1)) + 1;
        }
        parent.addContent(at, child);
    }

    /** Calls the visitor for each element of the active view, parents first, until it returns false. */
    public void accept(IAPDataCollectionVisitor visitor) {
        Element root = root();
        if (root != null) {
            visit(visitor, root, "");
        }
    }

    private boolean visit(IAPDataCollectionVisitor visitor, Element e, String path) {
        if (!visitor.visit(this, e, path, APDOMFactory.getMetaInfo(name, path))) {
            return false;
        }
        for (Element c : new ArrayList<Element>(e.getChildren())) {
            if (!visit(visitor, c, path.isEmpty() ? c.getName() : path + "." + c.getName())) {
                return false;
            }
        }
        return true;
    }

    /** @return a deep copy: all views are copied */
    @Override
    public Object clone() {
        try {
            APDataCollection copy = (APDataCollection) super.clone();
            copy.views = new HashMap<Integer, Document>();
            for (Map.Entry<Integer, Document> v : views.entrySet()) {
                copy.views.put(v.getKey(), v.getValue().clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- package helpers (Aggregate, IdIterator)

    /** @return the element the path addresses, created if create is set */
    Element locate(String path, int[] idArray, boolean create) {
        return locate(elementSteps(new ElementPathExpression(path).steps()), idArray, create);
    }

    /** @return the index (element path and index array) of an element of this collection */
    static Index indexOf(Element e) {
        List<Integer> ids = new ArrayList<Integer>();
        StringBuilder path = new StringBuilder();
        for (Element cur = e; cur.getParentElement() != null; cur = cur.getParentElement()) {
            path.insert(0, path.length() == 0 ? cur.getName() : cur.getName() + ".");
            if (APDOMFactory.isRepeating(cur.getName())) {
                ids.add(0, children(cur.getParentElement(), cur.getName()).indexOf(cur));
            }
        }
        int[] idArray = new int[ids.size()];
        for (int i = 0; i < idArray.length; i++) {
            idArray[i] = ids.get(i);
        }
        return new Index(path.toString(), idArray);
    }

    // ---------------------------------------------------------------- path engine

    private Element root() {
        Document d = getDocument();
        return d == null || !d.hasRootElement() ? null : d.getRootElement();
    }

    private String read(ElementPathExpression path, int[] idArray, String defaultValue) {
        List<Step> steps = path.steps();
        if (!steps.isEmpty() && steps.get(steps.size() - 1).isAttribute()) {
            Element e = locate(steps.subList(0, steps.size() - 1), idArray, false);
            String v = e == null ? null : e.getAttributeValue(steps.get(steps.size() - 1).name.substring(1));
            return v == null ? defaultValue : v;
        }
        Element e = locate(steps, idArray, false);
        return e == null ? defaultValue : e.getText();
    }

    private void write(ElementPathExpression path, int[] idArray, String value) {
        List<Step> steps = path.steps();
        if (!steps.isEmpty() && steps.get(steps.size() - 1).isAttribute()) {
            Element e = locate(steps.subList(0, steps.size() - 1), idArray, true);
            setAttribute(e, steps.get(steps.size() - 1).name.substring(1), value);
            return;
        }
        Element e = locate(steps, idArray, true);
        e.setText(value);
    }

    private void setAttribute(Element e, String attribute, String value) {
        if (value == null) {
            e.removeAttribute(attribute);
        } else {
            e.setAttribute(attribute, value);
        }
    }

    private static List<Step> elementSteps(List<Step> steps) {
        if (!steps.isEmpty() && steps.get(steps.size() - 1).isAttribute()) {
            return steps.subList(0, steps.size() - 1);
        }
        return steps;
    }

    /** Walks the element steps from the root; see the class comment for the index rules. */
    private Element locate(List<Step> steps, int[] idArray, boolean create) {
        Element cur = root();
        if (cur == null) {
            if (!create) {
                return null;
            }
            setDocument(new Document(new Element(name)), viewType, true);
            cur = root();
        }
        int slot = 0;
        StringBuilder elementPath = new StringBuilder();
        for (Step step : steps) {
            if (step.isAttribute()) {
                throw new IllegalArgumentException("An attribute can only be the last step: " + step.text);
            }
            elementPath.append(elementPath.length() == 0 ? "" : ".").append(step.name);
            int want = 0;
            if (APDOMFactory.isRepeating(step.name)) {
                if (idArray != null && slot < idArray.length && idArray[slot] > 0) {
                    want = idArray[slot];
                }
                slot++;
            }
            if (step.index != null) {
                want = step.index;
            }
            List<Element> found = candidates(cur, step);
            if (want < found.size()) {
                cur = found.get(want);
                continue;
            }
            if (!create) {
                return null;
            }
            Element made = null;
            for (int i = found.size(); i <= want; i++) {
                made = new Element(step.name, cur.getNamespace());
                insert(cur, made);
                for (String predicate : step.predicates) {
                    fillPredicate(made, predicate);
                }
            }
            APDOMFactory.register(name, elementPath.toString());
            cur = made;
        }
        return cur;
    }

    private void traverse(Element cur, List<Step> steps, int level, int[] ids, int slot, List<int[]> out) {
        if (level == steps.size()) {
            out.add(java.util.Arrays.copyOf(ids, slot));
            return;
        }
        Step step = steps.get(level);
        boolean repeating = APDOMFactory.isRepeating(step.name);
        List<Element> found = candidates(cur, step);
        int from = step.index != null ? step.index : 0;
        int to = step.index != null ? step.index + 1 : (repeating ? found.size() : Math.min(1, found.size()));
        for (int i = from; i < to && i < found.size(); i++) {
            if (repeating) {
                ids[slot] = i;
            }
            traverse(found.get(i), steps, level + 1, ids, repeating ? slot + 1 : slot, out);
        }
    }

    private static void insert(Element parent, Element child) {
        List<Element> same = children(parent, child.getName());
        if (same.isEmpty()) {
            parent.addContent(child);
        } else {
            parent.addContent(parent.indexOf(same.get(same.size() - 1)) + 1, child);
        }
    }

    private static Element child(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Element c : parent.getChildren()) {
            if (c.getName().equals(name)) {
                result.add(c);
            }
        }
        return result;
    }

    private static List<Element> candidates(Element parent, Step step) {
        List<Element> result = children(parent, step.name);
        if (!step.predicates.isEmpty()) {
            List<Element> kept = new ArrayList<Element>();
            for (Element e : result) {
                boolean ok = true;
                for (String p : step.predicates) {
                    ok &= test(e, p);
                }
                if (ok) {
                    kept.add(e);
                }
            }
            result = kept;
        }
        return result;
    }

    /** Evaluates a predicate on an element: comparisons {@code path='value'} or existence tests, joined by "&&". */
    private static boolean test(Element e, String predicate) {
        for (String term : ElementPathExpression.split(predicate, " && ")) {
            term = term.trim();
            int op = ElementPathExpression.find(term, 0, "=");
            List<String> found = values(e, op < 0 ? term : term.substring(0, op).trim());
            String right = op < 0 ? null : right(term, op).trim();
            if (!found.stream().anyMatch(v -> right == null || v.trim().equals(right))) {
                return false;
            }
        }
        return true;
    }

    /** @return the compared value of a term, unquoted */
    private static String right(String term, int op) {
        String right = term.substring(op + 1).trim();
        if (right.length() >= 2 && (right.charAt(0) == '\'' || right.charAt(0) == '"')) {
            right = right.substring(1, right.length() - 1);
        }
        return right;
    }

    /** @return the texts at a relative dotted path (all matches) */
    private static List<String> values(Element e, String relative) {
        List<String> out = new ArrayList<String>();
        List<Element> level = new ArrayList<Element>();
        level.add(e);
        for (Step s : new ElementPathExpression(relative).steps()) {
            if (s.isAttribute()) {
                for (Element x : level) {
                    Attribute a = x.getAttribute(s.name.substring(1));
                    if (a != null) {
                        out.add(a.getValue());
                    }
                }
                return out;
            }
            List<Element> next = new ArrayList<Element>();
            for (Element x : level) {
                List<Element> found = candidates(x, s);
                if (s.index != null) {
                    if (s.index < found.size()) {
                        next.add(found.get(s.index));
                    }
                } else {
                    next.addAll(found);
                }
            }
            level = next;
        }
        for (Element x : level) {
            out.add(x.getText());
        }
        return out;
    }

    /** Gives a new element the values its predicate asks for (its comparisons). */
    private static void fillPredicate(Element made, String predicate) {
        for (String term : ElementPathExpression.split(predicate, " && ")) {
            term = term.trim();
            int op = ElementPathExpression.find(term, 0, "=");
            if (op < 0) {
                continue;
            }
            String right = right(term, op);
            Element cur = made;
            List<Step> steps = new ElementPathExpression(term.substring(0, op).trim()).steps();
            for (Step s : steps) {
                if (s.isAttribute()) {
                    cur.setAttribute(s.name.substring(1), right);
                    break;
                }
                Element next = child(cur, s.name);
                if (next == null) {
                    next = new Element(s.name, cur.getNamespace());
                    insert(cur, next);
                }
                cur = next;
            }
            if (!steps.isEmpty() && !steps.get(steps.size() - 1).isAttribute()) {
                cur.setText(right);
            }
        }
    }
}
