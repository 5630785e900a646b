/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs10.CertificateRequest (the real IAIK library is not
 * available here): a PKCS#10 certification request built and signed by BouncyCastle
 * (PKCS10CertificationRequestBuilder).
 */
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class CertificateRequest {

    private final SubjectPublicKeyInfo publicKeyInfo;
    private final Name subject;
    private Attribute[] attributes = new Attribute[0];
    private PKCS10CertificationRequest request;

    public CertificateRequest(PublicKey publicKey, Name subject) throws InvalidKeyException {
        try {
            this.publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        } catch (Exception e) {
            throw new InvalidKeyException("Cannot encode public key: " + e.getMessage(), e);
        }
        this.subject = subject;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes.clone();
        this.request = null;
    }

    public void sign(AlgorithmID signatureAlgorithm, PrivateKey privateKey)
            throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(subject.toX500Name(), publicKeyInfo);
        for (Attribute a : attributes) {
            org.bouncycastle.asn1.cms.Attribute bc = a.toBCAttribute();
            b.addAttribute(bc.getAttrType(), bc.getAttributeValues());
        }
        try {
            request = b.build(new JcaContentSignerBuilder(signatureAlgorithm.getName()).build(privateKey));
        } catch (OperatorCreationException e) {
            throw new InvalidKeyException("Cannot sign request: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new SignatureException("Cannot sign request: " + e.getMessage(), e);
        }
    }

    /** DER encoding of the signed request. */
    public byte[] toByteArray() {
        if (request == null) {
            throw new IllegalStateException("Certificate request not signed.");
        }
        try {
            return request.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode certificate request", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PKCS#10 certificate request: subject=").append(subject);
        sb.append("; attributes=").append(attributes.length);
        sb.append(request == null ? "; not signed" : "; signed with " + request.getSignatureAlgorithm().getAlgorithm());
        return sb.toString();
    }
}
