/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.IssuerAndSerialNumber (the real IAIK library is
 * not available here): issuer name and serial number of a certificate, ASN.1 through
 * BouncyCastle.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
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

    public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.cms.IssuerAndSerialNumber bc =
                    org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(obj.getBCObject());
            this.issuer = new Name(bc.getName());
            this.serialNumber = bc.getSerialNumber().getValue();
        } catch (Exception e) {
            throw new CodingException("Not an IssuerAndSerialNumber: " + e.getMessage(), e);
        }
    }

    public Name getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public ASN1Object toASN1Object() {
        return new ASN1Object(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                issuer.toX500Name(), new ASN1Integer(serialNumber) }));
    }

    @Override
    public String toString() {
        return "Issuer: " + issuer + "; serial number: " + serialNumber.toString(16);
    }
}
