/*
 * A mutable NetModel that keeps each setting in a field with a setter, for callers that assemble
 * connection settings by hand before NetUtils.init or setup. Fields start at Java defaults:
 * booleans false and references null. An untouched model therefore means no proxy, no certificate
 * authentication and the system trust store. Arrays are stored by reference, and changes reach the
 * network state only when NetUtils.setup runs again.
 */
package cz.i.jcrypta.cfg.net;

/**
 * Simple implementation of abstract model content (as part of MVC).
 */
public class SimpleNetModel implements NetModel  {
    
    /**
     * Filled by NetUtils.init through setAuthenticator; NetUtils.setup fails while it is null.
     */
    private AppAuthenticator authenticator; 

    // set depending on current connection settings
    private String serverCACertFilename;
    /**
     * When a CA certificate file is also set, SSLUtils adds that certificate into this store,
     * writing the file. It uses a temporary store if this name is blank.
     */
    private String serverCAKSFilename;
    /**
     * True makes SSLUtils load the PKCS12 file as the client key store and AppAuthenticator send
     * empty server credentials. False sends authUser and authPassword instead.
     */
    private boolean useCertAuth;
    private String pkcs12Filename;
    /**
     * Opens the PKCS12 file and its keys, and SSLUtils also puts it into the keyStorePassword
     * system property as a string.
     */
    private char[] pkcs12Password;
    private String authUser;
    private char[] authPassword;

    /**
     * Controls both the proxy system properties and whether ProxyUtils.openConnection passes an
     * explicit Proxy.
     */
    private boolean useProxy; 
    private String proxyServer; 
    /**
     * Kept as a string, but ProxyUtils.init parses it as an int, so it must be numeric whenever
     * useProxy is true.
     */
    private String proxyPort; 
    private boolean useAuthProxy; 
    private String proxyUser; 
    /**
     * Kept by reference: AppAuthenticator receives this same array, so later edits to it show up
     * in proxy credentials.
     */
    private char[] proxyPassword; 

    /**
     * Like every setter here, it takes effect only after NetUtils.setup runs again.
     */
    public void setAuthPassword(char[] authPassword) {
        this.authPassword = authPassword;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setPkcs12Filename(String pkcs12Filename) {
        this.pkcs12Filename = pkcs12Filename;
    }

    public void setPkcs12Password(char[] pkcs12Password) {
        this.pkcs12Password = pkcs12Password;
    }

    public void setProxyPassword(char[] proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setServerCACertFilename(String serverCACertFilename) {
        this.serverCACertFilename = serverCACertFilename;
    }

    public void setServerCAKSFilename(String serverCAKSFilename) {
        this.serverCAKSFilename = serverCAKSFilename;
    }

    public void setUseCertAuth(boolean useCertAuth) {
        this.useCertAuth = useCertAuth;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setUseAuthProxy(boolean useAuthProxy) {
        this.useAuthProxy = useAuthProxy;
    }

    public char[] getAuthPassword() {
        return authPassword;
    }

    public String getAuthUser() {
        return authUser;
    }

    public AppAuthenticator getAuthenticator() {
        return authenticator;
    }

    public String getPkcs12Filename() {
        return pkcs12Filename;
    }

    public char[] getPkcs12Password() {
        return pkcs12Password;
    }

    public char[] getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getServerCACertFilename() {
        return serverCACertFilename;
    }

    public String getServerCAKSFilename() {
        return serverCAKSFilename;
    }

    public boolean isUseCertAuth() {
        return useCertAuth;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public boolean isUseAuthProxy() {
        return useAuthProxy;
    }

    public void setAuthenticator(AppAuthenticator authenticator) {
        this.authenticator = authenticator;
    }
    
}
