/*
 * Reads the system properties that tune the certification path checkers; only the OCSP timeout is
 * defined.
 */
package com.ibm.security.cert;

/**
 * System properties read by the certification path checkers.
 */
public class CertPathSystemProperties {

    /** The OCSP connect and read timeout, in seconds. */
    private static final String OCSP_TIMEOUT = "com.ibm.security.ocsp.timeout";

    private static final int DEFAULT_OCSP_TIMEOUT = 15;

    private CertPathSystemProperties() {
    }

    /**
     * @return the OCSP connect and read timeout in milliseconds: the property
     *         com.ibm.security.ocsp.timeout in seconds, 15 seconds when it is unset or no number
     */
    public static int getOCSPConnectTimeout() {
        // Integer.getInteger falls back to 15 when the property is unset or not a number; e.g.
        // "30" gives 30000 milliseconds.
        return Integer.getInteger(OCSP_TIMEOUT, DEFAULT_OCSP_TIMEOUT) * 1000;
    }
}
