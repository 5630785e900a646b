/*
 * Read-only view of the application settings: directories, service URLs, cipher, CRL and
 * time-check options, language and proxy settings. It also declares load and store for the file
 * that holds them.
 */
package cz.i.jcrypta.cfg;

import java.io.IOException;
import java.util.List;

/**
 * Urcitá konfigurace aplikace.
 * 
 */
public interface IConfig {

    /**
     * When create is true, a missing file is created from default values instead of being reported
     * as an error.
     */
    void load(final String fn, boolean create) throws IOException;

    void store(final String fn) throws IOException;

    ELanguage getLanguage();

    String getProfileDir();

    String getRecipientDir();

    String getCRLDir();

    String getReqDir();

    String getTmpDir();

    String getWorkDir();

    String getCertificateDownloadUrl();

    ECipherAlgorithm getCipherAlgorithm();

    boolean getUseOldCRL();

    VerifyTimeType getVerifyTimeType();

    String getSendRenewURL();

    String getSendReqURL();

    String getCADownloadURL();

    List<String> getCRLDownloadURLs();

    IProxyConfig getProxyConfig();

    String getDecryptDir();

    String getVerifyDir();
}
