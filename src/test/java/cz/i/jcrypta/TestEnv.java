package cz.i.jcrypta;

import ca.Authority;

import cz.i.jcrypta.cfg.net.SSLUtils;
import cz.i.jcrypta.cli.CLI;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Shared test helper: an install directory (the files of src/main/install) and a work directory
 * in a temp folder, set up the way Main.main does it, then Ctx.initialize(). Optionally a test CA
 * (ca.Authority stand-in) whose root is trusted (install dir's cacerts) and whose CRL is in the
 * CRL dir, and profiles with a certificate of that CA made through the program's ProfileManager.
 *
 * <pre>
 *   TestEnv env = TestEnv.create();            // CA trusted, CRL present, Ctx initialized
 *   IProfile p = env.createProfile("alice", "alice-psw".toCharArray());
 *   ...
 *   env.delete();
 * </pre>
 */
public class TestEnv {

    /**
     * cacerts is opened with the same password the program uses for its trust store.
     */
    private static final char[] CACERTS_PSW = SSLUtils.TRUSTSTORE_PSW.toCharArray();

    /** temp folder holding everything below */
    public final File root;
    /** install dir (Main.installDirFilename): jcrypta.properties, log4j.properties, cacerts */
    public final File installDir;

    private Authority ca;
    private boolean initialized = false;

    /**
     * Install dir, work dir with its jcrypta.properties and data dirs, test CA root in cacerts,
     * its CRL in the CRL dir; Ctx initialized.
     */
    public static TestEnv create() throws Exception {
        TestEnv env = new TestEnv();
        env.trustCa();
        env.putCrl();
        env.init();
        return env;
    }

    /**
     * Install dir (empty cacerts) and work dir, no CA; Ctx initialized.
     */
    public static TestEnv createWithoutCa() throws Exception {
        TestEnv env = new TestEnv();
        env.init();
        return env;
    }

    /**
     * Creates the folders and the work dir as Main.main does; does not initialize Ctx.
     */
    public TestEnv() throws Exception {
        // Canonical, so the paths handed to Main are in one resolved form.
        root = Files.createTempDirectory("crypta-test").toFile().getCanonicalFile();
        installDir = new File(root, "install");
        File workDir = new File(root, "work"); // Main.workDirFilename
        installDir.mkdirs();
        File src = new File("src/main/install"); // maven runs tests in the project dir
        for (String n : new String[] { "jcrypta.properties", "log4j.properties", "cacerts" }) {
            // Fresh copies per env, so trustCa changing cacerts never touches src/main/install.
            Files.copy(new File(src, n).toPath(), new File(installDir, n).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // These must be set before Main resolves its folders; the two getters then fix both dirs
        // and create the work dir.
        System.setProperty("jcrypta.root", installDir.getPath());
        System.setProperty("jcrypta.workDir", workDir.getPath());
        Main.getInstallDirFilename();
        Main.getWorkDirFilenameAndCreateIfNotExists();

        // Set before configure(), so the value already exists when log4j.properties is read.
        System.setProperty("jcrypta.log4j_log_filename", Constants.getLog4jLogFilename());
        // Resetting drops appenders left by an earlier TestEnv in the same JVM.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(new File(installDir, "log4j.properties").getPath());

        // the same steps as Main.main: jcrypta.properties in the work dir, data dirs
        Properties props = (Properties) callMain("createPropsFileIfNotExistsOrLoad", new Class<?>[0]);
        callMain("createDataDirsIfNeeded_copyFromInstallDir", new Class<?>[] { Properties.class }, props);
    }

    /**
     * The Main steps are private static, hence reflection with a null receiver; the target's own
     * exception is unwrapped so tests see it directly.
     */
    private static Object callMain(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Main.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Ctx.initialize() (again): loads cfg, cacerts, CRLs, recipients. */
    public void init() throws AppException {
        // Safe to call again; each call reloads from disk, so earlier trustCa or putCrl changes
        // take effect.
        Ctx.initialize();
        initialized = true;
    }

    /** Runs a command as Main does (context, then CLI.init); returns what it printed on stdout, or on stderr. */
    public String runCli(boolean stderr, String... args) throws Exception {
        // Every run starts from a fresh Ctx, as each Main process would.
        init();
        PrintStream old = stderr ? System.err : System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // UTF-8 here must match the decoding of the result below.
        PrintStream capture = new PrintStream(bos, true, "UTF-8");
        if (stderr) {
            System.setErr(capture);
        } else {
            System.setOut(capture);
        }
        // Restored in finally, so a command that throws does not leave the stream captured.
        try {
            CLI.init(args);
        } finally {
            if (stderr) {
                System.setErr(old);
            } else {
                System.setOut(old);
            }
        }
        return bos.toString("UTF-8");
    }

    public Ctx ctx() {
        return Ctx.getInstance();
    }

    /** the test CA (state in root/ca), made on first use */
    public Authority ca() throws Exception {
        // Made lazily, so createWithoutCa never creates a CA folder.
        if (ca == null) {
            ca = new Authority(new File(root, "ca"));
        }
        return ca;
    }

    /** adds the test CA's root to the install dir's cacerts (read by the next init()) */
    public void trustCa() throws Exception {
        // The change is only seen by the next init().
        ca().addRootTo(new File(installDir, "cacerts"), CACERTS_PSW);
    }

    /** the CRL dir of the work dir */
    public File crlDir() {
        return new File(Main.getAbsolutePathInDataDir(Main.CRL_DIR));
    }

    /** writes the test CA's current CRL into the CRL dir; reloads Ctx if init() was called */
    public void putCrl() throws Exception {
        // createTempFile gives a unique name, so several CRLs can lie in the folder side by side.
        File f = File.createTempFile("obj_", ".crl", crlDir());
        Files.write(f.toPath(), ca().getCrl());
        // Before init() there is nothing to reload; create() calls this before init.
        if (initialized) {
            Ctx.getInstance().reload();
        }
    }

    /**
     * A stored profile with a certificate of the test CA, through the program's ProfileManager:
     * create, generateRequest (ctx.pkcs10), CA issues, importSenderCert, store.
     * Leaves ctx.profile/ctx.password set to it.
     */
    public IProfile createProfile(String name, char[] psw) throws Exception {
        Ctx ctx = ctx();
        IProfileManager pm = ctx.profileManagerImpl;
        IProfile p = pm.create(name);
        IMutableProfile mp = (IMutableProfile) p;
        mp.setReqName(name);
        mp.setReqOrg("Test Org");
        mp.setReqEmail(name + "@example.com");
        ctx.profile = p;
        ctx.password = psw;
        pm.generateRequest(p, psw);
        // The CA issues from ctx.pkcs10, which generateRequest has just filled.
        X509Certificate cert = ca().issue(ctx.pkcs10);
        pm.importSenderCert(p, psw, cert);
        pm.store(p, psw);
        return p;
    }

    /** removes the temp folder */
    public void delete() throws IOException {
        Path r = root.toPath();
        try (Stream<Path> s = Files.walk(r)) {
            // Reverse order deletes children before their folder, so every folder is empty when
            // its turn comes.
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
