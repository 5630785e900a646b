/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.Attribute (the real IAIK library is not
 * available here): an attribute (type + SET OF values), as used for CMS signed
 * attributes and PKCS#10 request attributes; encoded by BouncyCastle.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute {

    private final ObjectID type;
    private final ASN1Object[] values;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values.clone();
    }

    public Attribute(AttributeValue value) throws CodingException {
        this(value.getAttributeType(), new ASN1Object[] { value.toASN1Object() });
    }

    /** Stand-in plumbing: wraps a BouncyCastle (CMS) attribute. */
    public Attribute(org.bouncycastle.asn1.cms.Attribute bc) {
        this.type = new ObjectID(bc.getAttrType().getId());
        ASN1Encodable[] v = bc.getAttributeValues();
        this.values = new ASN1Object[v.length];
        for (int i = 0; i < v.length; i++) {
            values[i] = new ASN1Object(v[i]);
        }
    }

    public ASN1Object[] getValue() {
        return values.clone();
    }

    /** Stand-in plumbing: BouncyCastle form of this attribute. */
    public org.bouncycastle.asn1.cms.Attribute toBCAttribute() {
        ASN1Encodable[] v = new ASN1Encodable[values.length];
        for (int i = 0; i < values.length; i++) {
            v[i] = values[i].getBCObject();
        }
        return new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(type.getID()), new DERSet(v));
    }
}
