// Stand-in for the host platform's com.quatator.servlets.base.APCommand: the page command a request runs under.
package com.quatator.servlets.base;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.TransactionValidationReport;

/**
 * The command of the current request: its user, whether it is an upload, and the transaction
 * verification report the platform worked out for it (a plain holder here).
 */
public class APCommand {

    private ISecurityProfile securityProfile;

    private TransactionValidationReport verificationReport;

    public ISecurityProfile getSecurityProfile() {
        return securityProfile;
    }

    public void setSecurityProfile(ISecurityProfile securityProfile) {
        this.securityProfile = securityProfile;
    }

    /** @return false: no page command here runs as an upload */
    public boolean isUploadSituation() {
        return false;
    }

    /** Sets the report that runTransactionVerification gives back. */
    public void setVerificationReport(TransactionValidationReport verificationReport) {
        this.verificationReport = verificationReport;
    }

    /**
     * @return the verification report of the transaction's pages up to and including the given page
     */
    public TransactionValidationReport runTransactionVerification(boolean includeWarnings, boolean includeHidden,
            String upToAndIncludingPageId, Transaction transaction, Object filter) {
        return verificationReport;
    }
}
