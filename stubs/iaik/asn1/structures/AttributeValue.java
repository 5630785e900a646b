/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.AttributeValue (the real IAIK library is
 * not available here): the value of a typed attribute (e.g. a PKCS#9 extension request).
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class AttributeValue {

    public abstract ObjectID getAttributeType();

    public abstract ASN1Object toASN1Object() throws CodingException;
}
