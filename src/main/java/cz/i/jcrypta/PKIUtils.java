/*
 * Static helpers for X.509 certificates, CRLs and keys, combining the JDK's java.security.cert API
 * with the IAIK ASN.1 and X.509 classes. Files and streams are parsed into certificates or CRLs
 * through a CertificateFactory that prefers a provider registered as IBMCertPath and otherwise
 * uses SUN. Directories of CRLs are parsed, checked against CA certificates with validateCRL, and
 * gathered into a Collection CertStore. validateCertificate first builds a path to a KeyStore
 * trust anchor without revocation checks, then validates that path with PKIX, optionally against a
 * CRL CertStore, and reports success through the shared Ctx task output and the log.
 * createX509CertificateChain instead walks issuer links through a CertStore by hand; other helpers
 * escape DN text, check certificate-request text, create an RSA key pair with a self-signed
 * certificate, and compare a profile's sender data with a certificate.
 */
package cz.i.jcrypta;

import cz.i.jcrypta.profile.IProfile;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for Public Key Infrastructure (iaik)<br>
 *
 */
public class PKIUtils {
    private static final Log log = LogFactory.getLog(PKIUtils.class);

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private PKIUtils() {
    }

    /**
     * PKCS#10 check chars
     * RFC2985 Page 14, 5.4.1. Challenge password
     *
     * @param email
     * @return
     */
    public static boolean checkCharsEmail4CertReq(String email) {
        // Checks run in order and the first failure returns false: a blank or all-whitespace
        // value, then a character outside the checkChars4CertReq set, then the StringUtils ASCII
        // test.
        if (email.trim().length() == 0)
            return false;
        if (!checkChars4CertReq(email))
            return false;
        if (!StringUtils.is32To127ASCII(email))
            return false;
        int firstAmpIndex = email.indexOf('@');
        int lastAmpIndex = email.lastIndexOf('@');
        int spaceIndex = email.indexOf(' ');
        int dotIndex = email.indexOf('.');
        if (firstAmpIndex < 0
                || firstAmpIndex != lastAmpIndex
                || spaceIndex >= 0
                || dotIndex < 0)
            return false;
        return true;
    }

    /**
     * PKCS#10 check chars
     * RFC2985 Page 14, 5.4.1. Challenge password
     *
     * @param str
     * @return
     */
    public static boolean checkChars4CertReq(String str) {
        // Accepts an empty string. Each character must be a letter or digit by
        // Character.isLetterOrDigit, which is not limited to ASCII, or one of the listed
        // punctuation marks or the space; the first other character returns false.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!Character.isLetterOrDigit(ch) &&
                    ch != '@' && ch != '#' && ch != '!' && ch != '%' && ch != '*' && ch != '(' && ch != ')' && ch != '[' && ch != ']' &&
                    ch != '<' && ch != '>' && ch != ':' && ch != '?' && ch != ' ' && ch != '.' && ch != '+' && ch != '-' && ch != '_' &&
                    ch != ',' && ch != '/' && ch != '+' && ch != '=' && ch != ';' && ch != '\\' &&
                    ch != '\'' &&
                    ch != '&' && ch != '"') {
                return false;
            }
        }
        return true;
    }

    /**
     * Escapuje znaky, ktere se v DN/RDN escapuji (RFC1779 and RFC2253):
     * carka (,), rovnitko (=), plus (+), mensi nez (&lt;), vetsi nez (&gt;), (#), strednik (;)
     * a escape znak (\). Pred kazdy z nich se vlozi \.
     *
     * @param inStr
     * @return
     */
    public static String escapeRDNChars(String inStr) {
        String outStr = inStr;
        // The regex pre-check returns the input object itself when none of , = + < > # ; \ occurs,
        // so the copy loop runs only when something must be escaped.
        if (inStr.matches("^.*[,=\\+<>#;\\\\]+.*$")) {
            StringBuffer in = new StringBuffer(outStr);
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < in.length(); i++) {
                char c = in.charAt(i);
                // Each special character, the backslash included, gets one backslash in front of
                // it, so "a,b" becomes "a\,b" and "a\b" becomes "a\\b"; unEscapeRDNChars reverses
                // this.
                if (c == '\\') {
                    out.append("\\");
                } else if (c == ',' || c == '=' || c == '+' || c == '<' || c == '>' || c == '#' || c == ';') {
                    out.append('\\');
                }
                out.append(c);
            }
            outStr = out.toString();
        }
        return outStr;
    }

    /**
     * Odstranuje escapovaci znaky v retezci.
     *
     * @param inStr
     * @return
     */
    public static String unEscapeRDNChars(String inStr) {
        String outStr = inStr;
        // Input without any backslash is returned unchanged.
        if (inStr.matches("^.*[\\\\]+.*$")) {
            StringBuffer in = new StringBuffer(outStr);
            StringBuffer out = new StringBuffer();
            // prevEsc marks a pending single backslash. A lone backslash is dropped and the next
            // character is copied as is, while a pair yields one literal backslash. Thus "a\,b"
            // gives "a,b", "a\\b" gives "a\b", and a trailing single backslash, as in "abc\", is
            // dropped to give "abc".
            boolean prevEsc = false;
            for (int i = 0; i < in.length(); i++) {
                char c = in.charAt(i);
                if (c == '\\') {
                    if (prevEsc) {
                        out.append("\\");
                        prevEsc = false;
                    } else {
                        prevEsc = true;
                    }
                } else {
                    prevEsc = false;
                    out.append(c);
                }
            }
            outStr = out.toString();
        }
        return outStr;
    }

    /**
     * Vygeneruje klic
     * @param keyLen
     * @return
     * @throws AppException
     */
    public static KeyPair generateRSAKeyPair(int keyLen) throws AppException {
        KeyPairGenerator keyGenerator = null;
        try {
            keyGenerator = KeyPairGenerator.getInstance("RSA");
            // keyLen goes straight to initialize together with the shared random source
            // CryptoUtils.srnd. A size the provider rejects surfaces as the runtime
            // InvalidParameterException, not as AppException.
            keyGenerator.initialize(keyLen, CryptoUtils.srnd);
            return keyGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            throw new AppException(ex);
        }
    }

    /**
     * Returns an in-memory keystore of type ksType that holds the pair's private key under alias,
     * protected by password, with a one-element chain. That chain is a freshly signed certificate:
     * issuer and subject are the same Name with only a country RDN, serial 1, SHA-1 with RSA,
     * valid from now to twelve months later, and a CA basic constraint.
     */
    public static KeyStore generateRSAKeyStore(KeyPair pair, String ksType, String alias, char[] password) throws AppException {
        try {
            KeyStore ksnew = KeyStore.getInstance(ksType);
            // load(null) initialises the new keystore as empty; setKeyEntry would throw
            // KeyStoreException on a keystore that was never loaded.
            ksnew.load(null);
            Certificate[] bc = new Certificate [1];
            iaik.x509.X509Certificate ix = new iaik.x509.X509Certificate();
            // The array holds a reference to ix before ix is filled in and signed, so the chain
            // stored at the end carries the finished, signed certificate.
            bc[0]=ix;
            Name name = new Name();
            name.addRDN(ObjectID.country, "CZ");
            ix.setIssuerDN(name);
            ix.setSubjectDN(name);
            ix.setPublicKey(pair.getPublic());
            ix.setSerialNumber(BigInteger.ONE);
            ix.setSignatureAlgorithm(AlgorithmID.sha1WithRSAEncryption);
            Calendar date=Calendar.getInstance();
            ix.setValidNotBefore(date.getTime());
            date.add(Calendar.MONTH,12);
            ix.setValidNotAfter(date.getTime());
            ix.addExtension(new BasicConstraints(true));
            ix.addExtension(new KeyUsage(97));
            // Signing must come after every field and extension is set, because the signature
            // covers them. The pair's own private key signs, which makes the certificate
            // self-signed.
            ix.sign(AlgorithmID.sha1WithRSAEncryption,pair.getPrivate());
            ksnew.setKeyEntry(alias,pair.getPrivate(),password,bc);
            return ksnew;
        } catch (IOException e) {
            throw new AppException(e);
        } catch (GeneralSecurityException e) {
            throw new AppException(e);
        }      
    }
    
    /**
     * Matches when the profile's sender public key and the certificate's key have identical
     * encoded bytes; a profile without a sender key never matches.
     */
    public static boolean isPublicKeyMatch(IProfile p, java.security.cert.X509Certificate c) throws AppException {
        PublicKey pubKey = p.getSenderPubKey();
        if (pubKey == null)
            return false;
        PublicKey pubKeyCert = c.getPublicKey();
        if (Arrays.equals(pubKey.getEncoded(), pubKeyCert.getEncoded()))
            return true;
        else
            return false;
    }

    /**
     * Matches when the serial numbers are equal and the issuer names have byte-identical
     * encodings, so the same name encoded differently does not match. Returns false when the
     * profile has no sender value.
     */
    public static boolean isIASNMatch(IProfile p, IssuerAndSerialNumber iasn) throws AppException {
        IssuerAndSerialNumber iasnSender = p.getSenderIASN();
        if (iasnSender == null)
            return false;
        if (iasnSender.getSerialNumber().equals(iasn.getSerialNumber())
                && Arrays.equals(iasnSender.getIssuer().getEncoded(), iasn.getIssuer().getEncoded())) {
            return true;
        } else
            return false;
    }

    public static boolean isIASNMatch(java.security.cert.X509Certificate x, IssuerAndSerialNumber iasn) throws AppException {
        // Builds the certificate's own issuer-and-serial value and compares it by the same rule as
        // the profile overload.
        IssuerAndSerialNumber iasnCert = new IssuerAndSerialNumber(x);
        if (iasnCert.getSerialNumber().equals(iasn.getSerialNumber())
                && Arrays.equals(iasnCert.getIssuer().getEncoded(), iasn.getIssuer().getEncoded())) {
            return true;
        } else
            return false;
    }

    /**
     * Overeni platnosti x509 certifikatu (CRL se vubec nekontroluje)
     * @param x509 cert
     * @param cacerts (trusted)
     * @throws AppException
     */
    public static void validateCertificate(java.security.cert.X509Certificate x509, KeyStore cacerts) throws AppException {
        // Validates as of now without CRLs: checkCRL false ignores the store, and useOldCRL true
        // also switches off revocation checking in the full overload.
        validateCertificate(x509, cacerts, false, null/* crlStore */, true);
    }

    /**
     * Overeni platnosti x509 certifikatu k aktualnimu datu
     *
     * @param x509
     * @param cacerts
     * @param checkCRL
     * @param crlStore null pro checkCRL=false
     * @param useOldCRL
     * @throws AppException
     */
    public static void validateCertificate(java.security.cert.X509Certificate x509, KeyStore cacerts, boolean checkCRL, CertStore crlStore, boolean useOldCRL) throws AppException {
        // Because the current date is passed and is never null, expired certificates are never
        // accepted through this overload.
        validateCertificate(x509, cacerts, new Date(), checkCRL, crlStore, useOldCRL);
    }

    /**
     * Overeni platnosti x509 certifikatu k zadanemu datu.
     * Pro dateOfValidity=null se prijima i propadly certifikat (overuje se k X509Certificate.getNotBefore)
     *
     * @param x509
     * @param cacerts
     * @param dateOfValidity
     * @param checkCRL
     * @param crlStore
     * @param useOldCRL
     * @throws AppException
     */
    public static void validateCertificate(java.security.cert.X509Certificate x509, KeyStore cacerts, Date dateOfValidity,
                                           boolean checkCRL, CertStore crlStore, boolean useOldCRL) throws AppException {
        log.debug("checkCRL=" + checkCRL + ", useOldCRL=" + useOldCRL);
        // A null dateOfValidity asks to accept expired certificates. An expired certificate is
        // then validated as of its notBefore, and a still-valid one falls through to the current
        // time below. A non-null date is used as given.
        Date _dateOfValidity = dateOfValidity;
        if (acceptingExpiredCertificate(dateOfValidity) && certificateExpired(x509.getNotAfter())) {
            // propadly certifikat se overuje k datu zacatku platnosti
            _dateOfValidity = x509.getNotBefore();
        }
        if (_dateOfValidity == null)
            _dateOfValidity = new Date();

        // Sets the process-wide CRL distribution point properties before path building and
        // validation run.
        setInternetCrlDp();

        try {
            // Path building throws CertPathBuilderException when no path to a cacerts anchor
            // exists at the chosen date. Validation of the built path follows as a separate PKIX
            // step with its own parameters.
            CertPath certPath = buildCertPath_noRevocationCheck(x509, cacerts, _dateOfValidity);

            PKIXParameters params2 = new PKIXParameters(cacerts);
            // nastaveni kontroly CRL
            params2.setRevocationEnabled(revocationCheckEnabled(useOldCRL, dateOfValidity));
            // Both branches set the same validation date, so useOldCRL changes only the revocation
            // switch above and the printed CRL line.
            if (!useOldCRL) {
                params2.setDate(_dateOfValidity);
            } else {
                params2.setDate(_dateOfValidity);
            }
            log.debug("PKIXParameters: date(CRL)=" + params2.getDate());
            // crlStore is read only when checkCRL is true, which is why callers may pass null
            // otherwise.
            if (checkCRL) {
                params2.addCertStore(crlStore);
            }
            CertPathValidator cpv = null;
            // Vicerukosti Java security provider
            if (Security.getProvider("IBMCertPath") != null) {
                cpv = CertPathValidator.getInstance("PKIX", "IBMCertPath");
            } else {
                cpv = CertPathValidator.getInstance("PKIX", "SUN");
            }
            // A failed validation throws, so everything after this line runs only for a valid
            // path; the returned result is not read.
            PKIXCertPathValidatorResult resultVal = (PKIXCertPathValidatorResult) cpv.validate(certPath, params2);
            // -----
            // Output
            //
            Ctx ctx = Ctx.getInstance();
            // The summary goes to the shared task output only when Ctx holds one; otherwise only
            // the log records the outcome.
            ITaskOutput out = ctx.mainFTaskOutput;
            if (out != null) {
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate"));
                out.append("  ");
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate_subject", x509.getSubjectX500Principal()));
                out.append("  ");
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate_issuer", x509.getIssuerX500Principal()));
                out.append("  ");
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate_serial", x509.getSerialNumber().toString(16)));
                out.append("  ");
                // The CRL line shows yes when useOldCRL is false, which matches the revocation
                // setting whenever a date was supplied.
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate_checkCrl", (!useOldCRL ? i18n("MSG_yes") : i18n("MSG_no"))));
                out.append("  ");
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate_checkDate", DateUtils.formatDateTime(_dateOfValidity)));
                out.appendln(i18n("PKIUtils.MSG_out_validateCertificate_ok"));
            }
            // -----
            // Log
            //
            log.debug("Certificate validity: date=" + _dateOfValidity);
            log.info("Certificate is valid: date=" + _dateOfValidity + "; serial=" + x509.getSerialNumber().toString(16) + "; subject=" + x509.getSubjectX500Principal());
        } catch (NoSuchProviderException e) {
            throw new AppException(e);
        } catch (CertPathValidatorException e) {
            String m = e.getMessage();
            // A missing CRL or an undetermined revocation status is reported through the
            // AppException constructor that takes 1, which keeps it apart from other validation
            // failures; those are wrapped plainly.
            if ((m != null && m.indexOf("no CRL found") != -1) || e.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS)
                throw new AppException(1, e);
            else
                throw new AppException(e);
        } catch (KeyStoreException e) {
            throw new AppException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AppException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new AppException(e);
        } catch (CertPathBuilderException e) {
            // build KeyStore path
            throw new AppException(e);
        }
    }

    /**
     * Zda zapnout kontrolu revokace certifikatu
     *
     * @param useOldCRL
     * @param date
     * @return
     */
    private static boolean revocationCheckEnabled(boolean useOldCRL, Date date) {
        // Returns false for a null date, so expired certificates validated at their notBefore are
        // never checked against CRLs. Otherwise revocation is checked unless useOldCRL is set.
        if (acceptingExpiredCertificate(date))
            return false;
        return (!useOldCRL);
    }

    /**
     * Sestaveni certifikacni cesty (bez kontroly CRL!)
     *
     * @param x509
     * @param cacerts
     * @param dateOfValidity
     * @return
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     */
    private static CertPath buildCertPath_noRevocationCheck(java.security.cert.X509Certificate x509, KeyStore cacerts, Date dateOfValidity) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, CertPathBuilderException {
        // The selector pins the exact target certificate, so the builder looks only for a path
        // that ends at x509.
        X509CertSelector targetConstraints = new X509CertSelector();
        targetConstraints.setCertificate(x509);
        PKIXBuilderParameters params = new PKIXBuilderParameters(cacerts, targetConstraints);
        // A maximum path length of 1 permits at most one intermediate CA certificate between the
        // target and a cacerts trust anchor; longer chains fail to build.
        params.setMaxPathLength(1);
        // kontrola CRL se pri sestaveni cesty neprovadi
        params.setRevocationEnabled(false);
        // The builder checks the validity of path certificates at this date, which lets an expired
        // certificate still build when the caller chose its notBefore.
        params.setDate(dateOfValidity);
        CertPathBuilder cpb = null;
        // Vicerukosti Java security provider
        if (java.security.Security.getProvider("IBMCertPath") != null) {
            cpb = CertPathBuilder.getInstance("PKIX", "IBMCertPath");
        } else {
            cpb = CertPathBuilder.getInstance("PKIX", "SUN");
        }
        PKIXCertPathBuilderResult resultPath = (PKIXCertPathBuilderResult) cpb.build(params);
        return resultPath.getCertPath();
    }

    /**
     * Nastaveni CRL DP na internet (pouze v GUI modu)
     */
    private static void setInternetCrlDp() {
        // com.sun.security.enableCRLDP / com.ibm.security.enableCRLDP
        String s = System.getProperty("gui");
        // A missing property counts as false, and Boolean.parseBoolean is true only for "true" in
        // any letter case.
        boolean gui = s == null ? false : Boolean.parseBoolean(s);
        // Both property names are rewritten on every call, and system properties are shared by the
        // whole process. The latest call therefore decides whether validators may fetch CRLs from
        // distribution points named in certificates: enabled in GUI mode, disabled otherwise.
        if (gui) {
            System.setProperty("com.sun.security.enableCRLDP", "true");
            System.setProperty("com.ibm.security.enableCRLDP", "true");
        } else {
            System.setProperty("com.sun.security.enableCRLDP", "false");
            System.setProperty("com.ibm.security.enableCRLDP", "false");
        }
        log.debug("com.*.security.enableCRLDP=" + System.getProperty("com.sun.security.enableCRLDP") + "; -D" + "gui" + "=" + gui);
    }

    private static boolean certificateExpired(Date dateNotAfter) {
        // True only when notAfter lies strictly before the current time.
        return dateNotAfter.compareTo(new Date()) < 0;
    }

    private static boolean acceptingExpiredCertificate(Date _dateOfValidity) {
        // A null date is the signal, used throughout validateCertificate, that expired
        // certificates are acceptable.
        return _dateOfValidity == null;
    }

    /**
     * Test CRL in actual CertStore
     *
     * @param store
     * @param crl
     * @return
     * @throws AppException
     */
    public static boolean containsCRL(CertStore store, X509CRL crl) throws AppException {
        try {
            boolean found = false;
            // The store is asked for CRLs from the same issuer whose validity window contains this
            // CRL's thisUpdate. Each result is then compared with equals, which for X509CRL
            // compares encoded forms, so only an identical CRL counts. A null or empty result
            // returns false.
            X509CRLSelector cs = new X509CRLSelector();
            cs.setDateAndTime(crl.getThisUpdate());
            cs.addIssuer(crl.getIssuerX500Principal());
            Collection<? extends CRL> ccrl = store.getCRLs(cs);
            if (ccrl == null || ccrl.size() == 0)
                return found;
            for (CRL x : ccrl) {
                X509CRL xx = (X509CRL) x;
                log.debug("Found CRL: issuer=" + xx.getIssuerX500Principal() + "; thisUpdate=" + crl.getThisUpdate());
                if (x.equals(crl)) {
                    found = true;
                    break;
                }
            }
            return found;
        } catch (CertStoreException e) {
            throw new AppException(e);
        }
    }

    /**
     * Verify CRL with X509Certificate in CertStore
     *
     * @param crl
     * @param cacerts
     * @throws AppException
     */
    public static void validateCRL(X509CRL crl, CertStore cacerts) throws AppException {
        try {
            // Candidates are certificates whose subject equals the CRL issuer and that were valid
            // at the CRL's thisUpdate. The first one whose public key verifies the CRL signature
            // accepts it and ends the loop. A candidate that fails is logged and skipped. If none
            // succeeds, including when the store returns no candidates, AppException is thrown.
            X509CertSelector constraints = new X509CertSelector();
            // police date/time
            constraints.setCertificateValid(crl.getThisUpdate());
            // subject=strIssuerX500Principal
            constraints.setSubject(crl.getIssuerX500Principal());
            // ziskat vsechny certifikaty s danym subject
            Collection<? extends Certificate> col = cacerts.getCertificates(constraints);
            if (col == null) {
                throw new AppException("CA certificate not found: subject=" + crl.getIssuerX500Principal() + "; date=" + crl.getThisUpdate());
            }
            // Try validate certificates
            boolean found = false;
            for (Iterator iterator = col.iterator(); iterator.hasNext(); ) {
                Certificate fc = (Certificate) iterator.next();
                java.security.cert.X509Certificate fxc = (java.security.cert.X509Certificate) fc;
                try {
                    crl.verify(fxc.getPublicKey());
                    log.debug("CRL verified by issuer: " + fxc.getSubjectX500Principal());
                    found = true;
                    break; // OK
                } catch (GeneralSecurityException ex) {
                    log.warn("CRL NOT verified by: issuer=" + fxc.getSubjectX500Principal() + "; serial=" + fxc.getSerialNumber().toString(16));
                }
            }
            if (!found) {
                throw new AppException("CA certificate not found: subject=" + crl.getIssuerX500Principal() + "; date=" + crl.getThisUpdate());
            }
        } catch (CertStoreException e) {
            throw new AppException(e);
        }
    }

    /**
     * Load CRLs from directory
     * jen CRL, ktere jsou podepsane nekterym certifikatem z cacerts
     *
     * @param dir
     * @param cacerts
     * @return
     * @throws AppException
     */
    public static CertStore loadCRLs(String dir, CertStore cacerts) throws AppException {
        // fn holds the file being processed, so an I/O or security failure outside the per-file
        // handling names that file. It is reset to null after the loop, so a failure while
        // creating the store is reported without a file name.
        String fn = null;
        try {
            Set<CRL> cset = new HashSet<CRL>();
            // Create a CertificateFactory to create CRLs
            CertificateFactory cf = getCertificateFactory();
            File d = new File(dir);
            if (!d.exists()) {
                throw new AppException("Directory not exists: " + d.getAbsolutePath());
            }
            // Every directory entry is tried as a CRL. Parse and verification failures are logged
            // for that file and the file is skipped, so one bad or foreign file does not stop the
            // load. Only CRLs that validateCRL accepts against cacerts reach the set, where equal
            // CRLs collapse into one.
            for (File f : d.listFiles()) {
                fn = f.getAbsolutePath();
                log.debug("Load CRL: " + fn);
                InputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(f));
                    X509CRL crl = (X509CRL) cf.generateCRL(in);
                    // CRL se musi take overit
                    try {
                        validateCRL(crl, cacerts);
                        cset.add(crl);
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                } finally {
                    // A failure while closing the stream escapes as IOException and ends the whole
                    // load, with this file's name in the message.
                    if (in != null)
                        in.close();
                }
            }
            fn = null;
            CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(cset);
            // The result is a Collection CertStore over the accepted CRLs, in the form
            // validateCertificate expects for crlStore.
            return CertStore.getInstance("Collection", ccsp);
        } catch (GeneralSecurityException e) {
            if (fn != null)
                throw new AppException("Can't read CRL: file=" + fn, e);
            else
                throw new AppException(e);
        } catch (IOException e) {
            if (fn != null)
                throw new AppException("Can't read CRL: file=" + fn, e);
            else
                throw new AppException(e);
        }
    }

    /**
     * Vytvori novou X.509 CertificateFactory
     *
     * @return
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public static CertificateFactory getCertificateFactory() throws CertificateException, NoSuchProviderException {
        // A new factory is created on each call; the SUN fallback throws NoSuchProviderException
        // if that provider is also absent.
        CertificateFactory cf = null;
        // je-li registrovan provider IBMCertPath, pouzije se prednostne
        if (Security.getProvider("IBMCertPath") != null) {
            cf = CertificateFactory.getInstance("X.509", "IBMCertPath");
        } else {
            cf = CertificateFactory.getInstance("X.509", "SUN");
        }
        return cf;
    }

    /**
     * Convert KeyStore to CertStore
     *
     * @param ks
     * @return
     * @throws AppException
     */
    public static CertStore keyStore2CertStore(KeyStore ks) throws AppException {
        try {
            // For each alias, stores what KeyStore.getCertificate returns, which for a key entry
            // is the first certificate of its chain. The same certificate under several aliases
            // collapses into one set element.
            Set<Certificate> cset = new HashSet<Certificate>();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                Certificate tc = ks.getCertificate(alias);
                cset.add(tc);
            }
            CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(cset);
            return CertStore.getInstance("Collection", ccsp);
        } catch (GeneralSecurityException e) {
            throw new AppException(e);
        }
    }

    /**
     * Vytvoreni cele certifikacni cesty certifikatu X509 a zjisteni stavu overeni
     *
     * @param c certifikat, pro ktery se vytvari cesta
     * @param store
     * @return
     * @throws AppException
     */
    public static List<java.security.cert.X509Certificate> createX509CertificateChain(java.security.cert.X509Certificate c, CertStore store) throws AppException {
        // Builds the chain as of the current time.
        return createX509CertificateChain(c, new Date(), store);
    }

    /**
     * Vytvoreni cele certifikacni cesty certifikatu X509 a zjisteni stavu overeni
     *
     * @param x509
     * @param dateOfValidity
     * @param store CertStore s certifikaty CA
     * @return
     * @throws AppException
     */
    private static List<java.security.cert.X509Certificate> createX509CertificateChain(java.security.cert.X509Certificate x509, Date dateOfValidity, CertStore store) throws AppException {
        try {
            // Only the target's own validity is checked here. Issuer certificates are instead
            // filtered by the store query to those valid at the same date.
            x509.checkValidity(dateOfValidity);
        } catch (GeneralSecurityException ex) {
            // Targer certificate isn't valid
            throw new AppException("Targer certificate isn't valid at: " + dateOfValidity + ": " + ex);
        }
        List<java.security.cert.X509Certificate> list = new ArrayList<java.security.cert.X509Certificate>();
        list.add(x509);
        try {
            X509CertSelector constraints = new X509CertSelector();
            boolean found;
            do {
                // police date/time
                constraints.setCertificateValid(dateOfValidity);
                // subject=strIssuerX500Principal
                constraints.setSubject(x509.getIssuerX500Principal());
                // ziskat vsechny certifikaty s danym subject
                Collection<? extends Certificate> col = store.getCertificates(constraints);
                if (col == null) {
                    throw new AppException("Certificate not found: subject=" + x509.getIssuerX500Principal() + "; date=" + dateOfValidity);
                }
                // Try validate certificates
                found = false;
                for (Certificate fc : col) {
                    java.security.cert.X509Certificate fxc = (java.security.cert.X509Certificate) fc;
                    try {
                        x509.verify(fxc.getPublicKey());
                        log.debug("Subject: " + x509.getSubjectX500Principal() + " verified by issuer: " + fxc.getSubjectX500Principal());
                        // The self-issued test applies to the certificate just verified, not to
                        // the candidate. A root is therefore appended in one pass and recognised
                        // in the next.
                        if (x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
                            log.debug("Root CA certificate found and verified. Certificate chain created.");
                            return list;
                        } else {
                            // x509 now refers to the issuer, so the next query and any final error
                            // message use that certificate's issuer.
                            x509 = fxc;
                            list.add(x509);
                            found = true;
                            break; // OK
                        }
                    } catch (GeneralSecurityException ex) {
                        log.warn("Subject: " + x509.getSubjectX500Principal() + " NOT verified by: issuer=" + fxc.getSubjectX500Principal() + "; serial=" + fxc.getSerialNumber().toString(16));
                    }
                }
            } while (found);
            throw new AppException("Certificate not found: subject=" + x509.getIssuerX500Principal() + "; date=" + dateOfValidity);
        } catch (CertStoreException e) {
            throw new AppException(e);
        }
    }

    /**
     * Vytvoreni cele certifikacni cesty certifikatu IAIK X509 a zjisteni stavu overeni
     *
     * @param x509
     * @return
     * @throws AppException
     */
    public static X509Certificate[] createIAIKX509CertificateChain(java.security.cert.X509Certificate x509) throws AppException {
        // Builds the chain against the CA CertStore held in the shared Ctx, as of now. Each
        // certificate is then converted to the IAIK class by re-parsing its encoded bytes, keeping
        // the order from target to root.
        List<java.security.cert.X509Certificate> xl = createX509CertificateChain(x509, Ctx.getInstance().cacertsCS);
        try {
            X509Certificate[] car = new X509Certificate[xl.size()];
            for (int i = 0; i < xl.size(); i++) {
                car[i] = new X509Certificate(xl.get(i).getEncoded());
            }
            return car;
        } catch (CertificateException e) {
            throw new AppException(e);
        }
    }

    /**
     * Convert between IAIK (iaik.x509.X509Certificate) and SUN (java.security.cert.X509Certificate)
     *
     * @param iaik
     * @return
     * @throws AppException
     */
    public static java.security.cert.X509Certificate convertCertIAIK2SUN(Certificate iaik) throws AppException {
        try {
            // Conversion goes through the encoded form, so any Certificate implementation is
            // accepted as input, and the output comes from the getCertificateFactory provider.
            ByteArrayInputStream in = new ByteArrayInputStream(iaik.getEncoded());
            CertificateFactory cf = getCertificateFactory();
            java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) cf.generateCertificate(in);
            in.close();
            return x509;
        } catch (IOException e) {
            throw new AppException(e);
        } catch (GeneralSecurityException e) {
            throw new AppException(e);
        }
    }

    /**
     * Return short description of X509Certificate
     *
     * @param c
     * @return
     */
    public static String viewShortX509Certificate(java.security.cert.X509Certificate c) {
        // Builds a bracketed multi-line summary: subject, serial in hexadecimal, issuer, both
        // validity bounds, and the public key's toString.
        StringBuilder sb = new StringBuilder();
        sb.append("Certificate (short info):\n[\n");

        sb.append("Subject:   ");
        sb.append(c.getSubjectX500Principal());
        sb.append("\n");

        sb.append("Serial:    ");
        sb.append(c.getSerialNumber().toString(16));
        sb.append("\n");

        sb.append("Issuer:    ");
        sb.append(c.getIssuerX500Principal());
        sb.append("\n");

        sb.append("NotBefore: ");
        sb.append(c.getNotBefore());
        sb.append("\n");
        sb.append("NotAfter:  ");
        sb.append(c.getNotAfter());
        sb.append("\n");
        sb.append("PublicKey: ");
        sb.append(c.getPublicKey());
        sb.append("\n]\n");

        return sb.toString();
    }

    /**
     * Get X500Principal (Subject,..) data
     * (certificate.getSubjectX500Principal())
     *
     * @param xp
     * @param oid
     * @return
     * @see iaik.asn1.ObjectID
     */
    public static String getX500PrincipalRDNAVA(X500Principal xp, ObjectID oid) {
        Name name = null;
        try {
            // The principal is re-parsed from its DER encoding into an IAIK Name. A decoding
            // failure becomes IllegalStateException, because the method declares no checked
            // exception.
            name = new iaik.asn1.structures.Name(xp.getEncoded());
        } catch (CodingException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException("new iaik.asn1.structures.Name(x500Principal.getEncoded())", e);
        }
        // Returns the value of the first RDN, in the Name's element order, whose AVA type equals
        // oid, with DN escapes removed by unEscapeRDNChars. Returns null when no RDN matches. The
        // cast assumes the AVA value is a String.
        for (Enumeration e = name.elements(); e.hasMoreElements(); ) {
            RDN rdn = (RDN) e.nextElement();
            AVA ava = rdn.getAVA();
            ObjectID type = ava.getType();
            if (type.equals(oid)) {
                String value = (String) ava.getValue();
                value = unEscapeRDNChars(value);
                return value;
            }
        }
        return null;
    }

    public static String getX500PrincipalRDNAVACommonName(X500Principal xp) {
        // Shortcut for the common-name attribute, for example the CN of a subject principal.
        return getX500PrincipalRDNAVA(xp, ObjectID.commonName);
    }

    /**
     * Nacteni X509 certifikatu (java.security.cert.X509Certificate) ze souboru
     *
     * @param fn
     * @return
     * @throws AppException
     */
    public static java.security.cert.X509Certificate readX509Certificate(String fn) throws AppException {
        return readX509Certificate(new File(fn));
    }

    /**
     * Nacteni X509 certifikatu (java.security.cert.X509Certificate) ze souboru
     *
     * @param f
     * @return
     * @throws AppException
     */
    public static java.security.cert.X509Certificate readX509Certificate(File f) throws AppException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            Certificate c = readX509Certificate(in);
            // The stream is closed and set to null on success, so the finally block closes it only
            // when reading failed. Any failure, including a non-X.509 certificate, is rethrown
            // with the file's absolute path.
            in.close();
            in = null;
            return (java.security.cert.X509Certificate) c;
        } catch (Exception e) {
            throw new AppException("Can't read certificate: file=" + f.getAbsolutePath(), e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Cteni certifikatu ze streamu
     *
     * @param in
     * @return
     * @throws AppException
     */
    public static java.security.cert.X509Certificate readX509Certificate(InputStream in) throws AppException {
        try {
            // The caller keeps ownership of the stream, which is not closed here. Every failure,
            // including the AppException raised inside the try for a non-X.509 certificate, is
            // caught and rewrapped with the generic stream message, keeping the original as cause.
            CertificateFactory cf = getCertificateFactory();
            Certificate c = cf.generateCertificate(in);
            if (!(c instanceof java.security.cert.X509Certificate))
                throw new AppException("Certificate isn't instance of X509Certificate: class=" + c.getClass());
            return (java.security.cert.X509Certificate) c;
        } catch (Exception e) {
            throw new AppException("Can't read certificate from input stream.", e);
        }
    }

    /**
     * Nacteni CRL ze souboru
     *
     * @param fn
     * @return
     * @throws AppException
     */
    public static X509CRL readX509CRL(String fn) throws AppException {
        return readX509CRL(new File(fn));
    }

    /**
     * Nacteni CRL ze souboru
     *
     * @param f
     * @return
     * @throws AppException
     */
    public static X509CRL readX509CRL(File f) throws AppException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            CRL c = readX509CRL(in);
            // Same closing pattern as the certificate reader: closed and nulled on success, closed
            // in finally on failure, and any error rewrapped with the file's path.
            in.close();
            in = null;
            return (X509CRL) c;
        } catch (Exception e) {
            throw new AppException("Can't read CRL: file=" + f.getAbsolutePath(), e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Nacteni CRL ze streamu
     *
     * @param in
     * @return
     * @throws AppException
     */
    public static X509CRL readX509CRL(InputStream in) throws AppException {
        try {
            // As with certificates, the stream stays open, and every failure, the non-X509CRL case
            // included, comes back wrapped in one generic AppException.
            CertificateFactory cf = getCertificateFactory();
            CRL c = cf.generateCRL(in);
            if (!(c instanceof X509CRL))
                throw new AppException("CRL isn't instance of X509CRL: class=" + c.getClass());
            return (X509CRL) c;
        } catch (Exception e) {
            throw new AppException("Can't read CRL from input stream.", e);
        }
    }

    private static String i18n(String key) {
        // Message texts come from the resource bundle held by Ctx, looked up by key.
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    private static String i18n(String key, Object... args) {
        // The bundle text serves as a String.format pattern, so its placeholders receive args in
        // order.
        return String.format(i18n(key), args);
    }

    //-------------------------------------------------------------------------

    public static void main(String[] args) {
        // Prints an escaped sample, its unescaped form, and the expected text for comparison by
        // eye. It then unescapes "abc\" with its trailing backslash, which prints "abc".
        String s = "org\\,\\=\\+\\<\\>\\#\\;\\\\abc";
        System.out.println(s);
        System.out.println(unEscapeRDNChars(s));
        System.out.println("org,=+<>#;\\abc  <-- toto ma byt vysledek");
        System.out.println(unEscapeRDNChars("abc\\"));
    }


}
