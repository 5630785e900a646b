/*
 * Holds the application's whole configuration in memory and saves it to and restores it from a
 * UTF-8 properties file. It serves as both the general settings and the proxy settings, so one
 * object answers both interfaces and getProxyConfig hands back itself. The constructor and load
 * both start from setDefaultConfiguration; load then overrides only the keys present in the file.
 * The list of CRL download URLs is never written to the file: it comes from the built-in default
 * or from the bundled "/crls" resource after a successful load.
 */
package cz.i.jcrypta.cfg;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Konfigurace.
 * 
 */
public class Cfg implements IMutableConfig, IMutableProxyConfig {

    /**
     * The public and private constants are the property keys used in the file; the private ones
     * are referenced only inside this class.
     */
    public static final String CRL_DIR_KEY = "crlDir";
    public static final String REQ_DIR_KEY = "reqDir";
    public static final String WORK_DIR_KEY = "workDir";
    public static final String PROFILE_DIR_KEY = "profileDir";
    public static final String RECIPIENT_DIR_KEY = "recipientDir";
    public static final String TMP_DIR_KEY = "tmpDir";
    public static final String CERTIFICATE_DOWNLOAD_URL_KEY = "certificateDownloadUrl";
    private static final String LANGUAGE = "language";
    private static final String CA_DOWNLOAD_URL = "caDownloadURL";
    private static final String CIPHER_ALGORITHM = "cipherAlgorithm";
    private static final String USE_OLD_CRL = "useOldCRL";
    private static final String VERIFY_TIME_TYPE = "verifyTimeType";
    private static final String SEND_RENEW_URL = "sendRenewURL";
    private static final String SEND_REQ_URL = "sendReqURL";
    private static final String USE_PROXY = "useProxy";
    private static final String PROXY_SERVER = "proxyServer";
    private static final String PROXY_PORT = "proxyPort";
    private static final String USE_AUTH_PROXY = "useAuthProxy";
    private static final String PROXY_USER = "proxyUser";
    private static final String PROXY_PASSWORD = "proxyPassword";
    public static final String DECRYPT_DIR_KEY = "decryptDir";
    public static final String VERIFY_DIR_KEY = "verifyDir";

    /** Jazyk. */
    private ELanguage language;
    /** URL pro stahování CA. */
    private String caDownloadURL;
    /**
     * Never read from or written to the properties file; it is filled by setDefaultConfiguration
     * or loadCrlDownloadUrls.
     */
    private List<String> crlDownloadURLs;
    /** Adresář s CRL. */
    private String crlDir;
    /** Adresář s PKCS#10. */
    private String reqDir;
    private ECipherAlgorithm cipherAlgorithm;
    private VerifyTimeType verifyTimeType;
    private boolean useOldCRL;
    /** Pracovní adresář. */
    private String workDir;
    private String sendRenewURL;
    /** Adresář s profily soukromých klíčů. */
    private String profileDir;
    /** Adresář s certy příjemců. */
    private String recipientDir;
    private String sendReqURL;
    /** Adresář pro dočasné soubory. */
    private String tmpDir;
    /** URL pro stahování vlastního certu. */
    private String certificateDownloadUrl;
    /** Použít proxy? */
    private boolean useProxy;
    /** proxy server. */
    private String proxyServer;
    /** proxy port. */
    private String proxyPort;
    /** autentizované proxy? */
    private boolean useAuthProxy;
    /** proxy user. */
    private String proxyUser;
    /** proxy user password. */
    private char[] proxyPassword;
    /**
     * Both default to an empty string, not null, so store can write them.
     */
    private String decryptDir;
    private String verifyDir;

    /**
     * Fills every field with defaults, so a fresh object can be stored right away without calling
     * load.
     */
    public Cfg()
            throws IOException, AppException {
        setDefaultConfiguration();
    }

    /**
     * When the file exists, every key missing from it falls back to its default, not to the value
     * held before the call. Example: a file with only "useProxy=TRUE" gives useProxy true, every
     * other field at its default, and CRL URLs taken from the "/crls" resource.
     */
    @Override
    public void load(final String fn, boolean create)
            throws UnsupportedEncodingException, IOException {
        try {
            final Properties cfg = new Properties();
            try (InputStream in = new FileInputStream(fn)) {
                // The reader decodes UTF-8 explicitly, so this never relies on the ISO-8859-1
                // default of Properties.load(InputStream).
                cfg.load(new BufferedReader(new InputStreamReader(in, "utf-8")));
            }
            // Reset happens only after the file has been read. If the file can't be opened, the
            // current values are still intact when the catch block decides what to do.
            setDefaultConfiguration();
            String v;
            v = cfg.getProperty(CA_DOWNLOAD_URL);
            if (v != null) {
                setCADownloadURL(v);
            }
            // crlDownloadURL z properties ignoruju
            loadCrlDownloadUrls();
            v = cfg.getProperty(CRL_DIR_KEY);
            if (v != null) {
                setCRLDir(v);
            }
            v = cfg.getProperty(REQ_DIR_KEY);
            if (v != null) {
                setReqDir(v);
            }
            v = cfg.getProperty(LANGUAGE);
            if (v != null) {
                // getByName returns null for an unknown name, and that null is stored here as it
                // is; the same holds for the two enum keys below.
                language = ELanguage.getByName(v);
            }
            v = cfg.getProperty(CIPHER_ALGORITHM);
            if (v != null) {
                cipherAlgorithm = ECipherAlgorithm.getByName(v);
            }
            v = cfg.getProperty(VERIFY_TIME_TYPE);
            if (v != null) {
                verifyTimeType = VerifyTimeType.getByName(v);
            }
            v = cfg.getProperty(USE_OLD_CRL);
            if (v != null) {
                // parseBoolean gives true only for "true" in any letter case; any other text gives
                // false.
                useOldCRL = Boolean.parseBoolean(v);
            }
            v = cfg.getProperty(WORK_DIR_KEY);
            if (v != null) {
                setWorkDir(v);
            }
            v = cfg.getProperty(SEND_RENEW_URL);
            if (v != null) {
                setSendRenewURL(v);
            }
            v = cfg.getProperty(PROFILE_DIR_KEY);
            if (v != null) {
                setProfileDir(v);
            }
            v = cfg.getProperty(RECIPIENT_DIR_KEY);
            if (v != null) {
                setRecipientDir(v);
            }
            v = cfg.getProperty(SEND_REQ_URL);
            if (v != null) {
                setSendReqURL(v);
            }
            v = cfg.getProperty(TMP_DIR_KEY);
            if (v != null) {
                setTmpDir(v);
            }
            v = cfg.getProperty(CERTIFICATE_DOWNLOAD_URL_KEY);
            if (v != null) {
                // These direct assignments skip the setters, so unlike the other keys these values
                // are not passed through StringUtils.ridOfWhitespaces.
                certificateDownloadUrl = v;
            }
            v = cfg.getProperty(USE_PROXY);
            if (v != null) {
                useProxy = Boolean.parseBoolean(v);
            }
            v = cfg.getProperty(PROXY_SERVER);
            if (v != null) {
                proxyServer = v;
            }
            v = cfg.getProperty(PROXY_PORT);
            if (v != null) {
                proxyPort = v;
            }
            v = cfg.getProperty(USE_AUTH_PROXY);
            if (v != null) {
                useAuthProxy = Boolean.parseBoolean(v);
            }
            v = cfg.getProperty(PROXY_USER);
            if (v != null) {
                proxyUser = v;
            }
            v = cfg.getProperty(PROXY_PASSWORD);
            if (v != null) {
                // The password is taken exactly as written in the file, with no normalization.
                proxyPassword = v.toCharArray();
            }
            v = cfg.getProperty(DECRYPT_DIR_KEY);
            if (v != null) {
                setDecryptDir(v);
            }
            v = cfg.getProperty(VERIFY_DIR_KEY);
            if (v != null) {
                setVerifyDir(v);
            }
        } catch (final FileNotFoundException e) {
            if (!create) {
                throw e;
            } else {
                // On this path the CRL list stays the single built-in default, because
                // loadCrlDownloadUrls is not reached.
                setDefaultConfiguration();
                store(fn);
            }
        }
    }

    /**
     * Reads one URL per line from the classpath resource "/crls", trimming each line and skipping
     * blank ones. A HashSet collects them, so duplicates collapse to one and the order of the
     * resource is not kept. The reader uses the platform default charset.
     */
    private void loadCrlDownloadUrls() throws IOException {
        Set<String> crlDownloadUrls = new HashSet<String>();
        InputStream crlsIs = Cfg.class.getResourceAsStream("/crls");
        if (crlsIs == null) {
            throw new RuntimeException("No 'crls' inside jar.");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(crlsIs));
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            String trimmedLine = line.trim();
            if ("".equals(trimmedLine)) {
                continue;
            }
            crlDownloadUrls.add(trimmedLine);
        }
        reader.close();
        // The result is a fixed-size list: changing an element works, but adding or removing one
        // throws UnsupportedOperationException.
        crlDownloadURLs = Arrays.asList(crlDownloadUrls.toArray(new String[crlDownloadUrls.size()]));
    }

    /**
     * Writes every field except the CRL URL list, overwriting the file. Properties rejects null
     * values, so every String and enum field must be non-null; the defaults and the setters fed
     * with non-null input meet that.
     */
    @Override
    public void store(final String fn) throws IOException {
        final Properties cfg = new Properties();
        cfg.setProperty(CA_DOWNLOAD_URL, caDownloadURL);
        cfg.setProperty(CRL_DIR_KEY, crlDir);
        cfg.setProperty(REQ_DIR_KEY, reqDir);
        cfg.setProperty(LANGUAGE, language.getName());
        cfg.setProperty(CIPHER_ALGORITHM, cipherAlgorithm.getName());
        cfg.setProperty(VERIFY_TIME_TYPE, verifyTimeType.getName());
        cfg.setProperty(USE_OLD_CRL, String.valueOf(useOldCRL));
        cfg.setProperty(WORK_DIR_KEY, workDir);
        cfg.setProperty(SEND_RENEW_URL, sendRenewURL);
        cfg.setProperty(PROFILE_DIR_KEY, profileDir);
        cfg.setProperty(RECIPIENT_DIR_KEY, recipientDir);
        cfg.setProperty(SEND_REQ_URL, sendReqURL);
        cfg.setProperty(TMP_DIR_KEY, tmpDir);
        cfg.setProperty(CERTIFICATE_DOWNLOAD_URL_KEY, certificateDownloadUrl);
        cfg.setProperty(USE_PROXY, String.valueOf(useProxy));
        cfg.setProperty(USE_AUTH_PROXY, String.valueOf(useAuthProxy));
        cfg.setProperty(PROXY_SERVER, proxyServer);
        cfg.setProperty(PROXY_PORT, proxyPort);
        cfg.setProperty(PROXY_USER, proxyUser);
        // String.valueOf on a char array builds a String from its characters; it does not give the
        // array's identity text.
        cfg.setProperty(PROXY_PASSWORD, String.valueOf(proxyPassword));
        cfg.setProperty(DECRYPT_DIR_KEY, decryptDir);
        cfg.setProperty(VERIFY_DIR_KEY, verifyDir);
        try (OutputStream out = new FileOutputStream(fn)) {
            cfg.store(out, "Konfigurace aplikace"); // ASCII with escapes: Main reads this file as ISO-8859-1, load() as UTF-8
        }
    }

    /**
     * Nastaví výchozí konfiguraci. Metoda je volána třeba v konstruktoru Cfg
     * či při čtení z properties.
     */
    private void setDefaultConfiguration()
            throws IOException {
        setLanguage(ELanguage.DEFAULT);
        setCADownloadURL("http://www2.postsignum.cz/icz_szng_pcu/vss");
        // A single built-in CRL URL stays in place until loadCrlDownloadUrls replaces the list.
        crlDownloadURLs = Arrays.asList(new String[] {
            "http://www.postsignum.cz/crl/pspublicca2.crl"
        });
        setCipherAlgorithm(ECipherAlgorithm.AES256_CBC);
        setVerifyTimeType(VerifyTimeType.CURRENT_TIME);
        setUseOldCRL(false);
        setCRLDir(Main.getAbsolutePathInDataDir(Main.CRL_DIR));
        setReqDir(Main.getAbsolutePathInDataDir(Main.REQ_DIR));
        setWorkDir(Main.getAbsolutePathInDataDir(Main.WORK_DIR));
        setSendRenewURL("http://www.postsignum.cz/zcu/pkcs10/upload_crypta.php");
        setProfileDir(Main.getAbsolutePathInDataDir(Main.PROFILE_DIR));
        setRecipientDir(Main.getAbsolutePathInDataDir(Main.RECIPIENT_DIR));
        setSendReqURL("http://www.postsignum.cz/zcu/pkcs10/upload_crypta.php");
        setTmpDir(Main.getAbsolutePathInDataDir(Main.TMP_DIR));
        setCertificateDownloadUrl("https://www.postsignum.cz/zcu/crypta2/");
        setUseProxy(false);
        setProxyServer("");
        setProxyPort("");
        setUseAuthProxy(false);
        setProxyUser("");
        setProxyPassword("".toCharArray());
        setDecryptDir("");
        setVerifyDir("");
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Cfg:");
        sb.append("\n");
        sb.append("language = ");
        sb.append(language);
        sb.append("\n");
        sb.append("caDownloadURL = ");
        sb.append(caDownloadURL);
        sb.append("\n");
        sb.append("crlDownloadURL = ");
        sb.append(crlDownloadURLs);
        sb.append("\n");
        sb.append("crlDir = ");
        sb.append(crlDir);
        sb.append("\n");
        sb.append("reqDir = ");
        sb.append(reqDir);
        sb.append("\n");
        sb.append("cipherAlgorithm = ");
        sb.append(cipherAlgorithm);
        sb.append("\n");
        sb.append("verifyTimeType = ");
        sb.append(verifyTimeType);
        sb.append("\n");
        sb.append("useOldCRL = ");
        sb.append(useOldCRL);
        sb.append("\n");
        sb.append("workDir = ");
        sb.append(workDir);
        sb.append("\n");
        sb.append("sendRenewURL = ");
        sb.append(sendRenewURL);
        sb.append("\n");
        sb.append("profileDir = ");
        sb.append(profileDir);
        sb.append("\n");
        sb.append("recipientDir = ");
        sb.append(recipientDir);
        sb.append("\n");
        sb.append("sendReqURL = ");
        sb.append(sendReqURL);
        sb.append("\n");
        sb.append("tmpDir = ");
        sb.append(tmpDir);
        sb.append("\n");
        sb.append("useProxy = ");
        sb.append(useProxy);
        sb.append("\n");
        sb.append("proxyServer = ");
        sb.append(proxyServer);
        sb.append("\n");
        sb.append("proxyPort = ");
        sb.append(proxyPort);
        sb.append("\n");
        sb.append("useAuthProxy = ");
        sb.append(useAuthProxy);
        sb.append("\n");
        sb.append("proxyUser = ");
        sb.append(proxyUser);
        sb.append("\n");
        sb.append("proxyPassword = ");
        sb.append(proxyPassword);
        sb.append("\n");
        sb.append("decryptDir = ");
        sb.append(decryptDir);
        sb.append("\n");
        sb.append("verifyDir = ");
        sb.append(verifyDir);
        return sb.toString();
    }

    @Override
    public String getCADownloadURL() {
        return caDownloadURL;
    }

    /**
     * Returns the internal list itself, so a caller who changes an element changes the
     * configuration.
     */
    @Override
    public List<String> getCRLDownloadURLs() {
        return crlDownloadURLs;
    }

    @Override
    public ECipherAlgorithm getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    @Override
    public String getCRLDir() {
        return crlDir;
    }

    @Override
    public String getReqDir() {
        return reqDir;
    }

    @Override
    public String getWorkDir() {
        return workDir;
    }

    @Override
    public String getSendRenewURL() {
        return sendRenewURL;
    }

    @Override
    public String getProfileDir() {
        return profileDir;
    }

    /**
     * The proxy view is this same object, so later proxy setter calls show through any reference
     * handed out here.
     */
    @Override
    public IProxyConfig getProxyConfig() {
        return this;
    }

    @Override
    public char[] getProxyPassword() {
        return proxyPassword;
    }

    @Override
    public String getProxyPort() {
        return proxyPort;
    }

    @Override
    public String getProxyServer() {
        return proxyServer;
    }

    @Override
    public String getProxyUser() {
        return proxyUser;
    }

    @Override
    public String getRecipientDir() {
        return recipientDir;
    }

    @Override
    public String getSendReqURL() {
        return sendReqURL;
    }

    @Override
    public String getTmpDir() {
        return tmpDir;
    }

    @Override
    public String getCertificateDownloadUrl() {
        return certificateDownloadUrl;
    }

    @Override
    public boolean isUseAuthProxy() {
        return useAuthProxy;
    }

    @Override
    public boolean isUseProxy() {
        return useProxy;
    }

    @Override
    public String getDecryptDir() {
        return decryptDir;
    }

    @Override
    public String getVerifyDir() {
        return verifyDir;
    }

    @Override
    public boolean getUseOldCRL() {
        return useOldCRL;
    }

    @Override
    public VerifyTimeType getVerifyTimeType() {
        return verifyTimeType;
    }

    @Override
    public ELanguage getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(final ELanguage language) {
        this.language = language;
    }

    @Override
    public void setCADownloadURL(final String caDownloadURL) {
        this.caDownloadURL = StringUtils.ridOfWhitespaces(caDownloadURL);
    }

    @Override
    public void setCipherAlgorithm(final ECipherAlgorithm cipherAlgorithm) {
        this.cipherAlgorithm = cipherAlgorithm;
    }

    @Override
    public void setCRLDir(final String crlDir) {
        this.crlDir = StringUtils.ridOfWhitespaces(crlDir);
    }

    @Override
    public void setReqDir(final String reqDir) {
        this.reqDir = StringUtils.ridOfWhitespaces(reqDir);
    }

    @Override
    public void setWorkDir(String workDir) {
        this.workDir = StringUtils.ridOfWhitespaces(workDir);
    }

    @Override
    public void setSendRenewURL(String sendRenewURL) {
        this.sendRenewURL = StringUtils.ridOfWhitespaces(sendRenewURL);
    }

    @Override
    public void setProfileDir(String profileDir) {
        this.profileDir = StringUtils.ridOfWhitespaces(profileDir);
    }

    @Override
    public void setRecipientDir(String recipientDir) {
        this.recipientDir = StringUtils.ridOfWhitespaces(recipientDir);
    }

    @Override
    public void setSendReqURL(String sendReqURL) {
        this.sendReqURL = StringUtils.ridOfWhitespaces(sendReqURL);
    }

    @Override
    public void setTmpDir(String tmpDir) {
        this.tmpDir = StringUtils.ridOfWhitespaces(tmpDir);
    }

    @Override
    public void setCertificateDownloadUrl(String certificateDownloadUrl) {
        this.certificateDownloadUrl = StringUtils.ridOfWhitespaces(certificateDownloadUrl);
    }

    /**
     * Copies all six proxy values from another source. The password array is stored as returned
     * and not copied here; strings skip the whitespace normalization the single setters apply.
     */
    @Override
    public void setProxyConfig(IProxyConfig proxyConfig) {
        useProxy = proxyConfig.isUseProxy();
        proxyServer = proxyConfig.getProxyServer();
        proxyPort = proxyConfig.getProxyPort();
        useAuthProxy = proxyConfig.isUseAuthProxy();
        proxyUser = proxyConfig.getProxyUser();
        proxyPassword = proxyConfig.getProxyPassword();
    }

    @Override
    public void setProxyPassword(char[] proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    @Override
    public void setProxyPort(String proxyPort) {
        this.proxyPort = StringUtils.ridOfWhitespaces(proxyPort);
    }

    @Override
    public void setProxyServer(final String proxyServer) {
        this.proxyServer = StringUtils.ridOfWhitespaces(proxyServer);
    }

    @Override
    public void setProxyUser(String proxyUser) {
        this.proxyUser = StringUtils.ridOfWhitespaces(proxyUser);
    }

    @Override
    public void setUseAuthProxy(boolean useAuthProxy) {
        this.useAuthProxy = useAuthProxy;
    }

    @Override
    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    @Override
    public void setDecryptDir(String dir) {
        decryptDir = StringUtils.ridOfWhitespaces(dir);
    }

    @Override
    public void setVerifyDir(String dir) {
        verifyDir = StringUtils.ridOfWhitespaces(dir);
    }

    @Override
    public void setUseOldCRL(boolean useOldCRL) {
        this.useOldCRL = useOldCRL;
    }

    @Override
    public void setVerifyTimeType(VerifyTimeType verifyTimeType) {
        this.verifyTimeType = verifyTimeType;
    }

    /**
     * Manual check: it prints and stores the defaults, then loads a second file with create set to
     * true, which writes the defaults if the file is missing. The last load uses create false and
     * throws FileNotFoundException if that file is still missing.
     */
    public static void main(final String[] args)
            throws Exception {
        final String fn1 = "c:/tmp/a1.properties";
        final String fn2 = "c:/tmp/a2.properties";
        Cfg cfg = new Cfg();
        System.out.println(cfg);
        cfg.store(fn1);
        System.out.println("-----------------------------------------------");
        Cfg cfg2 = new Cfg();
        cfg2.load(fn2, true);
        System.out.println(cfg2);
        System.out.println("-----------------------------------------------");
        Cfg cfg3 = new Cfg();
        cfg3.load(fn2, false);
        System.out.println(cfg3);
    }
}
