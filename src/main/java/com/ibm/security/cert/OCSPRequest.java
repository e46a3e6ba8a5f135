/*
 * Holds the certificates to ask about and any request-wide extensions, and encodes them as an
 * unsigned DER OCSP request with Bouncy Castle. The local Extension objects are converted to
 * Bouncy Castle extensions by OID, critical flag and value. getNonce lets a caller keep the nonce
 * it sent and compare it with the one in the response.
 */
package com.ibm.security.cert;

import com.ibm.security.x509.Extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

/**
 * An unsigned OCSP request (RFC 6960 4.1.1).
 */
public class OCSPRequest {

    private final SingleRequest[] requests;
    private final Extension[] requestExtensions;

    public OCSPRequest(SingleRequest[] requests) {
        // Leaves the request with no extensions, not with null, so getNonce can loop over them.
        this(requests, new Extension[0]);
    }

    /**
     * @param requests          the certificates asked about
     * @param requestExtensions the requestExtensions, e.g. a nonce; an empty array for none
     */
    public OCSPRequest(SingleRequest[] requests, Extension[] requestExtensions) {
        this.requests = requests;
        this.requestExtensions = requestExtensions;
    }

    /**
     * @return the DER encoded OCSPRequest
     */
    public byte[] encode() throws IOException {
        OCSPReqBuilder builder = new OCSPReqBuilder();
        for (SingleRequest request : requests) {
            // Each SingleRequest's CertID and its own extensions become one entry; null or empty
            // extensions add none.
            builder.addRequest(request.certID.toCertificateID(), toExtensions(request.singleRequestExtensions));
        }
        // An empty array gives null here, so the request carries no requestExtensions field.
        builder.setRequestExtensions(toExtensions(requestExtensions));
        try {
            // Built without a signer, so the request is unsigned.
            return builder.build().getEncoded();
        } catch (org.bouncycastle.cert.ocsp.OCSPException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * @return the value of the nonce extension among the request's extensions, else null
     */
    public byte[] getNonce() {
        for (Extension extension : requestExtensions) {
            // Matches by dotted OID string against the nonce OID; the first match wins.
            if (extension.getId().equals(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId())) {
                return extension.getExtensionValue();
            }
        }
        return null;
    }

    private static Extensions toExtensions(Extension[] extensions) {
        if (extensions == null || extensions.length == 0) {
            return null;
        }
        org.bouncycastle.asn1.x509.Extension[] converted = new org.bouncycastle.asn1.x509.Extension[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            // The value bytes are passed as they are, as the contents of extnValue.
            converted[i] = new org.bouncycastle.asn1.x509.Extension(new ASN1ObjectIdentifier(extensions[i].getId()),
                    extensions[i].isCritical(), extensions[i].getExtensionValue());
        }
        return new Extensions(converted);
    }
}
