/*
 * The exception for OCSP responses that failed or cannot be trusted, plus a helper that turns an
 * unsuccessful responseStatus into a message.
 */
package com.ibm.security.cert;

/**
 * An OCSP response that is unsuccessful or cannot be trusted.
 */
public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCSPException(String message) {
        super(message);
    }

    /**
     * @param status an OCSPResponseStatus (RFC 6960 4.2.1)
     * @return the message for an unsuccessful response carrying that status
     */
    public static String setResponseErrorMsg(int status) {
        String name;
        // 0, successful, is not an error and falls into the default case, as does the unassigned
        // 4; e.g. 3 gives "OCSP responder answered: tryLater".
        switch (status) {
            case 1:
                name = "malformedRequest";
                break;
            case 2:
                name = "internalError";
                break;
            case 3:
                name = "tryLater";
                break;
            case 5:
                name = "sigRequired";
                break;
            case 6:
                name = "unauthorized";
                break;
            default:
                name = "unrecognized status " + status;
        }
        return "OCSP responder answered: " + name;
    }
}
