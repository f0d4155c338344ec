// Stand-in for the host platform's com.quatator.html.optionutils.OptionEntry: one entry (value, text, title) of an option list.
package com.quatator.html.optionutils;

import java.io.Serializable;

/** One option: a value, the text shown, an optional title and a selected flag. Equal when the values are equal. */
public class OptionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;
    private final String displayText;
    private final String title;
    private final boolean selected;

    /** Parses {@code "CODE|Text"}; without a bar the text is the value. */
    public OptionEntry(String valueAndText) {
        this(part(valueAndText, 0), part(valueAndText, 1));
    }

    public OptionEntry(String value, String displayText) {
        this(value, displayText, null, false);
    }

    public OptionEntry(String value, String displayText, boolean selected) {
        this(value, displayText, null, selected);
    }

    public OptionEntry(String value, String displayText, String title) {
        this(value, displayText, title, false);
    }

    private OptionEntry(String value, String displayText, String title, boolean selected) {
        this.value = value;
        this.displayText = displayText;
        this.title = title;
        this.selected = selected;
    }

    private static String part(String valueAndText, int index) {
        int bar = valueAndText.indexOf('|');
        if (bar < 0) {
            return valueAndText;
        }
        return index == 0 ? valueAndText.substring(0, bar) : valueAndText.substring(bar + 1);
    }

    public String getValue() {
        return value;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OptionEntry && String.valueOf(value).equals(String.valueOf(((OptionEntry) other).value));
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value + "|" + displayText + (title != null ? " (title " + title + ")" : "") + (selected ? " *" : "");
    }
}
