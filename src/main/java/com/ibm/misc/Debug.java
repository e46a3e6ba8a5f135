/*
 * Decides whether tracing is on for an option by reading the java.security.debug system property
 * on every call; callers test the result for null.
 */
package com.ibm.misc;

import java.util.Arrays;
import java.util.List;

/**
 * Tracing switch.  An instance exists for an option when the system property
 * "java.security.debug" names that option (or "all").
 */
public class Debug {

    private Debug() {
    }

    /**
     * @param option the tracing option, e.g. "certpath"
     * @return an instance when tracing is on for the option, else null
     */
    public static Debug getInstance(String option) {
        String property = System.getProperty("java.security.debug");
        if (property == null) {
            return null;
        }
        // Splits on commas, colons and whitespace and lowercases both sides, so "CertPath:ocsp"
        // turns on "certpath" and "ocsp".
        List<String> options = Arrays.asList(property.toLowerCase().split("[,:\\s]+"));
        if (options.contains("all") || options.contains(option.toLowerCase())) {
            return new Debug();
        }
        return null;
    }
}
