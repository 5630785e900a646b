/*
 * Lets callers change each proxy setting one at a time, with the password passed as a char array.
 */
package cz.i.jcrypta.cfg;

/**
 * Nastavitelná konfigurace proxy.
 * 
 */
public interface IMutableProxyConfig extends IProxyConfig {

    void setUseProxy(boolean useProxy);

    void setProxyServer(String server);

    void setProxyPort(String port);

    void setProxyPassword(char[] proxyPassword);

    void setUseAuthProxy(boolean useAuthProxy);

    void setProxyUser(String user);

}
