/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.KeyUsage (the real IAIK library is not
 * available here); the usage bits are IAIK's (digitalSignature = 1, nonRepudiation = 2,
 * keyEncipherment = 4, ..., keyCertSign = 32, cRLSign = 64, ...), encoded by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class KeyUsage extends V3Extension {

    private final int usage;

    public KeyUsage(int usage) {
        this.usage = usage;
    }

    @Override
    protected ASN1ObjectIdentifier getOID() {
        return Extension.keyUsage;
    }

    @Override
    protected ASN1Encodable getValue() {
        // IAIK bit i (value 1 << i) is the named bit i of KeyUsage; BouncyCastle
        // numbers bits 0..7 as 1 << (7 - i) and bit 8 (decipherOnly) as 1 << 15
        int bc = 0;
        for (int i = 0; i < 9; i++) {
            if ((usage & (1 << i)) != 0) {
                bc |= (i < 8) ? (1 << (7 - i)) : (1 << 15);
            }
        }
        return new org.bouncycastle.asn1.x509.KeyUsage(bc);
    }
}
