/*
 * Wraps one Bouncy Castle single response and turns its status into a CertStatus code: 0 good, 1
 * revoked, 2 otherwise.
 */
package com.ibm.security.cert;

import java.security.cert.CRLReason;
import java.util.Date;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * One certificate's status within a BasicOCSPResponse.
 */
public class SingleResponse {

    private final SingleResp response;

    SingleResponse(SingleResp response) {
        this.response = response;
    }

    public Date getThisUpdate() {
        return response.getThisUpdate();
    }

    /**
     * @return the nextUpdate time, null when absent
     */
    public Date getNextUpdate() {
        return response.getNextUpdate();
    }

    public CertStatus getCertStatus() {
        CertificateStatus status = response.getCertStatus();
        // Compared by reference with the library's GOOD constant.
        if (status == CertificateStatus.GOOD) {
            return new CertStatus(0, null, null);
        }
        if (status instanceof RevokedStatus) {
            RevokedStatus revoked = (RevokedStatus) status;
            // The reason code indexes CRLReason, whose order follows the code values, e.g. 1 gives
            // KEY_COMPROMISE; a code past the last constant throws ArrayIndexOutOfBoundsException.
            CRLReason reason = revoked.hasRevocationReason() ? CRLReason.values()[revoked.getRevocationReason()] : null;
            return new CertStatus(1, revoked.getRevocationTime(), reason);
        }
        // Any status that is neither good nor revoked, including unknown, maps to 2.
        return new CertStatus(2, null, null);
    }
}
