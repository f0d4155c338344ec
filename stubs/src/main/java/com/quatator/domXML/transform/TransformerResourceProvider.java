// Stand-in for the host platform's com.quatator.domXML.transform.TransformerResourceProvider: transformers by LOB from settings.
package com.quatator.domXML.transform;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.resource.ResourceProvider;
import com.quatator.utils.AppProperties;

/**
 * Gives the data collection transformer configured for a line of business and target format, named by
 * the setting {@code transformer.<LOB code>.<TargetFormat>}, else {@code transformer.<TargetFormat>}; null when none
 * is configured. Setting
 * resource_provider.TRANSFORMER names this class.
 */
public class TransformerResourceProvider implements ResourceProvider {

    public IAPDataCollectionTransformer getByLOB(LOBCode lobCode, TargetFormat format) {
        String className = AppProperties.getAppProperties().getStringProperty(
            "transformer." + (lobCode == null ? "" : lobCode.getCode()) + "." + format.name(),
            AppProperties.getAppProperties().getStringProperty("transformer." + format.name(), null));
        if (className == null) {
            return null;
        }
        try {
            return (IAPDataCollectionTransformer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create transformer " + className, e);
        }
    }
}
