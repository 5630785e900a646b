package cz.i.jcrypta;

import cz.i.jcrypta.cfg.Cfg;
import cz.i.jcrypta.cfg.ELanguage;
import cz.i.jcrypta.cfg.VerifyTimeType;
import cz.i.jcrypta.cfg.net.JCryptaNetModel;
import cz.i.jcrypta.cfg.net.NetModel;
import cz.i.jcrypta.cfg.net.NetUtils;
import cz.i.jcrypta.cfg.net.SSLUtils;
import cz.i.jcrypta.cli.CliModel;
import cz.i.jcrypta.gui.MainF;
import cz.i.jcrypta.gui.ViewD;
import cz.i.jcrypta.gui.cfg.CfgD;
import cz.i.jcrypta.gui.cfg.CfgProxyD;
import cz.i.jcrypta.gui.crypto.DecryptD;
import cz.i.jcrypta.gui.crypto.SignD;
import cz.i.jcrypta.gui.crypto.SignEncryptD;
import cz.i.jcrypta.gui.crypto.VerifyD;
import cz.i.jcrypta.gui.profile.ExportD;
import cz.i.jcrypta.gui.profile.ImportPKCS12D;
import cz.i.jcrypta.gui.profile.NewEditProfileD;
import cz.i.jcrypta.gui.profile.NewRequestD;
import cz.i.jcrypta.gui.profile.PasswordD;
import cz.i.jcrypta.gui.profile.ProfileF;
import cz.i.jcrypta.gui.recipients.NewRecipientD;
import cz.i.jcrypta.gui.recipients.RecipientsD;
import cz.i.jcrypta.pkcs7.IPKCS7;
import cz.i.jcrypta.pkcs7.PKCS7;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;
import cz.i.jcrypta.profile.ProfileManager;
import cz.i.jcrypta.recipients.Recipients;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Kontext aplikacie (singleton): konfiguracia, jazyk, doveryhodne certifikaty CA, CRL,
 * adresar prijemcov, implementacie profilov a PKCS#7, siet, vysledky operacii a okna GUI.
 * <p>
 * {@link #initialize()} sa vola po vytvoreni pracovneho adresara (Main.main, api.Context.init).
 */
public class Ctx {

    private static final Log log = LogFactory.getLog(Ctx.class);

    /** message bundle aplikacie (src/main/resources/cz/i/jcrypta/res/jcrypta*.properties) */
    private static final String RESOURCE_BUNDLE_NAME = "cz.i.jcrypta.res.jcrypta";
    /** keystore doveryhodnych certifikatov CA v instalacnom adresari */
    private static final String CACERTS_FILENAME = "cacerts";

    private static Ctx instance = null;

// konfiguracia a jazyk
    public Cfg cfg;
    public Locale locale;
    public ResourceBundle resourceBundle;

// doveryhodne certifikaty CA (cacerts v instalacnom adresari) a CRL
    public KeyStore cacertsKS;
    public CertStore cacertsCS;
    public CertStore crlStore;
    /** kontrolovat certifikaty proti CRL */
    public boolean checkCRL;
    /** pouzit aj CRL, ktorych nextUpdate uz prebehol (z cfg pred kazdou operaciou) */
    public boolean useOldCRL;
    /** k akemu casu overovat podpis (z cfg pred kazdou operaciou) */
    public VerifyTimeType verifyTimeType;
    /** pri overeni ulozit certifikat podpisovatela medzi prijemcov */
    public boolean saveSigner;

// implementacie
    public Recipients recipients;
    public IProfileManager profileManagerImpl;
    public IPKCS7 pkcs7Impl;
    public NetModel netModel;
    /** doveryhodne certifikaty pre HTTPS na server CA (nad cacertsKS) */
    public TrustManagerFactory trustManagerFactory;

// prihlaseny profil
    public IProfile profile;
    public char[] password;

// vysledky operacii
    public byte[] pkcs10;
    public byte[] pkcs12;
    public byte[] pkcs7sign;
    public byte[] pkcs7enc;
    public byte[] signedData;
    public byte[] encryptedData;
    public byte[] x509;

// spravy a stav operacii desifrovania a overenia
    public String decryptMsg;
    public String archiveMsg;
    public String decryptErrorMsgNoRecipientProfile;
    public String verifyOkMsgSignerCN;
    public String decryptProfileName;
    public char[] decryptPassword;
    /** spracovavany subor */
    public String filename;
    /** subor zadany na prikazovom riadku GUI */
    public File dataFile;

// vystupy uloh, CLI
    public ITaskOutput mainFTaskOutput;
    public ITaskOutput profileFTaskOutput;
    public CliModel cliModel;

// GUI windows
    public MainF mainF;
    public ProfileF profileF;
    public PasswordD passwordD;
    public NewEditProfileD newEditProfileD;
    public ImportPKCS12D importPKCS12D;
    public ExportD exportD;
    public NewRequestD newRequestD;
    public SignD signD;
    public SignEncryptD signEncryptD;
    public DecryptD decryptD;
    public VerifyD verifyD;
    public ViewD viewD;
    public RecipientsD recipientsD;
    public NewRecipientD newRecipientD;
    public CfgD cfgD;
    public CfgProxyD cfgProxyD;

    private Ctx() {
    }

    public static Ctx getInstance() {
        return instance;
    }

    /**
     * Vytvori kontext: nacita konfiguraciu z pracovneho adresara, jazyk, zaregistruje
     * provider IAIK, nacita cacerts z instalacneho adresara, CRL, prijemcov a inicializuje siet.
     */
    public static synchronized void initialize() throws AppException {
        // Each call builds a new context and replaces the previous one.
        Ctx ctx = new Ctx();
        instance = ctx; // uz pocas inicializacie (Cfg, Recipients, JCryptaNetModel volaju getInstance())
        try {
            ctx.init();
        } catch (AppException ex) {
            // A failed initialize() leaves getInstance() returning null instead of a half-built
            // context.
            instance = null;
            throw ex;
        }
    }

    private void init() throws AppException {
        try {
            // Configuration comes first, because setupLanguage() and loadCRLs() below read it.
            cfg = new Cfg();
            cfg.load(Main.createPropsFileAbsolutePath(), true);
        } catch (IOException ex) {
            throw new AppException("Cannot load configuration: file=" + Main.createPropsFileAbsolutePath(), ex);
        }
        log.debug(cfg);
        setupLanguage();

        // IAIK is registered only if absent, so re-running initialize() does not add it again.
        if (Security.getProvider("IAIK") == null) {
            Security.addProvider(new iaik.security.provider.IAIK());
        }

        // Trusted certificates must load before CRLs, since loadCRLs() passes cacertsCS to
        // PKIUtils.loadCRLs.
        loadCacerts();
        // CRL checking is switched on by every initialize(); reload() does not touch it.
        checkCRL = true;
        loadCRLs();

        recipients = new Recipients();
        recipients.load();

        profileManagerImpl = new ProfileManager();
        pkcs7Impl = new PKCS7();

        netModel = new JCryptaNetModel();
        try {
            NetUtils.init(netModel);
        } catch (GeneralSecurityException | IOException ex) {
            throw new AppException(ex);
        }

        // These are read last, after every step that can throw has succeeded; reload() refreshes
        // them the same way.
        useOldCRL = cfg.getUseOldCRL();
        verifyTimeType = cfg.getVerifyTimeType();
        log.info("Context initialized: locale=" + locale + ", cacerts=" + getCacertsFilename());
    }

    /**
     * Jazyk z cfg; ine jazyky nez cs a en (napr. systemovy pri "default") -&gt; en,
     * pre ktory je zakladny bundle.
     */
    private void setupLanguage() {
        ELanguage lang = cfg.getLanguage();
        // A missing language in cfg falls back to ELanguage.DEFAULT. Any result other than cs or
        // en becomes en, for example a de locale.
        Locale l = (lang == null ? ELanguage.DEFAULT : lang).getLocale();
        if (!"cs".equals(l.getLanguage()) && !"en".equals(l.getLanguage())) {
            l = ELanguage.EN.getLocale();
        }
        locale = l;
        // bez fallbacku na systemovy jazyk: en ma zobrazit zakladny (anglicky) bundle aj na ceskom systeme
        resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    private static String getCacertsFilename() {
        return Main.installDirFilename + File.separator + CACERTS_FILENAME;
    }

    private void loadCacerts() throws AppException {
        String fn = getCacertsFilename();
        try {
            // cacerts is a JKS file opened with SSLUtils.TRUSTSTORE_PSW; any read or format error
            // stops initialization.
            cacertsKS = KeyStoreUtils.loadKeyStore(fn, "JKS", SSLUtils.TRUSTSTORE_PSW.toCharArray());
            cacertsCS = PKIUtils.keyStore2CertStore(cacertsKS);
            // The HTTPS trust manager is built over the same keystore, so HTTPS trusts exactly the
            // certificates in cacerts.
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(cacertsKS);
        } catch (IOException | GeneralSecurityException ex) {
            throw new AppException("Cannot load trusted CA certificates: file=" + fn, ex);
        }
    }

    /**
     * This is package-private; reload() calls it after cfg changes so that a new CRL directory
     * takes effect.
     */
    void loadCRLs() throws AppException {
        crlStore = PKIUtils.loadCRLs(cfg.getCRLDir(), cacertsCS);
    }

    /**
     * Znovu nacita, co ovplyvni zmena nastavenia (ctx.cfg je uz zmeneny) alebo nove CRL:
     * jazyk, CRL, prijemcov, proxy a predvolby overovania.
     */
    public synchronized void reload() throws AppException {
        // Steps run in order and are not rolled back. If a later one throws, the language, CRLs
        // and recipients already loaded stay in effect.
        setupLanguage();
        loadCRLs();
        recipients.load();
        try {
            NetUtils.setup(netModel);
        } catch (GeneralSecurityException | IOException | NumberFormatException ex) {
            throw new AppException(ex);
        }
        useOldCRL = cfg.getUseOldCRL();
        verifyTimeType = cfg.getVerifyTimeType();
        log.info("Context reloaded.");
    }

    /**
     * Pri ukonceni: zabudne prihlaseny profil a hesla.
     */
    public synchronized void cleanup() throws AppException {
        // The characters are overwritten before the arrays are dropped, so any other holder of the
        // same array also sees only zeros.
        if (password != null) {
            Arrays.fill(password, '\0');
        }
        if (decryptPassword != null) {
            Arrays.fill(decryptPassword, '\0');
        }
        password = null;
        decryptPassword = null;
        profile = null;
        decryptProfileName = null;
        log.info("Context cleaned up.");
    }

    /**
     * @return meno suboru (bez adresara) pre novu ziadost PKCS#10: profil a cas, pripona .req
     */
    public static String createPkcs10DefaultFilename() {
        Ctx ctx = getInstance();
        // This works without a context or login by falling back to the name request. The result
        // looks like request_yyyyMMdd_HHmmss.req, with a profile name inserted as it is.
        String name = (ctx != null && ctx.profile != null) ? ctx.profile.getName() : "request";
        return String.format("%s_%s.req", name, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
    }

    /**
     * @return true, ak je jazyk aplikacie cestina
     */
    public boolean isLocaleCZ() {
        // This is false until setupLanguage() has set the locale.
        return locale != null && "cs".equals(locale.getLanguage());
    }
}
