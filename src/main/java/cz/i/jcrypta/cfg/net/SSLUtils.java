package cz.i.jcrypta.cfg.net;

import cz.i.jcrypta.KeyStoreUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Provides connection SSL utilities.
 */
public class SSLUtils {
    /* SSL DEBUG CODE */
    private final static boolean SSL_DEBUG = false; 
        
    /**
     * Alias under which the server CA certificate is added to the truststore.
     */
    public final static String SERVER_CERTCA_ALIAS = "serverCAnu1-crt";
        
    /**
     * Password with which the server CA certificate is written into the truststore.
     */
    public final static String TRUSTSTORE_PSW = "changeit";
    
    /**
     * Sets the same stores as init, but through javax.net.ssl system properties. With a
     * certificate and no truststore named, each call makes its own temporary file. Blank means
     * null or whitespace only.
     */
    public static void initSystemProperties(NetModel nm) 
    throws GeneralSecurityException, IOException 
    {
        String crtfn = nm.getServerCACertFilename();
        String tsfn = nm.getServerCAKSFilename();
        
        //make available truststore from nm.serverCAKSFilename
        // if server cert filename is set, add it (under its alias) into that truststore
        if (crtfn == null || crtfn.trim().length() == 0) {
            if (tsfn == null || tsfn.trim().length() == 0) {
                //use system default
                System.getProperties().remove("javax.net.ssl.trustStore");
            } else { //use from model
                System.setProperty("javax.net.ssl.trustStore", tsfn);
            }
        } else { //add it to the truststore from model (a temporary one if the model names none)
            tsfn = trustStoreFilename(tsfn);
            KeyStoreUtils.addCertToKeyStoreJKS(tsfn, TRUSTSTORE_PSW.toCharArray(), SERVER_CERTCA_ALIAS, crtfn); //throws GeneralSecurityException ...
            System.setProperty("javax.net.ssl.trustStore", tsfn);
        }
        
        // Without certificate authentication the keystore properties are removed, so no key from
        // an earlier setup is offered.
        if (nm.isUseCertAuth()) {
            // System.setProperty rejects a null value, so the PKCS12 file name must be set when
            // certificate authentication is on.
            System.setProperty("javax.net.ssl.keyStore", nm.getPkcs12Filename());
            // String.valueOf on a null char array throws NullPointerException, so a PKCS12
            // password is required here.
            System.setProperty("javax.net.ssl.keyStorePassword", String.valueOf(nm.getPkcs12Password()));
            System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        } else {
            System.getProperties().remove("javax.net.ssl.keyStore");
            System.getProperties().remove("javax.net.ssl.keyStorePassword");
            System.getProperties().remove("javax.net.ssl.keyStoreType");
        }

        // https debug
        if(SSL_DEBUG) {
            System.setProperty("javax.net.debug", "all");
        }
    }        
    
    /**
     * Builds the default SSL socket factory for HttpsURLConnection. With no truststore and no
     * certificate authentication, both stores stay null and the platform defaults apply.
     */
    public static void init(NetModel nm) 
    throws GeneralSecurityException, IOException 
    {
        String crtfn = nm.getServerCACertFilename();
        String tsfn = nm.getServerCAKSFilename();
        String tsfnResult = null;

        //make available truststore from nm.serverCAKSFilename
        // if server cert filename is set, add it (under its alias) into that truststore
        if (crtfn == null || crtfn.trim().length() == 0) {
            if (tsfn == null || tsfn.trim().length() == 0) {
                //use system default
                
            } else { //use from model
                tsfnResult = tsfn;
            }
        } else { //add it to the truststore from model (a temporary one if the model names none)
            tsfn = trustStoreFilename(tsfn);
            KeyStoreUtils.addCertToKeyStoreJKS(tsfn, TRUSTSTORE_PSW.toCharArray(), SERVER_CERTCA_ALIAS, crtfn); //throws GeneralSecurityException ...
            tsfnResult = tsfn;
        }
        
        String ksfn = null;
        if (nm.isUseCertAuth()) {
            ksfn = nm.getPkcs12Filename();
        }    
        // The truststore is loaded as JKS. The client keystore is loaded as PKCS12 with the
        // model's password, which is passed even when no keystore file is.
        setupSSLContext(tsfnResult, "jks", 
                ksfn, "pkcs12", nm.getPkcs12Password());
    }        
    
    /** the model's truststore file, or a new temporary one when it names none */
    private static String trustStoreFilename(String tsfn) throws IOException {
        // Blank names count as unset.
        if (tsfn != null && tsfn.trim().length() != 0) return tsfn;
        // Each call yields a new name. deleteOnExit removes the file only at normal JVM
        // termination.
        File f = File.createTempFile("jcrypta-truststore", ".jks");
        f.delete(); // created by addCertToKeyStoreJKS
        f.deleteOnExit();
        return f.getPath();
    }

    public static void setupSSLContext(String serverCAKS, String serverCAKSType)
      throws GeneralSecurityException, IOException {
        setupSSLContext(serverCAKS, serverCAKSType, null, null, null);
    }

    public static void setupSSLContext(String serverCAKS, String serverCAKSType, 
                                       String userKS, String userKSType, char[] userKSPassword)
        throws GeneralSecurityException, IOException 
    {
        KeyStore ts = null;  

        // A blank name means no store. A null manager array passed to SSLContext.init selects the
        // installed default.
        if(serverCAKS != null && serverCAKS.trim().length()!=0) {
            ts = KeyStoreUtils.loadKeyStore(serverCAKS, serverCAKSType);
        }
        
        KeyStore ks = null;  
        if(userKS != null && userKS.trim().length()!=0) {
            ks = KeyStoreUtils.loadKeyStore(userKS, userKSType, userKSPassword);
        }        
        setupSSLContext(ts, ks, userKSPassword);
    }
    
    public static void setupSSLContext(KeyStore trust, KeyStore key, char[] keyPassword
            )
            throws GeneralSecurityException {

        TrustManager[] tm = null;  
        if(trust != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            tm = tmf.getTrustManagers();
        }
        
        KeyManager[] km = null;  
        if(key != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // keyPassword recovers the private keys from the keystore.
            kmf.init(key, keyPassword);
            km = kmf.getKeyManagers();        
        }
        
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(km, tm, new SecureRandom());

        // Replaces the JVM-wide default factory. Only HttpsURLConnection instances created after
        // this call use it.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    }
  
}
