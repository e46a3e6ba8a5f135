/*
 * Holds the text of a URI GeneralName, set once by this package.
 */
package com.ibm.security.x509;

/**
 * A GeneralName of the uniformResourceIdentifier type.
 */
public class URIName {

    private final String name;

    URIName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
