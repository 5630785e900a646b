/*
 * Stand-in for IAIK-CMS iaik.cms.KeyTransRecipientInfo (the real IAIK library is not
 * available here): key transport to a recipient: the content-encryption key encrypted
 * with the recipient's RSA public key (PKCS#1 v1.5, JCA cipher), ASN.1 through
 * BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.RecipientIdentifier;

public class KeyTransRecipientInfo extends RecipientInfo {

    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String RSA_OID = "1.2.840.113549.1.1.1";

    private final IssuerAndSerialNumber rid;
    private final PublicKey publicKey;
    private final AlgorithmID keyEncryptionAlgorithm;
    private final org.bouncycastle.asn1.cms.KeyTransRecipientInfo parsed;
    private byte[] encryptedKey;

    /** A recipient for a new EnvelopedData. */
    public KeyTransRecipientInfo(X509Certificate recipientCertificate, AlgorithmID keyEncryptionAlgorithm) {
        this.rid = new IssuerAndSerialNumber(recipientCertificate);
        this.publicKey = recipientCertificate.getPublicKey();
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.parsed = null;
    }

    KeyTransRecipientInfo(org.bouncycastle.asn1.cms.KeyTransRecipientInfo bc) {
        RecipientIdentifier id = bc.getRecipientIdentifier();
        this.rid = id.isTagged() ? null
                : new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(id.getId()));
        this.publicKey = null;
        this.keyEncryptionAlgorithm = null;
        this.parsed = bc;
        this.encryptedKey = bc.getEncryptedKey().getOctets();
    }

    @Override
    public IssuerAndSerialNumber[] getRecipientIdentifiers() {
        return rid == null ? new IssuerAndSerialNumber[0] : new IssuerAndSerialNumber[] { rid };
    }

    void encryptKey(SecretKey contentEncryptionKey) throws CMSException {
        // Only rsaEncryption (PKCS#1 v1.5) key transport is accepted in this stub, while IAIK-CMS
        // also handles RSAES-OAEP. Any other AlgorithmID fails here with a CMSException, and
        // decryptKey rejects it the same way.
        if (!RSA_OID.equals(keyEncryptionAlgorithm.getAlgorithm().getID())) {
            throw new CMSException("Unsupported key encryption algorithm: " + keyEncryptionAlgorithm);
        }
        try {
            Cipher c = Cipher.getInstance(RSA);
            c.init(Cipher.ENCRYPT_MODE, publicKey);
            encryptedKey = c.doFinal(contentEncryptionKey.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new CMSException("Cannot encrypt the content-encryption key for " + rid + ": " + e.getMessage(), e);
        }
    }

    byte[] decryptKey(PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
        String alg = parsed.getKeyEncryptionAlgorithm().getAlgorithm().getId();
        if (!RSA_OID.equals(alg)) {
            throw new NoSuchAlgorithmException("Unsupported key encryption algorithm: " + alg);
        }
        try {
            Cipher c = Cipher.getInstance(RSA);
            c.init(Cipher.DECRYPT_MODE, privateKey);
            return c.doFinal(encryptedKey);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CMSException("Cannot decrypt the content-encryption key: " + e.getMessage(), e);
        }
    }

    @Override
    org.bouncycastle.asn1.cms.RecipientInfo toBC() throws CMSException {
        if (encryptedKey == null) {
            throw new CMSException("Content-encryption key not encrypted for " + rid);
        }
        return new org.bouncycastle.asn1.cms.RecipientInfo(new org.bouncycastle.asn1.cms.KeyTransRecipientInfo(
                new RecipientIdentifier(rid.toBC()), keyEncryptionAlgorithm.toAlgorithmIdentifier(null),
                new DEROctetString(encryptedKey)));
    }
}
