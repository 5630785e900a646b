/*
 * Read-only proxy settings, with the port as text and the password as a char array.
 */
package cz.i.jcrypta.cfg;

/**
 * Konfigurace proxy.
 * 
 */
public interface IProxyConfig {

    boolean isUseProxy();

    String getProxyServer();

    String getProxyPort();

    boolean isUseAuthProxy();

    String getProxyUser();

    char[] getProxyPassword();

}
