/*
 * Stand-in for IAIK-CMS iaik.cms.SignedDataStream (the real IAIK library is not available
 * here): CMS SignedData. A new one reads its content from the given stream, buffers it
 * and is signed when its ContentInfoStream is written (signed attributes, JCA
 * signature, ASN.1 by BouncyCastle); a parsed one is verified by BouncyCastle
 * (CMSSignedData / SignerInformation).
 */
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

public class SignedDataStream implements ContentStream {

    /** The content is included in the SignedData. */
    public static final int IMPLICIT = 1;
    /** The content is not included (detached signature). */
    public static final int EXPLICIT = 2;

    private final int mode;

    // a new SignedData
    private InputStream in;
    private Certificate[] certificates;
    private final List<SignerInfo> newSignerInfos = new ArrayList<SignerInfo>();

    // a parsed SignedData
    private CMSSignedData parsed;
    private byte[] content;
    private SignerInfo[] parsedSignerInfos;

    public SignedDataStream(InputStream is, int mode) {
        this.in = is;
        this.mode = mode;
    }

    SignedDataStream(ContentInfo ci) throws CMSParsingException {
        try {
            parsed = new CMSSignedData(ci);
            CMSTypedData signed = parsed.getSignedContent();
            if (signed != null && signed.getContent() != null) {
                mode = IMPLICIT;
                content = (byte[]) signed.getContent();
            } else {
                mode = EXPLICIT;
                // A detached SignedData gets empty content in this stub, so getInputStream yields
                // no bytes and nothing here can supply the signed data. IAIK's SignedDataStream
                // instead takes the content through setInputStream before verifying.
                content = new byte[0];
            }
            Collection<SignerInformation> signers = parsed.getSignerInfos().getSigners();
            parsedSignerInfos = new SignerInfo[signers.size()];
            int i = 0;
            for (SignerInformation si : signers) {
                parsedSignerInfos[i++] = new SignerInfo(si);
            }
        } catch (Exception e) {
            throw new CMSParsingException("Cannot parse SignedData: " + e.getMessage(), e);
        }
    }

    @Override
    public ObjectID getContentType() {
        return ObjectID.pkcs7_signedData;
    }

    public int getMode() {
        return mode;
    }

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates.clone();
    }

    public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
        MessageDigest.getInstance(signerInfo.getDigestAlgorithm().getName());
        newSignerInfos.add(signerInfo);
    }

    /** The content (of a parsed SignedData). */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    /** The signers of a parsed SignedData. */
    public SignerInfo[] getSignerInfos() {
        return parsedSignerInfos.clone();
    }

    /**
     * Verifies the signature of the signer with the given index with the public key of its
     * certificate included in the SignedData (the certificate itself is not validated).
     * @return the signer's certificate
     */
    public X509Certificate verify(int signerInfoIndex) throws CMSException, SignatureException {
        if (parsed == null) {
            throw new CMSException("Only a parsed SignedData can be verified.");
        }
        SignerInformation si = parsedSignerInfos[signerInfoIndex].getParsed();
        X509Certificate cert = findCertificate(si.getSID());
        boolean ok;
        try {
            ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey()));
        } catch (CMSSignerDigestMismatchException e) {
            throw new SignatureException("Message digest mismatch: " + e.getMessage(), e);
        } catch (OperatorCreationException | org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new CMSException("Cannot verify signature: " + e.getMessage(), e);
        }
        if (!ok) {
            throw new SignatureException("Signature verification failed for signer: " + cert.getSubjectX500Principal());
        }
        return cert;
    }

    /** The certificate (included in the SignedData) with the given issuer and serial number. */
    public X509Certificate getCertificate(IssuerAndSerialNumber signerIdentifier) throws CMSException {
        if (parsed == null || signerIdentifier == null) {
            throw new CMSException("Certificate not found: " + signerIdentifier);
        }
        return findCertificate(new SignerId(signerIdentifier.getIssuer().toX500Name(), signerIdentifier.getSerialNumber()));
    }

    @SuppressWarnings("unchecked")
    private X509Certificate findCertificate(SignerId sid) throws CMSException {
        Store<X509CertificateHolder> store = parsed.getCertificates();
        Collection<X509CertificateHolder> matches = store.getMatches(sid);
        if (matches.isEmpty()) {
            throw new CMSException("Certificate not included in SignedData: " + sid.getIssuer()
                    + ", serial " + sid.getSerialNumber());
        }
        return toIAIK(matches.iterator().next());
    }

    private static X509Certificate toIAIK(X509CertificateHolder h) throws CMSException {
        try {
            return new X509Certificate(h.getEncoded());
        } catch (Exception e) {
            throw new CMSException("Cannot decode certificate: " + e.getMessage(), e);
        }
    }

    /** Signs the content read from the input stream. */
    ContentInfo toContentInfo() throws IOException {
        // All content is read into memory before any digest is made, unlike IAIK's
        // SignedDataStream, which digests the content as it streams it out. Large inputs are
        // therefore held whole in memory by this stub.
        byte[] data = in.readAllBytes();
        try {
            Set<AlgorithmIdentifier> digestAlgs = new LinkedHashSet<AlgorithmIdentifier>();
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            for (SignerInfo si : newSignerInfos) {
                digestAlgs.add(si.getDigestAlgorithm().toAlgorithmIdentifier(null));
                signerInfos.add(si.sign(data));
            }
            ASN1Set certs = null;
            if (certificates != null && certificates.length > 0) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (Certificate c : certificates) {
                    v.add(org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded()));
                }
                certs = new DLSet(v);
            }
            SignedData sd = new SignedData(new DLSet(digestAlgs.toArray(new AlgorithmIdentifier[0])),
                    new ContentInfo(CMSObjectIdentifiers.data, mode == IMPLICIT ? new DEROctetString(data) : null),
                    certs, null, new DLSet(signerInfos));
            return new ContentInfo(CMSObjectIdentifiers.signedData, sd);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot sign: " + e.getMessage(), e);
        }
    }
}
