/*
 * Looks up a certificate by common name: the URL carries the URL-encoded name, return code "3"
 * maps to a not-exists error with code 2, and any certificate whose subject CN differs from the
 * requested name is rejected.
 */
package cz.i.jcrypta.net;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.PKIUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadCertificateByCN extends CertDownloader {
  private static final Log log = LogFactory.getLog(DownloadCertificateByCN.class);
  
  private static final String RETCODE_CERT_NOT_EXISTS = "3";

  @Override
  protected URL createUrl(String baseURL, Object cn_o) throws AppException {
    // The parameter must be a String; any other type fails with a ClassCastException.
    String cn = (String)cn_o;
    try {
      baseURL += "?VSS_SERV=ZCU003003&VSS_FORM=DATA&VSS_DAT1=";
      try {
        // Encoding turns "a b" into "a+b". If the encoding failed, the name would be left out of
        // the URL and only logged.
        baseURL += URLEncoder.encode(cn, "utf-8");
      } catch (UnsupportedEncodingException e) {
        log.error(e.getMessage(), e);
      }
      baseURL += "&content=DER";
      return new URL(baseURL);
    } catch (MalformedURLException ex) {
      throw new AppException(i18n("DownloadCertificateByCN.download_url_error"), ex);
    }
  }

  @Override
  protected void resolveResponseError(String response) throws AppException {
    // Any other response returns normally, so download then reports an unknown error.
    if (RETCODE_CERT_NOT_EXISTS.equals(response)) throw new AppException(2, i18n("DownloadCertificateByCN.download_notExists_error"));
  }

  @Override
  protected void checkCertificate(X509Certificate cert, Object cn_o) throws AppException {
    String cn = (String)cn_o;
    String certCN = PKIUtils.getX500PrincipalRDNAVACommonName(cert.getSubjectX500Principal());
    // The match is exact and case-sensitive, and a certificate without a CN is rejected; the found
    // CN is formatted into the message.
    if (certCN == null || !certCN.equals(cn))
      throw new AppException(i18n("DownloadCertificateByCN.download_cn_error", certCN));
  }

  
  private static String i18n(String key) {
    return Ctx.getInstance().resourceBundle.getString(key);
  }

  private static String i18n(String key, Object... args) {
    return String.format(i18n(key), args);
  }
}
