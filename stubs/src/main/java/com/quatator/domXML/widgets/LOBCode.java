// Stand-in for the host platform's com.quatator.domXML.widgets.LOBCode: a line-of-business code with its description (from lobcodes.properties).
package com.quatator.domXML.widgets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A line-of-business code such as WORK or AUTOB. Descriptions and the codes of ACORD request roots come
 * from the resource lobcodes.properties next to this class.
 */
public final class LOBCode {

    private static final Properties TABLE = new Properties();

    static {
        try (InputStream in = LOBCode.class.getResourceAsStream("lobcodes.properties")) {
            if (in != null) {
                TABLE.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final String code;

    private LOBCode(String code) {
        this.code = code;
    }

    /** @return the code object for a LOB code (upper-cased, trimmed) */
    public static LOBCode getLOBType(String lob) {
        return new LOBCode(lob == null ? "" : lob.trim().toUpperCase());
    }

    /**
     * @param rootElementName an ACORD request root such as WorkCompPolicyQuoteInqRq
     * @return the LOB code whose root prefix (key "root.&lt;prefix&gt;") starts the name, or null
     */
    public static LOBCode forRootElement(String rootElementName) {
        for (String key : TABLE.stringPropertyNames()) {
            if (key.startsWith("root.") && rootElementName.startsWith(key.substring(5))) {
                return getLOBType(TABLE.getProperty(key));
            }
        }
        return null;
    }

    /** @return the code, e.g. "WORK" */
    public String getCode() {
        return code;
    }

    /** @return the description, or the code when none is known */
    public String getDescription() {
        return TABLE.getProperty(code, code);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LOBCode && code.equals(((LOBCode) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
