/*
 * Implements NetModel on top of the application configuration. Each proxy getter reads
 * Ctx.getInstance().cfg's proxy config on every call, so a changed config is seen on the next
 * call. Certificate authentication is reported as off, and the auth credentials, the PKCS12 data
 * and the server CA file names are all null. SSLUtils therefore keeps the system default trust
 * store and loads no key store.
 */
package cz.i.jcrypta.cfg.net;

import cz.i.jcrypta.Ctx;

/**
 * Provides implementation of model content.
 */
public class JCryptaNetModel implements NetModel {
    /**
     * Null until NetUtils.init stores one; NetUtils.setup dereferences it.
     */
    private AppAuthenticator authenticator;

    public AppAuthenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(AppAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public boolean isUseCertAuth() {
        return false;
    }

    /**
     * Null user and password: AppAuthenticator turns the password into an empty array but passes
     * the user on as null.
     */
    public String getAuthUser() {
        return null;
    }

    public char[] getAuthPassword() {
        return null;
    }

    public String getPkcs12Filename() {
        return null;
    }

    public char[] getPkcs12Password() {
        return null;
    }

    /**
     * With both CA names null, SSLUtils removes the trustStore property and builds its context
     * without a trust store.
     */
    public String getServerCACertFilename()  
    {
        return null;
    }

    public String getServerCAKSFilename()  
    {        
        return null;
    }    
    
    public boolean isUseProxy() {
        return Ctx.getInstance().cfg.getProxyConfig().isUseProxy();
    }

    public String getProxyServer() {
        return Ctx.getInstance().cfg.getProxyConfig().getProxyServer();
    }

    public String getProxyPort() {
        return Ctx.getInstance().cfg.getProxyConfig().getProxyPort();
    }

    public boolean isUseAuthProxy() {
        return Ctx.getInstance().cfg.getProxyConfig().isUseAuthProxy();
    }

    public String getProxyUser() {
        return Ctx.getInstance().cfg.getProxyConfig().getProxyUser();
    }

    public char[] getProxyPassword() {
        return Ctx.getInstance().cfg.getProxyConfig().getProxyPassword();
    }

}
