/*
 * Builds a failure message that lists every certificate of the path with no status, or an unknown
 * one.
 */
package com.ibm.security.cert;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * The cause of a "certificate status unknown" or "certificate status undetermined"
 * failure: names each certificate whose status is missing or unknown.
 */
public class OCSPCertPathStatusUnknownException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param statuses the statuses found, by index in the path; null where none was found
     * @param certs    the certificates of the path
     * @param certPath the path being checked
     */
    public OCSPCertPathStatusUnknownException(CertStatus[] statuses, X509Certificate[] certs, CertPath certPath) {
        super(message(statuses, certs));
    }

    private static String message(CertStatus[] statuses, X509Certificate[] certs) {
        StringBuilder message = new StringBuilder("Certificate status missing or unknown for:");
        // statuses and certs are indexed alike, so certs must be at least as long as statuses.
        for (int i = 0; i < statuses.length; i++) {
            // E.g. statuses {good, null, unknown} lists the certificates at indexes 1 and 2.
            if (statuses[i] == null || statuses[i].getStatus() == 2) {
                message.append(' ').append(describe(certs[i])).append(';');
            }
        }
        return message.toString();
    }

    /**
     * Shared with OCSPCertRevokedException, so both messages describe certificates the same way,
     * with the serial in hex.
     */
    static String describe(X509Certificate cert) {
        return "subject " + cert.getSubjectX500Principal().getName() + ", serial number " + cert.getSerialNumber().toString(16);
    }
}
