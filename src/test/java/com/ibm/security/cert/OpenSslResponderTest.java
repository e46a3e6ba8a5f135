/*
 * Runs the openssl ocsp command as a responder for a new CA and validates single-certificate paths
 * against it through OCSPChecker. The responder signs with a delegated OCSP-signing certificate,
 * reads an index file listing one good and one revoked certificate, and listens on a free local
 * port. The good path must pass and the revoked one must be rejected. The process is destroyed
 * afterwards whatever the outcome.
 */
package com.ibm.security.cert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertPath;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.ibm.security.cert.TestPki.*;
import static org.junit.Assert.assertEquals;

/**
 * OCSPChecker against Debian's "openssl ocsp" responder, signing with a delegated responder certificate.
 */
public class OpenSslResponderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, Object pem) throws Exception {
        // Files go into a temporary folder for this test, which JUnit removes afterwards.
        File file = new File(folder.getRoot(), name);
        // Writes the object as PEM, the form openssl reads for -CA, -rsigner and -rkey.
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            writer.writeObject(pem);
        }
        return file;
    }

    @Test
    public void opensslAnswersGoodAndRevoked() throws Exception {
        KeyPair caKeys = keyPair(), responderKeys = keyPair();
        X509Certificate ca = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), tomorrow(), ca());
        X509Certificate responderCert = cert("CN=Test Responder", responderKeys.getPublic(), "CN=Test CA",
                caKeys.getPrivate(), tomorrow(), ocspSigning());
        X509Certificate good = cert("CN=Good", keyPair().getPublic(), "CN=Test CA", caKeys.getPrivate(), tomorrow());
        X509Certificate revoked = cert("CN=Revoked", keyPair().getPublic(), "CN=Test CA", caKeys.getPrivate(), tomorrow());
        File index = folder.newFile("index.txt");
        // Rows are tab-separated in the index layout that openssl ocsp reads, with V marking a
        // valid certificate and R a revoked one. Serials are written in upper-case hexadecimal so
        // that openssl matches them to the serial in each request.
        Files.write(index.toPath(), ("V\t301231000000Z\t\t" + good.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Good\n"
                + "R\t301231000000Z\t240101000000Z\t" + revoked.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Revoked\n")
                .getBytes(StandardCharsets.US_ASCII));
        int port;
        // A socket bound to port 0 gets a free port and is closed at once so that openssl can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process openssl = new ProcessBuilder("openssl", "ocsp", "-index", index.getPath(), "-port", String.valueOf(port),
                "-CA", write("ca.pem", ca).getPath(), "-rsigner", write("responder.pem", responderCert).getPath(),
                "-rkey", write("responder.key", new JcaPKCS8Generator(responderKeys.getPrivate(), null)).getPath())
                .redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(openssl.getInputStream(), StandardCharsets.US_ASCII));
            // Blocks until openssl reports that it is listening, so no request is sent before the
            // port is open.
            for (String line = log.readLine(); !line.contains("waiting for OCSP client connections"); line = log.readLine()) {
            }
            String url = "http://127.0.0.1:" + port + "/";
            // The CA is the trust anchor and each path holds one certificate, so the CA's
            // delegated responder answers for it.
            PKIXParameters params = params(ca);
            CertPath goodPath = path(good);
            validate(goodPath, params, new OCSPChecker(url, null, goodPath, params));

            params = params(ca);
            CertPath revokedPath = path(revoked);
            assertEquals("certificate is revoked",
                    rejects(revokedPath, params, new OCSPChecker(url, null, revokedPath, params)).getMessage());
        } finally {
            // Stops openssl even when an assertion fails, so no responder outlives the test.
            openssl.destroy();
        }
    }
}
