/*
 * Stand-in for IAIK-CMS iaik.cms.SignerInfo (the real IAIK library is not available
 * here): one signer of a SignedData. A new SignerInfo signs the signed attributes
 * (plus the message digest) with the JCA; a parsed one wraps BouncyCastle's
 * SignerInformation.
 */
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

    // a new signer
    private final IssuerAndSerialNumber signerIdentifier;
    private final AlgorithmID digestAlgorithm;
    private final AlgorithmID signatureAlgorithm;
    private final PrivateKey privateKey;
    private Attribute[] signedAttributes;

    // a parsed signer
    private final SignerInformation parsed;

    public SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm,
            AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
        this.signerIdentifier = signerIdentifier;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.privateKey = privateKey;
        this.parsed = null;
    }

    SignerInfo(SignerInformation parsed) {
        this.parsed = parsed;
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber iasn = null;
        if (parsed.getSID().getIssuer() != null) {
            iasn = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(parsed.getSID().getIssuer(),
                    parsed.getSID().getSerialNumber());
        }
        this.signerIdentifier = iasn == null ? null : new IssuerAndSerialNumber(iasn);
        this.digestAlgorithm = null;
        this.signatureAlgorithm = null;
        this.privateKey = null;
    }

    public void setSignedAttributes(Attribute[] attributes) {
        this.signedAttributes = attributes.clone();
    }

    /** The signed attribute of the given type of a parsed signer, or null. */
    public Attribute getSignedAttribute(ObjectID type) {
        AttributeTable t = parsed.getSignedAttributes();
        if (t == null) {
            return null;
        }
        org.bouncycastle.asn1.cms.Attribute a = t.get(new ASN1ObjectIdentifier(type.getID()));
        return a == null ? null : new Attribute(a);
    }

    /** The issuer and serial number of the signer's certificate (null if identified by key id). */
    public IssuerAndSerialNumber getSignerIdentifier() {
        return signerIdentifier;
    }

    AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    SignerInformation getParsed() {
        return parsed;
    }

    /** Signs the content: the signed attributes (set by the caller) plus the message digest. */
    org.bouncycastle.asn1.cms.SignerInfo sign(byte[] content) throws GeneralSecurityException, IOException {
        // Signed attributes must be set before signing in this stub; IAIK signs the content digest
        // directly when none are set.
        byte[] digest = MessageDigest.getInstance(digestAlgorithm.getName()).digest(content);
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Attribute a : signedAttributes) {
            v.add(a.toBCAttribute());
        }
        v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(digest))));
        DERSet attrs = new DERSet(v);
        Signature sig = Signature.getInstance(signatureAlgorithm.getName());
        sig.initSign(privateKey);
        sig.update(attrs.getEncoded(ASN1Encoding.DER));
        byte[] signature = sig.sign();
        return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signerIdentifier.toBC()),
                digestAlgorithm.toAlgorithmIdentifier(null), attrs,
                signatureAlgorithm.toAlgorithmIdentifier(null), new DEROctetString(signature),
                (org.bouncycastle.asn1.ASN1Set) null);
    }
}
