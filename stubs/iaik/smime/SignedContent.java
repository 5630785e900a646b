/*
 * Stand-in for IAIK-S/MIME iaik.smime.SignedContent (the real IAIK library is not
 * available here): the content of a signed S/MIME message (multipart/signed, i.e. not
 * "implicit"), built by BouncyCastle's SMIMESignedGenerator over the content's data
 * handler; the signature (application/pkcs7-signature) is computed by addSigner.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

public class SignedContent extends SMimeMultipart {

    private DataHandler content;
    private Certificate[] certificates;

    /** @param implicit false for multipart/signed (the only form of the stand-in) */
    public SignedContent(boolean implicit) {
        // IAIK also builds implicit (application/pkcs7-mime) signed content; this stub only
        // throws.
        if (implicit) {
            throw new IllegalArgumentException("The stand-in only makes multipart/signed (implicit=false).");
        }
    }

    public void setDataHandler(DataHandler dataHandler) {
        this.content = dataHandler;
    }

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates.clone();
    }

    /**
     * Signs the content (set before): this multipart gets the content and the detached
     * signature. Null algorithms mean SHA-256 with RSA.
     */
    public void addSigner(PrivateKey privateKey, java.security.cert.X509Certificate signerCertificate,
            AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) throws MessagingException {
        if (content == null) {
            throw new MessagingException("No content set.");
        }
        // The digestAlgorithm argument is ignored here, unlike IAIK; the signature algorithm name
        // alone fixes the digest.
        String alg = signatureAlgorithm != null ? signatureAlgorithm.getName() : "SHA256withRSA";
        try {
            SMIMESignedGenerator gen = new SMIMESignedGenerator();
            gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(alg, privateKey, signerCertificate));
            if (certificates != null) {
                gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
            }
            MimeBodyPart body = new MimeBodyPart();
            body.setDataHandler(content);
            body.setHeader("Content-Type", content.getContentType());
            MimeMultipart signed = gen.generate(body);
            contentType = signed.getContentType();
            for (int i = 0; i < signed.getCount(); i++) {
                addBodyPart(signed.getBodyPart(i));
            }
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingException("Cannot sign: " + e.getMessage(), e);
        }
    }
}
