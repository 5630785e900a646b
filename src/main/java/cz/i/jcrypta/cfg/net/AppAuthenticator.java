/*
 * Answers the JDK's credential requests. A proxy challenge gets the proxy user and password when
 * proxy authentication is on, and a server challenge gets the web user and password when
 * certificate authentication is off. Otherwise it gives an empty user and password. Credentials
 * are set at construction and can be replaced through setCredentials, so the one instance
 * installed as the default Authenticator picks up changed model settings. The arrays are kept by
 * reference, not copied.
 */
package cz.i.jcrypta.cfg.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Provides the application (basic e.g. proxy authentication) Authenticator.
 */
public class AppAuthenticator extends Authenticator {

  private boolean useAuthProxy; 
  private String proxyUser; 

  private char[] proxyPassword; 
    
  /**
   * Inverted from the model's isUseCertAuth: true means servers get the password credentials.
   */
  private boolean notUseCertAuth; 
  private String user; 
  private char[] password; 

  /**
   * Both kinds of authentication are off and the names and passwords are empty, so every challenge
   * gets empty credentials.
   */
  public AppAuthenticator() {
      this(false, "", "".toCharArray(), false, "", "".toCharArray());
  }    
    
  public AppAuthenticator(NetModel nm) {
      this(nm.isUseAuthProxy(), nm.getProxyUser(), nm.getProxyPassword(), !nm.isUseCertAuth(), nm.getAuthUser(), nm.getAuthPassword());
  }  
    
  public AppAuthenticator(boolean useAuthProxy, String proxyUser, 
                          char[] proxyPassword, boolean notUseCertAuth,
                          String user, char[] password) {
      this.useAuthProxy = useAuthProxy;
      this.proxyUser = proxyUser;
      this.proxyPassword = proxyPassword;
      this.notUseCertAuth = notUseCertAuth;
      this.user = user;
      this.password = password;
  }

  /**
   * Rereads both credential sets from the model. NetUtils.setup calls it so that changed settings
   * reach the installed authenticator.
   */
  public void setCredentials(NetModel nm) {
      setProxyCredentials(nm.isUseAuthProxy(), nm.getProxyUser(), nm.getProxyPassword());
      setWWWCredentials(!nm.isUseCertAuth(), nm.getAuthUser(), nm.getAuthPassword());
  }

  public void setProxyCredentials(boolean useAuthProxy, String proxyUser, 
                                  char[] proxyPassword) {
      this.useAuthProxy = useAuthProxy;
      this.proxyUser = proxyUser;
      this.proxyPassword = proxyPassword;
  }

  public void setWWWCredentials(boolean notUseCertAuth, String user, 
                                  char[] password) {
      this.notUseCertAuth = notUseCertAuth;
      this.user = user;
      this.password = password;
  }

  /**
   * A null password is replaced by an empty array because PasswordAuthentication clones the array
   * it is given. The user name is passed unchanged, so with JCryptaNetModel the server user is
   * null.
   */
  protected PasswordAuthentication getPasswordAuthentication() {
      PasswordAuthentication pa = null;
      if(getRequestorType() == RequestorType.PROXY) {
          if(useAuthProxy) {
              pa = new PasswordAuthentication(proxyUser, 
                  (proxyPassword != null ? proxyPassword : "".toCharArray()));
          } else {
              pa = new PasswordAuthentication("", "".toCharArray()); 
          }
      } else if(getRequestorType() == RequestorType.SERVER) {
          // should we really use (userCertAuthEnabled and ...) or client cert instead
          if(notUseCertAuth) { 
              pa = new PasswordAuthentication(user, 
                  (password != null ? password : "".toCharArray()));
          } else {     
              pa = new PasswordAuthentication("", "".toCharArray());
          }
      } else {
          // Any requestor type other than PROXY or SERVER throws instead of returning null.
          throw new IllegalStateException("unknown getRequestorType(): "+getRequestorType());
      }
    return pa;
  }
}
