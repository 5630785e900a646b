/*
 * Stand-in for IAIK-JCE iaik.asn1.ASN1Object (the real IAIK library is not available
 * here). It wraps a BouncyCastle ASN.1 object, which does the real work.
 */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

public class ASN1Object {

    private final ASN1Encodable value;

    /** Stand-in plumbing: wraps a BouncyCastle ASN.1 object. */
    public ASN1Object(ASN1Encodable value) {
        this.value = value;
    }

    /** Stand-in plumbing: the wrapped BouncyCastle ASN.1 object. */
    public ASN1Encodable getBCObject() {
        return value;
    }

    byte[] encode() {
        try {
            return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("DER encoding failed", e);
        }
    }
}
