package cz.i.jcrypta.cfg.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Provides the application HostNameVeryfier.
 */
public class AppHostnameVerifier implements HostnameVerifier {

  // platform verifier, captured before this class is installed as the default
  private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  /**
   * Returns false when the platform had no default verifier. The identity check stops the verifier
   * from delegating to itself.
   */
  public boolean verify(String urlHostName, SSLSession session) {
    // a host rejected by the built-in certificate check is accepted only if the platform verifier accepts it
    return DEFAULT_VERIFIER != null && DEFAULT_VERIFIER != this && DEFAULT_VERIFIER.verify(urlHostName, session);
  }
}
