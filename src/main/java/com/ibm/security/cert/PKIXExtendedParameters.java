/*
 * Adds a validation variant string to PKIXParameters; the variant is stored and returned as given,
 * with no checks.
 */
package com.ibm.security.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Set;

/**
 * PKIXParameters with a validation variant.
 */
public class PKIXExtendedParameters extends PKIXParameters {

    private final String variant;

    public PKIXExtendedParameters(Set<TrustAnchor> trustAnchors, String variant)
            throws InvalidAlgorithmParameterException {
        super(trustAnchors);
        this.variant = variant;
    }

    public String getVariant() {
        return variant;
    }
}
