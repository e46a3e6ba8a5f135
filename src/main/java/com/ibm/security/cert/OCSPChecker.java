/*
 * Checks the revocation status of the certificates in a stored certification path over OCSP, as a
 * PKIX path checker that only runs in reverse order. A constructor records the responder URL and
 * either a responder subject name or an issuer name with a serial number, and takes the trust
 * anchors and cert stores from the PKIXParameters. Each check call picks a responder trust anchor
 * and builds one CertID per checked certificate from that certificate and its issuer. It takes any
 * stapled responses from a PKIXRevocationChecker and otherwise posts a request, either to the
 * configured URL or to each certificate's AIA responder. Replies are parsed, signature-verified,
 * matched against the nonce and filtered by date into CertStatus values. A missing, revoked or
 * unknown status raises CertPathValidatorException.
 */
package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.misc.IOUtils;
import com.ibm.security.x509.AccessDescription;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.URIName;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * This class is able to check the status of certificates via OCSP
 */
public class OCSPChecker extends PKIXCertPathChecker {

    /**
     * Keys under which the OCSP responder settings are named: enabling, responder URL, and the
     * responder certificate's subject, issuer and serial number. The values this class uses arrive
     * through the constructor arguments.
     */
    public static final String OCSP_ENABLE = "ocsp.enable";
    public static final String OCSP_URL = "ocsp.responderURL";
    public static final String OCSP_CERT_SUBJECT = "ocsp.responderCertSubjectName";
    public static final String OCSP_CERT_ISSUER = "ocsp.responderCertIssuerName";
    public static final String OCSP_CERT_SERIAL_NUMBER ="ocsp.responderCertSerialNumber";
    /**
     * Responder that receives one request covering every checked certificate. It is null when the
     * URL did not parse, and internalCheck then learns a responder for each certificate from its
     * AIA extension.
     */
    private URL responderURL;
    /**
     * RFC 2253 form of the responder certificate's issuer. It is used together with
     * responderSerialNumber only when neither a PKIXRevocationChecker responder certificate nor a
     * responder subject name is present.
     */
    private String responderIssuerName;
    /**
     * RFC 2253 form of the responder certificate's subject. It is normalised so that
     * getResponderTA can compare it by plain string equality with the RFC 2253 names of candidate
     * certificates.
     */
    private String responderSubjectName;
    /**
     * Serial number that must match together with responderIssuerName when the responder
     * certificate is located by issuer and serial.
     */
    private BigInteger responderSerialNumber;
    /**
     * Path whose certificates are checked on every call to check, ordered with the end-entity
     * first and the certificate closest to the trust anchor last.
     */
    private CertPath certPath;
    /**
     * Set by init to the number of certificates in the path.
     */
    private int remainingCerts;
    /**
     * Anchors from the parameters. They are searched for the responder certificate and also for
     * the issuer of the last certificate in the path.
     */
    private Set<TrustAnchor> trustAnchors;
    /**
     * Cert stores from the parameters, searched last when looking for the responder certificate.
     */
    private List<CertStore> certStores;
    /**
     * Parameters read on every check for the PKIXRevocationChecker, the soft-fail and
     * end-entity-only settings, and the validation date handed to BasicOCSPResponse.
     */
    PKIXParameters pkixParams = null;
    /**
     * Non-null only when certpath debugging is on; every diagnostic print is guarded by this test.
     */
    private static final Debug debug = Debug.getInstance("certpath");

    /**
     * Nonce taken from a request built with extensions. checkResponse compares it with the nonce
     * echoed in the reply; null means no comparison is made.
     */
    private byte[] ocspRequestNonce = null;
    /**
     * Nonce read from the most recent reply in checkResponse.
     */
    private byte[] ocspResponseNonce = null;
    static int debugint = 0;

    /**
     * @param respURL         Location of the OCSP responder
     * @param respSubjectName subject name of the OCSP responder's certificate
           The string format of the subject name is defined in RFC1779 or RFC2253
     * @param certPath        The CertPath to check
     * @param params          The parameters used to validate a CertPath
     */
    public OCSPChecker(String respURL, String respSubjectName, CertPath certPath,
            PKIXParameters params) throws CertPathValidatorException {
        // A URL that cannot be parsed is not an error here. responderURL stays null, and later
        // requests go to each certificate's AIA responder instead.
        try {
            responderURL = new URL(respURL);
        } catch (MalformedURLException muex) {
            // ignore an invalid responder URL
            responderURL = null;
            if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  The following MalformedURLException was thrown while processing the OCSP responder URL:" );
                System.out.println(muex.getMessage());
            }
        }
        // An absent or unparsable subject name leaves responderSubjectName null. check then falls
        // back to the other ways of choosing a responder certificate rather than failing in the
        // constructor.
        try {
            if(respSubjectName != null) {
                X500Name name = new X500Name(respSubjectName);
                responderSubjectName = name.getRFC2253Name();
            }
            else {
                responderSubjectName = null;
            }
        } catch (IOException ex) {
            responderSubjectName = null;
        }
        if (debug != null) {
            if (respURL == null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  respURL IS NULL");
            }
            else {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  respURL = " + respURL);
            }
            if (responderSubjectName == null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  responderSubjectName IS NULL");
            }
            else {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  responderSubjectName = " + responderSubjectName);
            }
        }
        // The path reference is stored as given, and check reads its certificate list again on
        // every call.
        this.certPath = certPath;
        pkixParams = params;
        // Anchors and stores are captured here for the responder and issuer lookups done during
        // check.
        trustAnchors = params.getTrustAnchors();
        certStores = params.getCertStores();
    }

    /**
     * @param respURL        Location of the OCSP responder
     * @param respIssuerName the OCSP responder's certificate issuer name
            The string format of the issuer name is defined in RFC1779 or RFC2253
     * @param respSerialNum  the OCSP responder's certificate serial number
     * @param certPath       The CertPath to check
     * @param params         The parameters used to validate a CertPath
     * @throws CertPathValidatorException if the OCSP responder issuer name is invalid
     */
    public OCSPChecker(String respURL, String respIssuerName, BigInteger respSerialNum, CertPath certPath,
            PKIXParameters params) throws CertPathValidatorException {
        // As in the other constructor, a URL that fails to parse only leaves responderURL null,
        // which switches checking to per-certificate AIA responders.
        try {
            responderURL = new URL(respURL);
        } catch (MalformedURLException muex) {
            // ignore an invalid responder URL
            responderURL = null;
            if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  The following MalformedURLException was thrown while processing the OCSP responder URL:" );
                System.out.println(muex.getMessage());
            }
        }
        // Unlike the subject name in the other constructor, an issuer name that X500Name cannot
        // parse is fatal and surfaces as CertPathValidatorException.
        try {
            X500Name name = new X500Name(respIssuerName);
            responderIssuerName = name.getRFC2253Name();
        } catch (IOException ex) {
            throw new CertPathValidatorException(ex);
        }
        // The serial number is not checked here. A null value means check never takes the
        // issuer-and-serial lookup.
        responderSerialNumber = respSerialNum;
        if (debug != null) {
            if (respURL == null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  respURL IS NULL");
            }
            else {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  respURL = " + respURL);
            }
            if (responderIssuerName == null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  responderIssuerName IS NULL");
            }
            else {
                System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  responderIssuerName = " + responderIssuerName);
            }
            System.out.println("CERTPATH:  OCSPChecker.java:  CONSTRUCTOR:  responderSerialNumber = " + responderSerialNumber);
        }
        this.certPath = certPath;
        pkixParams = params;
        trustAnchors = params.getTrustAnchors();
        certStores = params.getCertStores();
    }

    /**
     * Only reverse order is accepted, and forward=true throws. Reverse order matches the layout
     * the rest of the class relies on, with the end-entity certificate at index 0.
     */
    public void init(boolean forward) throws CertPathValidatorException {
        if (!forward) {
            // Certpath list with trustAnchor at the end and ee cert at the beginning
            remainingCerts = this.certPath.getCertificates().size();
        } else {
            throw new CertPathValidatorException("Forward checking not supported");
        }
    }

    /**
     * Kept consistent with init, which throws when asked for forward checking.
     */
    public boolean isForwardCheckingSupported() {
        // This implementation is only a reverse checker
        return false;
    }

    /**
     * An empty set means this checker claims no critical extensions as its own.
     */
    public java.util.Set getSupportedExtensions() {
        // No extensions are reported as supported.
        return Collections.EMPTY_SET;
    }

    /**
     * Checks the certificate status using OCSP
     *
     * @param cert                 X509Certificate
     * @param unresolvedCritExts   java.util.Collection of unresolved critical extensions.  The OCSP checker
     *                             currently ignores these extensions
     * @throws CertPathValidatorException if the cert is revoked or OCSP reports unknown status
     */
    public void check(Certificate cert, java.util.Collection<String> unresolvedCritExts) throws
            CertPathValidatorException {
        // The certificate argument is not examined on its own; every call works on the whole
        // stored path. It first selects the responder anchor from the first source available: a
        // responder certificate in the PKIXRevocationChecker, then the configured subject name,
        // then the configured issuer name with serial number. If none applies, the anchor stays
        // null and responses are verified against the CertID issuers instead.
        TrustAnchor responderTa = null;
        // The path is copied into an array so that index i + 1 can be treated as the issuer of
        // index i.
        List certList = this.certPath.getCertificates();
        X509Certificate[] cts = new X509Certificate[certList.size()];
        certList.toArray(cts);
        if (debug != null) {
            System.out.println("CERTPATH:  OCSPChecker.java:  check():  The array of certificates being checked is:");
            for (int ii = 0; ii < cts.length; ii++) {
                System.out.println(cts[ii].toString() + "\n\n");
            }
        }
        X509Certificate ocspResponderCert = null;
        // internalCheck looks up the same PKIXRevocationChecker again to read stapled responses
        // and request extensions.
        PKIXRevocationChecker pkixRevocationChecker = PKIXRevocationCheckerImpl.getPKIXRevocationCheckerFromPKIXParameters(pkixParams);
        if (pkixRevocationChecker != null) {
            ocspResponderCert = pkixRevocationChecker.getOcspResponderCert();
            if (ocspResponderCert != null) {
                if (debug != null) {
                    System.out.println("CERTPATH: OCSPChecker.java:  check(): ");
                    System.out.println("          The following OCSP responder certificate was specified within PKIXRevocationChecker: ");
                    System.out.println(ocspResponderCert.toString());
                }
            }
        }

        // A responder certificate from the PKIXRevocationChecker takes precedence, and the
        // configured name lookups are not attempted when it is present.
        if (ocspResponderCert != null) {
            if (debug != null) {
                System.out.println("==================================================================================");
                System.out.println("CERTPATH: OCSPChecker.java:  check(): ");
                System.out.println("          The OCSP responder certificate from within PKIXRevocationChecker will be used by OCSPChecker.check() ");
                System.out.println("==================================================================================");
            }
            if (ocspResponderCert != null) {
                // The responder certificate is wrapped as an anchor with no name constraints.
                responderTa = new TrustAnchor(ocspResponderCert, null);
                if (responderTa == null) {
                    throw new CertPathValidatorException("Cannot create a TrustAnchor object from the OCSP responder certificate supplied in PKIXRevocationChecker.");
                }
            }
        }
        else if (responderSubjectName != null) {
            if (debug != null) {
                System.out.println("==================================================================================");
                System.out.println("CERTPATH: OCSPChecker.java:  check(): ");
                System.out.println("          The OCSP responder certificate specified by the system property for \"OCSP responder subject dn\" will be used by OCSPChecker.check() ");
                System.out.println("==================================================================================");
            }
            // A configured subject name that matches no anchor, path certificate or stored
            // certificate is fatal. There is no fallback to the CertID issuers in that case.
            responderTa = getResponderTA(responderSubjectName, cts);
            if (responderTa == null) {
                throw new CertPathValidatorException("Cannot find the responder's certificate (set using the OCSP security properties).");
            }
        }
        else if (responderIssuerName != null && responderSerialNumber != null) {
            if (debug != null) {
                System.out.println("==================================================================================");
                System.out.println("CERTPATH: OCSPChecker.java:  check(): ");
                System.out.println("          The OCSP responder certificate specified by the system properties for \"OCSP responder issuer dn and serial number\" will be used by OCSPChecker.check() ");
                System.out.println("==================================================================================");
            }
            // The same rule applies to the issuer-and-serial lookup: a configured pair that finds
            // nothing ends the check.
            responderTa = getResponderTA(responderSerialNumber, responderIssuerName, cts);
            if (responderTa == null) {
                throw new CertPathValidatorException("Cannot find the responder's certificate (set using the OCSP security properties).");
            }
        }

        if (debug != null) {
            if (responderTa == null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  check():  The responderTa IS NULL.");
            }
            else {
                System.out.println("CERTPATH:  OCSPChecker.java:  check():  The responderTa is:  \n" + responderTa.toString());
            }
        }
        // A null responderTa is allowed here; checkResponse then builds its candidate anchors from
        // the issuer of each CertID.
        internalCheck(cts, responderTa);
    }

    /**
     * Finds the responder by RFC 2253 subject name. It searches the trust anchors first, then the
     * path certificates, then the cert stores, and returns the first hit or null. For an anchor
     * built from a CA name, that name is compared and the same anchor is returned. For a
     * certificate-based anchor or a path certificate, a new anchor wrapping the certificate
     * without name constraints is returned.
     */
    private TrustAnchor getResponderTA(String sn, X509Certificate[] certs) throws CertPathValidatorException {
        Iterator it = trustAnchors.iterator();
        while (it.hasNext()) {
            TrustAnchor temp = (TrustAnchor) it.next();
            String ca = temp.getCAName();
            if (ca != null) {
                if (ca.equals(sn)) {
                    return temp;
                }
            }
            else {
                X509Certificate ct = temp.getTrustedCert();
                // X509CertImpl gives its subject through getRFC2253Name. Other implementations are
                // compared through the X500Principal in RFC 2253 form, so both sides of equals use
                // the same string format.
                if (ct instanceof X509CertImpl) {
                    if (((X509CertImpl) ct).getSubjectDN().getRFC2253Name().equals(sn)) {
                        return new TrustAnchor(ct, null);
                    }
                } else if (ct.getSubjectX500Principal().getName("RFC2253").equals(sn)) {
                    return new TrustAnchor(ct, null);
                }
            }
        }
        // Path certificates are searched second, so a responder that appears in the validated
        // chain is found without needing a cert store.
        if(certs != null) {
            for (int i = 0; i < certs.length; i++) {
                if (certs[i] instanceof X509CertImpl) {
                    if (((X509CertImpl) certs[i]).getSubjectDN().getRFC2253Name().equals(sn)) {
                        return new TrustAnchor(certs[i], null);
                    }
                } else if (certs[i].getSubjectX500Principal().getName("RFC2253").equals(sn)) {
                    return new TrustAnchor(certs[i], null);
                }
            }
        }
        it = certStores.iterator();
        // setSubject parses sn and can throw IOException, which is why the selector setup sits
        // inside the try.
        X509CertSelector selector = new X509CertSelector();
        try {
            selector.setSubject(sn);
            if (debug != null) {
                System.out.println("CERTPATH, get responder cert using selector-" + selector);
            }
            while (it.hasNext()) {
                CertStore cs = (CertStore) it.next();
                // The loop body returns on its first pass. Only the first matching certificate
                // from the first store that has a match is used.
                for (Iterator temp = cs.getCertificates(selector).iterator(); temp.hasNext();) {
                    return new TrustAnchor((X509Certificate) temp.next(), null);
                }
            }
        } catch (IOException ex) {
            throw new CertPathValidatorException(ex);
        } catch (CertStoreException ex) {
            // A failure in any store ends the whole search; the remaining stores are not tried.
            throw new CertPathValidatorException(ex);
        }

        return null;
    }

    /**
     * Runs the same three-stage search as the subject-name variant, but a certificate matches only
     * when both its RFC 2253 issuer name and its serial number equal the configured ones. Each
     * match is returned wrapped in a new anchor with no name constraints.
     */
    private TrustAnchor getResponderTA(BigInteger serialNum, String issuerName, X509Certificate[] certs) throws CertPathValidatorException {
        Iterator it = trustAnchors.iterator();
        while (it.hasNext()) {
            TrustAnchor temp = (TrustAnchor) it.next();
            X509Certificate ct = temp.getTrustedCert();
            if (ct instanceof X509CertImpl) {
                if ( ((X509CertImpl) ct).getIssuerDN().getRFC2253Name().equals(issuerName) &&
                        ct.getSerialNumber().equals(serialNum)) {
                    return new TrustAnchor(ct, null);
                }
            } else if (ct.getIssuerX500Principal().getName("RFC2253").equals(issuerName) &&
                    ct.getSerialNumber().equals(serialNum)) {
                return new TrustAnchor(ct, null);
            }
        }
        if(certs != null) {
            for (int i = 0; i < certs.length; i++) {
                if (certs[i] instanceof X509CertImpl) {
                    if (((X509CertImpl) certs[i]).getIssuerDN().getRFC2253Name().equals(issuerName) &&
                            certs[i].getSerialNumber().equals(serialNum)) {
                        return new TrustAnchor(certs[i], null);
                    }
                } else if (certs[i].getIssuerX500Principal().getName("RFC2253").equals(issuerName) &&
                        certs[i].getSerialNumber().equals(serialNum)) {
                    return new TrustAnchor(certs[i], null);
                }
            }
        }
        it = certStores.iterator();
        X509CertSelector selector = new X509CertSelector();
        // The serial number and the issuer together narrow the selector, so a store must return a
        // certificate that matches both.
        selector.setSerialNumber(serialNum);
        try {
            // setIssuer parses the name and can throw IOException, which is turned into
            // CertPathValidatorException below.
            selector.setIssuer(issuerName);
            if (debug != null) {
                System.out.println("CERTPATH: get responder cert using selector -" + selector.toString());
            }
            while (it.hasNext()) {
                CertStore cs = (CertStore) it.next();
                // As in the subject lookup, the first certificate returned by the first store with
                // a match is used.
                for (Iterator temp = cs.getCertificates(selector).iterator(); temp.hasNext();) {
                    return new TrustAnchor((X509Certificate) temp.next(), null);
                }
            }
        } catch (IOException ex) {
            throw new CertPathValidatorException(ex);
        } catch (CertStoreException ex) {
            throw new CertPathValidatorException(ex);
        }
        return null;
    }

    /**
     * Builds a CertID per checked certificate, fills statuses from stapled responses and then from
     * OCSP requests as needed, and finally throws for the first certificate whose status is
     * missing, revoked or unknown. With three certificates and onlyCheckEECert false, checkDepth
     * is 3. ids[2] is built from the trust anchor that issued certs[2], ids[1] from certs[2], and
     * ids[0] from certs[1]. With onlyCheckEECert true, checkDepth is 1 and only ids[0] is built,
     * from certs[1], unless the path holds one certificate, in which case the anchor is used.
     */
    private void internalCheck(X509Certificate[] certs,
            TrustAnchor responderTa) throws CertPathValidatorException {
        // To inform the code below that only the end-entity cert should be checked for revocation.
        boolean onlyCheckEECert = PKIXRevocationCheckerImpl.getOnlyCheckEECert(pkixParams);
        // The number of certs to check based on whether the user wants all certs checked or one checked.
        int checkDepth = ( onlyCheckEECert == true ? 1 : certs.length );
        // st[i] stays null until a stapled response or a request supplies a status for certs[i]. A
        // null left at the end is reported as undetermined.
        CertStatus[] st = new CertStatus[checkDepth];
        OCSPRequest request = null;
        // Generate the CertIDs and save them in an array.
        CertID[] ids = new CertID[checkDepth];
        // Start at the bottom of the cert chain (array), then move toward the top.
        for (int i = checkDepth-1; i >= 0; i--) {
            // Only the last certificate in the array has no issuer inside the array, so its issuer
            // must come from the trust anchors. A missing anchor is fatal.
            if (i == certs.length - 1) {
                TrustAnchor ta = getTrustAnchor(certs[i], trustAnchors);
                if (ta == null) {
                    throw new CertPathValidatorException(
                            "Unable to find the issuer cert");
                }
                X509Certificate trustedCert = ta.getTrustedCert();
                // A certificate-based anchor hands its whole certificate to CertID. A name-and-key
                // anchor supplies the CA name, its public key and the target's serial number
                // instead.
                if (trustedCert != null) {
                    ids[i] = new CertID(trustedCert, certs[i]);
                } else {
                    ids[i] = new CertID(ta.getCAName(), ta.getCAPublicKey(), certs[i].getSerialNumber(), null);
                }
            } else {
                // Relies on the path being ordered end-entity first, so certs[i + 1] is the issuer
                // of certs[i].
                ids[i] = new CertID(certs[i + 1], certs[i]);
            }
            if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  CertID[" + i + "] is:  " + ids[i].toString());
            }
        }

        // Generate the array of "Single OCSP Requests" from the array of "CertIDs".
        SingleRequest[] reqs = new SingleRequest[checkDepth];
        for (int i = 0; i < checkDepth; i++) {
            // Each SingleRequest wraps the CertID at the same index, keeping reqs, ids, st and
            // certs aligned index by index.
            reqs[i] = new SingleRequest(ids[i], null);
            if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  SingleRequest[" + i + "] is:  " + reqs[i].toString() + "\n\n");
            }
        }

        // A PKIXRevocationChecker within the PKIXParameters may carry "stapled" OCSP responses.
        // Their statuses are taken first; a revoked status found there makes a request to an
        // OCSP responder unnecessary.
        boolean needRequest = true;
        PKIXRevocationChecker pkixRevocationChecker = PKIXRevocationCheckerImpl.getPKIXRevocationCheckerFromPKIXParameters(pkixParams);
        if (pkixRevocationChecker == null) {
            if (debug != null) {
                System.out.println("OCSPChecker.java:  internalCheck():  No RevocationChecker object passed in by caller. ");
            }
        }
        else {
            // The map is keyed by certificate, so a stapled response is found only under a key
            // equal to the path certificate.
            Map<X509Certificate, byte[]> ocspResponseMap = pkixRevocationChecker.getOcspResponses();
            if (ocspResponseMap == null) {
                if (debug != null) {
                    System.out.println("OCSPChecker.java:  internalCheck():  No stapled OCSPReponse map was passed in by caller. ");
                }
            }
            else {
                if (ocspResponseMap.size() == 0) {
                    if (debug != null) {
                        System.out.println("OCSPChecker.java:  internalCheck():  A stapled OCSPReponse map of size 0 was passed in by caller. ");
                    }
                }
                else {
                    // Statuses are taken in path order. The first certificate without a stapled
                    // response stops the loop with needRequest true, so later certificates get no
                    // stapled status here. A revoked stapled status clears needRequest, but a
                    // later missing entry sets it again. A good stapled status leaves needRequest
                    // true, so a request is still made. For example, with entries good, revoked
                    // and missing, the loop ends at index 2 with needRequest true.
                    for (int i = 0; i < checkDepth; i++) {
                        // Try to get the status from the stapled OCSP Response.  NULL is returned when the
                        // stapled response holds no entry for this certificate.
                        CertStatus certStatusLiftedFromPKIXRevocationChecker = this.getCertStatus(certs[i], ocspResponseMap.get(certs[i]), ids, responderTa);
                        if (certStatusLiftedFromPKIXRevocationChecker == null) {
                            if (debug != null) {
                                System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  A stapled OCSPResponse was NOT FOUND for the ");
                                System.out.println("                             following certificate within PKIXRevocationChecker:");
                                System.out.println(certs[i].toString());
                            }
                            needRequest = true;
                            break;
                        }
                        else {
                            if (debug != null) {
                                System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  A stapled OCSPResponse was found for the ");
                                System.out.println("                             following certificate within PKIXRevocationChecker:");
                                System.out.println(certs[i].toString());
                            }
                            // Store the CertStatus returned from the stapled OCSPResponse.
                            st[i] = certStatusLiftedFromPKIXRevocationChecker;
                            // status 1: revoked
                            if (certStatusLiftedFromPKIXRevocationChecker.getStatus() == 1) {
                                needRequest = false;
                            }
                        }
                    } // End of:  for (int i = 0; i < checkDepth; i++)
                } // End of:  ocspResponseMap != null && ocspResponseMap.size() ! = 0
            } // End of:  ocspResponseMap != null
        } // End of:  pkixRevocationChecker != null

        // Send an OCSP request, either one request for the whole chain to the configured
        // responder or, without a configured responder, one request per certificate that
        // has no status yet to the responder named in its AIA extension.
        if (needRequest) {
            if (debug != null) {
                System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Still need to send OCSP request" );
            }
            // With a URL configured, any stapled statuses gathered above are replaced: st becomes
            // the result of checkResponse for all ids.
            if (responderURL != null) { // one request for all checked certs
                HttpURLConnection con = null;
                if (pkixRevocationChecker == null) {
                    if (debug != null) {
                        System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  The pkixRevocationChecker is NULL");
                    }
                    // Without a PKIXRevocationChecker no extensions can be supplied, so this
                    // request carries none and no nonce is taken from it.
                    request = new OCSPRequest(reqs);
                }
                else {
                    if (debug != null) {
                        System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  The pkixRevocationChecker is NOT NULL");
                    }
                    List<java.security.cert.Extension> extensions = pkixRevocationChecker.getOcspExtensions();
                    // Generate the OCSPRequest with an Extension array, if the pkixRevocationChecker
                    // contained a list with one or more extensions; else generate the OCSPRequest
                    // without the extensions.
                    if ((extensions != null) && (extensions.size() != 0)) {
                        if (debug != null) {
                            System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  OCSP extensions were supplied in the RevocationChecker object." );
                        }
                        // convertExtensionListToArray casts each element, so every supplied
                        // Extension must be a com.ibm.security.x509.Extension or a
                        // ClassCastException escapes.
                        request = new OCSPRequest(reqs, convertExtensionListToArray(extensions));
                        // Keep the request nonce for comparison with the one on the OCSPResponse.
                        ocspRequestNonce = request.getNonce();
                        if (debug != null) {
                            if (ocspRequestNonce != null) {
                                System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  A NONCE extension was among the OCSP extensions supplied in the RevocationChecker object.");
                                System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  NONCE extension value being added to the OCSPRequest = ");
                                System.out.println(toHexString(ocspRequestNonce));
                            }
                            else {
                                System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  No NONCE extension was among the OCSP extensions supplied in the RevocationChecker object.");
                            }
                        }
                    }
                    else {
                        if (debug != null) {
                            System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  No OCSP extensions were supplied in the RevocationChecker object." );
                        }
                        request = new OCSPRequest(reqs);
                    }
                }

                boolean wasExceptionThrown = false;

                // Opening the connection and writing the encoded request both happen here. A
                // network failure becomes a CertPathValidatorException, or, when soft fail is
                // enabled, ends the whole check with no status examined and no exception thrown.
                try {
                    con = (HttpURLConnection) responderURL.openConnection();
                    sendRequest(con, request.encode());
                } catch (IOException ex) {
                    wasExceptionThrown = true;
                    // Only throw the exception if SoftFail is not enabled.
                    if (!PKIXRevocationCheckerImpl.getSoftFail(pkixParams)) {
                        if (debug != null) {
                            System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Network failure while accessing OCSP responder defined by system properties." );
                            System.out.println("                                               SOFT_FAIL is false, so throw the exception.");
                        }
                        throw new CertPathValidatorException(ex);
                    }
                    else {
                        if (debug != null) {
                            System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Network failure while accessing OCSP responder defined by system properties." );
                            System.out.println("                                               SOFT_FAIL is true, so do not throw the exception." );
                        }
                        return;
                    }
                }

                // checkResponse returns one status per CertID, in the same order as ids.
                if (wasExceptionThrown ==false) {
                    //request all at once
                    st = checkResponse(con, ids, responderTa);
                }
            } else{
                // No responder URL configured: learn it from each cert's AIA extension.
                for (int i = 0; i < checkDepth; i++) {
                    // Only certificates still without a stapled status are requested, each with
                    // its own request to its own AIA responder.
                    if (st[i] == null) {
                        try {
                            X509CertImpl impl = null;
                            // A certificate from another provider is re-parsed from its encoding
                            // so its AIA extension can be read through X509CertImpl. A parse
                            // failure is wrapped and then caught by the CertPathValidatorException
                            // handler below, which leaves st[i] null.
                            if (!(certs[i] instanceof X509CertImpl)) {
                                try {
                                    impl = new X509CertImpl(certs[i].getEncoded());
                                } catch (CertificateException ex) {
                                    throw new CertPathValidatorException(ex);
                                }
                            } else {
                                impl = (X509CertImpl) certs[i];
                            }

                            if (debug != null) {
                                System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  Beginning OCSP processing for the following SINGLE cert:" );
                                System.out.println(impl.toString());
                            }

                            Collection c = null;
                            c = impl.getAuthorityInformationAccess();
                            URL url = null;
                            // The loop does not stop at a match. When several OCSP access
                            // descriptions carry URIs, the last one that parses is used, and a
                            // malformed URI is skipped.
                            for (Iterator it = c.iterator(); it.hasNext();) {
                                AccessDescription ad = (AccessDescription) it.next();
                                if (ad.getAccessMethod().equals(AccessDescription.Ad_OCSP_Id)) {
                                    GeneralName gn = ad.getAccessLocation();
                                    // type 6: URI name
                                    if (gn.getType() == 6) {
                                        try {
                                            URIName uri = (URIName) gn.getName();
                                            url = new URL(uri.getName());
                                        } catch (MalformedURLException ex) {
                                            if (debug!= null)
                                                ex.printStackTrace();
                                        }
                                    }
                                }
                            }

                            if (url == null) {
                                if (debug!=null) {
                                    System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  No OCSP responder URL was found in the cert." );
                                }
                                // Thrown so that the IOException handler below treats a missing
                                // responder URL like a network failure, including under soft fail.
                                throw new IOException("Can't learn the responder URL from the " + "AIA extension of the cert");
                            }
                            else {
                                if (debug!=null) {
                                    System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  An OCSP responder URL 'WAS FOUND' in the cert." );
                                    System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  The OCSP responder URL learned from the AIA extension is:  " + url.toString() );
                                }
                            }

                            HttpURLConnection con = null;
                            // openConnection does not contact the server; nothing is sent until
                            // sendRequest writes the body.
                            con = (HttpURLConnection) url.openConnection();
                            if (pkixRevocationChecker == null) {
                                if (debug != null) {
                                    System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  The pkixRevocationChecker object is NULL");
                                }
                                request = new OCSPRequest(new SingleRequest[]{reqs[i]});
                            }
                            else {
                                if (debug != null) {
                                    System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  The pkixRevocationChecker object is not NULL" );
                                }
                                List<java.security.cert.Extension> extensions = pkixRevocationChecker.getOcspExtensions();
                                // Generate the OCSPRequest with an Extension array, if the pkixRevocationChecker
                                // contained a list of extensions; else generate the OCSPRequest
                                // without the extensions.
                                if (extensions != null) {
                                    if (debug != null) {
                                        System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  OCSP extensions were supplied in the RevocationChecker object." );
                                    }
                                    request = new OCSPRequest(new SingleRequest[]{reqs[i]}, convertExtensionListToArray(extensions));
                                    // Keep the request nonce for comparison with the one on the OCSPResponse.
                                    ocspRequestNonce = request.getNonce();
                                    if (debug != null) {
                                        if (ocspRequestNonce != null) {
                                            System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  A NONCE extension was among the OCSP extensions supplied in the RevocationChecker object.");
                                            System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  NONCE extension value added to OCSPRequest = ");
                                            System.out.println(toHexString(ocspRequestNonce));
                                        }
                                        else {
                                            System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  No NONCE extension was among the OCSP extensions supplied in the RevocationChecker object.");
                                        }
                                    }
                                }
                                else {
                                    if (debug != null) {
                                        System.out.println("CERTPATH:  OCSPChecker.java:  internalCheck():  No OCSP extensions were supplied in the RevocationChecker object." );
                                    }
                                    request = new OCSPRequest(new SingleRequest[]{reqs[i]});
                                }
                            }
                            sendRequest(con, request.encode());
                            // Only one CertID was sent, so the single status is element 0 of the
                            // result.
                            st[i] = checkResponse(con, new CertID[]{ids[i]}, responderTa)[0];
                        } catch (CertificateException ex) {
                            if (debug != null) {
                                System.out.println("CERTPATH: internal error 1 , " + ex.getMessage());
                            }
                            st[i] = null;
                        } catch (IOException ex) {
                            if (debug != null) {
                                System.out.println("CERTPATH: internal error 2, " + ex.getMessage());
                            }
                            // Soft fail covers only I/O failures: an unreachable responder or a
                            // certificate without an AIA responder URL.
                            if (PKIXRevocationCheckerImpl.getSoftFail(pkixParams)) {
                                if (debug != null) {
                                    System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Network failure while accessing OCSP responder defined by AIA extension.");
                                    System.out.println("                                               SOFT_FAIL is true, so build artificial successful CertStatus.");
                                }
                                // The synthetic status 0 lets this certificate pass the final loop
                                // as if its status were good.
                                st[i] = new CertStatus(0, null, null);
                            }
                            else {
                                st[i] = null;
                            }
                        } catch (CertPathValidatorException ex) {
                            if (debug != null) {
                                System.out.println("CERTPATH: internal error 3, " + ex.getMessage());
                            }
                            // Exceptions from checkResponse, such as HTTP read, parse, signature
                            // or nonce failures, and re-parse failures land here. They leave the
                            // status null, which is reported below as undetermined even under soft
                            // fail.
                            st[i] = null;
                        }
                    }
                }
            }
        }

        // Examine the CertStatus information for the given certificate.
        // If revoked, throw an exception.
        // If OK, examine the next certificate.
        // If UNKNOWN, throw an exception (because the non-availability of the CertStatus
        // is being treated as the equivalent of "revoked").
        for (int i = 0; i < checkDepth; i++) {
            // A null status means no usable answer: no stapled entry, a failed per-certificate
            // request, or a reply with no current matching SingleResponse. It is reported as
            // undetermined, and isSoftFailException receives the exception and the parameters
            // before the throw.
            if (st[i] == null) {
                if (debug != null) {
                    System.out.println("CERTPATH: error getting cert status for certificate, serial number is " +
                            certs[i].getSerialNumber()+", subject is " +
                            certs[i].getSubjectDN().getName() );
                    System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Throwing revocation exception for the cert below." );
                    System.out.println("                                               System property or option onlyCheckEECerts==" + onlyCheckEECert);
                    System.out.println(certs[i].toString());
                }
                CertPathValidatorException exceptionToBeThrown =
                            new CertPathValidatorException("certificate status undetermined",
                                new OCSPCertPathStatusUnknownException(st,certs,certPath),
                                certPath,i,CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS);
                PKIXRevocationCheckerImpl.isSoftFailException(exceptionToBeThrown, pkixParams);
                throw exceptionToBeThrown;
            }
            // The index passed to CertPathValidatorException is i, the position in certPath of the
            // certificate that failed.
            switch (st[i].getStatus()) {
                case 0: // OK
                    if (debug != null) {
                        System.out.println("CERTPATH: cert status is " + st[i].toString() + " for certificate " +
                            certs[i].getSerialNumber()+", subject is " +
                            certs[i].getSubjectDN().getName() );
                    }
                    break;
                case 1: // revoked
                    if (debug != null) {
                        System.out.println("CERTPATH: cert status is  " +
                            st[i].toString() + " for certificate " +
                            certs[i].getSerialNumber()+", subject is " +
                            certs[i].getSubjectDN().getName() );
                        System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Throwing revocation exception for the cert below." );
                        System.out.println("                                               System property onlyCheckEECerts==" + onlyCheckEECert);
                        System.out.println(certs[i].toString());
                    }
                    // Revocation is reported with OCSPCertRevokedException as the cause. Unlike
                    // the other failures, it carries no BasicReason and is not handed to
                    // isSoftFailException.
                    throw new CertPathValidatorException("certificate is revoked",
                                  new OCSPCertRevokedException(certPath,i),certPath,i);
                case 2: // unknown
                    if (debug != null) {
                        System.out.println("CERTPATH: cert status is " + st[i].toString() + " for certificate serial number " + certs[i].getSerialNumber() +
                            ", subject is " + certs[i].getSubjectDN().getName() );
                        System.out.println("CERTPATH: OCSPChecker.java:  internalCheck():  Throwing revocation exception for the cert below." );
                        System.out.println("                                               System property onlyCheckEECerts==" + onlyCheckEECert);
                        System.out.println(certs[i].toString());
                    }
                    // An explicit unknown answer is handled like a missing one, with the same
                    // cause type carrying all statuses and certificates.
                    CertPathValidatorException exceptionToBeThrown =
                            new CertPathValidatorException("certificate status unknown",
                                new OCSPCertPathStatusUnknownException(st,certs,certPath),
                                certPath,i,CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS);
                    PKIXRevocationCheckerImpl.isSoftFailException(exceptionToBeThrown, pkixParams);
                    throw exceptionToBeThrown;
            }
        }
    }

    /**
     * Reads the responder's HTTP reply, parses it into an OCSPResponse, requires a successful
     * response status and a matching nonce, verifies the BasicOCSPResponse signature, and maps
     * each CertID to a status. The result has ids.length entries in ids order. An entry is null
     * when the reply has no SingleResponse for that CertID or the SingleResponse is not current.
     */
    private CertStatus[] checkResponse(HttpURLConnection con, CertID[] ids, TrustAnchor responderTa) throws CertPathValidatorException {
        if (debug != null) {
            try {
                int res;
                if ((res = con.getResponseCode()) != HttpURLConnection.HTTP_OK) {
                    throw new CertPathValidatorException("Received HTTP error: " +
                                                 res + " - " + con.getResponseMessage());
                }
            } catch (IOException ex) {
                if(debug != null) {
                    ex.printStackTrace();
                }
            }
        }
        // Failing to open the response stream is fatal.
        InputStream in = null;
        try {
            in = con.getInputStream();
        } catch (IOException ex) {
            throw new CertPathValidatorException(ex);
        }
        int length = con.getContentLength();
        byte response[] = null;
        try {
            // getContentLength returns -1 when the server sends no length; the value is passed to
            // IOUtils.readFully as it is.
            response = IOUtils.readFully(in, length, false);
            in.close();
        } catch (IOException ex) {
            if(debug != null) {
                ex.printStackTrace();
            }
        }
        OCSPResponse ocspResponse = null;
        try {
            // Bytes that do not parse as an OCSPResponse are fatal.
            ocspResponse = new OCSPResponse(response);
        } catch (IOException ex) {
            if (debug != null) {
                System.out.println( "OCSPChecker.java:  checkResponse():  The following exception was thrown while" );
                System.out.println( "                                     creating an OCSPResponse object from    " );
                System.out.println( "                                     the byte array:                         " );
                System.out.println( ex.toString() );
                ex.printStackTrace();
            }
            throw new CertPathValidatorException(ex);
        }

        // response status 0: successful
        if (ocspResponse.getResponseStatus().getStatus() != 0) {
            // A non-zero response status becomes an OCSPException whose message
            // setResponseErrorMsg builds from that status code.
            throw new CertPathValidatorException(
                "Unsuccessful OCSP response",
                new OCSPException(
                OCSPException.setResponseErrorMsg
                (ocspResponse.getResponseStatus().getStatus())));
        }

        // Read even when no nonce was sent, so the field always holds the latest reply's value.
        ocspResponseNonce = ocspResponse.getNonce();

        // Compare the nonces, if a nonce was sent on the OCSPRequest.
        if (ocspRequestNonce != null) {
            if (debug != null) {
                System.out.println("CERTPATH: OCSPChecker.java:  checkResponse():  A nonce extension was included on the OCSPRequest");
                System.out.println("                                               Compare it to the one echoed   on the OCSPResponse");
            }

            if (ocspResponseNonce == null) {
                throw new CertPathValidatorException("Nonce was not echoed on OCSPResponse");
            }

            // Nonces must match in length and in every byte. For example, a 16-byte request nonce
            // against a 20-byte echo fails on length before any byte is compared.
            if (ocspRequestNonce.length != ocspResponseNonce.length) {
                throw new CertPathValidatorException("Nonce value sent on the OCSPRequest is a different length than the Nonce value received on the OCSPResponse");
            }

            // Compare the contents of the Nonces one byte at a time, to determine if they match.
            for (int i = 0; i < ocspRequestNonce.length; i++) {
                if (ocspRequestNonce[i] != ocspResponseNonce[i]) {
                    throw new CertPathValidatorException("Nonce value sent on the OCSPRequest does not match the Nonce value received on the OCSPResponse");
                }
            } // end for loop
            if (debug != null) {
                System.out.println("CERTPATH: OCSPChecker.java:  checkResponse():  The nonce extension received on the OCSPResponse matches the one sent on the OCSPRequest.");
            }
        } // end of:  if(ocspRequestNonce!=null)

        // Try to get the BasicOCSPRespone from OCSPResponse.
        // The cert status is contained in the BasicOCSPResponse.
        BasicOCSPResponse bresp = null;

        byte[] responseData = ocspResponse.getResponseData();

        // A successful response without response data carries no statuses, so its absence is
        // fatal.
        if (responseData != null) {
            try {
                if (debug != null) {
                    // Try to get the responseType (for debugging purposes only).
                    String responseType = ocspResponse.getResponseType();
                    System.out.println("Get response type: " + responseType);
                }
                // PKIXExtendedParameters adds a variant to BasicOCSPResponse alongside the
                // validation date taken from pkixParams.
                if(pkixParams instanceof PKIXExtendedParameters) {
                    bresp = new BasicOCSPResponse(ocspResponse.getResponseData(), pkixParams.getDate(), ((PKIXExtendedParameters)pkixParams).getVariant());
                } else {
                    bresp = new BasicOCSPResponse(ocspResponse.getResponseData(), pkixParams.getDate());
                }
            } catch (IOException ex) {
                if (debug != null) {
                    ex.printStackTrace();
                }
                throw new CertPathValidatorException(ex);
            }
        } else {
            throw new CertPathValidatorException("No data was found in the OCSPResponse");
        }

        // Now verify the OCSPResponse.  In other words, verify the signature associated with the BasicOCSPResponse that was extracted above.
        Set tas = new HashSet();
        // With no configured responder, the candidate anchors passed to verify are built from the
        // issuer name and key of each CertID. With one, the responder anchor is the only
        // candidate.
        if (responderTa == null) {
            for (int i = 0; i < ids.length; i++)
            {
                TrustAnchor ta = new TrustAnchor(ids[i].getIssuerName(), ids[i].getIssuerPublicKey(), null);
                if (!tas.contains(ta)) {
                    tas.add(ta);  // add if not already in set
                }
            }
        }
        else {
            tas.add(responderTa);
        }
        try {
            // Any verification failure is fatal, and statuses are read only after the signature
            // check passes.
            bresp.verify(tas);
        } catch (OCSPException ex) {
            if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  checkOCSPResponse():  The following exception was thrown while trying to verify the BasicOCSPResponse:");
                System.out.println(ex.toString());
                ex.printStackTrace();
            }
            throw new CertPathValidatorException(ex);
        }

        // If everything checks out OK, return the actual certificate status.
        CertStatus[] st = new CertStatus[ids.length];
        // Freshness is judged against the current clock, not pkixParams.getDate(). With thisUpdate
        // an hour ago and nextUpdate tomorrow, the status is kept. With nextUpdate yesterday, or
        // thisUpdate missing or in the future, the entry becomes null.
        for (int i = 0; i < ids.length; i++) {
            SingleResponse singleResp = bresp.getSingleResponse(ids[i]);
            //Reply obviously does not contain certStatus for this certId
            if(singleResp==null){st[i]=null;}
            else{
            Date thisUpdate = singleResp.getThisUpdate();
            Date today = new Date();
            Date nextUpdate = singleResp.getNextUpdate();
            //There is newer information than this response
            if(nextUpdate != null && nextUpdate.before(today)){st[i]=null;}
            //This response is from the future
            else if(thisUpdate == null || thisUpdate.after(today)){st[i]=null;}
            else{st[i] = singleResp.getCertStatus();}
            }
        }
        return st;
    }
    /**
     * Posts the encoded request with the OCSP request media type, and the same configured timeout
     * bounds both connecting and reading. All settings must be applied before getOutputStream,
     * which connects. The stream is flushed and closed so the body is complete before
     * checkResponse reads the reply.
     */
    private void sendRequest(HttpURLConnection con, byte[] request) throws IOException {
        con.setConnectTimeout(CertPathSystemProperties.getOCSPConnectTimeout());
        con.setReadTimeout(CertPathSystemProperties.getOCSPConnectTimeout());
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "application/ocsp-request");
        con.setRequestProperty("Content-length", String.valueOf(request.length));
        OutputStream out = con.getOutputStream();
        out.write(request);
        out.flush();
        out.close();
    }

    // Look up the issuer's certificate in the given cert stores
    private TrustAnchor getTrustedCert(X509Certificate cert, List certStores) {
        Iterator it = certStores.iterator();
        X500Principal issuer = cert.getIssuerX500Principal();
        while (it.hasNext()) {
            CertStore store = (CertStore) it.next();
            X509CertSelector selector = new X509CertSelector();
            try {
                selector.setSubject(issuer.getName("RFC2253"));
            } catch (IOException ex) {
                if(debug != null) {
                    System.out.println(ex.getMessage());
                }
                continue;
            }
            Collection certs = null;
            try {
                certs = store.getCertificates(selector);
            } catch (CertStoreException ex) {
                if(debug != null) {
                    System.out.println(ex.getMessage());
                }
                continue;
            }
            if (certs.size() > 0) {
                for (Iterator it2 = certs.iterator(); it2.hasNext();) {
                    X509Certificate temp = (X509Certificate) it2.next();
                    try {
                        cert.verify(temp.getPublicKey());
                    } catch (Exception ex) {
                        if(debug != null) {
                            System.out.println("CERTPATH: can not verify the signature"+ex.getMessage());
                        }
                    }
                    return new TrustAnchor(temp, null);
                }

            }
        }
        return null;
    }

    /**
     * Returns the anchor that issued cert, or null. A certificate-based anchor matches when its
     * subject principal equals cert's issuer, with no signature check. A name-and-key anchor must
     * match the issuer's RFC 2253 name and also verify cert's signature; otherwise the search
     * moves on to the next anchor.
     */
    private TrustAnchor getTrustAnchor(X509Certificate cert, Set trustAnchors) {
        Iterator it = trustAnchors.iterator();
        X500Principal issuer = cert.getIssuerX500Principal();
        while (it.hasNext()) {
            TrustAnchor ta = (TrustAnchor) it.next();
            X509Certificate trustedCert = ta.getTrustedCert();
            if (trustedCert != null) {
                X500Principal subject = trustedCert.getSubjectX500Principal();
                if (subject.equals(issuer)) {
                    return ta;
                }
            } else {
                String caName = ta.getCAName();
                PublicKey key = ta.getCAPublicKey();
                if (caName.equals(issuer.getName("RFC2253"))) {
                    try {
                        cert.verify(key);
                        return ta;
                    } catch (Exception ex) {
                        if(debug != null) {
                            System.out.println("CERTPATH: try to find the trust anchor of the cert chain "+ex.getMessage());
                        }
                    }
                }
            } // if trustedCert is getting used, else use caName and caKey
        } // iterator for Set trustAnchors
        if(debug != null) {
            System.out.println("CERTPATH: failed to find the trust anchor");
        }
        return null;
    }

    /**
     * Derives a status for one certificate from its stapled response bytes. Parsing, signature
     * verification and a successful response status are all required, and any failure throws. The
     * status returned is that of the first entry whose serial number equals the certificate's and
     * whose CertID equals one of ids, or null when no such entry exists. This method itself makes
     * no thisUpdate or nextUpdate comparison.
     */
    CertStatus getCertStatus(
                                    X509Certificate x509Certificate,
                                    byte[] ocspResponseBytes,
                                    CertID[] ids,
                                    TrustAnchor responderTa
                                )
        throws CertPathValidatorException {

        // A certificate without stapled response bytes has no stapled status; the certificate is required.
        if (ocspResponseBytes == null) {
            return null;
        }
        // A null certificate with bytes present is reported as a bad stapled entry.
        if (x509Certificate == null) {
            throw new CertPathValidatorException("Bad entry found witin the stapled OCSPResponses supplied by the user within the PKIXRevocationChecker object.");
        }

        BigInteger serialNumberFromCertificate = x509Certificate.getSerialNumber();
        if (serialNumberFromCertificate == null) {
            if (debug != null) {
                System.out.println( "OCSPChecker.java:  getCertStatus():  Unable to read the serial number from the following \"stapled\" X509Certificate." );
                System.out.println( "                                     Throwing CertPathValidatorException.             " );
                System.out.println( x509Certificate.toString() );
            }
            throw new CertPathValidatorException("Unable to read the serial number from a \"stapled\" X509Certificate." );
        }

        OCSPResponse ocspResponse = null;
        try {
            // Bytes that do not parse are fatal, and the parse exception is kept as the cause.
            ocspResponse = new OCSPResponse(ocspResponseBytes);
        } catch (IOException ex) {
            if (debug != null) {
                System.out.println( "OCSPChecker.java:  getCertStatus():  Unable to convert the stapled OCSPResponse bytes, passed by the user within" );
                System.out.println( "                                     PKIXRevocationChecker, to an OCSPResponse object." );
                System.out.println( "                                     Throwing CertPathValidatorException.             " );
            }
            throw new CertPathValidatorException("Unable to convert the stapled OCSPResponse bytes, passed by the user within PKIXRevocationChecker, to an OCSPResponse object.", ex);
        }

        // Try to get the BasicOCSPRespone from OCSPResponse.
        // The cert status is contained in the BasicOCSPResponse.
        BasicOCSPResponse bresp = null;
        byte[] responseData = ocspResponse.getResponseData();
        if (responseData != null) {
            try {
                if (debug != null) {
                    // Try to get the responseType (for debugging purposes only).
                    String responseType = ocspResponse.getResponseType();
                    System.out.println("Get response type: " + responseType);
                }
                if(pkixParams instanceof PKIXExtendedParameters) {
                    bresp = new BasicOCSPResponse(responseData, pkixParams.getDate(), ((PKIXExtendedParameters)pkixParams).getVariant());
                } else {
                    bresp = new BasicOCSPResponse(responseData, pkixParams.getDate());
                }
            } catch (IOException ex) {
                if (debug != null) {
                    ex.printStackTrace();
                }
                throw new CertPathValidatorException(ex);
            }
        } else {
            throw new CertPathValidatorException("No data was found within the stapled OCSPResponse passed in for the certificate with the following subject dn:  " + x509Certificate.getSubjectX500Principal().toString());
        }

        // Now verify the OCSPResponse.  In other words, verify the signature associated with the BasicOCSPResponse that was extracted above.
        Set tas = new HashSet();
        // Every CertID issuer becomes a candidate anchor, not only the issuer of this certificate.
        for (int i = 0; i < ids.length; i++)
        {
            TrustAnchor ta = new TrustAnchor(ids[i].getIssuerName(), ids[i].getIssuerPublicKey(), null);
            if (!tas.contains(ta)) {
                tas.add(ta);  // add if not already in set
            }
        }
        // Here the responder anchor joins the CertID issuer anchors rather than replacing them,
        // unlike in checkResponse.
        if ((responderTa != null) && (!tas.contains(responderTa))) {
            tas.add(responderTa);
        }
        try {
            bresp.verify(tas);
        } catch (OCSPException ex) {
            if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker.java:  getCertStatus():  The following exception was thrown while trying to verify the BasicOCSPResponse portion of the stapled OCSPResponse passed in for the certificate with the following subject dn:  " + x509Certificate.getSubjectX500Principal().toString());
                System.out.println(ex.toString());
                ex.printStackTrace();
            }
            throw new CertPathValidatorException(ex);
        }

        // response status 0: successful
        if (ocspResponse.getResponseStatus().getStatus() != 0) {
            // Here the status test follows signature verification, the reverse of the order in
            // checkResponse; either way, an unsuccessful stapled response is fatal.
            throw new CertPathValidatorException(
                "OCSP response carrying unsuccessful status was passed as a stapled OCSPResponse by the user within PKIXRevocationChecker",
                new OCSPException(
                OCSPException.setResponseErrorMsg
                (ocspResponse.getResponseStatus().getStatus())));
        }

        // Iterate over the CertID to SingleResponse map in the OCSPResponse.
        Map<CertID,SingleResponse> mapCertIDToSingleResponse = null;
        try {
           // The map is built again from the raw bytes with the validation date. A failure is
           // reported without the underlying exception attached.
           mapCertIDToSingleResponse = ocspResponse.getCertIDToSingleResponseMap(ocspResponseBytes, pkixParams.getDate());
        } catch (IOException ex) {
            throw new CertPathValidatorException("An exception was thrown while getting the \"CertID\" to \"SingleResponse\" map from the stapled OCSPResponse bytes.");
        }

        Set<Map.Entry<CertID,SingleResponse>> ocspCertIDToSingleResponseSet = mapCertIDToSingleResponse.entrySet();

        Iterator myIterator = ocspCertIDToSingleResponseSet.iterator();
        while (myIterator.hasNext()) {
            Map.Entry<CertID,SingleResponse> entry = (Map.Entry<CertID,SingleResponse>) myIterator.next();
            CertID certID = entry.getKey();
            SingleResponse singleResponse = entry.getValue();
            BigInteger serialNumberFromCertID = certID.getTargetCertSerialNumber();
            // Both conditions must hold. Equal serial numbers alone could belong to a certificate
            // from another issuer, and membership in ids, by CertID equality, ties the entry to
            // this path's issuers.
            if (serialNumberFromCertID.equals(serialNumberFromCertificate) && Arrays.asList(ids).contains(certID)) {
                return singleResponse.getCertStatus();
            }
        }
        // If the OCSPResponse did not contain an entry with the CertID of this certificate (its serial number and
        // its issuer's hashes), return null to signal to the caller that a matching entry was not found.
        return null;
    }

    /**
     * Copies the list into an array in iteration order, casting each element. An empty list gives
     * an empty array.
     */
    private com.ibm.security.x509.Extension[] convertExtensionListToArray(List<java.security.cert.Extension> inputExtensionList) {
        // The extensions in the list are expected to be instances of
        // "com.ibm.security.x509.Extension", so each one is cast directly
        // to be able to access all the Extension methods.
        com.ibm.security.x509.Extension[] outputExtensionArray = new com.ibm.security.x509.Extension[inputExtensionList.size()];

        int i=0;

        Iterator tempIter = inputExtensionList.iterator();
        Extension inputExtension = null;
        while (tempIter.hasNext()) {
            inputExtension = (Extension)tempIter.next();

            // An element of any other Extension implementation makes this cast throw
            // ClassCastException.
            outputExtensionArray[i] = (com.ibm.security.x509.Extension)inputExtension;

            if (debug != null) {
                System.out.println("==========================================================================");
                System.out.println("OCSPChecker.java:  ConvertExtensionListToArray():  DUMPING THE CONTENTS OF THE NONCE EXTENSION PASSED IN:");
                System.out.println("OCSPChecker.java:  ConvertExtensionListToArray():  THE OID IS:  " + outputExtensionArray[i].getExtensionId().toString());
                System.out.println("OCSPChecker.java:  ConvertExtensionListToArray():  THE ISCRITICAL IS:  " + outputExtensionArray[i].isCritical());
                System.out.println("OCSPChecker.java:  ConvertExtensionListToArray():  THE EXTENSION VALUE IS:  " + toHexString(outputExtensionArray[i].getExtensionValue()));
                System.out.println("==========================================================================");
            }
            i++;
        }
        return outputExtensionArray;
    }

    /**
     * Formats bytes as uppercase hex pairs, each followed by a space, with a newline before bytes
     * 0, 16, 32 and so on. For example, the bytes 0x3C and -1 give a newline and then "3C FF ". An
     * empty array gives an empty string.
     */
    public static String toHexString(byte[] block) {
        StringBuffer buf = new StringBuffer();
        char[]hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        int len = block.length;
        int high = 0;
        int low = 0;
        for (int i = 0; i < len; i++) {
            if (i%16 == 0) buf.append('\n');
            // Masking with 0xf0 and 0x0f before use keeps both nibbles in the range 0 to 15 even
            // for negative bytes, so -1 indexes F twice rather than a negative position.
            high = ((block[i] & 0xf0) >> 4);
            low = (block[i] & 0x0f);
            buf.append(hexChars[high]);
            buf.append(hexChars[low]);
            buf.append(' ');
        }
        return buf.toString();
    }

}
