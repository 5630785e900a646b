/*
 * Runs the command-line jobs end to end. Each test gets a fresh TestEnv with a trusted test CA, a
 * sender profile and two text files under files/in, then runs commands through env.runCli, which
 * initializes Ctx again before each run. Results are read from files on disk and from the Ctx
 * singleton fields the last call left behind (signedData, encryptedData, pkcs7sign, pkcs7enc).
 * Failures are checked by comparing AppException messages with texts from the resource bundle the
 * program itself loaded, while encryptForBob and replaceCrl build the state several tests share.
 */
package cz.i.jcrypta.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Constants;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command-line jobs through CLI.init(args), as Main.main runs them (each run starts with
 * Ctx.initialize()), with profiles of the test CA made by the program's ProfileManager.
 */
public class CLITest {

    private TestEnv env;
    private IProfile alice;
    private File dir;
    private String inMask;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.create();
        alice = env.createProfile("alice", "alice-psw".toCharArray());
        dir = new File(env.root, "files");
        File in = new File(dir, "in");
        in.mkdirs();
        Files.write(new File(in, "one.txt").toPath(), "first file\n".getBytes());
        Files.write(new File(in, "two.txt").toPath(), "second file\n".getBytes());
        inMask = new File(in, "*.txt").getPath();
    }

    @After
    public void tearDown() throws Exception {
        // Removes the whole temp folder, so profiles, CRLs and output files never leak into the
        // next test.
        env.delete();
    }

    @Test
    public void usage() throws Exception {
        // With no arguments the usage goes to stderr, hence the true flag; the -h run must print
        // exactly the same text.
        String noArgs = env.runCli(true);
        assertTrue(noArgs, noArgs.contains(i18n("CLI.help_pouziti")));
        assertTrue(noArgs, noArgs.contains(i18n("CLI.help_podepisovani_cmd")));
        assertEquals(noArgs, env.runCli(true, "-h"));
    }

    @Test
    public void sign() throws Exception {
        File psw = new File(dir, "alice.psw");
        // The password argument is then given as "?" plus this file's path, while the other tests
        // pass the password itself after "!".
        PasswordUtils.storePassword("alice-psw".toCharArray(), psw); // as sp stores it
        String out = path("out.p7s");
        // trim drops the line end of the printed message before comparing.
        assertEquals(i18n("CLI.sign_files_ok"), env.runCli(false, "s", "alice", inMask, out, "?" + psw).trim());

        Ctx.getInstance().pkcs7Impl.verify(new FileInputStream(out), true);
        // After verify, signedData holds the signed content, a ZIP whose entries are the bare file
        // names, expected in this order.
        assertEquals(Arrays.asList("one.txt", "two.txt"), zipNames(Ctx.getInstance().signedData));
    }

    @Test
    public void encrypt() throws Exception {
        assertEquals(i18n("CLI.encrypt_files_ok"), encryptForBob().trim());
        Ctx ctx = Ctx.getInstance();
        // The sender's own key is expected to open the envelope as well as the recipient's.
        assertTrue(ctx.pkcs7Impl.isPKCS7EnvelopedData(new FileInputStream(path("out.enc"))));
        // the owner can read it too
        ctx.pkcs7Impl.decrypt(new FileInputStream(path("out.enc")), alice, "alice-psw".toCharArray());
        // The decrypted content is itself SignedData: the command signs first and then encrypts.
        assertTrue(ctx.pkcs7Impl.isPKCS7SignedData(new ByteArrayInputStream(ctx.encryptedData)));
    }

    @Test
    public void decrypt() throws Exception {
        encryptForBob();
        File outDir = new File(dir, "out");
        outDir.mkdir();
        // The recipient decrypts into outDir; each restored file must equal its input byte for
        // byte.
        assertEquals(i18n("CLI.decrypt_file_ok"), env.runCli(false, "d", "bob", path("out.enc"), outDir.getPath(), "!bob-psw").trim());

        for (String n : new String[] { "one.txt", "two.txt" }) {
            assertArrayEquals(Files.readAllBytes(new File(dir, "in/" + n).toPath()), Files.readAllBytes(new File(outDir, n).toPath()));
        }
        // The result file is expected to hold exactly this line, with the sender's profile name
        // after OK.
        assertEquals("OK: alice\n", new String(Files.readAllBytes(new File(Constants.getDECRYPT_RESULT_FILENAME()).toPath()), StandardCharsets.UTF_8));

        // an archive whose second name is not UTF-8 (another archiver's "caf\u00e9.txt"): an error, no file left
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // With ISO-8859-1 the entry names are written as Latin-1, so the e-acute is a single byte
        // that is not valid UTF-8.
        try (ZipOutputStream zos = new ZipOutputStream(zip, StandardCharsets.ISO_8859_1)) {
            for (String n : new String[] { "three.txt", "caf\u00e9.txt" }) {
                zos.putNextEntry(new ZipEntry(n));
                zos.write(n.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        Ctx ctx = Ctx.getInstance();
        // The same sign-then-encrypt chain as the e command, done by hand so the bad archive can
        // be fed in: sign leaves its output in pkcs7sign, and encrypt, to the recipient's stored
        // certificate, leaves it in pkcs7enc.
        ctx.pkcs7Impl.sign(new ByteArrayInputStream(zip.toByteArray()), alice, "alice-psw".toCharArray(), alice.getHashAlg(), ASN1Format.DER);
        ctx.pkcs7Impl.encrypt(new ByteArrayInputStream(ctx.pkcs7sign), new X509Certificate[] { ProfileUtils.getCertificate(ctx.profileManagerImpl.load("bob", "bob-psw".toCharArray())) },
                alice, ctx.cfg.getCipherAlgorithm(), ASN1Format.DER);
        Files.write(new File(path("zip.enc")).toPath(), ctx.pkcs7enc);
        assertEquals(i18n("API.Crypto.zip_extract_error"), fails("d", "bob", path("zip.enc"), outDir.getPath(), "!bob-psw"));
        // three.txt comes before the bad name in the archive, so this proves that nothing
        // extracted earlier is kept.
        assertFalse(new File(outDir, "three.txt").exists());
    }

    @Test
    public void archiveOverwritesWithRwr() throws Exception {
        encryptForBob();
        File old = new File(dir, "out.p7s");
        Files.write(old.toPath(), "old".getBytes());
        // The test expects the archive at files/out.p7s, the input's base name with .p7s,
        // replacing the placeholder because of the rwr option.
        assertEquals(i18n("CLI.archive_file_ok"), env.runCli(false, "a", "bob", path("out.enc"), dir.getPath(), "!bob-psw", "rwr").trim());

        Ctx.getInstance().pkcs7Impl.verify(new FileInputStream(old), true);
        assertEquals(Arrays.asList("one.txt", "two.txt"), zipNames(Ctx.getInstance().signedData));
    }

    @Test
    public void listCaCerts() throws Exception {
        // The listing must start with its header and name the test CA's root, which TestEnv.create
        // put in cacerts.
        String out = env.runCli(false, "lcdb", "alice");
        assertTrue(out, out.startsWith(i18n("API.CACerts.list")));
        assertTrue(out, out.contains(env.ca().getRoot().getSubjectX500Principal().toString()));
    }

    @Test
    public void copyCrl() throws Exception {
        // TestEnv.create already put a CRL here; emptying the directory lets the copy be counted.
        for (File f : env.crlDir().listFiles()) {
            f.delete();
        }
        File crl = new File(dir, "ca.crl");
        Files.write(crl.toPath(), env.ca().getCrl());
        assertEquals(i18n("CLI.crl_copy_ok"), env.runCli(false, "cc", crl.getPath()).trim());
        // Copying the same CRL again is reported as already present and adds no second file.
        assertEquals(i18n("CLI.crl_exists"), env.runCli(false, "cc", crl.getPath()).trim());
        assertEquals(1, env.crlDir().listFiles().length);

        // A text file is not a CRL and gives a read error.
        assertEquals(i18n("API.CRL.copy_read_error"), fails("cc", path("in/one.txt")));
    }

    @Test
    public void errorsProfileAndFiles() throws Exception {
        String out = path("out.p7s");
        assertEquals(i18n("API.Crypto.profil_notExists_error"), fails("s", "carol", inMask, out, "!x"));
        assertEquals(i18n("API.Crypto.profil_login_error"), fails("s", "alice", inMask, out, "!wrong"));
        String noDir = new File(dir, "none").getPath();
        assertEquals(String.format(i18n("Cmdline.inDir_notExists_error"), noDir),
                fails("s", "alice", new File(noDir, "*.txt").getPath(), out, "!alice-psw"));

        Files.write(new File(out).toPath(), "old".getBytes());
        // An existing output file is refused without an overwrite option, and its path is in the
        // message.
        assertEquals(String.format(i18n("API.Crypto.outFile_exists_error"), out), fails("s", "alice", inMask, out, "!alice-psw"));

        env.createProfile("bob", "bob-psw".toCharArray());
        assertEquals(i18n("API.Crypto.encrypt_fileBadVersion_error"),
                fails("d", "bob", path("in/one.txt"), dir.getPath(), "!bob-psw"));
    }

    @Test
    public void errorsCertificates() throws Exception {
        assertEquals(String.format(i18n("API.Crypto.adresat_unknown_error"), "nobody"),
                fails("e", "alice", inMask, path("x.enc"), "nobody", "!alice-psw"));

        encryptForBob();
        File outDir = new File(dir, "out");
        outDir.mkdir();
        // a profile that is no recipient: the result file names the recipients
        env.createProfile("carol", "carol-psw".toCharArray());
        // A profile that holds no recipient key fails with the general decrypt error; the details
        // go to the result file instead.
        assertEquals(i18n("API.Crypto.decrypt_error"), fails("d", "carol", path("out.enc"), outDir.getPath(), "!carol-psw"));
        String noRecipient = Ctx.getInstance().decryptErrorMsgNoRecipientProfile;
        assertTrue(noRecipient != null && noRecipient.length() > 0);
        assertEquals(noRecipient, new String(Files.readAllBytes(new File(Constants.getDECRYPT_RESULT_FILENAME()).toPath()), StandardCharsets.UTF_8));

        env.ca().revoke(ProfileUtils.getCertificate(alice).getSerialNumber());
        replaceCrl();
        // Revoking the sender's certificate and loading the new CRL makes verification of the
        // signed content fail.
        assertEquals(i18n("API.Crypto.verify_error"), fails("d", "bob", path("out.enc"), outDir.getPath(), "!bob-psw"));
        // Neither failed decrypt may leave output: the non-recipient's run nor the revoked one.
        assertEquals(0, outDir.list().length);

        for (File f : env.crlDir().listFiles()) {
            f.delete();
        }
        // With no CRL at all, signing is refused.
        assertEquals(i18n("API.Crypto.sign_noCrl_error"), fails("s", "alice", inMask, path("c.p7s"), "!alice-psw"));
    }

    /** bob's profile, his certificate in the address book; alice signs the two files and encrypts them for bob */
    private String encryptForBob() throws Exception {
        IProfile bob = env.createProfile("bob", "bob-psw".toCharArray());
        // Adds the recipient's certificate to the in-memory recipients, so the name bob given to
        // the e command can be resolved.
        Ctx.getInstance().recipients.add(ProfileUtils.getCertificate(bob));
        return env.runCli(false, "e", "alice", inMask, path("out.enc"), "bob", "!alice-psw");
    }

    /** the CA's current CRL instead of the older ones (one CRL of an issuer in the store, as Main leaves it) */
    private void replaceCrl() throws Exception {
        for (File f : env.crlDir().listFiles()) {
            f.delete();
        }
        // putCrl also reloads Ctx, because the environment was already initialized.
        env.putCrl();
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /** the error message of a run that must fail */
    private String fails(String... args) throws Exception {
        try {
            // Only an AppException counts as the expected failure; other exceptions propagate and
            // fail the test.
            env.runCli(false, args);
        } catch (AppException ex) {
            return ex.getMessage();
        }
        // fail throws AssertionError, so a run that succeeds never returns from this method.
        fail("no error: " + Arrays.toString(args));
        return null;
    }

    private static List<String> zipNames(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
        // getNextEntry returns null after the last entry, which ends the loop; names come back in
        // archive order.
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
            names.add(e.getName());
        }
        return names;
    }

    private static String i18n(String key) {
        // Reads the bundle through the Ctx singleton, so the tests compare against whatever
        // language the program loaded.
        return Ctx.getInstance().resourceBundle.getString(key);
    }
}
