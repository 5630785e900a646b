/*
 * Stand-in for IAIK-CMS iaik.cms.IssuerAndSerialNumber (the real IAIK library is not
 * available here): signer / recipient identifier of CMS structures, ASN.1 through
 * BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.Certificate;

public class IssuerAndSerialNumber {

    private final Name issuer;
    private final BigInteger serialNumber;

    public IssuerAndSerialNumber(X509Certificate cert) {
        try {
            this.issuer = new Name(Certificate.getInstance(cert.getEncoded()).getIssuer());
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Cannot encode certificate: " + e.getMessage(), e);
        }
        this.serialNumber = cert.getSerialNumber();
    }

    /** Stand-in plumbing: from the BouncyCastle form (also for iaik.pkcs.pkcs7.IssuerAndSerialNumber). */
    protected IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber bc) {
        this.issuer = new Name(bc.getName());
        this.serialNumber = bc.getSerialNumber().getValue();
    }

    public Name getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public ASN1Object toASN1Object() {
        return new ASN1Object(toBC());
    }

    org.bouncycastle.asn1.cms.IssuerAndSerialNumber toBC() {
        return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(issuer.toX500Name(), serialNumber);
    }

    @Override
    public String toString() {
        return "Issuer: " + issuer + "; serial number: " + serialNumber.toString(16);
    }
}
