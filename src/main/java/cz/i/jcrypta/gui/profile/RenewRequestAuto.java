/*
 * Sends a certificate renewal form to the configured request URL and returns the server's trimmed
 * reply. createMultipartData builds the form string, packing the serial number, a renewal text and
 * the request data into multipart fields, and send posts that string. send opens the connection
 * through ProxyUtils, encodes the body with NewRequestD.RENEW_REQUEST_CHARSET and turns an empty
 * reply or any IOException into AppException. The public RETCODE constants name reply values, but
 * send never compares the reply against them.
 */
package cz.i.jcrypta.gui.profile;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.cfg.net.ProxyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenewRequestAuto {

    private static final Log log = LogFactory.getLog(RenewRequestAuto.class);

    public static final String RETCODE_SENDING_ERROR = "0";
    public static final String RETCODE_OK = "1";
    public static final String RETCODE_CERT_EXPIRED_DATETIME_SHIFT_ERROR = "12";

    private RenewRequestAuto() {
    }

    /**
     * Produces five fields between delimiter lines. obnova_predmet holds "VCA: " followed by the
     * serial, so serial "1234" gives "VCA: 1234". The renewal text and the request data go in as
     * the files file2.txt and req.pem, obnova_opakovane is always "1" and posli carries a fixed
     * label. data is decoded here with the platform default charset, while send encodes the whole
     * string with RENEW_REQUEST_CHARSET.
     */
    public static String createMultipartData(String serial, String obnovaText, byte[] data) {
        StringBuffer sb = new StringBuffer(128);
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"obnova_predmet\"\n");
        sb.append("\n");
        sb.append("VCA: ");
        sb.append(serial);
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"upload_obnova_text\"; filename=\"file2.txt\"\n");
        sb.append("Content-Type: text/plain\n");
        sb.append("\n");
        sb.append(obnovaText);
        sb.append("\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"upload_obnova_zadost\"; filename=\"req.pem\"\n");
        sb.append("Content-Type: application/octet-stream\n");
        sb.append("\n");
        sb.append(new String(data));
        sb.append("\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"obnova_opakovane\"\n");
        sb.append("\n");
        sb.append("1");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"posli\"\n");
        sb.append("\n");
        sb.append("Odeslat soubor");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523--\n");
        return sb.toString();
    }

    /**
     * Returns any non-empty trimmed reply unchanged, including the RETCODE values, so deciding
     * whether the server accepted the renewal is left to the caller.
     */
    public static String send(String request) throws AppException {
        Ctx ctx = Ctx.getInstance();
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            URL urlf = new URL(ctx.cfg.getSendReqURL());
            log.info("Sending certificate request: connect to URL: "+urlf);
            HttpURLConnection c = (HttpURLConnection) ProxyUtils.openConnection(ctx.netModel, urlf);
            c.setRequestMethod("POST");
            c.setConnectTimeout(60000);
            c.setReadTimeout(60000);
            c.setDoInput(true);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------198-230asEnw-648_23-9523");

            OutputStream outX = new BufferedOutputStream(c.getOutputStream());
            // The body is encoded with the renewal charset rather than the platform default, while
            // the reply below is still decoded with the platform default.
            outX.write(request.getBytes(NewRequestD.RENEW_REQUEST_CHARSET));
            outX.close();

            in = new BufferedInputStream(c.getInputStream());
            out = new ByteArrayOutputStream();
            int i;
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            out.close();
            String ret = new String(out.toByteArray());
            // Cleared so the finally block skips a second close of a stream that is already
            // closed.
            out = null;
            ret = ret.trim();
            if (ret.length() == 0) {
                throw new AppException(i18n("RenewRequestAuto.send_response_empty_error"));
            }
            return ret;
        } catch (IOException ex) {
            // A failure anywhere from building the URL to reading the reply maps to this one
            // message, and the original exception is kept as the cause.
            throw new AppException(i18n("RenewRequestAuto.send_connect_error"), ex);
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
     * Looks up a localized message in the shared resource bundle held by Ctx.
     */
    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }
}
