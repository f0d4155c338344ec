// Stand-in for the host platform's validation result filter: decides which findings count.
package com.quatator.trandef.validation;

/** True when a finding counts. */
public interface IValidationResultFilter {

    boolean accept(ValidationResult result);
}
