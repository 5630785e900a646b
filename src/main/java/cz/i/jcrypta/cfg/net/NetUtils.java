/*
 * Installs JVM-wide network state from a NetModel. init creates an AppAuthenticator, stores it in
 * the model, makes it the default Authenticator, installs AppHostnameVerifier as the default and
 * then runs setup. setup can be rerun after the model changes, but it needs init first because it
 * uses the model's authenticator.
 */
package cz.i.jcrypta.cfg.net;

import java.io.IOException;
import java.net.Authenticator;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Provides connection basic utilities.
 */
public class NetUtils {

  @SuppressWarnings("unused")
  public static void init(NetModel nm)  
  throws GeneralSecurityException, IOException
  {
    AppAuthenticator authenticator = new AppAuthenticator(nm);
    nm.setAuthenticator(authenticator);
    Authenticator.setDefault(authenticator);
    HostnameVerifier hv = new AppHostnameVerifier();
    HttpsURLConnection.setDefaultHostnameVerifier(hv);
    
    setup(nm);
  }

  @SuppressWarnings("unused")
  public static void setup(NetModel nm) 
  throws GeneralSecurityException, IOException
  {
    // Runs before the proxy and SSL steps; a failure there, such as a non-numeric port, leaves the
    // credentials already updated.
    nm.getAuthenticator().setCredentials(nm);

    ProxyUtils.initSystemProperties(nm);
    ProxyUtils.init(nm);
    SSLUtils.initSystemProperties(nm);
    SSLUtils.init(nm);
  }
  
}
