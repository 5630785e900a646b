/*
 * Looks up a certificate by serial number, maps the server's short return codes to typed
 * AppExceptions, and accepts only a certificate whose serial equals the requested one.
 */
package cz.i.jcrypta.net;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

public class DownloadCertificateBySerial extends CertDownloader {

  private static final String RETCODE_CERT_NOT_EXISTS = "3";
  private static final String RETCODE_CERT_NOT_PUBLIC_ACCESS = "4";
  private static final String RETCODE_CERT_REVOKED = "5";

  @Override
  protected URL createUrl(String baseURL, Object serial_o) throws AppException {
    // The parameter must be a BigInteger; any other type fails with a ClassCastException.
    BigInteger serial = (BigInteger)serial_o;
    try {
      baseURL += "?VSS_SERV=ZCU003001&VSS_FORM=DATA&VSS_DAT1=";
                   
      // The serial is written in decimal, so 255 becomes "255".
      baseURL += serial.toString(10);
      
      baseURL += "&content=DER&qualified=VCA2";

      return new URL(baseURL);
    } catch (MalformedURLException ex) {
      throw new AppException(i18n("DownloadCertificateBySerial.download_url_error"), ex);
    }
  }

  @Override
  protected void resolveResponseError(String response) throws AppException {
    if (RETCODE_CERT_NOT_EXISTS.equals(response))
      throw new AppException(2, i18n("DownloadCertificateBySerial.download_notExists_error"));
    if (RETCODE_CERT_NOT_PUBLIC_ACCESS.equals(response))
      throw new AppException(4, i18n("DownloadCertificateBySerial.download_notPublicAccess_error"));
    if (RETCODE_CERT_REVOKED.equals(response))
      throw new AppException(8, i18n("DownloadCertificateBySerial.download_revoked_error"));
  }

  @Override
  protected void checkCertificate(X509Certificate cert, Object serial_o) throws AppException {
    BigInteger serial = (BigInteger)serial_o;
    BigInteger certSerial = cert.getSerialNumber();
    // BigInteger.equals compares by value, so equal serials match even when they are separate
    // objects.
    if (certSerial == null || !certSerial.equals(serial))
      throw new AppException(i18n("DownloadCertificateBySerial.download_serial_error", certSerial));
  }
  
  private static String i18n(String key) {
    return Ctx.getInstance().resourceBundle.getString(key);
  }

  private static String i18n(String key, Object... args) {
    return String.format(i18n(key), args);
  }
}
