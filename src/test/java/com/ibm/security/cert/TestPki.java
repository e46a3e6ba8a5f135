/*
 * Supplies the tests' PKI and the helpers that run PKIX validation with an OCSPChecker added. It
 * makes EC key pairs, certificates signed with SHA256withECDSA that carry chosen extensions, cert
 * paths, and PKIX parameters with the JDK's revocation checking off. Responder is an HTTP OCSP
 * responder on a random local port whose answers the tests steer through its fields. Its respond
 * method builds a signed OCSP response for a list of CertIDs. The HTTP handler calls it, and tests
 * also call it directly to make stapled responses.
 */
package com.ibm.security.cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import static org.junit.Assert.fail;

/**
 * Keys, certificates and an OCSP responder on 127.0.0.1, made at run time for the tests.
 */
class TestPki {

    /**
     * Goes up by one with each certificate made, so serials are unique within a run. The responder
     * and the tests tell certificates apart by serial.
     */
    private static long serial = 0x1000;

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys, which the SHA256withECDSA signatures below need.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            Date notAfter, Extension... extensions) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
                BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 3600000), notAfter,
                new X500Principal(subject), key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    static Date tomorrow() {
        return new Date(System.currentTimeMillis() + 86400000);
    }

    static Extension ca() throws IOException {
        // A critical basicConstraints with cA true, which PKIX requires on every certificate that
        // issues others in the path.
        return new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded());
    }

    static Extension ocspSigning() throws IOException {
        // Extended key usage id-kp-OCSPSigning, which marks a certificate as allowed to sign OCSP
        // responses for its issuer.
        return new Extension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded());
    }

    static Extension aia(String url) throws IOException {
        // One AIA entry with the OCSP access method, the URL written as a URI GeneralName.
        return new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url)).getEncoded());
    }

    static CertPath path(X509Certificate... certs) throws Exception {
        // The first certificate is the target and each later one is the issuer of the one before
        // it.
        return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs));
    }

    /** PKIX parameters trusting the anchor, with the JDK's own revocation checking off. */
    static PKIXParameters params(X509Certificate anchor) throws Exception {
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
        // Turning revocation off leaves OCSPChecker as the only revocation check in these tests.
        params.setRevocationEnabled(false);
        return params;
    }

    /** Validates as a caller does, with the OCSPChecker added to the parameters. */
    static void validate(CertPath path, PKIXParameters params, OCSPChecker checker) throws Exception {
        // This changes params, so each validation needs new parameters or the checkers pile up and
        // all of them run.
        params.addCertPathChecker(checker);
        CertPathValidator.getInstance("PKIX").validate(path, params);
    }

    static CertPathValidatorException rejects(CertPath path, PKIXParameters params, OCSPChecker checker)
            throws Exception {
        try {
            validate(path, params, checker);
        } catch (CertPathValidatorException ex) {
            // Returning the exception lets tests check its message, index, reason and cause.
            return ex;
        }
        fail("the path was accepted");
        // Not reached, because fail throws AssertionError.
        return null;
    }

    /**
     * An OCSP responder answering for its CertIDs from a table of statuses (good when absent).
     * It signs with the CA that issued the certificate first asked about, or with the signer set.
     */
    static class Responder {
        final HttpServer server;
        /**
         * Issuing certificates with their keys, searched for a match when no signer is set.
         */
        final Map<X509Certificate, PrivateKey> cas = new HashMap<X509Certificate, PrivateKey>();
        /**
         * Keyed by serial alone, so one entry applies to that serial under any issuer. A serial
         * without an entry answers good.
         */
        final Map<BigInteger, CertificateStatus> statuses = new HashMap<BigInteger, CertificateStatus>();
        /**
         * Every decoded request, in the order it arrived, for tests to inspect.
         */
        final List<OCSPReq> requests = new ArrayList<OCSPReq>();
        /**
         * Any value other than SUCCESSFUL makes respond return a bare status with no signed body.
         */
        int responseStatus;
        /**
         * Becomes each answer's nextUpdate. When null, nextUpdate is left out.
         */
        Date nextUpdate;
        /**
         * When false, the request's nonce is left out of the response.
         */
        boolean echoNonce;
        /**
         * When set, replaces the request's nonce in the response.
         */
        byte[] otherNonce;
        /**
         * When set, signs every response in place of a matching CA.
         */
        X509Certificate signerCert;
        PrivateKey signerKey;

        Responder() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back from the bound
            // address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
            // Sets the same defaults that resetResponder restores before each test.
            reset();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        void reset() {
            statuses.clear();
            requests.clear();
            responseStatus = OCSPRespBuilder.SUCCESSFUL;
            nextUpdate = null;
            echoNonce = true;
            otherNonce = null;
            signerCert = null;
            signerKey = null;
        }

        private void handle(HttpExchange exchange) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads the body to its end byte by byte, without using the content length.
            for (int b; (b = in.read()) != -1;) {
                body.write(b);
            }
            OCSPReq request = new OCSPReq(body.toByteArray());
            requests.add(request);
            List<CertificateID> ids = new ArrayList<CertificateID>();
            for (Req single : request.getRequestList()) {
                ids.add(single.getCertID());
            }
            Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // otherNonce takes the place of the request's nonce, but echoNonce false still drops
            // it.
            if (otherNonce != null) {
                nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, otherNonce);
            }
            byte[] response;
            try {
                response = respond(ids, echoNonce ? nonce : null);
            } catch (Exception ex) {
                // Any failure while building the response reaches the server as an IOException,
                // the only checked type this handler may throw.
                throw new IOException(ex);
            }
            // Sends a fixed length taken from the encoded response, then the body, and closes the
            // stream to finish the exchange.
            exchange.sendResponseHeaders(200, response.length);
            OutputStream out = exchange.getResponseBody();
            out.write(response);
            out.close();
        }

        byte[] respond(List<CertificateID> ids, Extension nonce) throws Exception {
            if (responseStatus != OCSPRespBuilder.SUCCESSFUL) {
                return new OCSPRespBuilder().build(responseStatus, null).getEncoded();
            }
            X509Certificate cert = signerCert;
            PrivateKey key = signerKey;
            // The CA is picked by matching its name and key hashes against the first certificate
            // asked about. Once cert is set the condition stays false, so the first match in map
            // order signs.
            for (Map.Entry<X509Certificate, PrivateKey> ca : cas.entrySet()) {
                if (cert == null && ids.get(0).matchesIssuer(new JcaX509CertificateHolder(ca.getKey()),
                        new JcaDigestCalculatorProviderBuilder().build())) {
                    cert = ca.getKey();
                    key = ca.getValue();
                }
            }
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
                    new RespID(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())));
            for (CertificateID id : ids) {
                // thisUpdate is one minute in the past. statuses.get returns null for a serial
                // with no entry, and the builder treats null as good.
                builder.addResponse(id, statuses.get(id.getSerialNumber()),
                        new Date(System.currentTimeMillis() - 60000), nextUpdate, null);
            }
            if (nonce != null) {
                builder.setResponseExtensions(new Extensions(nonce));
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(key),
                    new X509CertificateHolder[] {new JcaX509CertificateHolder(cert)}, new Date())).getEncoded();
        }
    }
}
