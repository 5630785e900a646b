/*
 * STAND-IN: PostSignum's web services for Crypta (certificate/CRL download, request upload,
 * renewal, the HTTPS certificate download of MainF), served on loopback by the JDK HTTP server
 * over a ca.Authority. Not part of Crypta.
 */
package ca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTP: caDownloadURL, the CRL, sendReqURL/sendRenewURL (one upload URL, as the real defaults);
 * HTTPS (certificate for localhost issued by the root): certificateDownloadUrl.
 */
public class CaServer {

    private static final Logger log = Logger.getLogger(CaServer.class.getName());

    static final String DOWNLOAD_PATH = "/icz_szng_pcu/vss";
    static final String CRL_PATH = "/crl/root.crl";
    static final String UPLOAD_PATH = "/zcu/pkcs10/upload_crypta.php";
    static final String CERT_PATH = "/zcu/crypta2/";
    private static final int MAX_REQUEST = 16384;

    private final Authority a;
    private final int httpPort;
    private final int httpsPort;
    private HttpServer http;
    private HttpsServer https;

    public CaServer(Authority a, int httpPort, int httpsPort) {
        this.a = a;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public void start() throws Exception {
        // Both servers bind only the loopback address, so unlike the public services they answer
        // only on this machine, and every URL built below names localhost.
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext(DOWNLOAD_PATH, handler(this::download));
        http.createContext(CRL_PATH, handler(x -> reply(x, "application/pkix-crl", a.getCrl())));
        http.createContext(UPLOAD_PATH, handler(this::upload));
        https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        char[] psw = "localhost".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(a.serverKeyStore(psw), psw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(CERT_PATH, handler(this::certificate));
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public String getCaDownloadUrl() {
        return "http://localhost:" + getHttpPort() + DOWNLOAD_PATH;
    }

    public String getCrlUrl() {
        return "http://localhost:" + getHttpPort() + CRL_PATH;
    }

    /** sendReqURL and sendRenewURL. */
    public String getUploadUrl() {
        return "http://localhost:" + getHttpPort() + UPLOAD_PATH;
    }

    public String getCertificateDownloadUrl() {
        return "https://localhost:" + getHttpsPort() + CERT_PATH;
    }

    /** GET ?VSS_SERV=ZCU003003&VSS_DAT1=CN | ?VSS_SERV=ZCU003001&VSS_DAT1=SERIAL */
    private void download(HttpExchange x) throws Exception {
        Map<String, String> q = form(x.getRequestURI().getRawQuery(), "utf-8");
        String serv = q.get("VSS_SERV");
        String dat1 = q.get("VSS_DAT1");
        X509Certificate c = null;
        if ("ZCU003003".equals(serv) && dat1 != null) {
            c = a.findNewestByCN(dat1);
            if (c == null || !a.isPublic(c.getSerialNumber())) {
                code(x, "3");
                return;
            }
        } else if ("ZCU003001".equals(serv) && dat1 != null && dat1.matches("\\d+")) {
            BigInteger serial = new BigInteger(dat1);
            c = a.findBySerial(serial);
            if (c == null) {
                code(x, "3");
                return;
            } else if (!a.isPublic(serial)) {
                code(x, "4");
                return;
            } else if (a.isRevoked(serial)) {
                code(x, "5");
                return;
            }
        } else {
            x.sendResponseHeaders(400, -1);
            return;
        }
        reply(x, "application/pkix-cert", c.getEncoded());
    }

    /** POST multipart: uploadvfile | upload_obnova_zadost + upload_obnova_text | upload_mime */
    private void upload(HttpExchange x) throws Exception {
        Map<String, byte[]> parts = multipart(x);
        if (parts.containsKey("uploadvfile")) {
            byte[] req = parts.get("uploadvfile");
            if (req.length > MAX_REQUEST) {
                code(x, "1");
                return;
            }
            try {
                code(x, a.receive(req));
            } catch (Exception e) {
                log.log(Level.INFO, "Request not accepted", e);
                code(x, "2");
            }
        } else if (parts.containsKey("upload_obnova_zadost")) {
            code(x, renew(parts));
        } else if (parts.containsKey("upload_mime")) {
            code(x, renewSMIME(parts.get("upload_mime")));
        } else {
            x.sendResponseHeaders(400, -1);
        }
    }

    /** RenewRequestAuto: text with the serial and the base64 PKCS#7 (over the text and the request). */
    private String renew(Map<String, byte[]> parts) {
        try {
            byte[] req = parts.get("upload_obnova_zadost");
            Authority.readRequest(req);
            String text = new String(parts.get("upload_obnova_text"), "iso-8859-2");
            Matcher m = Pattern.compile("Seriove cislo certifikatu: (\\d+)").matcher(text);
            if (!m.find()) {
                return "0";
            }
            X509Certificate parent = a.findBySerial(new BigInteger(m.group(1)));
            if (parent == null || a.isRevoked(parent.getSerialNumber())) {
                return "0";
            }
            if (parent.getNotAfter().before(new Date())) {
                return "12";
            }
            String mark = "Podepsan\u00e1 data\n";
            if (text.indexOf(mark) < 0) {
                return "0";
            }
            String b64 = text.substring(text.indexOf(mark) + mark.length()).trim();
            CMSSignedData sd = new CMSSignedData(Base64.getMimeDecoder().decode(b64));
            String signed = new String((byte[]) sd.getSignedContent().getContent(), StandardCharsets.ISO_8859_1);
            if (!verify(sd.getSignerInfos(), parent) || !signed.contains(new String(req, StandardCharsets.ISO_8859_1).trim())) {
                return "0";
            }
            a.receive(req);
            return "1";
        } catch (Exception e) {
            log.log(Level.INFO, "Renewal not accepted", e);
            return "0";
        }
    }

    /** RenewRequestSMIME: multipart/signed e-mail by an issued certificate, the request attached. */
    private String renewSMIME(byte[] eml) {
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml));
            SMIMESigned s = new SMIMESigned((MimeMultipart) msg.getContent());
            SignerInformation si = s.getSignerInfos().getSigners().iterator().next();
            X509Certificate signer = a.findBySerial(si.getSID().getSerialNumber());
            if (signer == null || a.isRevoked(signer.getSerialNumber()) || !verify(s.getSignerInfos(), signer)) {
                return "2";
            }
            Multipart mp = (Multipart) s.getContent().getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                if (bp.isMimeType("application/pkcs10")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bp.getDataHandler().writeTo(out);
                    a.receive(out.toByteArray());
                }
            }
            return "0";
        } catch (Exception e) {
            log.log(Level.INFO, "S/MIME renewal not accepted", e);
            return "1";
        }
    }

    private static boolean verify(SignerInformationStore signers, X509Certificate cert) throws Exception {
        if (signers.getSigners().isEmpty()) {
            return false;
        }
        for (SignerInformation si : signers.getSigners()) {
            if (!si.getSID().getSerialNumber().equals(cert.getSerialNumber())
                    || !si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                return false;
            }
        }
        return true;
    }

    /** HTTPS POST SubjectKey=FINGERPRINT & PrijmoutCRT (certificate) | Overit (PDF protocol). */
    private void certificate(HttpExchange x) throws Exception {
        Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "iso-8859-2");
        String key = f.get("SubjectKey");
        if (key == null || !"POST".equals(x.getRequestMethod())) {
            x.sendResponseHeaders(400, -1);
            return;
        }
        X509Certificate c = a.findNewestByKey(key);
        if (c == null) {
            code(x, a.hasRequest(key) ? "-3" : "-1");
        } else if (a.isRevoked(c.getSerialNumber())) {
            code(x, "-2");
        } else if (f.containsKey("PrijmoutCRT")) {
            a.setDownloaded(c.getSerialNumber());
            reply(x, "application/pkix-cert", c.getEncoded());
        } else if (!f.containsKey("Overit")) {
            x.sendResponseHeaders(400, -1);
        } else if (a.isDownloaded(c.getSerialNumber())) {
            code(x, "-4");
        } else {
            reply(x, "application/pdf", protocol(c));
        }
    }

    /** One-page PDF: the issued certificate's data. */
    private static byte[] protocol(X509Certificate c) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String[] lines = {
            "Protokol o vydani certifikatu / Certificate issuance protocol", "",
            "Subject: " + c.getSubjectX500Principal(),
            "Issuer: " + c.getIssuerX500Principal(),
            "Serial: " + c.getSerialNumber() + " (0x" + c.getSerialNumber().toString(16) + ")",
            "Valid from: " + df.format(c.getNotBefore()),
            "Valid to: " + df.format(c.getNotAfter()),
            "State: " + (c.getNotAfter().before(new Date()) ? "expired" : "issued, valid"),
        };
        StringBuilder t = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL\n");
        for (String l : lines) {
            String s = Normalizer.normalize(l, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "");
            t.append('(').append(s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        t.append("ET\n");
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + t.length() + " >>\nstream\n" + t + "endstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            pdf.append(String.format("%010d 00000 n \n", o));
        }
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Form parts by name (lenient: the program writes LF, not CRLF, line ends). */
    private static Map<String, byte[]> multipart(HttpExchange x) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (ct == null || !ct.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        String[] segs = body.split(Pattern.quote(boundary), -1);
        for (int i = 1; i < segs.length; i++) {
            String s = segs[i];
            if (s.startsWith("--")) {
                break;
            }
            s = s.replaceFirst("^\r?\n", "");
            int crlf = s.indexOf("\r\n\r\n"), lf = s.indexOf("\n\n");
            int h = lf < 0 || (crlf >= 0 && crlf < lf) ? crlf : lf;
            if (h < 0) {
                continue;
            }
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(s.substring(0, h));
            String content = s.substring(h + (h == crlf ? 4 : 2)).replaceFirst("\r?\n$", "");
            if (m.find()) {
                parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static Map<String, String> form(String s, String charset) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s != null) {
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                if (i < 0) {
                    m.put(URLDecoder.decode(p, charset), "");
                } else {
                    m.put(URLDecoder.decode(p.substring(0, i), charset), URLDecoder.decode(p.substring(i + 1), charset));
                }
            }
        }
        return m;
    }

    /** Short answer codes go without a line end (MainF takes a 2-byte answer for a code). */
    private static void code(HttpExchange x, String code) throws IOException {
        reply(x, "text/plain", code.getBytes(StandardCharsets.US_ASCII));
    }

    private static void reply(HttpExchange x, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    private interface Job {
        void run(HttpExchange x) throws Exception;
    }

    private static HttpHandler handler(Job job) {
        return x -> {
            try {
                job.run(x);
            } catch (Exception e) {
                log.log(Level.WARNING, x.getRequestURI().toString(), e);
                x.sendResponseHeaders(500, -1);
            } finally {
                x.close();
            }
        };
    }
}
