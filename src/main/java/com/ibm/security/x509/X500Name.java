/*
 * Wraps an X500Principal as a Principal. The principal is either parsed from a distinguished-name
 * string or taken from a parsed certificate.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name.
 */
public class X500Name implements Principal {

    private final X500Principal principal;

    /**
     * @param name a distinguished name in RFC 1779 or RFC 2253 form
     * @throws IOException if the string is no distinguished name
     */
    public X500Name(String name) throws IOException {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException ex) {
            // X500Principal rejects a malformed name with IllegalArgumentException, and callers
            // get the checked IOException instead.
            throw new IOException("Invalid distinguished name: " + name, ex);
        }
    }

    X500Name(X500Principal principal) {
        this.principal = principal;
    }

    public String getName() {
        // X500Principal's default format is RFC 2253, so this gives the same string as
        // getRFC2253Name.
        return principal.getName();
    }

    public String getRFC2253Name() {
        return principal.getName(X500Principal.RFC2253);
    }
}
