/*
 * Adds setters to the read-only configuration, one for each setting except the CRL URL list. That
 * list therefore cannot be changed through this interface.
 */
package cz.i.jcrypta.cfg;

/**
 * Nastavitelná konfigurace aplikace.
 * 
 */
public interface IMutableConfig extends IConfig {

    void setLanguage(ELanguage language);

    /**
     * Takes all proxy values from one source in a single call.
     */
    void setProxyConfig(IProxyConfig proxyConfig);

    void setCipherAlgorithm(ECipherAlgorithm cipherAlgorithm);

    void setUseOldCRL(boolean useOldCRL);

    void setVerifyTimeType(VerifyTimeType verifyTimeType);

    void setCRLDir(String crlDir);

    void setReqDir(String reqDir);

    void setWorkDir(String workDir);

    void setProfileDir(String profileDir);

    void setRecipientDir(String recipientDir);

    void setTmpDir(String tmpDir);

    void setCADownloadURL(String caDownloadUrl);

    void setSendRenewURL(String sendRenewUrl);

    void setSendReqURL(String sendReqUrl);

    void setCertificateDownloadUrl(String certificateDownloadUrl);

    void setDecryptDir(String decryptDir);

    void setVerifyDir(String verifyDir);
}
