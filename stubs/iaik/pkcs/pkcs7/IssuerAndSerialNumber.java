/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.IssuerAndSerialNumber (the real IAIK library is
 * not available here): issuer name and serial number of a certificate, ASN.1 through
 * BouncyCastle. The same data and work as the stand-in iaik.cms.IssuerAndSerialNumber,
 * which it extends.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.security.cert.X509Certificate;

public class IssuerAndSerialNumber extends iaik.cms.IssuerAndSerialNumber {

    public IssuerAndSerialNumber(X509Certificate cert) {
        super(cert);
    }

    public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
        super(decode(obj));
    }

    private static org.bouncycastle.asn1.cms.IssuerAndSerialNumber decode(ASN1Object obj) throws CodingException {
        try {
            return org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(obj.getBCObject());
        } catch (Exception e) {
            throw new CodingException("Not an IssuerAndSerialNumber: " + e.getMessage(), e);
        }
    }
}
