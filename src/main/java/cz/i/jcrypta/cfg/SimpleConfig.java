/*
 * Returns fixed values for each configuration setting: language, download and request URLs, data
 * directories under _data, cipher, CRL policy and verification time. load and store do nothing, so
 * nothing is read from or written to a file and every call returns the same constants. Proxy
 * settings come from one SimpleProxyConfig held by the instance.
 */
package cz.i.jcrypta.cfg;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Neco cca jako globalni objekt, ktery si udrzuje vsechny nastaveni (Configure)
 */
public class SimpleConfig implements IConfig {
    /**
     * Created once per instance, so every getProxyConfig call returns this same object.
     */
    private IProxyConfig proxyCfg = new SimpleProxyConfig();

    /**
     * Empty body: the name and the defaults flag are ignored, and no IOException is ever thrown.
     */
    public void load(String name, boolean _defaultsOnException) throws IOException {
    }

    public void store(String name) throws IOException {
    }

    public ELanguage getLanguage() {
        return ELanguage.CS;
    }

    public String getCADownloadURL() {
        return "http://service.example/CADownloadURL";
    }

    /**
     * Arrays.asList gives a fixed-size list, so a caller adding or removing URLs gets
     * UnsupportedOperationException.
     */
    public List<String> getCRLDownloadURLs() {
        return Arrays.asList("http://service.example/CRLDownloadURL");
    }

    /**
     * A relative path, so if it is used as a file path it resolves against the process working
     * directory.
     */
    public String getCRLDir() {
        return "_data/crl";
    }

    public ECipherAlgorithm getCipherAlgorithm() {
        return ECipherAlgorithm.AES128_CBC;
    }

    public String getWorkDir() {
        return "_data/out";
    }

    public String getSendRenewURL() {
        return "http://service.example/SendRenewURL";
    }

    public String getProfileDir() {
        return "_data/profile";
    }

    public IProxyConfig getProxyConfig() {
        return proxyCfg;
    }

    public String getRecipientDir() {
        return "_data/recipient";
    }

    public String getSendReqURL() {
        return "http://service.example/SendReqURL";
    }

    public String getTmpDir() {
        return "_data/tmp";
    }

    public String getDecryptDir() {
        return "";
    }

    public String getVerifyDir() {
        return "";
    }

    public boolean getUseOldCRL() {
        return false;
    }

    public VerifyTimeType getVerifyTimeType() {
        return VerifyTimeType.CURRENT_TIME;
    }

    public String getReqDir() {
        return "_data/req";
    }

    public String getCertificateDownloadUrl() {
        return "http://service.example/CertificateDownloadUrl";
    }
}
