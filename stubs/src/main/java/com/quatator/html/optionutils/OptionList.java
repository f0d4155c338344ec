// Stand-in for the host platform's com.quatator.html.optionutils.OptionList: an ordered list of option entries and its key.
package com.quatator.html.optionutils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ordered list of {@link OptionEntry}. */
public class OptionList extends ArrayList<OptionEntry> {

    private static final long serialVersionUID = 1L;

    public OptionList() {
    }

    public OptionList(Collection<OptionEntry> copy) {
        super(copy);
    }

    /** The first entry whose value equals the given one exactly, or null. */
    public OptionEntry findFirstPrecise(String value) {
        for (OptionEntry entry : this) {
            if (entry.getValue() != null && entry.getValue().equals(value)) {
                return entry;
            }
        }
        return null;
    }

    /** The entries keyed by value, as the list holds them now. */
    public Map<String, OptionEntry> getLookupMap() {
        Map<String, OptionEntry> map = new LinkedHashMap<>();
        for (OptionEntry entry : this) {
            map.put(entry.getValue(), entry);
        }
        return map;
    }

    /** The key of a list: {@code reader:source:target}, e.g. {@code custom:<builder class>:state=NY}. */
    public static class Key implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final String reader;
        private final String source;
        private String target;

        /** Parses {@code reader:source:target}; the target is everything after the second colon. */
        public Key(String key) {
            String[] parts = key.split(":", 3);
            this.reader = parts[0];
            this.source = parts.length > 1 ? parts[1] : null;
            this.target = parts.length > 2 ? parts[2] : null;
        }

        public Key(String reader, String source, String target) {
            this.reader = reader;
            this.source = source;
            this.target = target;
        }

        public static Key parse(String key) {
            return new Key(key);
        }

        public String getReader() {
            return reader;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && toString().equals(other.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return reader + ":" + source + ":" + target;
        }
    }
}
