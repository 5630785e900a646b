/*
 * Main starts the application: it finds the install dir and the work dir, configures log4j, makes
 * sure jcrypta.properties and its data directories exist under the work dir, initializes the
 * shared Ctx, prunes the CRL directory and then hands control to the GUI or the CLI. The static
 * fields installDirFilename and workDirFilename are shared state, filled in that order and read by
 * every path helper. The order is required: log stays null until logging is configured, and init
 * must run before anything calls Ctx.getInstance(). init and cleanup share the cleaned flag, so
 * each runs at most once per cycle.
 */
package cz.i.jcrypta;

import cz.i.jcrypta.cfg.VerifyTimeType;
import cz.i.jcrypta.cli.CLI;
import cz.i.jcrypta.cli.CliUtils;
import cz.i.jcrypta.gui.GUI;
import cz.i.jcrypta.pkcs10.IPKCS10;
import cz.i.jcrypta.pkcs10.PKCS10;
import cz.i.jcrypta.pkcs7.IPKCS7;
import cz.i.jcrypta.pkcs7.PKCS7;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;
import cz.i.jcrypta.profile.ReqKeylen;
import cz.i.jcrypta.profile.SenderState;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class Main
{
    /**
     * Used only when neither the system property nor workdir.properties names a work dir; it is
     * then created in the user's home directory.
     */
    private static final String DEFAULT_WORK_DIR = "CryptaV2";
// konstanty
    public static final String CRL_DIR = "crls";
    public static final String REQ_DIR = "reqs";
    public static final String WORK_DIR = "work";
    public static final String PROFILE_DIR = "keys";
    public static final String RECIPIENT_DIR = "certs";
    public static final String TMP_DIR = "temp";
    /**
     * Resolved through getAbsolutePathInDataDir, so the verify output dir becomes
     * <workDir>/_data/1.
     */
    public static final String VERIFY_DIR = "1";
    /**
     * Aliases TMP_DIR, so by default decryptDir and tmpDir in jcrypta.properties point to the same
     * <workDir>/_data/temp path.
     */
    public static final String DECRYPT_DIR = TMP_DIR;
    public static final String TEST_DIR = "_test";

    /**
     * Stays null until main has run PropertyConfigurator.configure, so no method that logs may run
     * before that point in main.
     */
    private static Log log = null;

// navratovy kod vraceny do shellu
    public static final int RET_OK = 0;
    public static final int RET_ERROR = 1;

// adresar, kde je nainstalovana aplikacia: knižnice, ...
    public static String installDirFilename = null;
// pracovny adresar: properties, kľuče, požiadavky, CRL
    public static String workDirFilename = null;

    /**
     * Both init and cleanup read and write this flag under the Main.class lock, which makes
     * repeated calls no-ops.
     */
    private static boolean cleaned = true; // true: neinicializovane alebo uz upratane


    /**
     * Ctx.initialize runs before the flag is cleared, so if it throws, cleaned stays true and a
     * later init call will try again.
     */
    private static synchronized void init()
    throws AppException
    {
        if (! cleaned) {
        // uz inicializovane
            return;
        }
        log.info("Init...");
        // Must come after the data directories and jcrypta.properties are prepared in main.
        Ctx.initialize();
        cleaned = false;
    } // init


    /**
     * Public so that other code, such as the GUI, can release Ctx; the flag makes a second call
     * from main harmless.
     */
    public static synchronized void cleanup()
    throws AppException
    {
        if (cleaned) {
        // zbytocne, uz je zavolany.
           return;
        }
        log.info("Cleanup...");
        // The flag is set only after Ctx cleanup succeeds, so a failed cleanup can be retried.
        Ctx.getInstance().cleanup();
        cleaned = true;
    } // cleanup



    /**
     * Static synchronized, so it shares the Main.class monitor with init and cleanup and waits
     * until a running init or cleanup has finished before it ends the JVM.
     */
    private static synchronized void exit(int code)
    {
        System.exit(code);
    }




    /**
     * Sets installDirFilename to a canonical path. The -Djcrypta.root property wins; otherwise the
     * directory that holds the running jar is used, for example /opt/app for /opt/app/jcrypta.jar.
     */
    public static void getInstallDirFilename()
    throws AppException, URISyntaxException, IOException
    {
        installDirFilename = System.getProperty("jcrypta.root");
        if (installDirFilename == null) {
            // Any URISyntaxException from the code source location reaches main and ends startup.
            installDirFilename = getJarFileAbsolutePathDir();
        }

        File installDir = new File(installDirFilename);
        if ( ! installDir.exists()) {
            throw new AppException(String.format("Install dir '%s' does not exist.", installDirFilename));
        }
        // The canonical form resolves symlinks and ".." parts, which lets main compare the install
        // dir with the work dir as plain strings.
        installDirFilename = installDir.getCanonicalPath();
    } // getInstallDirFilename



    private static String getJarFileAbsolutePathDir()
    throws URISyntaxException
    {
        // The code source location is the jar or classes directory that Main was loaded from.
        URL url = Main.class.getProtectionDomain().getCodeSource().getLocation();
        File jarFile = new File(url.toURI());

        assert jarFile.isFile();
        // Returns the directory that contains the code source, not the code source itself.
        return jarFile.getParent();
    }






    /**
     * Must run after getInstallDirFilename, because the second lookup reads workdir.properties
     * from installDirFilename.
     */
    public static void getWorkDirFilenameAndCreateIfNotExists()
    throws FileNotFoundException, IOException, AppException
    {
        // Lookup order is this property, then the workDir key of <installDir>/workdir.properties,
        // then <user.home>/CryptaV2; the first non-null value wins.
        workDirFilename = System.getProperty("jcrypta.workDir"); // system property (arg -D ku jave)
        if (workDirFilename == null) {
            // A missing workdir.properties is not an error; the code then falls through to the
            // home-directory default.
            File workDirPropsFile = new File(installDirFilename, "workdir.properties");
            if (workDirPropsFile.exists())
            {
                Properties props = new Properties();
                loadPropsFromFile(props, workDirPropsFile);
                // The workDir key can be absent, in which case the value stays null and the
                // default below applies.
                workDirFilename = props.getProperty("workDir");
            }
        }
        if (workDirFilename == null) {
            workDirFilename = (System.getProperty("user.home") + File.separator + DEFAULT_WORK_DIR);
        }

        File workDir = new File(workDirFilename);
        // A plain file at the chosen path is rejected rather than replaced.
        if (workDir.exists() && ! workDir.isDirectory()) {
            throw new AppException(String.format("'%s' must be a dir.", workDirFilename));
        }
        if ( ! workDir.exists()) {
            // mkdir creates only the last level, so the parent of the work dir must already exist,
            // or the AppException is thrown.
            boolean r = workDir.mkdir();
            if ( ! r) {
                throw new AppException(String.format("Cannot create working dir '%s'", workDirFilename));
            }
        }
        // The canonical path is what every later path helper concatenates with, and what main
        // compares with installDirFilename.
        workDirFilename = workDir.getCanonicalPath();

        // Changes the JVM's user.dir property; later code that reads this property sees the work
        // dir.
        System.setProperty("user.dir", workDirFilename); // pracovny adresar ako aktualny adresar
        // Written back so that code reading the property later gets the resolved canonical path,
        // not the raw argument or a null.
        System.setProperty("jcrypta.workDir", workDirFilename); // ulozit vysledny pracovny adresar
    } // getWorkDirFilenameAndCreateIfNotExists()




    /**
     * Properties.load adds the file's entries to props and replaces values of keys that are
     * already present, so callers pass a fresh Properties when they need only the file's content.
     */
    public static void loadPropsFromFile(Properties props, File file)
    throws IOException
    {
        InputStream propsIs = new FileInputStream(file);
        props.load(propsIs);
        propsIs.close();
    }





    /**
     * For example, with work dir /home/u/CryptaV2 and "crls" on a Unix file system, this gives
     * /home/u/CryptaV2/_data/crls. The directory is not created here.
     */
    public static String getAbsolutePathInDataDir(String dirname)
    {
        return (workDirFilename + File.separator + "_data" + File.separator + dirname);
    }



    // nacita vsetky CRL, zmaze:
    //  - CRL, ktore nenacitaju
    //  - CRL, ktore od toho istého CA sú platne, ale tie za nima su novsie
    private static void deleteUselessCrls()
    throws CertificateException, NoSuchProviderException, IOException, AppException
    {
        // The CRL dir comes from the loaded configuration, so this needs init to have run first.
        File crlsDir = new File(Ctx.getInstance().cfg.getCRLDir());
        CertificateFactory certificateFactory = PKIUtils.getCertificateFactory();
        // Receives every CRL that parses, keyed by its issuer principal.
        NewestCrlByIssuer newestCrlByIssuer = new NewestCrlByIssuer();
        // Every entry is opened as a file, whether or not it looks like a CRL.
        for (File file : crlsDir.listFiles()) // for all files in crlsDir
        {
            InputStream in = null;
            X509CRL crl;
            try
            {
                in = new BufferedInputStream(new FileInputStream(file));
                // generateCRL reads a single CRL from the stream; a file that does not parse
                // raises CRLException.
                crl = (X509CRL)certificateFactory.generateCRL(in);
            }
            catch (CRLException e)
            {
                // validne CRL nenacital -> zmazat ho
                log.warn( String.format("Invalid CRL file %s -> deleting.", file.getAbsolutePath()) );
                // The finally block still runs after continue and closes the stream a second time.
                in.close();
                boolean r = file.delete();
                if ( ! r) {
                    throw new AppException(String.format("Cannot delete %s .", file.getAbsolutePath()));
                }
                // A CRL file that cannot be parsed is never passed to newestCrlByIssuer.
                continue; // next file
            }
            finally
            {
                if (in != null) in.close();
            }

            // The absolute path goes along with the CRL, so whatever newestCrlByIssuer decides
            // about a file can be applied to that file on disk.
            newestCrlByIssuer.putNewerDeleteOlder(crl.getIssuerX500Principal(), crl, file.getAbsolutePath());
        } // for all files in crlsDir
    } // deleteUselessCrls()






// vrati existujuci alebo vytvoreny a aj nacitany jcrypta.properties
    private static Properties createPropsFileIfNotExistsOrLoad()
    throws FileNotFoundException, IOException, AppException
    {
        // The path comes from workDirFilename, so this runs only after the work dir is known.
        File propsFile = new File(createPropsFileAbsolutePath());
        Properties result = new Properties();
        // An existing file is loaded as it is, and missing directory keys are not filled in here;
        // createDataDirIfNeeded then throws on any key that is absent.
        if (propsFile.exists())
        {
            loadPropsFromFile(result, propsFile);
        }
        else // jcrypta.properties v pracovnom adresari este nie je
        {
            // On first run in a new work dir, the install dir's jcrypta.properties is the template
            // and must exist.
            File propsFileInInstallDir = getPropsFileInInstallDirOrThrow();

            loadPropsFromFile(result, propsFileInInstallDir); // nacitam situaciu z install dir
        // korigujem
            result.setProperty("crlDir", getAbsolutePathInDataDir(CRL_DIR)); // absolutny adresar
            result.setProperty("reqDir", getAbsolutePathInDataDir(REQ_DIR));
            result.setProperty("workDir", getAbsolutePathInDataDir(WORK_DIR));
            result.setProperty("profileDir", getAbsolutePathInDataDir(PROFILE_DIR));
            result.setProperty("recipientDir", getAbsolutePathInDataDir(RECIPIENT_DIR));
            result.setProperty("tmpDir", getAbsolutePathInDataDir(TMP_DIR));
            // decryptDir gets the same path as tmpDir, because DECRYPT_DIR equals TMP_DIR.
            result.setProperty("decryptDir", getAbsolutePathInDataDir(DECRYPT_DIR));
            result.setProperty("verifyDir", getAbsolutePathInDataDir(VERIFY_DIR));
        // ulozim
            try (OutputStream propsOs = new FileOutputStream(propsFile)) {
                // Writing the file makes later starts take the existing-file branch above.
                result.store(propsOs, null);
            }
        }
        return result;
    }



// nacita existujuci jcrypta.properties v pracovnom adresari, doplni adresare ak nebolo a nacita to
    private static Properties completePropsFileIfNeededAndLoad()
    throws FileNotFoundException, IOException, AppException
    {
        // Used when the install dir is the work dir, so this file is the install dir's own
        // jcrypta.properties. If it is missing, FileInputStream throws FileNotFoundException.
        File propsFile = new File(createPropsFileAbsolutePath());
        Properties result = new Properties();

        // Values already present, relative or absolute, are kept; only missing directory keys get
        // defaults.
        loadPropsFromFile(result, propsFile); // nacitam situaciu z existujuceho propsFile

        // Each of the eight directory keys gets the same default that
        // createPropsFileIfNotExistsOrLoad would write, but only if it is absent.
        if ( result.getProperty("crlDir") == null)
        {
            result.setProperty("crlDir", getAbsolutePathInDataDir(CRL_DIR)); // absolutny adresar
        }
        if ( result.getProperty("reqDir") == null)
        {
            result.setProperty("reqDir", getAbsolutePathInDataDir(REQ_DIR));
        }
        if ( result.getProperty("workDir") == null)
        {
            result.setProperty("workDir", getAbsolutePathInDataDir(WORK_DIR));
        }
        if ( result.getProperty("profileDir") == null)
        {
            result.setProperty("profileDir", getAbsolutePathInDataDir(PROFILE_DIR));
        }
        if ( result.getProperty("recipientDir") == null)
        {
            result.setProperty("recipientDir", getAbsolutePathInDataDir(RECIPIENT_DIR));
        }
        if ( result.getProperty("tmpDir") == null)
        {
            result.setProperty("tmpDir", getAbsolutePathInDataDir(TMP_DIR));
        }
        if ( result.getProperty("decryptDir") == null)
        {
            result.setProperty("decryptDir", getAbsolutePathInDataDir(DECRYPT_DIR));
        }
        if ( result.getProperty("verifyDir") == null)
        {
            result.setProperty("verifyDir", getAbsolutePathInDataDir(VERIFY_DIR));
        }

        // The file is always rewritten, even when no key was added. Properties.store writes only
        // key and value pairs, so comments and key order in the original file are not preserved.
        try (OutputStream propsOs = new FileOutputStream(propsFile)) {
            result.store(propsOs, null);
        }
        return result;
    } // completePropsFileIfNeededAndLoad






// vytvori plnú absolutnu cestu k jcrypta.properties v working dir
    public static String createPropsFileAbsolutePath()
    {
        // For example, /home/u/CryptaV2 gives /home/u/CryptaV2/jcrypta.properties.
        return (workDirFilename + File.separator + "jcrypta.properties");
    }




    // ak je nastavenie vypocitane do props, ale dir neexistuje -> vytvori ho
    //! nop, ak adresar uz existuje.
    //@returns false: adresar uz existoval, true: adresar sme vytvorili
    private static boolean createDataDirIfNeeded(Properties props, String dirnameKey)
    throws AppException
    {
        // A missing key is an error that names the work dir's properties file, even when props
        // came from the install dir template.
        String dirname = props.getProperty(dirnameKey);
        if (dirname == null) {
            throw new AppException( String.format("No '%s' in configuration file '%s' .", dirnameKey, createPropsFileAbsolutePath()) );
        }

        File dirFile = new File(dirname);
        // An existing directory returns false, so callers copy template files only into
        // directories that were just created and never overwrite existing data.
        if (dirFile.exists() && dirFile.isDirectory()) {
            return false;
        }
        if (dirFile.exists() && ! dirFile.isDirectory()) {
            throw new AppException( String.format("'%s' exists, but is not a dir.", dirname));
        }
        // mkdirs also creates missing parents such as <workDir>/_data. If it fails, an
        // AppException is thrown, and no copying follows.
        if ( ! dirFile.mkdirs()) {
            throw new AppException( String.format("Cannot create dir '%s'.", dirname));
        }
        return true;
    } // createDataDirIfNeeded









    // vytvori chybajuce data adresare a do novo vytvorenych skopiruje subory z install dir
    private static void createDataDirsIfNeeded_copyFromInstallDir(Properties props)
    throws AppException, IOException
    {
        // The install dir template gives the source directories for copying. Its path values are
        // used as they stand, relative or absolute.
        File propsFileInInstallDir = getPropsFileInInstallDirOrThrow();

        Properties oldProps = new Properties();
        loadPropsFromFile(oldProps, propsFileInInstallDir); // nacitam situaciu z install dir



        // The pattern is the same for each data dir: create it from the work dir configuration,
        // then fill it from the template's matching directory, but only if it did not exist
        // before.
        boolean hadToBeCreated = createDataDirIfNeeded(props, "crlDir");
        if (hadToBeCreated) {
            // Source is the template's directory value, target is the work dir's. For example, a
            // template crlDir of _data/crls is copied into <workDir>/_data/crls.
            FileUtils.copyFiles(oldProps.getProperty("crlDir"), props.getProperty("crlDir"));
        }

        hadToBeCreated = createDataDirIfNeeded(props, "reqDir");
        if (hadToBeCreated) {
            FileUtils.copyFiles(oldProps.getProperty("reqDir"), props.getProperty("reqDir"));
        }

        hadToBeCreated = createDataDirIfNeeded(props, "workDir");
        if (hadToBeCreated) {
            FileUtils.copyFiles(oldProps.getProperty("workDir"), props.getProperty("workDir"));
        }

        hadToBeCreated = createDataDirIfNeeded(props, "profileDir");
        if (hadToBeCreated) {
            FileUtils.copyFiles(oldProps.getProperty("profileDir"), props.getProperty("profileDir"));
        }

        hadToBeCreated = createDataDirIfNeeded(props, "recipientDir");
        if (hadToBeCreated) {
            FileUtils.copyFiles(oldProps.getProperty("recipientDir"), props.getProperty("recipientDir"));
        }

        hadToBeCreated = createDataDirIfNeeded(props, "tmpDir");
        if (hadToBeCreated) {
            FileUtils.copyFiles(oldProps.getProperty("tmpDir"), props.getProperty("tmpDir"));
        }

        // verifyDir is created empty. Nothing from the install dir is copied into it.
        createDataDirIfNeeded(props, "verifyDir"); // predvoleny adresar pro rozbaleni overenych souboru
    } // createDataDirsIfNeeded_copyFromInstallDir






    /**
     * Used when the install dir is the work dir, where copying from the template would copy
     * directories onto themselves.
     */
    private static void createDataDirsIfNeeded_noCopy(Properties props) // iba vytvori chybajuce data adresare, ale nekopiruje do nich subory ani si ich nepozera.
    throws AppException, IOException
    {
        createDataDirIfNeeded(props, "crlDir");
        createDataDirIfNeeded(props, "reqDir");
        createDataDirIfNeeded(props, "workDir");
        createDataDirIfNeeded(props, "profileDir");
        createDataDirIfNeeded(props, "recipientDir");
        createDataDirIfNeeded(props, "tmpDir");
        createDataDirIfNeeded(props, "verifyDir");
    } // createDataDirsIfNeeded_noCopy






    /**
     * Returns <installDir>/jcrypta.properties. Both first-run setup and template copying throw
     * through here when it is absent.
     */
    private static File getPropsFileInInstallDirOrThrow()
    throws AppException
    {
        File propsFileInInstallDir = new File(installDirFilename, "jcrypta.properties");
        if ( ! propsFileInInstallDir.exists()) {
            throw new AppException( String.format("Properties file '%s' does not exist, it is needed to create one in working dir.", propsFileInInstallDir.getAbsolutePath()) );
        }
        return propsFileInInstallDir;
    }




    /**
     * The process exit code is RET_OK or RET_ERROR in the CLI path. Any failure during setup or
     * initialization ends the process with RET_ERROR before CLI or GUI start.
     */
    public static void main(String[] args)
    {
        // From here on, everything printed to stderr, stack traces included, appears on standard
        // output.
        System.setErr(System.out); // chybovy vystup ide na standardny vystup

        int ret = RET_OK; // navratova hodnota

    // urcim si typ spustenia
        String s = System.getProperty("gui"); // system property (arg -D ku jave)
        // GUI mode needs -Dgui=true; parseBoolean ignores case, and any other value or a missing
        // property selects the CLI.
        boolean gui = (s != null && Boolean.parseBoolean(s));

        try
        {
            // The install dir has to be known first, because the work dir lookup reads
            // workdir.properties from it.
            getInstallDirFilename();
            getWorkDirFilenameAndCreateIfNotExists();
        }
        catch (Exception e)
        {
            // Logging is not configured yet and log is still null, so errors at this stage go only
            // to the console.
            System.err.println(e.getMessage());
            exit(RET_ERROR);
        }

// inicializacia:
        try
        {
            // log4j is configured from the install dir, but the log file name is set in a system
            // property first, so the configuration file can refer to it.
            String log4jPropertiesFilename = installDirFilename + File.separator + "log4j.properties";
            System.setProperty("jcrypta.log4j_log_filename", Constants.getLog4jLogFilename());
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(log4jPropertiesFilename);
            // Every logging call in this class happens after this assignment.
            log = LogFactory.getLog(Main.class); // logger sa ziska AZ po PropertyConfigurator.configure()

            LogUtils.deleteOld(workDirFilename);


            // Both names are canonical paths, so plain string equality is enough to tell whether
            // the two dirs are the same.
            boolean installDirEqualsWorkDir = installDirFilename.equals(workDirFilename);
            if ( ! installDirEqualsWorkDir)
            {
                // In a separate work dir, the properties file is created from the install dir
                // template when missing, and new data dirs are seeded from the install dir.
                Properties props = createPropsFileIfNotExistsOrLoad(); // vytvori alebo nacita jcrypta.properties v pracovnom adresari
                createDataDirsIfNeeded_copyFromInstallDir(props);
            }
            else
            {
                // When the install dir is the work dir, the existing file is only completed and
                // the directories are created empty.
                Properties props = completePropsFileIfNeededAndLoad(); // iba doplni chybajuce adresare do jcrypta.properties
                createDataDirsIfNeeded_noCopy(props);
            }

            // Ctx is initialized only after jcrypta.properties and the data dirs exist.
            init();

            // Pruning reads the CRL dir from Ctx's configuration, so it needs init, and it must
            // finish before loadCRLs reads the directory.
            deleteUselessCrls();
            Ctx.getInstance().loadCRLs(); // CRL store bez zmazanych starsich CRL (PKIX berie z jedneho vydavatela len jedno CRL)
        }
        catch (Throwable ex)
        {
            // Throwable is caught so that errors, not just exceptions, produce a logged message
            // and RET_ERROR.
            String s2 = "Chyba pri inicializaci. Error during initialization.";
            log.error(s2, ex);
            System.err.println(s2);
            ex.printStackTrace();
            exit(RET_ERROR);
        }

// vlastny beh:
        if (gui) {
            // In this branch main returns without calling cleanup or exit.
            GUI.init(args);
        }
        else {
            // Each step has its own try, so CLI.cleanup and cleanup still run after a CLI failure,
            // and any failing step sets the exit code to RET_ERROR.
            try {
                CLI.init(args);
            }
            catch (Throwable ex) {
                CliUtils.error(ex);
                ret = RET_ERROR;
            }

            try {
                CLI.cleanup();
            }
            catch (Throwable ex) {
                CliUtils.error(ex);
                ret = RET_ERROR;
            }

            // Runs after CLI.cleanup, so the CLI is released before Ctx.
            try {
                cleanup();
            }
            catch (Throwable ex) {
                CliUtils.error("Chyba pri ukoncovani aplikace. Error when application exiting.", ex);
                ret = RET_ERROR;
            }

            // Ends the JVM with RET_OK only if CLI.init, CLI.cleanup and cleanup all finished
            // without throwing.
            exit(ret);
        }
    } // main








    /**
     * Runs a fixed sequence of profile-manager and PKCS operations on fixtures under _data/_test.
     * Operation results are read from fields of the shared Ctx after each call, not from return
     * values. Later steps read files that earlier steps wrote, so the order matters. Any Throwable
     * prints a stack trace followed by ERROR; a full run prints OK.
     */
    private static void test() // nevolat z main ked je GUI
    {
        try
        {
            Ctx ctx = Ctx.getInstance();
            IProfileManager pm = ctx.profileManagerImpl;

            // This password opens the PKCS#12 fixture. The fixture paths are relative to the
            // process's current directory.
            char[] keyPsw = "abc123".toCharArray();
            InputStream in;

            in = new FileInputStream("_data/_test/user.p12");
            KeyStore ks = KeyStore.getInstance("pkcs12");
            ks.load(in, keyPsw);
            in.close();

            String n = "is1";
            char[] psw= "wefjkdm".toCharArray();

            // Deleting first lets create start from a fresh profile on every run.
            pm.delete(n);
            IProfile p = pm.create(n);
        log.debug("---- pred importSender() ----------------------------------------------------------");
            log.debug(p);

            // Assigned three times in a row, so only the last value, false, is in effect for
            // importSender.
            ctx.useOldCRL = ctx.cfg.getUseOldCRL();
            ctx.useOldCRL = true;
            ctx.useOldCRL = false;
            pm.importSender(p, psw, ks, keyPsw);

        log.debug("---- po importSender() ----------------------------------------------------------");
            log.debug(p);

            log.debug("store");
            pm.store(p, psw);


            // The logged result shows what delete returns for a profile named druhy.
            log.debug("delete 'druhy': " + pm.delete("druhy"));

            List<String> l = pm.list();
            log.debug(l);

            log.debug("");
            for (String n1 : l)
            {
                p = pm.loadPublic(n1);
                log.debug(p);
        log.debug("==========================================================================");
            }
            log.debug("");

            String name;

            // These name and password values are overwritten before use; only the last pair
            // reaches the exists check.
            name = "prvni";
            psw = "abc123".toCharArray();



            name = "treti";
            psw = "3333".toCharArray();
            name = "paty";
            psw =  "liu87".toCharArray();
            // This block runs only when the profile is missing, so on later runs the stored
            // profile is left as it is.
            if (! pm.exists(name))
            {
                log.debug("create profile");
                p = pm.create(name);
                IMutableProfile pmut = (IMutableProfile)p;
                in = new FileInputStream("_data/_test/user.p12");
                ks = KeyStore.getInstance("pkcs12");
                ks.load(in, "abc123".toCharArray());
                in.close();
                // The sender keystore, the sender's issuer and serial, its public key and the
                // recipient certificate are set directly on the mutable profile instead of through
                // importSender.
                pmut.setSender(ks);
                in = new FileInputStream("_data/_test/user-crt.pem");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
                in.close();
                IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert);
                pmut.setSenderIASN(iasn);
                pmut.setSenderPubKey(cert.getPublicKey());

                in = new FileInputStream("_data/_test/recipient.pem");
                cf = CertificateFactory.getInstance("X.509");
                X509Certificate reccert = (X509Certificate)cf.generateCertificate(in);
                in.close();
                pmut.setRecipient(reccert);

                pmut.setReqKeylen(ReqKeylen.KEYLEN_1024);
                pmut.setHashAlg(HashAlg.SHA_1);
                pmut.setReqName("name");
                pmut.setReqOrg("organizace");
                pmut.setReqOrgUnit("org unit");
                pmut.setReqOrgId("1234567890");
                pmut.setReqICExt("444");
                pmut.setReqEmail("abc@abc.cz");

                log.debug(p);
                log.debug("store");
                pm.store(p, psw);

            }

            psw = "wefjkdm".toCharArray();
            // Loads is1 with the password it was stored with in the first block, then changes its
            // hash algorithm in memory only, without storing it.
            p = pm.load("is1", psw);
            log.debug("--------------------------------------------------------------------------------------------------------------");
            log.debug(p);
            ((IMutableProfile)p).setHashAlg(HashAlg.SHA_512);

            IPKCS10 req = new PKCS10();
            // The PEM request is read from ctx.pkcs10 after the call and written to certRequest.
            req.generatePKCS10(p, psw, ASN1Format.PEM);
            OutputStream out = new FileOutputStream("certRequest");
            out.write(ctx.pkcs10);
            out.close();



            log.debug("--------------------------------------------------------------------------------------------------------------");
            psw = "wrrwe".toCharArray();
            name = "is2";

            log.debug("create profile");
            // A new profile, whose sender state is logged before and after generateRequest.
            p = pm.create(name);
            log.debug("sender state=" + pm.getSenderState(p));

            IMutableProfile pmut;
            pmut = (IMutableProfile)p;
            pmut.setReqKeylen(ReqKeylen.KEYLEN_1024);
            pmut.setHashAlg(HashAlg.SHA_256);
            pmut.setReqName("name");
            pmut.setReqOrg("organizace");
            pmut.setReqOrgUnit("org unit");
            pmut.setReqOrgId("1234567890");
            pmut.setReqICExt("444");
            pmut.setReqEmail("abc@abc.cz");

            log.debug(p);
        log.debug("---- generateRequest() ----------------------------------------------------------------------------------------------------------");
            // The generated request is again taken from ctx.pkcs10 and written to
            // _data/_test/CA/r.pem.
            pm.generateRequest(p, psw);
            log.debug("sender state=" + pm.getSenderState(p));
            log.debug(p);

            OutputStream out1 = new FileOutputStream("_data/_test/CA/r.pem");
            out1.write(ctx.pkcs10);
            out1.close();


            log.debug("---- find() ----------------------------------------------------------------------------------------------------------");

            IssuerAndSerialNumber iasn;
            InputStream in1 = new FileInputStream("_data/_test/CA/u.pem");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate)cf.generateCertificate(in1);
            in1.close();
            iasn = new IssuerAndSerialNumber(c);
            // Looks the fixture certificate up once by its issuer and serial and once by the
            // certificate itself. Only the second result decides whether the import block runs.
            String pnameX = pm.find(iasn); // specialne bez try
            String pname = pm.find(c);
            log.debug("find profile: name=" + pname);
            log.debug(p);

            if (pname != null)
            {

                p = pm.load(pname, psw);
                // Attaches the certificate to the loaded profile. After store, finding it by
                // issuer and serial must return a name, or the JVM exits with status 1.
                pm.importSenderCert(p, psw, c);
        log.debug("---- importSenderCert() ----------------------------------------------------------------------------------------------------------");

                log.debug(p);
                log.debug("sender state=" + pm.getSenderState(p));
                pm.store(p, psw);

                iasn = new IssuerAndSerialNumber(c);
                pnameX = pm.find(iasn);
                if (pnameX == null) {
                    log.error("profile not found: iasn=" + iasn);
                    System.exit(1);
                }
                log.debug("find profile: name=" + pnameX);


                pmut = (IMutableProfile)p;
                pmut.setReqKeylen(ReqKeylen.KEYLEN_2048);
                pmut.setHashAlg(HashAlg.SHA_512);
                pmut.setReqName("n");
                pmut.setReqOrg("o");
                pmut.setReqOrgUnit("u");
                pmut.setReqOrgId("0987654321");
                pmut.setReqICExt("111");
                pmut.setReqEmail("a@z");

        log.debug("---- reset req atributu ----------------------------------------------------------------------------------------------------------");
                log.debug(p);

                // The request attributes were overwritten just above, so the log lines before and
                // after show what setReqValuesFromCert derived from the certificate.
                pm.setReqValuesFromCert(p);
        log.debug("---- setReqValuesFromCert() ----------------------------------------------------------------------------------------------------------");
                log.debug(p);
            }


            name = "is2";
            psw = "wrrwe".toCharArray();
            String nameNew = "is2New";
            // The copy is opened with the source profile's password.
            pm.copy(name, nameNew, psw);
            p = pm.load(nameNew, psw);
        log.debug("---- copy() ----------------------------------------------------------------------------------------------------------");
            log.debug(p);
            log.debug(KeyStoreUtils.toStringDetails(p.getSender(), true, psw));


            name = "is2New";
            psw = "wrrwe".toCharArray();
            nameNew = "is2NewRenamed";
            // The renamed profile is loaded under its new name with the same password.
            pm.rename(name, nameNew, psw);
            p = pm.load(nameNew, psw);
        log.debug("---- rename() ----------------------------------------------------------------------------------------------------------");
            log.debug(p);
            log.debug(KeyStoreUtils.toStringDetails(p.getSender(), true, psw));


            name = "is2NewRenamed";
            psw = "wrrwe".toCharArray();
            char[] pswNew = "newpsw123".toCharArray();
            // After the change the old password must be rejected, so the AppException caught here
            // is the expected outcome.
            pm.changePassword(name, psw, pswNew);
        log.debug("---- changePassword() ----------------------------------------------------------------------------------------------------------");
            try {
                p = pm.load(name, psw);
            } catch (AppException e) {
                log.debug("");
                log.debug("Spravne, musi byt vyjimka, protoze heslo je jiz jine: " + e);
                log.debug("");
            }
            // Only the new password loads the profile. The profile is then deleted, which removes
            // every profile created by the copy and rename steps.
            psw = pswNew;
            p = pm.load(name, psw);
            log.debug(p);
            log.debug(KeyStoreUtils.toStringDetails(p.getSender(), true, psw));

            pm.delete(name);



            IPKCS7 pkcs7 = new PKCS7();
            psw = "wrrwe".toCharArray();
            name = "is2";
            p = pm.load(name, psw);
            log.debug("sender state=" + pm.getSenderState(p));
            // Signing, encrypting and exporting all need the profile to be CERTIFICATE_PAIRED; any
            // other state exits with status 1.
            if (pm.getSenderState(p) != SenderState.CERTIFICATE_PAIRED) {
                log.error("profile not paired with certificate");
                System.exit(1);
            }

            pmut = (IMutableProfile)p;
            pmut.setReqKeylen(ReqKeylen.KEYLEN_1024);
            pmut.setHashAlg(HashAlg.SHA_256);


            byte[] data = new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 0,
            11, 22, 33, 44, 55, 66, 77, 88, 99, 0
            };
            InputStream ind = new ByteArrayInputStream(data);
            // Signs the 20 test bytes with SHA-256 into DER; the result is read from
            // ctx.pkcs7sign.
            pkcs7.sign(ind, p, psw, HashAlg.SHA_256, ASN1Format.DER);
            ind.close();
            OutputStream out2 = new FileOutputStream("pkcs7-signedData");
            out2.write(ctx.pkcs7sign);
            out2.close();



            log.debug("test verify");
            // These Ctx fields are set before verify runs, and the content extracted from the
            // signature is then read from ctx.signedData.
            ctx.verifyTimeType = VerifyTimeType.CURRENT_TIME;
            ctx.useOldCRL = false;
            ctx.saveSigner = true;
            InputStream in2 = new FileInputStream("pkcs7-signedData");
            // Reads the file written by the signing step just above.
            pkcs7.verify(in2, true);
            in2.close();
            OutputStream out3 = new FileOutputStream("dataFromSigned");
            out3.write(ctx.signedData);
            out3.close();






            psw = "wrrwe".toCharArray();
            name = "is2";
            p = pm.load(name, psw);
            log.debug("sender state=" + pm.getSenderState(p));
            if (pm.getSenderState(p) != SenderState.CERTIFICATE_PAIRED) {
                log.error("profile not paired with certificate");
                System.exit(1);
            }
            InputStream in3 = new FileInputStream("pkcs7-signedData");
            X509Certificate[] arc = new X509Certificate[2];
            arc[0] = c;
            arc[1] = c;
            // The signed file is the plaintext here. The same certificate is passed twice in the
            // recipient array, and the cipher comes from the configuration.
            pkcs7.encrypt(in3, arc, p, ctx.cfg.getCipherAlgorithm(), ASN1Format.DER);
            in3.close();
            OutputStream out4 = new FileOutputStream("pkcs7-envelopedData");
            out4.write(ctx.pkcs7enc);
            out4.close();



            in2 = new FileInputStream("pkcs7-envelopedData");
            // Finds which stored profile is a recipient of the enveloped data. That name is then
            // loaded and must also be CERTIFICATE_PAIRED.
            String n1 = pkcs7.decryptFindProfileByRecipient(in2, pm);
            in2.close();
            char[] pswInput = "wrrwe".toCharArray();

            p = pm.load(n1, pswInput);
            log.debug("sender (recipient) state=" + pm.getSenderState(p));
            if (pm.getSenderState(p) != SenderState.CERTIFICATE_PAIRED) {
                log.error("profile not paired with certificate");
                System.exit(1);
            }
            psw = pswInput;



            in2 = new FileInputStream("pkcs7-envelopedData");
            pkcs7.decrypt(in2, p, psw);
            in2.close();
            OutputStream out5 = new FileOutputStream("dataFromEncrypt");
            // The decrypted content is taken from ctx.encryptedData and written to
            // dataFromEncrypt.
            out5.write(ctx.encryptedData);
            out5.close();




            psw = "wrrwe".toCharArray();
            name = "is2";
            p = pm.load(name, psw);
            log.debug("sender state=" + pm.getSenderState(p));
            if (pm.getSenderState(p) != SenderState.CERTIFICATE_PAIRED) {
                log.error("profile not paired with certificate");
                System.exit(1);
            }
            // The DER certificate is read from ctx.x509 after the export.
            pm.exportSenderCert(p, ASN1Format.DER);
            OutputStream out6 = new FileOutputStream("cert.cer");
            out6.write(ctx.x509);
            out6.close();



            psw = "wrrwe".toCharArray();
            name = "is2";
            p = pm.load(name, psw);
            log.debug("sender state=" + pm.getSenderState(p));
            if (pm.getSenderState(p) != SenderState.CERTIFICATE_PAIRED) {
                log.error("profile not paired with certificate");
                System.exit(1);
            }
            char[] pswOut = "aaa123".toCharArray();
            // Exports the sender as PKCS#12 under a separate output password. The bytes come from
            // ctx.pkcs12.
            pm.exportSender(p, psw, pswOut);
            OutputStream out7 = new FileOutputStream("profile.p12");
            out7.write(ctx.pkcs12);
            out7.close();

            System.out.println("OK");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.out.println("ERROR");
        }
    } // test()
} // Main
