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
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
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
        this.signedAttributes = attributes == null ? null : attributes.clone();
    }

    /** The signed attribute of the given type, or null. */
    public Attribute getSignedAttribute(ObjectID type) {
        if (parsed != null) {
            AttributeTable t = parsed.getSignedAttributes();
            if (t == null) {
                return null;
            }
            org.bouncycastle.asn1.cms.Attribute a = t.get(new ASN1ObjectIdentifier(type.getID()));
            return a == null ? null : new Attribute(a);
        }
        if (signedAttributes != null) {
            for (Attribute a : signedAttributes) {
                if (a.getType().equals(type)) {
                    return a;
                }
            }
        }
        return null;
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

    /** Signs the content: the signed attributes get the message digest (and content type if missing). */
    org.bouncycastle.asn1.cms.SignerInfo sign(byte[] content) throws GeneralSecurityException, IOException {
        byte[] digest = MessageDigest.getInstance(digestAlgorithm.getName()).digest(content);
        Signature sig = Signature.getInstance(signatureAlgorithm.getName());
        sig.initSign(privateKey);
        DERSet attrs = null;
        if (signedAttributes != null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            boolean hasContentType = false;
            for (Attribute a : signedAttributes) {
                org.bouncycastle.asn1.cms.Attribute bc = a.toBCAttribute();
                if (CMSAttributes.messageDigest.equals(bc.getAttrType())) {
                    continue;
                }
                hasContentType |= CMSAttributes.contentType.equals(bc.getAttrType());
                v.add(bc);
            }
            if (!hasContentType) {
                v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.contentType,
                        new DERSet(CMSObjectIdentifiers.data)));
            }
            v.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(digest))));
            attrs = new DERSet(v);
            sig.update(attrs.getEncoded(ASN1Encoding.DER));
        } else {
            sig.update(content);
        }
        byte[] signature = sig.sign();
        return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signerIdentifier.toBC()),
                digestAlgorithm.toAlgorithmIdentifier(null), attrs,
                signatureAlgorithm.toAlgorithmIdentifier(null), new DEROctetString(signature),
                (org.bouncycastle.asn1.ASN1Set) null);
    }

    @Override
    public String toString() {
        return "SignerInfo: " + signerIdentifier;
    }
}
