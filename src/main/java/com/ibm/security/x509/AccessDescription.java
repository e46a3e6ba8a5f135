/*
 * Converts one Bouncy Castle Authority Information Access entry into the local types, an
 * ObjectIdentifier method and a GeneralName location.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

/**
 * An entry of the Authority Information Access extension.
 */
public class AccessDescription {

    /**
     * The OCSP access method; compare it with getAccessMethod() through equals, which compares the
     * dotted strings.
     */
    public static final ObjectIdentifier Ad_OCSP_Id = new ObjectIdentifier("1.3.6.1.5.5.7.48.1");

    private final ObjectIdentifier accessMethod;
    private final GeneralName accessLocation;

    AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
        // The access method is kept as its dotted string, so it compares equal to Ad_OCSP_Id
        // whenever the OIDs match.
        accessMethod = new ObjectIdentifier(description.getAccessMethod().getId());
        accessLocation = new GeneralName(description.getAccessLocation());
    }

    public ObjectIdentifier getAccessMethod() {
        return accessMethod;
    }

    public GeneralName getAccessLocation() {
        return accessLocation;
    }
}
