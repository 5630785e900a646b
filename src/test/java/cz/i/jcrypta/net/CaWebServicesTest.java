package cz.i.jcrypta.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.CaServer;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.Main;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.gui.profile.RenewRequestSMIME;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.recipients.Recipients;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The commands that talk to the CA web services (ln crl, ln CN, st CN) and the S/MIME
 * renewal, against the CA stand-in (ca.CaServer) running in-process on free loopback ports.
 */
public class CaWebServicesTest {

    private TestEnv env;
    private CaServer server;
    /** the "crls" resource: written into the test class path folder (first on the class path), as the README's crls folder */
    private File crls;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv();
        env.trustCa(); // no CRL yet: "ln crl" gets it
        server = new CaServer(env.ca(), 0, 0);
        server.start();
        File cpDir = new File(CaWebServicesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        crls = new File(cpDir, "crls");
        Files.write(crls.toPath(), (server.getCrlUrl() + "\n").getBytes(StandardCharsets.US_ASCII));
        env.init();
        // the work directory's jcrypta.properties pointed at the stand-in
        Ctx ctx = env.ctx();
        ctx.cfg.setCADownloadURL(server.getCaDownloadUrl());
        ctx.cfg.setSendReqURL(server.getUploadUrl());
        ctx.cfg.setSendRenewURL(server.getUploadUrl());
        ctx.cfg.setCertificateDownloadUrl(server.getCertificateDownloadUrl());
        ctx.cfg.store(Main.createPropsFileAbsolutePath());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        crls.delete();
        env.delete();
    }

    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    @Test
    public void lnCrlStoresTheCrlThenIsUpToDate() throws Exception {
        String first = env.runCli(false, "ln", "crl");
        assertTrue(first, first.contains(server.getCrlUrl() + ": " + i18n("CLI.crl_download_ok")));
        assertEquals(1, env.crlDir().listFiles().length);

        String second = env.runCli(false, "ln", "crl");
        assertTrue(second, second.contains(server.getCrlUrl() + ": " + i18n("CLI.crl_exists")));
        assertEquals(1, env.crlDir().listFiles().length);
    }

    @Test
    public void lnCnAddsTheIssuedCertificateToTheAddressBook() throws Exception {
        env.runCli(false, "ln", "crl");
        env.createProfile("partner", "partner-psw".toCharArray());
        X509Certificate issued = env.ca().findNewestByCN("partner");

        String out = env.runCli(false, "ln", "partner");

        assertTrue(out, out.contains(i18n("CLI.cert_download_ok")));
        Recipients book = env.ctx().recipients;
        assertEquals(issued, book.getCertificate(book.getNewestByCN("partner")));
    }

    @Test
    public void stCnPrintsTheValidityOrOne() throws Exception {
        env.runCli(false, "ln", "crl");
        env.createProfile("partner", "partner-psw".toCharArray());
        X509Certificate issued = env.ca().findNewestByCN("partner");

        assertEquals("partner," + DateUtils.formatDateTime(issued.getNotBefore()) + ","
                + DateUtils.formatDateTime(issued.getNotAfter()), env.runCli(false, "st", "partner").trim());
        assertEquals("1", env.runCli(false, "st", "never-issued").trim());
    }

    @Test
    public void smimeRenewalRequestIsAccepted() throws Exception {
        env.runCli(false, "ln", "crl");
        char[] psw = "alice-psw".toCharArray();
        IProfile parent = env.createProfile("alice", psw);
        X509Certificate before = env.ca().findNewestByCN("alice");
        byte[] newRequest = env.ctx().pkcs10; // a request of the profile's key; the stand-in issues what it is sent

        MimeMessage mail = RenewRequestSMIME.createRequestEmail(parent, psw, newRequest);

        assertEquals("0", RenewRequestSMIME.send(mail));
        assertFalse(before.equals(env.ca().findNewestByCN("alice")));
    }
}
