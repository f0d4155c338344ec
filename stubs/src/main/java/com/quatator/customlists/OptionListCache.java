// Stand-in for the host platform's com.quatator.customlists.OptionListCache: a named cache of built option lists.
package com.quatator.customlists;

import com.quatator.html.optionutils.OptionList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Option lists kept by key. */
public class OptionListCache {

    private final Map<Key, OptionList> lists = new ConcurrentHashMap<>();

    /** The cached list, or null. */
    public OptionList get(Key key) {
        return lists.get(key);
    }

    public void put(Key key, OptionList list) {
        lists.put(key, list);
    }

    /** A key made of ordered parts; equal when the parts are equal. */
    public static class Key {

        private final List<String> parts = new ArrayList<>();

        public void addPart(String part) {
            parts.add(part);
        }

        public int getPartCount() {
            return parts.size();
        }

        public String getPart(int index) {
            return parts.get(index);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && parts.equals(((Key) other).parts);
        }

        @Override
        public int hashCode() {
            return parts.hashCode();
        }
    }
}
