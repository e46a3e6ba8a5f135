/*
 * Reads a certificate path and a trust anchor from two PEM files, runs the PKIX validator over
 * them and prints whether the path is valid. When the ocsp.enable security property is exactly
 * "true", an OCSPChecker is added as a path checker. It is built from the responder URL and either
 * the responder's issuer name and hex serial number or its subject name. A failed validation
 * prints the message, reason, certificate index and cause, and exits with status 1.
 */
import com.ibm.security.cert.OCSPChecker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Validates a certificate path with OCSPChecker, as a certificate path validator does.
 *
 * Usage: java -Djava.security.properties=FILE -cp CLASSPATH examples/CheckRevocation.java PATH.pem ANCHOR.pem
 * PATH.pem holds the path's certificates, end entity first; ANCHOR.pem the trust anchor's certificate.
 * The security properties ocsp.enable, ocsp.responderURL, ocsp.responderCertSubjectName,
 * ocsp.responderCertIssuerName and ocsp.responderCertSerialNumber (in hex) set up the checker.
 */
public class CheckRevocation {

    public static void main(String[] args) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        CertPath path;
        try (InputStream in = new FileInputStream(args[0])) {
            // The certificates go into the path in file order, so the first certificate in
            // PATH.pem becomes the end entity.
            path = factory.generateCertPath(new ArrayList<>(factory.generateCertificates(in)));
        }
        X509Certificate anchor;
        try (InputStream in = new FileInputStream(args[1])) {
            anchor = (X509Certificate) factory.generateCertificate(in);
        }
        // The anchor has no name constraints (null).
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
        // Turns off the validator's default revocation mechanism, so any revocation check comes
        // only from an added checker.
        params.setRevocationEnabled(false);
        if ("true".equals(Security.getProperty(OCSPChecker.OCSP_ENABLE))) {
            String url = Security.getProperty(OCSPChecker.OCSP_URL);
            String issuer = Security.getProperty(OCSPChecker.OCSP_CERT_ISSUER);
            String serial = Security.getProperty(OCSPChecker.OCSP_CERT_SERIAL_NUMBER);
            // Issuer name and serial number are used only when both are set; otherwise the checker
            // gets the subject name instead.
            if (issuer != null && serial != null) {
                // The serial number is parsed as hexadecimal, e.g. "1f" gives 31; a value that is
                // not hex throws NumberFormatException out of main.
                params.addCertPathChecker(new OCSPChecker(url, issuer, new BigInteger(serial, 16), path, params));
            } else {
                params.addCertPathChecker(new OCSPChecker(url, Security.getProperty(OCSPChecker.OCSP_CERT_SUBJECT), path, params));
            }
        }
        try {
            CertPathValidator.getInstance("PKIX").validate(path, params);
            System.out.println("The certificate path is valid.");
        } catch (CertPathValidatorException ex) {
            // getIndex is -1 when the failure is not tied to one certificate of the path.
            System.out.println("The certificate path is not valid: " + ex.getMessage()
                    + " (reason " + ex.getReason() + ", index " + ex.getIndex() + ")");
            if (ex.getCause() != null) {
                System.out.println("Cause: " + ex.getCause().getMessage());
            }
            System.exit(1);
        }
    }
}
