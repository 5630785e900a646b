/*
 * Feeds JCryptaUtils.isFormatCrypta13 small files written to temp paths and checks which inputs it
 * treats as PKCS#7 and which as the older format. PKCS#7 here covers DER, indefinite-length BER
 * and PEM text, and anything else, empty input included, counts as old.
 */
package cz.i.jcrypta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.junit.Test;

/** Decrypt and verify (CLI d/a, GUI) refuse old Crypta 1.3 files: anything that is not PKCS#7. */
public class JCryptaUtilsTest {

    /**
     * Writes the bytes to a fresh temp file, removed when the JVM exits, and returns its absolute
     * path, since the checked method takes a file name rather than bytes.
     */
    private static String write(byte[] data) throws Exception {
        File f = File.createTempFile("fmt", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return f.getAbsolutePath();
    }

    @Test
    public void pkcs7IsNotOldFormat() throws Exception {
        // A ContentInfo with the signedData type but only a 100-byte octet string as content: the
        // outer ContentInfo shape is expected to be enough, with no valid SignedData inside.
        byte[] der = new ContentInfo(CMSObjectIdentifiers.signedData, new DEROctetString(new byte[100])).getEncoded(ASN1Encoding.DER);
        assertFalse(JCryptaUtils.isFormatCrypta13(write(der)));

        // BER, indefinite length (as streamed CMS is written)
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(CMSObjectIdentifiers.envelopedData);
        v.add(new DERTaggedObject(true, 0, new DEROctetString(new byte[10])));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new BERSequence(v).encodeTo(bos, ASN1Encoding.BER);
        byte[] ber = bos.toByteArray();
        // The second byte is the length octet, and 0x80 marks indefinite length, so this guards
        // that the encoder really produced the streamed form under test and not a definite-length
        // one.
        assertTrue(ber[1] == (byte) 0x80);
        assertFalse(JCryptaUtils.isFormatCrypta13(write(ber)));

        // The same DER wrapped as PEM; the MIME encoder breaks the Base64 into lines, as PEM files
        // have them.
        String pem = "-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END PKCS7-----\n";
        assertFalse(JCryptaUtils.isFormatCrypta13(write(pem.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void otherIsOldFormat() throws Exception {
        assertTrue(JCryptaUtils.isFormatCrypta13(write("CRYPTA 1.3 encrypted data ...".getBytes(StandardCharsets.US_ASCII))));
        // DER, but not a ContentInfo (a bare OCTET STRING)
        assertTrue(JCryptaUtils.isFormatCrypta13(write(new DEROctetString(new byte[50]).getEncoded())));
        // A zero-byte file is also expected to count as old format.
        assertTrue(JCryptaUtils.isFormatCrypta13(write(new byte[0])));
    }
}
