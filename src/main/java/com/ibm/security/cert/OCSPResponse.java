/*
 * Parses a DER OCSP response with Bouncy Castle and exposes its status code, response type, inner
 * response bytes and nonce. The inner basic response is decoded once in the constructor and kept
 * for getNonce. getCertIDToSingleResponseMap parses the bytes passed to it, not this instance, and
 * hands them to BasicOCSPResponse to key the single responses by CertID. Nothing here verifies a
 * signature.
 */
package com.ibm.security.cert;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An OCSP response (RFC 6960 4.2.1).
 */
public class OCSPResponse {

    /**
     * The responseStatus: 0 successful, 1 malformedRequest, 2 internalError,
     * 3 tryLater, 5 sigRequired, 6 unauthorized.
     */
    public static class ResponseStatus {
        /**
         * The raw code is kept as it is, so codes outside the listed ones come through unchanged.
         */
        private final int status;

        ResponseStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private final OCSPResp response;
    private final BasicOCSPResp basicResponse;

    /**
     * @param bytes the DER encoded OCSPResponse
     * @throws IOException if the bytes are no OCSPResponse
     */
    public OCSPResponse(byte[] bytes) throws IOException {
        // Rejects null here with a clear message.
        if (bytes == null) {
            throw new IOException("No OCSP response");
        }
        response = new OCSPResp(bytes);
        try {
            Object responseObject = response.getResponseObject();
            // When the response has no bytes, or they are not a basic response, this stays null
            // and getNonce returns null.
            basicResponse = (responseObject instanceof BasicOCSPResp) ? (BasicOCSPResp) responseObject : null;
        } catch (org.bouncycastle.cert.ocsp.OCSPException ex) {
            throw new IOException(ex);
        }
    }

    public ResponseStatus getResponseStatus() {
        // A new wrapper is made on every call.
        return new ResponseStatus(response.getStatus());
    }

    /**
     * @return the responseType OID, null when the response carries no responseBytes
     */
    public String getResponseType() {
        ResponseBytes responseBytes = response.toASN1Structure().getResponseBytes();
        return (responseBytes == null) ? null : responseBytes.getResponseType().getId();
    }

    /**
     * @return the DER encoded BasicOCSPResponse, null when the response carries none
     */
    public byte[] getResponseData() {
        ResponseBytes responseBytes = response.toASN1Structure().getResponseBytes();
        // The contents of the response OCTET STRING, which is the DER BasicOCSPResponse that
        // BasicOCSPResponse expects.
        return (responseBytes == null) ? null : responseBytes.getResponse().getOctets();
    }

    /**
     * @return the value of the nonce extension in the response data, else null
     */
    public byte[] getNonce() {
        if (basicResponse == null) {
            return null;
        }
        org.bouncycastle.asn1.x509.Extension nonce = basicResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // Returns the contents of extnValue, that is, the extension value as it was encoded.
        return (nonce == null) ? null : nonce.getExtnValue().getOctets();
    }

    /**
     * @param responseBytes a DER encoded OCSPResponse
     * @param date          the validation date, null for now
     * @return every single response in those bytes, keyed by its CertID
     */
    public Map<CertID, SingleResponse> getCertIDToSingleResponseMap(byte[] responseBytes, Date date) throws IOException {
        // The responseStatus is not checked here; a response with no responseBytes fails just
        // below.
        byte[] data = new OCSPResponse(responseBytes).getResponseData();
        if (data == null) {
            throw new IOException("The OCSP response carries no response data");
        }
        // Returns the live map of a newly parsed BasicOCSPResponse whose signature has not been
        // verified.
        return new BasicOCSPResponse(data, date).singleResponses;
    }
}
