/*
 * Stand-in for IAIK-JCE iaik.x509.X509Certificate (the real IAIK library is not available
 * here). It is a java.security.cert.X509Certificate: parsed from its encoding (by the
 * JDK's CertificateFactory), or built field by field and signed through BouncyCastle's
 * X509v3CertificateBuilder. The X509Certificate methods are delegated to the parsed
 * certificate.
 */
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    // the parsed (or signed) certificate all queries go to
    private java.security.cert.X509Certificate cert;

    // fields of a certificate being built
    private transient X500Name issuer;
    private transient X500Name subject;
    private transient PublicKey publicKey;
    private transient BigInteger serialNumber;
    private transient AlgorithmID signatureAlgorithm;
    private transient Date notBefore;
    private transient Date notAfter;
    private transient List<Extension> extensions = new ArrayList<Extension>();

    /** An empty certificate, to be filled in by the setters and signed by {@link #sign}. */
    public X509Certificate() {
    }

    /** Parses a DER (or PEM) encoded certificate. */
    public X509Certificate(byte[] encoded) throws CertificateException {
        this.cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** @param issuer a {@link Name} */
    public void setIssuerDN(Principal issuer) {
        this.issuer = ((Name) issuer).toX500Name();
    }

    /** @param subject a {@link Name} */
    public void setSubjectDN(Principal subject) {
        this.subject = ((Name) subject).toX500Name();
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSignatureAlgorithm(AlgorithmID signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setValidNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public void setValidNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        // In this stub every extension is added as non-critical, because the conversion it calls
        // always passes false, whereas IAIK-JCE keeps the critical flag that was set on the
        // V3Extension.
        extensions.add(extension.toBCExtension());
    }

    /** Signs the certificate built by the setters with the given algorithm and issuer key. */
    public void sign(AlgorithmID algorithm, PrivateKey issuerPK)
            throws CertificateException, InvalidKeyException, NoSuchAlgorithmException {
        if (algorithm == null) {
            algorithm = signatureAlgorithm;
        }
        if (issuer == null || subject == null || publicKey == null || serialNumber == null
                || notBefore == null || notAfter == null || algorithm == null) {
            throw new CertificateException("Certificate fields missing (issuer, subject, public key, serial, validity, algorithm).");
        }
        try {
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, serialNumber, notBefore, notAfter,
                    subject, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
            for (Extension e : extensions) {
                b.addExtension(e);
            }
            byte[] enc = b.build(new JcaContentSignerBuilder(algorithm.getName()).build(issuerPK)).getEncoded();
            this.cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(enc));
        } catch (OperatorCreationException e) {
            throw new InvalidKeyException("Cannot sign certificate: " + e.getMessage(), e);
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException("Cannot create certificate: " + e.getMessage(), e);
        }
    }

    /**
     * In this stub every getter below throws IllegalStateException until the certificate has been
     * parsed or signed, so values given to the setters cannot be read back beforehand, whereas
     * IAIK-JCE's certificate returns the values already set.
     */
    private java.security.cert.X509Certificate c() {
        if (cert == null) {
            throw new IllegalStateException("Certificate not yet signed.");
        }
        return cert;
    }

    // ----- java.security.cert.X509Certificate, delegated ---------------------

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        c().checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        c().checkValidity(date);
    }

    @Override
    public int getVersion() {
        return c().getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return c().getSerialNumber();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Principal getIssuerDN() {
        return c().getIssuerDN();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Principal getSubjectDN() {
        return c().getSubjectDN();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return c().getIssuerX500Principal();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return c().getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return c().getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return c().getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return c().getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return c().getSignature();
    }

    @Override
    public String getSigAlgName() {
        return c().getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return c().getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return c().getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return c().getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return c().getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return c().getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return c().getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return c().getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        c().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        c().verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return c().getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return c().hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return c().getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return c().getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return c().getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return cert == null ? "iaik.x509.X509Certificate (not signed)" : cert.toString();
    }
}
