// Stand-in for the host platform's com.quatator.data.IndexManager: the current repeat indexes of roster paths.
package com.quatator.data;

import java.util.HashMap;
import java.util.Map;

/** Current id arrays (repeat indexes) by roster path; can be snapshot (clone) and restored (reset). */
public class IndexManager implements Cloneable {

    private Map<String, int[]> currentIdArrays = new HashMap<>();

    public void setCurrentIdArray(String path, int[] idArray) {
        currentIdArrays.put(path, idArray);
    }

    public int[] getCurrentIdArray(String path) {
        return currentIdArrays.get(path);
    }

    /** The platform's view type of the indexes; the stand-in has one (0). */
    public int getViewTypeForIndex() {
        return 0;
    }

    /** A new id array with one more index at the end. */
    public static int[] appendToIdArray(int[] idArray, int index) {
        int[] result = new int[idArray == null ? 1 : idArray.length + 1];
        if (idArray != null) {
            System.arraycopy(idArray, 0, result, 0, idArray.length);
        }
        result[result.length - 1] = index;
        return result;
    }

    /** Takes over the state of a snapshot. */
    public void reset(IndexManager from) {
        currentIdArrays = new HashMap<>(from.currentIdArrays);
    }

    @Override
    public Object clone() {
        IndexManager copy = new IndexManager();
        copy.reset(this);
        return copy;
    }
}
