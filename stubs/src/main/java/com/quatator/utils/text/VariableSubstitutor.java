// Stand-in for the host platform's com.quatator.utils.text.VariableSubstitutor: resolves tokens (data paths) to values a subclass supplies.
package com.quatator.utils.text;

/** A subclass supplies token values; {@link #normalize} turns a token into the data-path form. */
public abstract class VariableSubstitutor {

    /** The value of a token. */
    protected abstract String getTokenValue(String token);

    /** A token in data-path form: trimmed, without {@code ${ }} around it, slashes as dots. */
    public String normalize(String token) {
        String value = token.trim();
        if (value.startsWith("${") && value.endsWith("}")) {
            value = value.substring(2, value.length() - 1).trim();
        }
        return value.replace('/', '.');
    }
}
