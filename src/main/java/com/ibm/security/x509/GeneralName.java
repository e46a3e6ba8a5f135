/*
 * Wraps one parsed GeneralName: it keeps the choice's tag, turns a URI into a URIName and leaves
 * every other choice as the library's ASN.1 object.
 */
package com.ibm.security.x509;

/**
 * A GeneralName (RFC 5280 4.2.1.6): its tag number and its name.
 */
public class GeneralName {

    private final int type;
    private final Object name;

    GeneralName(org.bouncycastle.asn1.x509.GeneralName generalName) {
        type = generalName.getTagNo();
        if (type == org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier) {
            // The URI choice holds an IA5String, and its text becomes the URIName's string.
            name = new URIName(generalName.getName().toString());
        } else {
            name = generalName.getName();
        }
    }

    /**
     * @return the tag number of the name's choice, e.g. 6 for a URI
     */
    public int getType() {
        return type;
    }

    /**
     * @return a URIName for a URI, else the name's ASN.1 value
     */
    public Object getName() {
        return name;
    }
}
