// Stand-in for the host platform's com.quatator.service.v100.product.IndustryCodeType: the industry code systems.
package com.quatator.service.v100.product;

/** An industry code system. */
public enum IndustryCodeType {
    SIC, NAICS
}
