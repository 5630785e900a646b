/*
 * Applies the model's proxy in two ways. It sets http and https proxy system properties, which
 * connections opened without an explicit proxy use. It also keeps a static Proxy that
 * openConnection passes explicitly. Both come from the same model values, so initSystemProperties
 * and init should run together whenever the settings change, as NetUtils.setup does.
 */
package cz.i.jcrypta.cfg.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * Provides connection proxy utilities.
 */
public class ProxyUtils {

    /**
     * Shared by all callers and replaced on every init; null when the proxy is off or init has not
     * run.
     */
    private static Proxy proxy;
    
    // should remove java proxy set options when not set
    public static void initSystemProperties(NetModel nm)  {
        // Properties are removed when the proxy is off so that a previous configuration does not
        // linger.
        if(nm.isUseProxy()) {
            System.setProperty("http.proxyHost", nm.getProxyServer());
            System.setProperty("http.proxyPort", nm.getProxyPort());
        } else {
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
        }

        if(nm.isUseProxy()) {
            System.setProperty("https.proxyHost", nm.getProxyServer());
            System.setProperty("https.proxyPort", nm.getProxyPort());
        } else {
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
        }
    }

    public static void init(NetModel nm) 
    throws NumberFormatException 
    {
        // Reset first, so a failed parse below leaves no proxy rather than the old one.
        proxy = null;
        if(nm.isUseProxy()) {
            // "3128" parses to 3128; a non-numeric port throws NumberFormatException, and a port
            // outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException.
            int port = Integer.parseInt(nm.getProxyPort());
            InetSocketAddress inetSockAddr = new InetSocketAddress(nm.getProxyServer(), port);
            proxy = new Proxy(Proxy.Type.HTTP, inetSockAddr); 
        }
    }

    public static Proxy getProxy() {
        return proxy;
    }
        
    public static URLConnection openConnection(NetModel nm, String url) throws IOException {        
        URL u = new URL(url);
        return openConnection(nm, u);
    }

    public static URLConnection openConnection(NetModel nm, URL url) throws IOException {        
        URLConnection c = null;
        // Decided by the model at call time but uses the Proxy from the last init. init must have
        // run with the proxy on, because openConnection rejects a null Proxy.
        if(nm.isUseProxy()) {        
            c = url.openConnection(proxy);            
        } else {
            c = url.openConnection();
        }
        return c;
    }
  
}
