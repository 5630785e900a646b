/*
 * Builds a signed S/MIME renewal request for an existing profile certificate and uploads it as a
 * multipart form. createRequestEmail produces a MimeMessage whose body holds a text part naming
 * the certificate and a PKCS#10 attachment, signed with the profile's private key and certificate
 * chain through the IAIK S/MIME classes. send streams that message through
 * createWriteMultipartData into a POST to the configured renewal URL and accepts only the reply
 * "0". Message, signing and network failures all surface as AppException.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.cfg.net.ProxyUtils;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SignedContent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenewRequestSMIME {

    private static final Log log = LogFactory.getLog(RenewRequestSMIME.class);

    private RenewRequestSMIME() {
    }

    /**
     * Needs the profile password to unlock the signing key. When the profile's request email is
     * null or blank, the message gets no From header. For a serial of 255, both the text and the
     * subject show it as "255 (0xff)".
     */
    public static MimeMessage createRequestEmail(IProfile parent, char[] parentPassword, byte[] data) throws AppException {

        String addressFrom = parent.getReqEmail();
        X509Certificate x = ProfileUtils.getCertificate(parent);

        // Declared outside the try so the multipart built below can later become the content that
        // gets signed.
        DataHandler multipart = null;
        try {
            MimeBodyPart mbp = new SMimeBodyPart();
            String emailText = String.format("Žádám o vydání následného certifikátu k\u00a0tomuto certifikátu:\n"
                    + "\tsériové číslo: %s (0x%s)\n\tvydán certifikační autoritou: %s.\n", x.getSerialNumber().toString(10), x.getSerialNumber().toString(16), x.getIssuerX500Principal());
            mbp.setText(emailText, "UTF-8");

            MimeBodyPart certRequest = new SMimeBodyPart();
            DataSource ds = new ByteArrayDataSource(data, "application/pkcs10");
            certRequest.setDataHandler(new DataHandler(ds));
            certRequest.setFileName(Ctx.createPkcs10DefaultFilename());

            Multipart mp = new SMimeMultipart();
            mp.addBodyPart(mbp);
            mp.addBodyPart(certRequest);
            // The DataHandler carries the multipart's own content type, including its boundary,
            // into the signed content.
            multipart = new DataHandler(mp, mp.getContentType());
        } catch (MessagingException e) {
            throw new AppException(e.getMessage(), e);
        }

        // An empty Properties session is enough because the message is only serialized, and send
        // delivers it over HTTP rather than through a mail transport.
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties(), null));
        try {
            if (!StringUtils.isNullWhites(addressFrom)) {
                msg.setFrom(new InternetAddress(addressFrom));
            }
            msg.setRecipients(Message.RecipientType.TO, "podatelna.postsignum@cpost.cz");
            msg.setSentDate(new Date());
            msg.setSubject("CRYPTA: Obnova certifikatu VCA: seriove cislo=" + x.getSerialNumber().toString(10) + " (0x" + x.getSerialNumber().toString(16) + ")", "UTF-8");
        } catch (MessagingException e) {
            throw new AppException(e.getMessage(), e);
        }
        // Signing runs in this order: attach the multipart, add the certificate chain, add the
        // signer with its key and first chain certificate, then set the signed content on msg and
        // let setHeaders apply its headers to the message.
        SignedContent sc = new SignedContent(false);

        try {
            sc.setDataHandler(multipart);
            // chain[0] is passed as the signer certificate, so the key returned by
            // ProfileUtils.getKey has to belong to it.
            iaik.x509.X509Certificate[] chain = PKIUtils.createIAIKX509CertificateChain(x);
            sc.setCertificates(chain);
            sc.addSigner((PrivateKey) ProfileUtils.getKey(parent, parentPassword), chain[0], null, null);
            msg.setContent(sc, sc.getContentType());
            sc.setHeaders(msg);
            return msg;
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    /**
     * Returns only when the trimmed reply is exactly "0", so a successful call always yields "0";
     * any other non-empty reply is logged and rejected.
     */
    public static String send(MimeMessage requestEmail) throws AppException {
        Ctx ctx = Ctx.getInstance();
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            // Unlike the other two uploads, this one uses the renewal URL from the configuration
            // instead of the request URL.
            URL urlf = new URL(ctx.cfg.getSendRenewURL());
            log.info("Sending S/MIME request: connect to URL: " + urlf);
            HttpURLConnection c = (HttpURLConnection) ProxyUtils.openConnection(ctx.netModel, urlf);
            c.setRequestMethod("POST");
            c.setConnectTimeout(60000);
            c.setReadTimeout(60000);
            c.setDoInput(true);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------198-230asEnw-648_23-9523");

            OutputStream outX = new BufferedOutputStream(c.getOutputStream());
            // The multipart body is written straight to the connection stream, so the signed
            // message is never held in memory as one string.
            createWriteMultipartData(outX, requestEmail);
            outX.close();

            in = new BufferedInputStream(c.getInputStream());
            out = new ByteArrayOutputStream();
            int i;
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            out.close();
            String ret = new String(out.toByteArray());
            out = null;
            ret = ret.trim();
            if (ret.length() == 0) {
                throw new AppException(i18n("RenewRequestSMIME.send_response_empty_error"));
            }
            if (!"0".equals(ret)) { // "0" means the request was accepted
                log.error("Server response: " + ret);
                throw new AppException(i18n("RenewRequestSMIME.send_response_store_error"));
            }
            return ret;
        } catch (IOException ex) {
            throw new AppException(i18n("RenewRequestSMIME.send_connect_error"), ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                log.error(ex);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    /**
     * Writes the part header, then the message serialized by writeTo, then a trailer with the
     * posli field and the closing delimiter ending in "--". The header and trailer use the
     * platform default charset, while writeTo supplies the message bytes itself.
     */
    private static void createWriteMultipartData(OutputStream out, MimeMessage msg) throws IOException, AppException {
        StringBuffer sb = new StringBuffer(128);
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"upload_mime\"; filename=\"renew_cert.eml\"\n");
        sb.append("Content-Type: application/octet-stream\n");
        sb.append("\n");
        out.write(sb.toString().getBytes());
        try {
            msg.writeTo(out);
        } catch (MessagingException ex) {
            // Serialization failures inside the MIME writer get their own message, separate from
            // the connection error reported by send.
            throw new AppException(i18n("RenewRequestSMIME.send_write_error"), ex);
        }
        // Resets the buffer for reuse by the trailer; the leading newline below ends the uploaded
        // file content before the next delimiter.
        sb.setLength(0);
        sb.append("\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"posli\"\n");
        sb.append("\n");
        sb.append("Odeslat soubor\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523--\n");
        out.write(sb.toString().getBytes());
    }

    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }
}
