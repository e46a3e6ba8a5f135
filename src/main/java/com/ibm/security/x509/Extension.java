/*
 * Holds one certificate extension as its identifier, criticality flag and extnValue bytes, and
 * writes it back out as a DER Extension. The value bytes are copied on the way in and on the way
 * out.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An X.509 extension: its identifier, criticality and value (the contents of extnValue).
 */
public class Extension implements java.security.cert.Extension {

    private final ObjectIdentifier extensionId;
    private final boolean critical;
    private final byte[] extensionValue;

    public Extension(ObjectIdentifier extensionId, boolean critical, byte[] extensionValue) {
        this.extensionId = extensionId;
        this.critical = critical;
        // A null value fails here with a NullPointerException. The copy keeps later edits to the
        // caller's array out of the extension.
        this.extensionValue = extensionValue.clone();
    }

    public ObjectIdentifier getExtensionId() {
        return extensionId;
    }

    public boolean isCritical() {
        return critical;
    }

    public byte[] getExtensionValue() {
        return extensionValue.clone();
    }

    public String getId() {
        return extensionId.toString();
    }

    public byte[] getValue() {
        return extensionValue.clone();
    }

    public void encode(OutputStream out) throws IOException {
        // ASN1ObjectIdentifier needs getId in dotted-decimal form. Under DER the critical field is
        // left out when it is false, its default.
        out.write(new org.bouncycastle.asn1.x509.Extension(new ASN1ObjectIdentifier(getId()), critical, extensionValue)
                .getEncoded(ASN1Encoding.DER));
    }
}
