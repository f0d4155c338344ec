package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 *
 *
 * Description:
 * Base class for a specific label in the XML spec.
 * Entities that are created from instances of this class will
 * be used to identify and locate similar units of data.
 *
 */
public abstract class XMLEntity {

    /**
     * Indexed map of element values. This is used
     * in comparing two entities.
     */
    private final Map<String, String> elementValues;
    /**
     * The path to the element.
     */
    private final ElementPathExpression path;
    /**
     * the index of this element.
     */
    private final int[] index;

    /**
     * Creates an object to facilitate entity comparison.
     *
     * @param path The path to this element's parent.
     * @param childPaths The path to this element's descendants, thus forming a complete path to
     * descendants when the path parameter passed in is appended.
     * @param dataCollection The data collection.
     * @param ix Index into the parent path.
     */
    protected XMLEntity(ElementPathExpression path, String[] childPaths,
            APDataCollection dataCollection, int[] ix) {
        // Values are keyed by the last element name only. Two child paths ending in the same name,
        // for example Addr.City and Other.City, would collide, and the later one would overwrite
        // the earlier.
        this.elementValues = new HashMap<String, String>();
        this.path = path;
        // cloning to ensure immutability.
        this.index = ix != null ? ix.clone() : null;
        String value;
        String mapFieldId;
        ElementPathExpression fieldXPath;
        for (String childPath : childPaths) {
            APDataCollection.FieldId id = APDataCollection.FieldId.acquire(path.getExpressionWithAllPredicates() + "." + childPath);
            // A missing field yields null, which is stored under its key. An absent value and a
            // present empty value are therefore different when compared with equals.
            value = dataCollection.getFieldValue(id, this.index, null);
            fieldXPath = id.getElementPathExpression();
            int elementCount = fieldXPath.elementCountInHierarchy();
            mapFieldId = fieldXPath.getElementName(elementCount - 1);
            elementValues.put(mapFieldId, value);
        }
    }

    /**
     * Creates an entity of the same type at the given location.
     *
     * @param path The path to the element's parent.
     * @param dataCollection The data collection.
     * @param ix Index into the parent path.
     * @return the new entity.
     */
    protected abstract XMLEntity create(ElementPathExpression path, APDataCollection dataCollection, int[] ix);

    /**
     * Matches the element values of the passed object with the element values of 'this'.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof XMLEntity) {
            XMLEntity other = (XMLEntity) o;
            // Only the element values are compared, not the path, the index or the subclass. The
            // subclasses add their own class or role checks.
            return this.elementValues.equals(other.elementValues);
        }
        return false;
    }

    /**
     * Returns the hashcode computed from the element values.
     *
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        return elementValues.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("XMLEntity [");
        sb.append("elementValues=");
        sb.append(this.elementValues);
        sb.append(", ");
        sb.append("element path=");
        sb.append(this.path);
        sb.append(", ");
        sb.append("index=");
        sb.append(ArrayHelper.prettyPrint(this.index));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns the index of this entity.
     *
     * @return The index array.
     */
    public int[] getIndex() {
        // Returns a copy, so changing the returned array does not affect this entity; null if it has none.
        return index != null ? index.clone() : null;
    }

    /**
     * Searches the data collection for similar entity.
     *
     * @param entity The entity to search for.
     * @param path The path of the elements to search.
     * @param source The data collection to search in.
     * @return The similar matching entity or null if not found.
     */
    public static XMLEntity find(XMLEntity entity, ElementPathExpression path, APDataCollection source) {
        // The data collection is scanned in traversal order, and the first equal entity is
        // returned. When there are duplicates, the earliest one wins. The new entity is built with
        // entity.create, so it has the same subclass and child paths as the probe.
        for (int[] ix : source.createIndexTraversalBasis(path)) {
            XMLEntity foundEntity = entity.create(path, source, ix);
            if (entity.equals(foundEntity)) {
                return foundEntity;
            }
        }
        return null;
    }

    /**
     * Empty entity. This returns true if all of the element value fields in it are null or empty.
     *
     * @return true if this entity has no values, false otherwise.
     */
    public boolean isEmpty() {
        boolean result = true;
        // Null and empty strings both count as blank, so an entity whose fields are all missing is
        // empty.
        for (String value : elementValues.values()) {
            if (!StringUtilities.isEmpty(value)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * @return the path
     */
    public ElementPathExpression getPath() {
        return path;
    }

}
