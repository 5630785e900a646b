/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.AVA (the real IAIK library is not available
 * here): one attribute type and value of a distinguished name (BouncyCastle ASN.1).
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

public class AVA {

    private final ObjectID type;
    private final ASN1Encodable value;

    AVA(AttributeTypeAndValue bc) {
        this.type = new ObjectID(bc.getType().getId());
        this.value = bc.getValue();
    }

    public ObjectID getType() {
        return type;
    }

    /** The value; strings (DirectoryString, IA5String, ...) are returned as java.lang.String. */
    public Object getValue() {
        if (value instanceof ASN1String) {
            return ((ASN1String) value).getString();
        }
        return value;
    }
}
