/*
 * Holds an OID as its dotted string and compares by that exact text, with no check of its form.
 */
package com.ibm.security.util;

/**
 * An object identifier, held in its dotted form, e.g. "1.3.6.1.5.5.7.48.1".
 */
public final class ObjectIdentifier {

    private final String oid;

    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }

    public boolean equals(Object other) {
        return (other instanceof ObjectIdentifier) && oid.equals(((ObjectIdentifier) other).oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public String toString() {
        return oid;
    }
}
