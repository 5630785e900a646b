/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs9.ExtensionRequest (the real IAIK library is not
 * available here): the PKCS#9 extensionRequest attribute value of a PKCS#10 request,
 * encoded by BouncyCastle.
 */
package iaik.pkcs.pkcs9;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public class ExtensionRequest extends AttributeValue {

    public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.14", "extensionRequest");

    private final List<Extension> extensions = new ArrayList<Extension>();

    public ExtensionRequest() {
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        extensions.add(extension.toBCExtension());
    }

    @Override
    public ObjectID getAttributeType() {
        return oid;
    }

    @Override
    public ASN1Object toASN1Object() {
        return new ASN1Object(new Extensions(extensions.toArray(new Extension[extensions.size()])));
    }
}
