/*
 * Stand-in for IAIK-JCE iaik.x509.V3Extension (the real IAIK library is not available
 * here): base of the X.509 v3 extensions the project adds; each turns itself into a
 * BouncyCastle Extension.
 */
package iaik.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public abstract class V3Extension {

    protected abstract ASN1ObjectIdentifier getOID();

    protected abstract ASN1Encodable getValue();

    /** Stand-in plumbing: BouncyCastle form of this extension. */
    public Extension toBCExtension() throws X509ExtensionException {
        try {
            // Always non-critical; IAIK extensions can be set critical.
            return new Extension(getOID(), false, getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new X509ExtensionException("Cannot encode extension " + getOID() + ": " + e.getMessage(), e);
        }
    }
}
