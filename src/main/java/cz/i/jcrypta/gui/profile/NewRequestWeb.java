/*
 * Uploads a certificate request to the configured request URL as a multipart form POST and returns
 * the server's trimmed text reply. send opens the connection through ProxyUtils with the shared
 * Ctx network model and writes the body built by createMultipartData. It then reads the whole
 * response into memory and turns an empty reply, or one of two one-character replies, into
 * AppException with localized messages from i18n. Every IOException, from building the URL to
 * reading the reply, is reported as the same connection error.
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

public class NewRequestWeb {

    private static final Log log = LogFactory.getLog(NewRequestWeb.class);

    private NewRequestWeb() {
    }

    /**
     * Returns any non-empty trimmed reply other than "1" or "2" unchanged, so longer replies and
     * other single characters are left for the caller to interpret.
     */
    public static String send(byte[] request) throws AppException {
        Ctx ctx = Ctx.getInstance();
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            URL urlf = new URL(ctx.cfg.getSendReqURL());
            log.info("Sending certificate request: connect to URL: "+urlf);
            HttpURLConnection c = (HttpURLConnection) ProxyUtils.openConnection(ctx.netModel, urlf);
            c.setRequestMethod("POST");
            // Both timeouts are 60000 ms, so connecting and each wait on a read are limited to 60
            // seconds.
            c.setConnectTimeout(60000);
            c.setReadTimeout(60000);
            c.setDoInput(true);
            c.setDoOutput(true);
            // The boundary here lacks the two leading dashes that each delimiter line in
            // createMultipartData carries, because a multipart delimiter is "--" plus the
            // boundary; change the two strings together.
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------198-230asEnw-648_23-9523");

            OutputStream outX = new BufferedOutputStream(c.getOutputStream());
            outX.write(createMultipartData(request).getBytes());
            // Closing the output stream finishes the body before getInputStream sends the request
            // and waits for the reply.
            outX.close();

            in = new BufferedInputStream(c.getInputStream());
            out = new ByteArrayOutputStream();
            int i;
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            out.close();
            String ret = new String(out.toByteArray());
            // Cleared after closing so the finally block does not close it a second time.
            out = null;
            ret = ret.trim();
            if (ret.length() == 0) {
                throw new AppException(i18n("NewRequestWeb.send_response_empty_error"));
            }
            // Only single-character replies are checked against the codes, so a reply such as "12"
            // is returned as is.
            if (ret.length() == 1) {
                if ("1".equals(ret)) {
                    throw new AppException(i18n("NewRequestWeb.send_response_tooBig_error"));
                }
                if ("2".equals(ret)) {
                    throw new AppException(i18n("NewRequestWeb.send_response_store_error"));
                }
            }
            return ret;
        } catch (IOException ex) {
            throw new AppException(i18n("NewRequestWeb.send_connect_error"), ex);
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
     * Builds four fields between delimiter lines: the request bytes as the file field uploadvfile,
     * empty zjmeno and email fields, and a fixed posli value. The last delimiter ends with "--" to
     * close the form. The request bytes are decoded with the platform default charset, and send
     * re-encodes the string the same way.
     */
    private static String createMultipartData(byte[] request) {
        StringBuffer sb = new StringBuffer(128);
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"uploadvfile\"; filename=\"cert_auth.req\"\n");
        sb.append("Content-Type: application/octet-stream\n");
        sb.append("\n");
        sb.append(new String(request));
        sb.append("\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"zjmeno\"\n");
        sb.append("\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"email\"\n");
        sb.append("\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523\n");
        sb.append("Content-Disposition: form-data; name=\"posli\"\n");
        sb.append("\n");
        sb.append("Odeslat zadost\n");
        sb.append("\n-----------------------------198-230asEnw-648_23-9523--\n");
        return sb.toString();
    }

    /**
     * Looks up a message key in the shared resource bundle; ResourceBundle.getString throws
     * MissingResourceException when the key is absent.
     */
    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }
}
