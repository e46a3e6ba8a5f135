/*
 * Wraps the signed part of a basic OCSP response, parsed with Bouncy Castle. The constructor
 * indexes every single response by its CertID so that getSingleResponse can look them up. verify
 * decides whether the signature comes from a trust anchor, or from a responder certificate that an
 * anchor issued. Parsing does not check the signature, so callers must call verify before they
 * trust any status they read.
 */
package com.ibm.security.cert;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * The signed data of a basic OCSP response (RFC 6960 4.2.1).
 */
public class BasicOCSPResponse {

    /**
     * The extended key usage OID for OCSP signing, in the dotted form that getExtendedKeyUsage
     * returns.
     */
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    private final BasicOCSPResp response;
    private final Date date;
    /**
     * Package-visible so that OCSPResponse can return it directly. If two single responses have
     * equal CertIDs, the later one replaces the earlier.
     */
    final Map<CertID, SingleResponse> singleResponses = new HashMap<CertID, SingleResponse>();

    /**
     * @param data the DER encoded BasicOCSPResponse
     * @param date the validation date at which a responder certificate must be valid, null for now
     * @throws IOException if the bytes are no BasicOCSPResponse
     */
    public BasicOCSPResponse(byte[] data, Date date) throws IOException {
        try {
            // Bytes that are not DER at all raise IOException from fromByteArray. Bytes that
            // decode but are not a BasicOCSPResponse raise IllegalArgumentException, which is
            // turned into IOException here.
            response = new BasicOCSPResp(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(ASN1Primitive.fromByteArray(data)));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid BasicOCSPResponse", ex);
        }
        this.date = date;
        for (SingleResp single : response.getResponses()) {
            singleResponses.put(new CertID(single.getCertID()), new SingleResponse(single));
        }
    }

    /**
     * The variant has no rule of its own: this is the same as BasicOCSPResponse(data, date).
     */
    public BasicOCSPResponse(byte[] data, Date date, String variant) throws IOException {
        this(data, date);
    }

    /**
     * @return the single response for that CertID, else null
     */
    public SingleResponse getSingleResponse(CertID id) {
        return singleResponses.get(id);
    }

    /**
     * Verifies the response's signature (RFC 6960 4.2.2.2): it must verify with the key of one
     * of the anchors, or with the key of a certificate carried in the response that one of those
     * keys signed, that holds the OCSP signing extended key usage and is valid at the validation date.
     *
     * @throws OCSPException if no such key verifies the signature
     */
    public void verify(Set<TrustAnchor> trustAnchors) throws OCSPException {
        String reason = "The OCSP response is not signed by a trusted responder";
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (TrustAnchor anchor : trustAnchors) {
            // An anchor given only as a name and key uses that CA key.
            PublicKey anchorKey = (anchor.getTrustedCert() != null) ? anchor.getTrustedCert().getPublicKey() : anchor.getCAPublicKey();
            // A response signed directly by an anchor's key is accepted at once, with no
            // certificate checks.
            if (isSignedWith(anchorKey)) {
                return;
            }
            // Each certificate carried in the response is tried against each anchor in turn.
            for (X509CertificateHolder holder : response.getCerts()) {
                try {
                    X509Certificate responderCert = converter.getCertificate(holder);
                    // Throws when this anchor did not sign the certificate. The exception is
                    // skipped by the catch below unless it is a CertificateException.
                    responderCert.verify(anchorKey);
                    if (!isSignedWith(responderCert.getPublicKey())) {
                        continue;
                    }
                    // getExtendedKeyUsage returns null when the certificate has no such extension,
                    // which counts as not authorized.
                    List<String> extendedKeyUsage = responderCert.getExtendedKeyUsage();
                    if (extendedKeyUsage == null || !extendedKeyUsage.contains(OCSP_SIGNING)) {
                        reason = "The OCSP responder's certificate is not authorized for OCSP signing";
                        continue;
                    }
                    // CertificateExpiredException and CertificateNotYetValidException are
                    // CertificateExceptions, so they record a reason below.
                    responderCert.checkValidity(date == null ? new Date() : date);
                    return;
                } catch (CertificateException ex) {
                    reason = "The OCSP responder's certificate is not valid: " + ex.getMessage();
                } catch (GeneralSecurityException ex) {
                    // not signed by this anchor
                }
            }
        }
        // The message comes from the last failure that recorded a reason, so it depends on the
        // order of anchors and certificates.
        throw new OCSPException(reason);
    }

    /**
     * Any failure to build a verifier, or to check the signature, counts as not signed.
     */
    private boolean isSignedWith(PublicKey key) {
        try {
            return response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key));
        } catch (OperatorCreationException ex) {
            return false;
        } catch (org.bouncycastle.cert.ocsp.OCSPException ex) {
            return false;
        }
    }
}
