// Stand-in for the host platform's com.quatator.fieldvalidation.validators.BaseValidator: shared checks of field validators.
package com.quatator.fieldvalidation.validators;

/** Field checks. */
public class BaseValidator {

    /** True for null, empty or blank text. */
    public static boolean checkIsEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
