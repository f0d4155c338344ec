// Stand-in for the host platform's com.quatator.resource.ResourceProvider: finds the provider of a resource type.
package com.quatator.resource;

import com.quatator.utils.AppProperties;

/**
 * A provider of one kind of resource. The class of each kind is named by the setting
 * {@code resource_provider.<TYPE>} (e.g. {@code resource_provider.TRANSFORMER}).
 */
public interface ResourceProvider {

    /**
     * @return a provider of the type, or null when no class is set
     */
    static ResourceProvider getResourceProvider(ResourceType type) {
        String className = AppProperties.getAppProperties().getStringProperty("resource_provider." + type.name());
        if (className == null) {
            return null;
        }
        try {
            return (ResourceProvider) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
