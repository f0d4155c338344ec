// Stand-in for the host platform's com.quatator.service.v100.product.PolicyLine: a policy line of a product.
package com.quatator.service.v100.product;

/** A policy line. */
public enum PolicyLine {
    CGL, WORK
}
