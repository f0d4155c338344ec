// Stand-in for the host platform's com.quatator.resource.ResourceType: the kinds of shared resource providers.
package com.quatator.resource;

/**
 * The kinds of resource providers.
 */
public enum ResourceType {
    TRANSFORMER
}
