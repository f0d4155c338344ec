// Stand-in for the host platform's com.quatator.service.EntityIdType: the kinds of id the policy system files things under.
package com.quatator.service;

/**
 * The kind of id an attachment is filed under in the policy system.
 */
public enum EntityIdType {
    SUBMISSION_NUMBER
}
