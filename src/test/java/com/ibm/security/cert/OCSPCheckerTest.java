/*
 * Builds a small PKI once and runs OCSPChecker inside PKIX validation against TestPki's in-process
 * responder. The PKI has a root, an intermediate with an AIA responder URL, end entities with and
 * without AIA, a delegated responder and a self-signed stranger. Each test reshapes the
 * responder's statuses, signer, nonce or response status. It then checks either acceptance or the
 * exact message, index, reason or cause of the CertPathValidatorException. The responder is static
 * and shared, so resetResponder restores good answers and an empty request log before every test.
 */
package com.ibm.security.cert;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.Extension;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.ibm.security.cert.TestPki.*;
import static org.junit.Assert.*;

/**
 * Each job of OCSPChecker, run through CertPathValidator as a caller does.
 */
public class OCSPCheckerTest {

    /**
     * Shared by every test. Its URL is in the AIA of the intermediate and of the end entity, so
     * those certificates lead to it even when no URL is configured.
     */
    static Responder responder;
    static X509Certificate root, intermediate, ee, eeWithoutAia, responderCert, untrustedCert;
    static KeyPair rootKeys, responderKeys, untrustedKeys;
    static CertPath path;

    @BeforeClass
    public static void makePki() throws Exception {
        responder = new Responder();
        KeyPair intermediateKeys = keyPair();
        rootKeys = keyPair();
        responderKeys = keyPair();
        untrustedKeys = keyPair();
        root = cert("CN=Root CA", rootKeys.getPublic(), "CN=Root CA", rootKeys.getPrivate(), tomorrow(), ca());
        intermediate = cert("CN=Intermediate CA", intermediateKeys.getPublic(), "CN=Root CA", rootKeys.getPrivate(),
                tomorrow(), ca(), aia(responder.url()));
        ee = cert("CN=End Entity", keyPair().getPublic(), "CN=Intermediate CA", intermediateKeys.getPrivate(),
                tomorrow(), aia(responder.url()));
        eeWithoutAia = cert("CN=No AIA", keyPair().getPublic(), "CN=Intermediate CA", intermediateKeys.getPrivate(),
                tomorrow());
        responderCert = cert("CN=Responder", responderKeys.getPublic(), "CN=Root CA", rootKeys.getPrivate(),
                tomorrow(), ocspSigning());
        untrustedCert = cert("CN=Untrusted", untrustedKeys.getPublic(), "CN=Untrusted", untrustedKeys.getPrivate(),
                tomorrow(), ocspSigning());
        // With these CAs registered, the responder can sign as the issuer of the first certificate
        // asked about when no signer is set.
        responder.cas.put(root, rootKeys.getPrivate());
        responder.cas.put(intermediate, intermediateKeys.getPrivate());
        // The path runs from the end entity at index 0 to the intermediate at index 1. The root is
        // only the trust anchor.
        path = path(ee, intermediate);
    }

    @Before
    public void resetResponder() {
        responder.reset();
    }

    private static OCSPChecker checker(PKIXParameters params) throws Exception {
        // Points at the test responder and names no responder certificate, the setup most tests
        // share.
        return new OCSPChecker(responder.url(), null, path, params);
    }

    // PKIXParameters.addCertPathChecker adds a clone: set the settings before adding it.
    private static PKIXRevocationCheckerImpl revocationChecker(PKIXRevocationChecker.Option... options) {
        PKIXRevocationCheckerImpl revocationChecker = new PKIXRevocationCheckerImpl();
        revocationChecker.setOptions(new HashSet<PKIXRevocationChecker.Option>(Arrays.asList(options)));
        return revocationChecker;
    }

    private static void assertEachRequestAsksFor(X509Certificate... certs) {
        assertFalse(responder.requests.isEmpty());
        for (OCSPReq request : responder.requests) {
            // Compares serial numbers only, as a set. Each request must name exactly the given
            // certificates, in any order, and no others.
            HashSet<BigInteger> asked = new HashSet<BigInteger>();
            for (Req single : request.getRequestList()) {
                asked.add(single.getCertID().getSerialNumber());
            }
            HashSet<BigInteger> expected = new HashSet<BigInteger>();
            for (X509Certificate cert : certs) {
                expected.add(cert.getSerialNumber());
            }
            assertEquals(expected, asked);
        }
    }

    @Test
    public void configuredResponderAsksAboutTheWholePath() throws Exception {
        PKIXParameters params = params(root);
        // With no options, every request names both the end entity and the intermediate.
        validate(path, params, checker(params));
        assertEachRequestAsksFor(ee, intermediate);
    }

    @Test
    public void revokedCertificateRejectsThePath() throws Exception {
        // Revoking only the intermediate shows that the rejection carries the failing
        // certificate's position in the path.
        responder.statuses.put(intermediate.getSerialNumber(), new RevokedStatus(new Date(), 1));
        PKIXParameters params = params(root);
        CertPathValidatorException ex = rejects(path, params, checker(params));
        assertEquals("certificate is revoked", ex.getMessage());
        assertEquals(1, ex.getIndex());
        assertTrue(ex.getCause() instanceof OCSPCertRevokedException);
    }

    @Test
    public void unknownOrStaleStatusIsUndetermined() throws Exception {
        // UnknownStatus gives a definite unknown answer, reported with
        // UNDETERMINED_REVOCATION_STATUS as the reason.
        responder.statuses.put(ee.getSerialNumber(), new UnknownStatus());
        PKIXParameters params = params(root);
        CertPathValidatorException ex = rejects(path, params, checker(params));
        assertEquals("certificate status unknown", ex.getMessage());
        assertEquals(CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS, ex.getReason());
        assertTrue(ex.getCause() instanceof OCSPCertPathStatusUnknownException);

        // reset drops the UnknownStatus, so the status is good again and only staleness can fail
        // the next run.
        responder.reset();
        // A nextUpdate one second in the past makes an otherwise good answer stale, which gives
        // the different message "undetermined".
        responder.nextUpdate = new Date(System.currentTimeMillis() - 1000);
        params = params(root);
        assertEquals("certificate status undetermined", rejects(path, params, checker(params)).getMessage());
    }

    @Test
    public void withoutResponderUrlEachCertificateAsksItsAiaResponder() throws Exception {
        PKIXParameters params = params(root);
        // The configured string is not a URL, yet requests still arrive, through the AIA URLs that
        // the certificates carry.
        validate(path, params, new OCSPChecker("not a url", null, path, params));
        // Four requests arrive, and the first names a single certificate rather than the whole
        // path.
        assertEquals(4, responder.requests.size());
        assertEquals(1, responder.requests.get(0).getRequestList().length);

        params = params(root);
        CertPath noAia = path(eeWithoutAia, intermediate);
        // No URL is configured and the end entity has no AIA, so there is nowhere to ask and the
        // status is undetermined.
        CertPathValidatorException ex = rejects(noAia, params, new OCSPChecker(null, null, noAia, params));
        assertEquals("certificate status undetermined", ex.getMessage());
    }

    @Test
    public void responderCertificateNamedBySubjectOrIssuerAndSerial() throws Exception {
        // The delegated responder certificate signs, so the checker must find it by the configured
        // name.
        responder.signerCert = responderCert;
        responder.signerKey = responderKeys.getPrivate();
        PKIXParameters params = params(root);
        // The responder certificate is offered through a CertStore, where the subject name
        // CN=Responder finds it.
        params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(responderCert))));
        validate(path, params, new OCSPChecker(responder.url(), "CN=Responder", path, params));

        // Here the responder certificate is itself a trust anchor and no CertStore is added, so it
        // is found by issuer name and serial number.
        params = new PKIXParameters(new HashSet<TrustAnchor>(Arrays.asList(
                new TrustAnchor(root, null), new TrustAnchor(responderCert, null))));
        params.setRevocationEnabled(false);
        validate(path, params, new OCSPChecker(responder.url(), "CN=Root CA", responderCert.getSerialNumber(), path, params));

        params = params(root);
        // A name that matches no certificate rejects the path with this fixed message.
        assertEquals("Cannot find the responder's certificate (set using the OCSP security properties).",
                rejects(path, params, new OCSPChecker(responder.url(), "CN=Nobody", path, params)).getMessage());
    }

    @Test
    public void responseSignedByAnUntrustedKeyIsRejected() throws Exception {
        // The stranger's certificate is self-signed, so nothing links its signature to the root.
        responder.signerCert = untrustedCert;
        responder.signerKey = untrustedKeys.getPrivate();
        PKIXParameters params = params(root);
        assertTrue(rejects(path, params, checker(params)).getCause() instanceof OCSPException);
    }

    @Test
    public void stapledRevokedResponseNeedsNoRequest() throws Exception {
        responder.statuses.put(ee.getSerialNumber(), new RevokedStatus(new Date(), 1));
        // respond is called directly, not over HTTP, so making the stapled response adds nothing
        // to the request log.
        byte[] stapled = responder.respond(Collections.singletonList(new CertID(intermediate, ee).toCertificateID()), null);
        // Clears the revoked status, so a live request would answer good. The rejection therefore
        // proves that the stapled answer was used.
        responder.reset();
        PKIXParameters params = params(root);
        PKIXRevocationCheckerImpl revocationChecker = revocationChecker(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
        revocationChecker.setOcspResponses(Collections.singletonMap(ee, stapled));
        params.addCertPathChecker(revocationChecker);
        assertEquals("certificate is revoked", rejects(path, params, checker(params)).getMessage());
        // No request reached the responder, so the stapled answer alone decided the end entity.
        assertTrue(responder.requests.isEmpty());

        // Only the end entity's response stapled: the whole path is asked about.
        stapled = responder.respond(Collections.singletonList(new CertID(intermediate, ee).toCertificateID()), null);
        params = params(root);
        // Without ONLY_END_ENTITY the intermediate still needs an answer.
        revocationChecker = revocationChecker();
        revocationChecker.setOcspResponses(Collections.singletonMap(ee, stapled));
        params.addCertPathChecker(revocationChecker);
        validate(path, params, checker(params));
        assertEachRequestAsksFor(ee, intermediate);

        // A trusted responder's revoked status for another issuer's certificate with the same serial number.
        responder.signerCert = untrustedCert;
        responder.signerKey = untrustedKeys.getPrivate();
        responder.statuses.put(ee.getSerialNumber(), new RevokedStatus(new Date(), 1));
        // The CertID names root as issuer, so it describes a different certificate that shares
        // ee's serial. The responder keys statuses by serial alone, so it still marks that
        // certificate revoked.
        stapled = responder.respond(Collections.singletonList(new CertID(root, ee).toCertificateID()), null);
        responder.statuses.clear();
        params = params(root);
        revocationChecker = revocationChecker(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
        // Naming the stranger as responder certificate makes its signature acceptable, so the only
        // thing left to test is the issuer mismatch.
        revocationChecker.setOcspResponderCert(untrustedCert);
        revocationChecker.setOcspResponses(Collections.singletonMap(ee, stapled));
        params.addCertPathChecker(revocationChecker);
        // Passing shows that a revoked answer for another issuer's certificate is not applied to
        // ee.
        validate(path, params, checker(params));
    }

    @Test
    public void responderCertificateSettingIsTrusted() throws Exception {
        // The stranger signs, as in responseSignedByAnUntrustedKeyIsRejected, but here it is also
        // named as the responder certificate.
        responder.signerCert = untrustedCert;
        responder.signerKey = untrustedKeys.getPrivate();
        PKIXParameters params = params(root);
        PKIXRevocationCheckerImpl revocationChecker = revocationChecker();
        revocationChecker.setOcspResponderCert(untrustedCert);
        params.addCertPathChecker(revocationChecker);
        // Acceptance shows that the configured certificate is trusted without any chain to the
        // root.
        validate(path, params, checker(params));
    }

    @Test
    public void onlyEndEntityAsksAboutTheEndEntityAlone() throws Exception {
        // The intermediate is revoked, yet ONLY_END_ENTITY leaves it unasked, so the path passes
        // and the requests name the end entity alone.
        responder.statuses.put(intermediate.getSerialNumber(), new RevokedStatus(new Date(), 1));
        PKIXParameters params = params(root);
        params.addCertPathChecker(revocationChecker(PKIXRevocationChecker.Option.ONLY_END_ENTITY));
        validate(path, params, checker(params));
        assertEachRequestAsksFor(ee);
    }

    @Test
    public void softFailPassesAnUnreachableResponderAndRecordsUnknown() throws Exception {
        String down;
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            down = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        PKIXParameters params = params(root);
        params.addCertPathChecker(revocationChecker(PKIXRevocationChecker.Option.SOFT_FAIL));
        validate(path, params, new OCSPChecker(down, null, path, params));

        params = params(root);
        rejects(path, params, new OCSPChecker(down, null, path, params));

        responder.statuses.put(ee.getSerialNumber(), new UnknownStatus());
        params = params(root);
        PKIXRevocationCheckerImpl revocationChecker = revocationChecker(PKIXRevocationChecker.Option.SOFT_FAIL);
        params.addCertPathChecker(revocationChecker);
        // Under SOFT_FAIL, a definite unknown answer from a reachable responder still rejects the
        // path.
        assertEquals("certificate status unknown", rejects(path, params, checker(params)).getMessage());
        // The rejection is also recorded once among the soft-fail exceptions of the checker built
        // here.
        assertEquals(1, revocationChecker.getSoftFailExceptions().size());
        assertEquals("certificate status unknown", revocationChecker.getSoftFailExceptions().get(0).getMessage());
    }

    @Test
    public void nonceMustBeEchoed() throws Exception {
        // An eight-byte nonce, DER-wrapped as an OCTET STRING because extnValue carries the
        // encoded value.
        Extension nonce = new Extension(new ObjectIdentifier("1.3.6.1.5.5.7.48.1.2"), false,
                new DEROctetString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}).getEncoded());
        PKIXRevocationCheckerImpl revocationChecker = revocationChecker();
        revocationChecker.setOcspExtensions(Collections.<java.security.cert.Extension>singletonList(nonce));
        PKIXParameters params = params(root);
        // The same configured checker is added to each new set of parameters below.
        params.addCertPathChecker(revocationChecker);
        validate(path, params, checker(params));

        responder.echoNonce = false;
        params = params(root);
        params.addCertPathChecker(revocationChecker);
        assertEquals("Nonce was not echoed on OCSPResponse", rejects(path, params, checker(params)).getMessage());

        responder.echoNonce = true;
        responder.otherNonce = new DEROctetString(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}).getEncoded();
        params = params(root);
        params.addCertPathChecker(revocationChecker);
        assertEquals("Nonce value sent on the OCSPRequest does not match the Nonce value received on the OCSPResponse",
                rejects(path, params, checker(params)).getMessage());
    }

    @Test
    public void unsuccessfulResponseStatusIsRejected() throws Exception {
        responder.responseStatus = OCSPRespBuilder.TRY_LATER;
        PKIXParameters params = params(root);
        CertPathValidatorException ex = rejects(path, params, checker(params));
        assertEquals("Unsuccessful OCSP response", ex.getMessage());
        // The cause's message names the response status, here tryLater.
        assertTrue(ex.getCause().getMessage().contains("tryLater"));
    }

    @Test
    public void forwardCheckingIsNotSupported() throws Exception {
        try {
            checker(params(root)).init(true);
            fail();
        } catch (CertPathValidatorException ex) {
            assertEquals("Forward checking not supported", ex.getMessage());
        }
    }

    // The rules the jobs rest on.

    @Test
    public void certIDsMatchWhateverTheHashParameters() throws Exception {
        CertID sent = new CertID(intermediate, ee);
        org.bouncycastle.asn1.ocsp.CertID asn1 = sent.toCertificateID().toASN1Primitive();
        // Rebuilds the same CertID with an algorithm identifier that carries the hash OID and no
        // parameters, and with the same name hash, key hash and serial.
        CertID withoutParameters = new CertID(new CertificateID(new org.bouncycastle.asn1.ocsp.CertID(
                new AlgorithmIdentifier(asn1.getHashAlgorithm().getAlgorithm()), asn1.getIssuerNameHash(),
                asn1.getIssuerKeyHash(), asn1.getSerialNumber())));
        assertEquals(sent, withoutParameters);
        // Equal objects must hash alike, so hashCode must also ignore the parameters.
        assertEquals(sent.hashCode(), withoutParameters.hashCode());
        // A CertID made from the issuer's name string, the issuer's public key and the serial
        // equals one made from the two certificates.
        assertEquals(sent, new CertID(intermediate.getSubjectX500Principal().getName(), intermediate.getPublicKey(),
                ee.getSerialNumber(), null));
        assertNotEquals(sent, new CertID(intermediate, eeWithoutAia));
    }

    @Test
    public void delegatedResponderMustHoldOcspSigningAndBeValid() throws Exception {
        // Only the root is trusted, so the delegated responder's certificate must chain to it.
        Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(root, null));
        responder.signerCert = responderCert;
        responder.signerKey = responderKeys.getPrivate();
        // Asks about the intermediate, which root issued, so the root's delegated responder may
        // answer for it.
        byte[] data = new OCSPResponse(responder.respond(Collections.singletonList(new CertID(root, intermediate)
                .toCertificateID()), null)).getResponseData();
        new BasicOCSPResponse(data, null).verify(anchors);
        try {
            // Two days ahead (2 × 86,400,000 ms) lies past the responder certificate's one-day
            // notAfter, so verification must fail.
            new BasicOCSPResponse(data, new Date(System.currentTimeMillis() + 2 * 86400000L)).verify(anchors);
            fail("a responder certificate expired at the validation date was accepted");
        } catch (OCSPException expected) {
        }

        responder.signerCert = cert("CN=Not A Responder", responderKeys.getPublic(), "CN=Root CA", rootKeys.getPrivate(),
                tomorrow());
        data = new OCSPResponse(responder.respond(Collections.singletonList(new CertID(root, intermediate)
                .toCertificateID()), null)).getResponseData();
        try {
            // Without OCSP signing this certificate must not be accepted as the response signer,
            // even with the same key and issuer.
            new BasicOCSPResponse(data, null).verify(anchors);
            fail("a responder certificate without OCSP signing was accepted");
        } catch (OCSPException expected) {
        }
    }
}
