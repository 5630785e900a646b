/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.BasicConstraints (the real IAIK library is
 * not available here); encoded by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraints extends V3Extension {

    private final boolean ca;

    public BasicConstraints(boolean ca) {
        this.ca = ca;
    }

    @Override
    protected ASN1ObjectIdentifier getOID() {
        return Extension.basicConstraints;
    }

    @Override
    protected ASN1Encodable getValue() {
        return new org.bouncycastle.asn1.x509.BasicConstraints(ca);
    }
}
