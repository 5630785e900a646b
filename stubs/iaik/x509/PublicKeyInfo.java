/*
 * Stand-in for IAIK-JCE iaik.x509.PublicKeyInfo (the real IAIK library is not available
 * here): decodes an X.509 SubjectPublicKeyInfo of an RSA key (the profiles' keys) into a
 * JCA key.
 */
package iaik.x509;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyInfo {

    private PublicKeyInfo() {
    }

    public static PublicKey getPublicKey(byte[] publicKeyInfo) throws InvalidKeyException {
        try {
            // RSA only; IAIK also decodes other algorithms.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyInfo));
        } catch (Exception e) {
            throw new InvalidKeyException("Cannot decode public key: " + e.getMessage(), e);
        }
    }
}
