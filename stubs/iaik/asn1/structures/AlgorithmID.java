/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID (the real IAIK library is not
 * available here): an algorithm identifier (OID + JCA name) as the project uses them;
 * converted to a BouncyCastle AlgorithmIdentifier where the work is done.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1", false);
    public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256", false);
    public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512", false);
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA", true);
    public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5", "SHA1withRSA", true);
    public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.11", "SHA256withRSA", true);
    public static final AlgorithmID sha512WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.13", "SHA512withRSA", true);
    public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128/CBC", false);
    public static final AlgorithmID aes256_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.42", "AES256/CBC", false);

    private final ObjectID algorithm;
    private final String name;
    private final boolean nullParameters;

    private AlgorithmID(String oid, String name, boolean nullParameters) {
        this.algorithm = new ObjectID(oid, name);
        this.name = name;
        this.nullParameters = nullParameters;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** JCA name of the algorithm (e.g. "SHA-256", "SHA256withRSA"). */
    public String getName() {
        return name;
    }

    /** Stand-in plumbing: BouncyCastle form of this identifier (with the given parameters, if any). */
    public AlgorithmIdentifier toAlgorithmIdentifier(ASN1Encodable parameters) {
        if (parameters == null && nullParameters) {
            parameters = DERNull.INSTANCE;
        }
        return new AlgorithmIdentifier(new org.bouncycastle.asn1.ASN1ObjectIdentifier(algorithm.getID()), parameters);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AlgorithmID) && ((AlgorithmID) obj).algorithm.equals(algorithm);
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
