/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.SubjectAltName (the real IAIK library is not
 * available here); encoded by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class SubjectAltName extends V3Extension {

    private final GeneralNames names;

    public SubjectAltName(GeneralNames names) {
        this.names = names;
    }

    @Override
    protected ASN1ObjectIdentifier getOID() {
        return Extension.subjectAlternativeName;
    }

    @Override
    protected ASN1Encodable getValue() {
        return names.toBCGeneralNames();
    }
}
