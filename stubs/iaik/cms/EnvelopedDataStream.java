/*
 * Stand-in for IAIK-CMS iaik.cms.EnvelopedDataStream (the real IAIK library is not
 * available here): CMS EnvelopedData with key transport recipients. A new one generates
 * the content-encryption key for the given content cipher (AES/CBC with a 128 or 256 bit
 * key, what cz.i.jcrypta.cfg.ECipherAlgorithm offers), encrypts it for each
 * recipient and encrypts the (buffered) content when its ContentInfoStream is written;
 * a parsed one decrypts with setupCipher(privateKey, recipientIndex). JCA ciphers,
 * ASN.1 by BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;

/**
 * Encrypts buffered content with AES-CBC for key-transport recipients and decrypts a parsed
 * EnvelopedData, holding all the content in memory; the IAIK-CMS EnvelopedDataStream processes
 * content as a stream and accepts other content ciphers and other recipient kinds, which this stub
 * rejects with NoSuchAlgorithmException or CMSParsingException.
 */
public class EnvelopedDataStream implements ContentStream {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();

    // a new EnvelopedData
    private InputStream in;
    private AlgorithmID contentEncryptionAlgorithm;
    private SecretKey contentEncryptionKey;

    // a parsed EnvelopedData
    private EncryptedContentInfo encryptedContentInfo;
    private byte[] decrypted;

    private RecipientInfo[] recipientInfos = new RecipientInfo[0];

    public EnvelopedDataStream(InputStream is, AlgorithmID contentEncryptionAlgorithm) throws NoSuchAlgorithmException {
        this.in = is;
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(keySize(contentEncryptionAlgorithm.getAlgorithm().getID()), random);
        this.contentEncryptionKey = kg.generateKey();
    }

    EnvelopedDataStream(ContentInfo ci) throws CMSParsingException {
        try {
            EnvelopedData ed = EnvelopedData.getInstance(ci.getContent());
            encryptedContentInfo = ed.getEncryptedContentInfo();
            ASN1Set ris = ed.getRecipientInfos();
            recipientInfos = new RecipientInfo[ris.size()];
            for (int i = 0; i < ris.size(); i++) {
                ASN1Encodable info = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(ris.getObjectAt(i)).getInfo();
                if (!(info instanceof org.bouncycastle.asn1.cms.KeyTransRecipientInfo)) {
                    throw new CMSParsingException("Only KeyTransRecipientInfo is supported.");
                }
                recipientInfos[i] = new KeyTransRecipientInfo((org.bouncycastle.asn1.cms.KeyTransRecipientInfo) info);
            }
        } catch (Exception e) {
            throw new CMSParsingException("Cannot parse EnvelopedData: " + e.getMessage(), e);
        }
    }

    /** Key size (bits) of the content cipher: AES-128 or AES-256 in CBC mode. */
    private static int keySize(String oid) throws NoSuchAlgorithmException {
        if ("2.16.840.1.101.3.4.1.2".equals(oid)) {
            return 128;
        }
        if ("2.16.840.1.101.3.4.1.42".equals(oid)) {
            return 256;
        }
        throw new NoSuchAlgorithmException("Unsupported content encryption algorithm: " + oid);
    }

    @Override
    public ObjectID getContentType() {
        return ObjectID.pkcs7_envelopedData;
    }

    /** Sets the recipients and encrypts the content-encryption key for each of them. */
    public void setRecipientInfos(RecipientInfo[] recipients) throws CMSException {
        for (RecipientInfo r : recipients) {
            ((KeyTransRecipientInfo) r).encryptKey(contentEncryptionKey);
        }
        this.recipientInfos = recipients.clone();
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos.clone();
    }

    /** Decrypts the content-encryption key with the private key of the recipient with the given index, and the content with it. */
    public void setupCipher(PrivateKey privateKey, int recipientInfoIndex)
            throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
        if (encryptedContentInfo == null) {
            throw new CMSException("Only a parsed EnvelopedData can be decrypted.");
        }
        byte[] cek = ((KeyTransRecipientInfo) recipientInfos[recipientInfoIndex]).decryptKey(privateKey);
        keySize(encryptedContentInfo.getContentEncryptionAlgorithm().getAlgorithm().getId());
        ASN1OctetString encrypted = encryptedContentInfo.getEncryptedContent();
        if (encrypted == null) {
            throw new CMSException("No encrypted content in EnvelopedData.");
        }
        try {
            byte[] iv = ASN1OctetString.getInstance(encryptedContentInfo.getContentEncryptionAlgorithm().getParameters()).getOctets();
            Cipher ci = Cipher.getInstance(TRANSFORMATION);
            ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
            // The whole content is decrypted here at once, whereas in IAIK-CMS setupCipher only
            // prepares the cipher and the data is decrypted while the stream from getInputStream
            // is read.
            decrypted = ci.doFinal(encrypted.getOctets());
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage(), e);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CMSException("Cannot decrypt content: " + e.getMessage(), e);
        }
    }

    /** The decrypted content (after setupCipher). */
    public InputStream getInputStream() {
        if (decrypted == null) {
            throw new IllegalStateException("setupCipher() not called.");
        }
        return new ByteArrayInputStream(decrypted);
    }

    /** Encrypts the content read from the input stream. */
    ContentInfo toContentInfo() throws IOException {
        if (encryptedContentInfo != null) {
            throw new IOException("A parsed EnvelopedData cannot be written again.");
        }
        byte[] content = in.readAllBytes();
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, contentEncryptionKey, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(content);
            ASN1EncodableVector ris = new ASN1EncodableVector();
            for (RecipientInfo r : recipientInfos) {
                ris.add(r.toBC());
            }
            EncryptedContentInfo eci = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                    contentEncryptionAlgorithm.toAlgorithmIdentifier(new DEROctetString(iv)), new DEROctetString(enc));
            EnvelopedData ed = new EnvelopedData(null, new DLSet(ris), eci, (ASN1Set) null);
            return new ContentInfo(CMSObjectIdentifiers.envelopedData, ed);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt: " + e.getMessage(), e);
        } catch (CMSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
