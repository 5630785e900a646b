/*
 * Fixed proxy settings. Both switches return false, so the server, port, user and password are
 * reported but proxying and proxy authentication stay off.
 */
package cz.i.jcrypta.cfg;

public class SimpleProxyConfig implements IProxyConfig {

    public char[] getProxyPassword() {
        return "PROXY_PASSWORD".toCharArray();
    }

    public String getProxyPort() {
        return "3128";
    }

    public String getProxyServer() {
        return "proxy.service.example";
    }

    public String getProxyUser() {
         return "proxy-user";
    }

    public boolean isUseAuthProxy() {
        return false;
    }

    public boolean isUseProxy() {
        return false;
    }

}
