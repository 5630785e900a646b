/*
 * Stand-in for IAIK-JCE iaik.asn1.ObjectID (the real IAIK library is not available
 * here): an ASN.1 OBJECT IDENTIFIER (BouncyCastle ASN1ObjectIdentifier) with a name.
 */
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

    private static final Map<String, String> names = new HashMap<String, String>();

    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
    public static final ObjectID country = new ObjectID("2.5.4.6", "countryName");
    public static final ObjectID organization = new ObjectID("2.5.4.10", "organizationName");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnitName");
    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "pkcs7-data");
    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "pkcs7-signedData");
    public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "pkcs7-envelopedData");
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");

    private final String id;

    public ObjectID(String objectID) {
        super(new ASN1ObjectIdentifier(objectID));
        this.id = objectID;
    }

    public ObjectID(String objectID, String name) {
        this(objectID);
        synchronized (names) {
            names.put(objectID, name);
        }
    }

    public String getID() {
        return id;
    }

    /** The registered name of this OID, or the OID itself if none is known. */
    public String getName() {
        synchronized (names) {
            String n = names.get(id);
            return n != null ? n : id;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ObjectID) && ((ObjectID) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
