/*
 * Builds the OCSP identifier of a certificate from its issuer's name and key and its serial
 * number, or wraps one read from a response. All four fields are held in a Bouncy Castle CertID.
 * equals and hashCode compare those fields, so CertIDs can key the maps of single responses.
 * toCertificateID turns the value back into the form OCSPRequest needs for encoding.
 */
package com.ibm.security.cert;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.util.encoders.Hex;

/**
 * The identifier of a certificate in OCSP (RFC 6960 4.1.1): the hash algorithm, the hash of
 * the issuer's DER name, the hash of the issuer's public key bits and the serial number.
 */
public class CertID {

    /**
     * Holds the hash algorithm, both hashes and the serial number; equality, hashing and encoding
     * all read from it.
     */
    private final org.bouncycastle.asn1.ocsp.CertID id;
    // Known for the CertIDs made here, null for those read from a response.
    private final String issuerName;
    private final PublicKey issuerPublicKey;

    /**
     * @param issuerCert the certificate of the issuer of cert
     * @param cert       the certificate to identify
     */
    public CertID(X509Certificate issuerCert, X509Certificate cert) {
        this(issuerCert.getSubjectX500Principal(), issuerCert.getPublicKey(), cert.getSerialNumber(), null);
    }

    /**
     * @param issuerName    the issuer's name in RFC 2253 or RFC 1779 form
     * @param issuerKey     the issuer's public key
     * @param serialNumber  the certificate's serial number
     * @param hashAlgorithm the hash algorithm's name, null for SHA-1
     */
    public CertID(String issuerName, PublicKey issuerKey, BigInteger serialNumber, String hashAlgorithm) {
        this(new X500Principal(issuerName), issuerKey, serialNumber, hashAlgorithm);
    }

    /**
     * Both public constructors end here, so every CertID built locally records its issuer's name
     * and key.
     */
    private CertID(X500Principal issuer, PublicKey issuerKey, BigInteger serialNumber, String hashAlgorithm) {
        String algorithm = (hashAlgorithm == null) ? "SHA-1" : hashAlgorithm;
        MessageDigest digest;
        try {
            // An unknown algorithm name is rethrown as IllegalArgumentException, an unchecked
            // exception.
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex);
        }
        AlgorithmIdentifier algorithmId = new DefaultDigestAlgorithmIdentifierFinder().find(algorithm);
        // getEncoded gives the DER form of the issuer name, which is what gets hashed.
        byte[] nameHash = digest.digest(issuer.getEncoded());
        // Only the contents of the key's BIT STRING are hashed, not the algorithm identifier
        // around it. Reusing the digest is fine because digest() resets it after each use.
        byte[] keyHash = digest.digest(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()).getPublicKeyData().getBytes());
        id = new org.bouncycastle.asn1.ocsp.CertID(algorithmId, new DEROctetString(nameHash),
                new DEROctetString(keyHash), new ASN1Integer(serialNumber));
        // Stored in RFC 2253 form whichever form the caller passed in.
        issuerName = issuer.getName(X500Principal.RFC2253);
        issuerPublicKey = issuerKey;
    }

    /**
     * A CertID read from a response carries only hashes, so its issuer name and key stay null.
     */
    CertID(CertificateID certificateID) {
        id = certificateID.toASN1Primitive();
        issuerName = null;
        issuerPublicKey = null;
    }

    CertificateID toCertificateID() {
        return new CertificateID(id);
    }

    public String getIssuerName() {
        return issuerName;
    }

    public PublicKey getIssuerPublicKey() {
        return issuerPublicKey;
    }

    public BigInteger getTargetCertSerialNumber() {
        return id.getSerialNumber().getValue();
    }

    /**
     * CertIDs are equal when their hash algorithms' OIDs, both hashes and serial numbers are,
     * whatever the algorithm's parameters.
     */
    public boolean equals(Object other) {
        if (!(other instanceof CertID)) {
            return false;
        }
        org.bouncycastle.asn1.ocsp.CertID that = ((CertID) other).id;
        // Comparing only the algorithm OID lets a CertID from a response match the one built here
        // for the same certificate, even when the two encode the parameters differently. That
        // match is what getSingleResponse depends on.
        return id.getHashAlgorithm().getAlgorithm().equals(that.getHashAlgorithm().getAlgorithm())
                && id.getIssuerNameHash().equals(that.getIssuerNameHash())
                && id.getIssuerKeyHash().equals(that.getIssuerKeyHash())
                && id.getSerialNumber().equals(that.getSerialNumber());
    }

    public int hashCode() {
        // Uses the same four components as equals, so CertIDs that are equal have equal hash
        // codes.
        return Arrays.hashCode(new Object[] {id.getHashAlgorithm().getAlgorithm(), id.getIssuerNameHash(),
                id.getIssuerKeyHash(), id.getSerialNumber()});
    }

    public String toString() {
        // Hashes and serial number are printed in hexadecimal.
        return "CertID: hash algorithm " + id.getHashAlgorithm().getAlgorithm()
                + ", issuer name hash " + Hex.toHexString(id.getIssuerNameHash().getOctets())
                + ", issuer key hash " + Hex.toHexString(id.getIssuerKeyHash().getOctets())
                + ", serial number " + getTargetCertSerialNumber().toString(16);
    }
}
