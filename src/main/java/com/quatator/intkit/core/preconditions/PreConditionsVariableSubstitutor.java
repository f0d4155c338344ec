package com.quatator.intkit.core.preconditions;

import com.quatator.preconditions.PreConditions;
import com.quatator.utils.text.VariableSubstitutor;

/**
 * A variable substitutor that works against a PreConditions instance.
 *
 */
public class PreConditionsVariableSubstitutor extends VariableSubstitutor {

    private final PreConditions preconditions;

    public PreConditionsVariableSubstitutor(PreConditions preconditions ) {
        this.preconditions = preconditions;
    }

    /**
     * Looks the token up as a field in the preconditions. When the field has no value, "" is
     * passed as the default.
     */
    @Override
    protected String getTokenValue(String token) {
        return (String) preconditions.getFieldValue( token, "" );
    }

    /**
     * If the {@code token} is an XPath the normalization will involve cleaning the path up so that it works properly
     * with the preconditions store. If the path is not an XPath it will be treated as a constant value and left as is.
     * @param token
     *            The XPath or constant value.
     * @return The value found at the XPath, or the token itself if it is not a known XPath.
     */
    public String normalizeAsXPathOrConstant( String token ) {
        // The store is checked with the normalized form, but a non-XPath input is returned
        // unchanged, not in its normalized form.
        String normalizedToken = normalize(token);
        if (preconditions.getDataCollection().getMetaInfo(normalizedToken ) != null) {
            return getTokenValue(normalizedToken);
        }
        return token;
    }
}
