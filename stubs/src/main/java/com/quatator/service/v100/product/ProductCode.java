// Stand-in for the host platform's com.quatator.service.v100.product.ProductCode: the products the policy system sells (one per LOB code).
package com.quatator.service.v100.product;

/** A product, named like the LOB code. */
public enum ProductCode {
    WORK, BOP, AUTOB, CGL, PROPC, UMBRC, CPKGE, CRIME, AUTOP, HOME, UMBRP
}
