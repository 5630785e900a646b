/*
 * The settings the network setup reads: server trust files, client certificate or password
 * authentication, and proxy. It also holds the authenticator that NetUtils.init creates.
 */
package cz.i.jcrypta.cfg.net;

/**
 * Provides minimal interface for non-gui net model. (Model in MVC design)
 */
public interface NetModel  
{
    void setAuthenticator(AppAuthenticator authenticator);
    AppAuthenticator getAuthenticator();

    String getServerCAKSFilename();
    String getServerCACertFilename();
    
    boolean isUseCertAuth();
    String getPkcs12Filename();
    char[] getPkcs12Password();
    String getAuthUser();
    char[] getAuthPassword();

    boolean isUseProxy();
    String getProxyServer();
    String getProxyPort();
    boolean isUseAuthProxy();
    String getProxyUser();
    char[] getProxyPassword();
    
}
