/*
 * Stand-in for IAIK-JCE iaik.x509.PublicKeyInfo (the real IAIK library is not available
 * here): decodes an X.509 SubjectPublicKeyInfo (parsed by BouncyCastle) into a JCA key.
 */
package iaik.x509;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PublicKeyInfo {

    private PublicKeyInfo() {
    }

    public static PublicKey getPublicKey(byte[] publicKeyInfo) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(publicKeyInfo);
            String oid = spki.getAlgorithm().getAlgorithm().getId();
            String alg = "1.2.840.113549.1.1.1".equals(oid) ? "RSA" : oid;
            return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(publicKeyInfo));
        } catch (Exception e) {
            throw new InvalidKeyException("Cannot decode public key: " + e.getMessage(), e);
        }
    }
}
