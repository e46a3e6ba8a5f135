/*
 * Holds one certificate's OCSP status as a numeric code, with the revocation time and reason that
 * apply only to revoked certificates.
 */
package com.ibm.security.cert;

import java.security.cert.CRLReason;
import java.util.Date;

/**
 * The status of a certificate in an OCSP response: 0 good, 1 revoked, 2 unknown.
 */
public class CertStatus {

    private final int status;
    private final Date revocationTime;
    private final CRLReason reason;

    /**
     * @param status         0 good, 1 revoked, 2 unknown
     * @param revocationTime the revocation time of a revoked certificate, else null
     * @param reason         the revocation reason of a revoked certificate, null when none is given
     */
    public CertStatus(int status, Date revocationTime, CRLReason reason) {
        this.status = status;
        this.revocationTime = revocationTime;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public String toString() {
        // Any code other than 0 or 1 prints as "unknown", not only 2.
        switch (status) {
            case 0:
                return "good";
            case 1:
                // The time prints through Date.toString, and the reason part is left out when no
                // reason was given.
                return "revoked at " + revocationTime + (reason == null ? "" : ", reason: " + reason);
            default:
                return "unknown";
        }
    }
}
