/*
 * Stand-in for IAIK-S/MIME iaik.smime.SignedContent (the real IAIK library is not
 * available here): the content of a signed S/MIME message (multipart/signed, i.e. not
 * "implicit"), built by BouncyCastle's SMIMESignedGenerator over the content's data
 * handler; the signature (application/pkcs7-signature) is computed when written.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

public class SignedContent extends SMimeMultipart {

    private DataHandler content;
    private Certificate[] certificates;
    private final List<SignerInfoGenerator> signers = new ArrayList<SignerInfoGenerator>();

    /** @param implicit false for multipart/signed (the only form of the stand-in) */
    public SignedContent(boolean implicit) {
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
     * Adds a signer. Null algorithms mean SHA-256 with RSA.
     */
    public void addSigner(PrivateKey privateKey, java.security.cert.X509Certificate signerCertificate,
            AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) throws MessagingException {
        String alg = signatureAlgorithm != null ? signatureAlgorithm.getName() : "SHA256withRSA";
        try {
            signers.add(new JcaSimpleSignerInfoGeneratorBuilder().build(alg, privateKey, signerCertificate));
        } catch (Exception e) {
            throw new MessagingException("Cannot add signer: " + e.getMessage(), e);
        }
        build();
    }

    /** (Re)builds the multipart/signed parts: the content and the detached signature. */
    private void build() throws MessagingException {
        if (content == null) {
            throw new MessagingException("No content set.");
        }
        try {
            SMIMESignedGenerator gen = new SMIMESignedGenerator();
            for (SignerInfoGenerator s : signers) {
                gen.addSignerInfoGenerator(s);
            }
            if (certificates != null) {
                gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
            }
            MimeBodyPart body = new MimeBodyPart();
            body.setDataHandler(content);
            body.setHeader("Content-Type", content.getContentType());
            MimeMultipart signed = gen.generate(body);
            while (getCount() > 0) {
                removeBodyPart(0);
            }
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
