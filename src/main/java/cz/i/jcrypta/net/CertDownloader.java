/*
 * Downloads an X.509 certificate from the CA address in the configuration and returns it only
 * after it has been parsed, validated and matched against the request. The download template
 * method streams the HTTP response into a uniquely named temporary file, then calls three subclass
 * hooks: one builds the query URL from the parameter, one maps short text return codes to errors,
 * and one checks that the certificate fits the parameter. Configuration, proxy model, trust store
 * and CRL settings come from the shared Ctx singleton. As a side effect, download also writes
 * ctx.useOldCRL.
 */
package cz.i.jcrypta.net;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.IOUtils;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.cfg.net.ProxyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CertDownloader {
  private static final Log log = LogFactory.getLog(CertDownloader.class);

  /**
   * An IOException is wrapped as a connect error, and an AppException raised while parsing,
   * validating or checking the certificate is wrapped as a not-valid error. Errors from
   * resolveResponseError propagate unwrapped.
   */
  public X509Certificate download(Object downloadParam) throws AppException {
    Ctx ctx = Ctx.getInstance();
    String caUrl = ctx.cfg.getCADownloadURL();
    if (StringUtils.isNullWhites(caUrl))
      throw new AppException(i18n("CertDownloader.download_url_empty_error"));
    
    URL url = createUrl(caUrl, downloadParam);
    
    InputStream in = null;
    OutputStream out = null;
    File f = null;
    X509Certificate certificate;
    try {
      log.info("Downloading certificate: connect to URL: " + url);
      log.info("Downloading certificate: download parameter: " + downloadParam);
      URLConnection connection = ProxyUtils.openConnection(ctx.netModel, url);
      // Both the connect and the read timeouts are 60 seconds.
      connection.setConnectTimeout(60000);
      connection.setReadTimeout(60000);
      connection.setDoInput(true);
      
      in = new BufferedInputStream(connection.getInputStream());
      
      String dir = ctx.cfg.getTmpDir();
      f = FileUtils.touchUniqueFileGetFile(dir, "obj_", ".cer");
      out = new BufferedOutputStream(new FileOutputStream(f));
      int b;
      while ((b = in.read()) != -1) {
        out.write(b);
      }
      // Closing here flushes the buffered bytes to disk before the file length is read, and the
      // null keeps the finally block from closing the stream a second time.
      out.close(); out = null;
      // a very short response is a return code from the server, not a certificate
      if (f.length() < 10) {
        byte[] data = IOUtils.loadFile(f.getAbsolutePath());
        String response = new String(data, "utf-8").trim();
        resolveResponseError(response);
        throw new AppException(i18n("CertDownloader.download_unknown_error"));
      }
      
      try {
        X509Certificate cert = PKIUtils.readX509Certificate(f);
        
        ctx.useOldCRL = ctx.cfg.getUseOldCRL();
        PKIUtils.validateCertificate(cert, ctx.cacertsKS, ctx.checkCRL, ctx.crlStore, ctx.useOldCRL);
        
        checkCertificate(cert, downloadParam);
  
        certificate = cert;
        
      } catch (AppException ex) {
        throw new AppException(i18n("CertDownloader.download_notValid_error"), ex);
      }
    } catch (IOException ex) {
      throw new AppException(i18n("CertDownloader.download_connect_error"), ex);
    } finally {
      try { if (in != null) in.close(); } catch (IOException ex) { log.error(ex.getMessage(), ex); }
      try { if (out != null) out.close(); } catch (IOException ex) { log.error(ex.getMessage(), ex); }
      // The temporary file is removed on success and on every failure path.
      if (f != null)
        f.delete();
    }
    return certificate;
  }
  
  /**
   * Builds the full request URL from the configured base address and the caller's parameter.
   */
  protected abstract URL createUrl(String baseUrl, Object downloadParam) throws AppException;
  protected abstract void resolveResponseError(String response) throws AppException;
  protected abstract void checkCertificate(X509Certificate cert, Object downloadParam) throws AppException;

  private static String i18n(String key) {
    return Ctx.getInstance().resourceBundle.getString(key);
  }
}
