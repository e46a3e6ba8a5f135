/*
 * Builds a failure message that names the revoked certificate by subject and serial number.
 */
package com.ibm.security.cert;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * The cause of a "certificate is revoked" failure: names the revoked certificate.
 */
public class OCSPCertRevokedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param certPath the path being checked
     * @param index    the index of the revoked certificate in the path
     */
    public OCSPCertRevokedException(CertPath certPath, int index) {
        // index must lie within the path, and the certificate there must be an X509Certificate, or
        // the cast fails.
        super("Certificate revoked: " + OCSPCertPathStatusUnknownException.describe(
                (X509Certificate) certPath.getCertificates().get(index)));
    }
}
