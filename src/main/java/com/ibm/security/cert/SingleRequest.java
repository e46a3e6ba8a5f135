/*
 * Pairs one CertID with its own optional extensions; OCSPRequest.encode reads both package-visible
 * fields to build each request entry.
 */
package com.ibm.security.cert;

import com.ibm.security.x509.Extension;

/**
 * One certificate's request within an OCSPRequest.
 */
public class SingleRequest {

    final CertID certID;
    final Extension[] singleRequestExtensions;

    /**
     * @param certID                  the certificate asked about
     * @param singleRequestExtensions the singleRequestExtensions, null for none
     */
    public SingleRequest(CertID certID, Extension[] singleRequestExtensions) {
        this.certID = certID;
        this.singleRequestExtensions = singleRequestExtensions;
    }

    public String toString() {
        return "SingleRequest: " + certID + ", extensions: "
                + (singleRequestExtensions == null ? 0 : singleRequestExtensions.length);
    }
}
