/*
 * Parses DER bytes once into the JDK's X509Certificate and answers every X509Certificate call by
 * passing it to that object. It adds one reader, for the Authority Information Access extension.
 * Subject and issuer come back wrapped in this package's X500Name, made new on each call. The
 * parsed certificate is never replaced after construction, so every call sees the same
 * certificate.
 */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * An X.509 certificate.  It holds the JDK's parsed certificate and answers each call with it.
 */
public class X509CertImpl extends X509Certificate {

    /**
     * Identifier of the Authority Information Access extension, in the string form that
     * X509Certificate.getExtensionValue takes.
     */
    private static final String AUTHORITY_INFO_ACCESS_OID = "1.3.6.1.5.5.7.1.1";

    private final X509Certificate cert;

    /**
     * @param encoded the DER encoded certificate
     * @throws CertificateException if the bytes are no certificate
     */
    public X509CertImpl(byte[] encoded) throws CertificateException {
        // Bytes that are not a certificate make CertificateFactory throw CertificateException,
        // which reaches the caller unchanged.
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * @return the entries of the Authority Information Access extension, empty when there is none
     * @throws CertificateException if the extension cannot be parsed
     */
    public List<AccessDescription> getAuthorityInformationAccess() throws CertificateException {
        // Gets one AccessDescription for each entry, in the extension's order. A certificate
        // without the extension yields this list empty, never null.
        List<AccessDescription> descriptions = new ArrayList<AccessDescription>();
        // getExtensionValue returns extnValue still wrapped in a DER OCTET STRING, or null when
        // the extension is absent.
        byte[] value = cert.getExtensionValue(AUTHORITY_INFO_ACCESS_OID);
        if (value != null) {
            try {
                // parseExtensionValue strips that OCTET STRING and parses the inner bytes.
                // getInstance then reads them as the sequence of access descriptions and throws
                // IllegalArgumentException when the structure does not fit.
                AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value));
                for (org.bouncycastle.asn1.x509.AccessDescription description : aia.getAccessDescriptions()) {
                    descriptions.add(new AccessDescription(description));
                }
            } catch (IOException | IllegalArgumentException ex) {
                // Both kinds of failure become CertificateParsingException, a
                // CertificateException, so callers handle one checked type.
                throw new CertificateParsingException("Invalid Authority Information Access extension", ex);
            }
        }
        return descriptions;
    }

    public X500Name getSubjectDN() {
        // The covariant return lets callers use the package's X500Name without a cast. The
        // principal comes from the parsed subject.
        return new X500Name(cert.getSubjectX500Principal());
    }

    public X500Name getIssuerDN() {
        return new X500Name(cert.getIssuerX500Principal());
    }

    /**
     * Throws when the current time lies outside notBefore to notAfter. The Date overload checks
     * the given instant instead.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // The signature and key checks run entirely in the parsed certificate, and their
        // exceptions pass through unchanged.
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    /**
     * Returns extnValue wrapped in its DER OCTET STRING, the same wrapped form that
     * getAuthorityInformationAccess unwraps.
     */
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    public String toString() {
        return cert.toString();
    }
}
