/*
 * Stand-in for IAIK-JCE iaik.security.rsa.RSAPublicKey (the real IAIK library is not
 * available here): an RSA public key decoded from its X.509 SubjectPublicKeyInfo
 * encoding by the JCA KeyFactory.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final java.security.interfaces.RSAPublicKey key;

    public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new InvalidKeyException("Not an RSA public key: " + e.getMessage(), e);
        }
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
