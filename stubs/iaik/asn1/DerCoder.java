/*
 * Stand-in for IAIK-JCE iaik.asn1.DerCoder (the real IAIK library is not available
 * here): DER encoding and decoding done by BouncyCastle.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public final class DerCoder {

    private DerCoder() {
    }

    public static ASN1Object decode(byte[] encoding) throws CodingException {
        try {
            return new ASN1Object(ASN1Primitive.fromByteArray(encoding));
        } catch (Exception e) {
            throw new CodingException("Cannot decode ASN.1 data: " + e.getMessage(), e);
        }
    }

    public static byte[] encode(ASN1Object obj) {
        return obj.encode();
    }
}
