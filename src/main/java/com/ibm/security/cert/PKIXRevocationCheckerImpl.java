/*
 * Acts as a settings carrier that sits in PKIXParameters next to OCSPChecker. Its own check does
 * nothing. The static helpers find the first PKIXRevocationChecker among the parameters' checkers
 * and read its options. isSoftFailException records a failure whose status could not be decided,
 * when soft fail is on, so that getSoftFailExceptions lists it after validation.
 */
package com.ibm.security.cert;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The revocation checker a caller creates and adds to its PKIXParameters beside an
 * OCSPChecker, to give its settings: the responder certificate, stapled responses,
 * request extensions and options.  OCSPChecker reads them and does the checking.
 */
public class PKIXRevocationCheckerImpl extends PKIXRevocationChecker {

    // Shared with the clones that PKIXParameters.getCertPathCheckers() hands out.
    private final List<CertPathValidatorException> softFailExceptions = new ArrayList<CertPathValidatorException>();

    public void init(boolean forward) throws CertPathValidatorException {
        // Each validation starts with an empty soft-fail list. Because the list is shared,
        // clearing it here clears it for the clones too.
        softFailExceptions.clear();
    }

    public boolean isForwardCheckingSupported() {
        return false;
    }

    public Set<String> getSupportedExtensions() {
        return Collections.emptySet();
    }

    /**
     * Accepts every certificate, so adding this checker alone changes no validation result.
     */
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        // OCSPChecker checks the certificates.
    }

    public List<CertPathValidatorException> getSoftFailExceptions() {
        return Collections.unmodifiableList(softFailExceptions);
    }

    /**
     * @return the first PKIXRevocationChecker among the parameters' checkers, else null
     */
    public static PKIXRevocationChecker getPKIXRevocationCheckerFromPKIXParameters(PKIXParameters params) {
        // getCertPathCheckers returns clones, but they share the soft-fail list, so failures
        // recorded through a clone still show up in the original. When several revocation checkers
        // are present, the first one's options count.
        for (PKIXCertPathChecker checker : params.getCertPathCheckers()) {
            if (checker instanceof PKIXRevocationChecker) {
                return (PKIXRevocationChecker) checker;
            }
        }
        return null;
    }

    public static boolean getOnlyCheckEECert(PKIXParameters params) {
        return hasOption(params, Option.ONLY_END_ENTITY);
    }

    public static boolean getSoftFail(PKIXParameters params) {
        return hasOption(params, Option.SOFT_FAIL);
    }

    /**
     * @return true when soft fail is on and the exception's reason is an undetermined
     *         revocation status; the exception is then listed by getSoftFailExceptions()
     */
    public static boolean isSoftFailException(CertPathValidatorException e, PKIXParameters params) {
        // E.g. with SOFT_FAIL set, UNDETERMINED_REVOCATION_STATUS returns true, while REVOKED
        // returns false and records nothing.
        if (!getSoftFail(params)
                || e.getReason() != CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
            return false;
        }
        PKIXRevocationChecker checker = getPKIXRevocationCheckerFromPKIXParameters(params);
        // When the first revocation checker is some other PKIXRevocationChecker, the failure still
        // counts as soft but is not recorded.
        if (checker instanceof PKIXRevocationCheckerImpl) {
            ((PKIXRevocationCheckerImpl) checker).softFailExceptions.add(e);
        }
        return true;
    }

    private static boolean hasOption(PKIXParameters params, Option option) {
        PKIXRevocationChecker checker = getPKIXRevocationCheckerFromPKIXParameters(params);
        // With no revocation checker in the parameters, every option reads as off.
        return checker != null && checker.getOptions().contains(option);
    }
}
