package cz.i.jcrypta.gui.profile;

import static cz.i.jcrypta.gui.GuiTestUtils.TIMEOUT_MS;
import static cz.i.jcrypta.gui.GuiTestUtils.answerFileChooser;
import static cz.i.jcrypta.gui.GuiTestUtils.answerOptionPane;
import static cz.i.jcrypta.gui.GuiTestUtils.answerPassword;
import static cz.i.jcrypta.gui.GuiTestUtils.button;
import static cz.i.jcrypta.gui.GuiTestUtils.click;
import static cz.i.jcrypta.gui.GuiTestUtils.field;
import static cz.i.jcrypta.gui.GuiTestUtils.find;
import static cz.i.jcrypta.gui.GuiTestUtils.findByName;
import static cz.i.jcrypta.gui.GuiTestUtils.i18n;
import static cz.i.jcrypta.gui.GuiTestUtils.onEdt;
import static cz.i.jcrypta.gui.GuiTestUtils.selectInList;
import static cz.i.jcrypta.gui.GuiTestUtils.setText;
import static cz.i.jcrypta.gui.GuiTestUtils.startGui;
import static cz.i.jcrypta.gui.GuiTestUtils.text;
import static cz.i.jcrypta.gui.GuiTestUtils.waitFor;
import static cz.i.jcrypta.gui.GuiTestUtils.waitForWindow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.CaServer;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.gui.GuiTestUtils;
import cz.i.jcrypta.gui.MainF;
import cz.i.jcrypta.gui.ViewD;
import cz.i.jcrypta.gui.main.profile.ProfileEntryListModel;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.IProfileManager;
import cz.i.jcrypta.profile.ProfileUtils;
import cz.i.jcrypta.profile.SenderState;

import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;
import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Profiles in the GUI through the real windows (MainF, NewEditProfileD, PasswordD,
 * ProfileF, NewRequestD, ExportD, ImportPKCS12D, ViewD), the CA stand-in on free loopback ports.
 */
public class ProfileFTest {

	private static final String ALICE_PSW = "alice-psw";

	private TestEnv env;
	private CaServer server;

	@Before
	public void setUp() throws Exception {
		env = TestEnv.create();
		server = new CaServer(env.ca(), 0, 0);
		server.start();
		Ctx ctx = env.ctx();
		ctx.cfg.setCADownloadURL(server.getCaDownloadUrl());
		ctx.cfg.setSendReqURL(server.getUploadUrl());
		ctx.cfg.setSendRenewURL(server.getUploadUrl());
		ctx.cfg.setCertificateDownloadUrl(server.getCertificateDownloadUrl());
	}

	@After
	public void tearDown() throws Exception {
		GuiTestUtils.disposeAll();
		server.stop();
		env.delete();
	}

	// ---- helpers ----

	/** alice with a certificate of the test CA, not logged in */
	private void createAlice() throws Exception {
		env.createProfile("alice", ALICE_PSW.toCharArray());
		Ctx.getInstance().profile = null;
		Ctx.getInstance().password = null;
	}

	/** waits for the profile window of the profile */
	private static ProfileF profileF(String name) {
		return (ProfileF) waitForWindow("profile window " + name,
				w -> w instanceof ProfileF && GuiTestUtils.title(w).trim().equals("Crypta - " + name), TIMEOUT_MS);
	}

	private static void fill(Window d, String name, String text) {
		setText(field(d, name), text);
	}

	/** fills NewEditProfileD's profile part */
	private static void fillNameAndPassword(Window d, String name, String psw, String psw2) {
		fill(d, "nazevTF", name);
		fill(d, "hesloPF", psw);
		fill(d, "hesloOveritPF", psw2);
	}

	/** main window: New profile, filled and stored; returns the profile window */
	private static ProfileF newProfile(MainF mf, String name, String psw) {
		click(button(mf, i18n("MainF.BT_novy")));
		Window d = waitForWindow(i18n("NewEditProfileD.WT_new"));
		fillNameAndPassword(d, name, psw, psw);
		fill(d, "jmenoTF", "Name " + name);
		fill(d, "organizaceTF", "Org s.r.o.");
		fill(d, "jednotkaTF", "IT");
		fill(d, "emailTF", name + "@example.com");
		click((AbstractButton) findByName(d, "ulozitB"));
		waitFor("new profile dialog closed", () -> !d.isShowing(), TIMEOUT_MS);
		return profileF(name);
	}

	/** main window: select the profile in the list and Login */
	private static ProfileF login(MainF mf, String name, String psw) {
		selectInList(mf, ProfileEntryListModel.class, name);
		AbstractButton b = button(mf, i18n("MainF.BT_prihlasit"));
		waitFor("login enabled", b::isEnabled, TIMEOUT_MS);
		click(b);
		answerPassword(psw);
		return profileF(name);
	}

	/** a PKCS#12 (password p12-psw) with an EC key and its certificate issued by the test CA */
	private File ecP12() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair kp = g.generateKeyPair();
		X509Certificate c = env.ca().issue(new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=ec"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("ec", kp.getPrivate(), "p12-psw".toCharArray(), new Certificate[] { c });
		File f = new File(env.root, "ec.p12");
		try (OutputStream o = Files.newOutputStream(f.toPath())) {
			ks.store(o, "p12-psw".toCharArray());
		}
		return f;
	}

	private static String state(ProfileF pf) {
		return text(pf, "stavTX");
	}

	private static IProfile loadProfile(String name, String psw) throws Exception {
		return Ctx.getInstance().profileManagerImpl.load(name, psw.toCharArray());
	}

	/** New profile: checks, stored, logged in, ProfileF opens; name taken and passwords differing refused. */
	@Test
	public void newProfileIsStoredAndLoggedIn() throws Exception {
		createAlice();
		MainF mf = startGui();

		click(button(mf, i18n("MainF.BT_novy")));
		Window d = waitForWindow(i18n("NewEditProfileD.WT_new"));
		fill(d, "jmenoTF", "Dave Novak");
		fill(d, "emailTF", "dave@example.com");

		fillNameAndPassword(d, "alice", "dave-psw", "dave-psw");
		click((AbstractButton) findByName(d, "ulozitB"));
		assertEquals(i18n("NewEditProfileD.MSG_nazev_exists_error", "alice"), answerOptionPane("OK"));

		fillNameAndPassword(d, "dave", "dave-psw", "other");
		click((AbstractButton) findByName(d, "ulozitB"));
		assertEquals(i18n("NewEditProfileD.MSG_hesloOverit_error"), answerOptionPane("OK"));

		fill(d, "hesloOveritPF", "dave-psw");
		fill(d, "emailTF", "dave");
		click((AbstractButton) findByName(d, "ulozitB"));
		assertEquals(i18n("NewEditProfileD.MSG_email_error"), answerOptionPane("OK"));

		fill(d, "emailTF", "dave@example.com");
		click((AbstractButton) findByName(d, "ulozitB"));
		ProfileF pf = profileF("dave");
		assertFalse(onEdt(mf::isShowing));
		assertEquals(i18n("ProfileF.TX_stav_NONE"), state(pf));
		assertEquals("dave", Ctx.getInstance().profile.getName());

		IProfile p = loadProfile("dave", "dave-psw");
		assertEquals("Dave Novak", p.getReqName());
		assertEquals("dave@example.com", p.getReqEmail());
		assertEquals(SenderState.NONE, Ctx.getInstance().profileManagerImpl.getSenderState(p));
		// the profile menu belongs to the profile window now
		assertTrue(onEdt(() -> pf.getJMenuBar() == mf.getAppMenuBar()
				&& button(pf, i18n("MainF.MN_profil")).isEnabled()));
	}

	/**
	 * Request sent to the CA web (id stored), Tools > Verify certificate on server (PDF protocol saved),
	 * Tools > Import certificate from server (paired).
	 */
	@Test
	public void requestToCaWebThenVerifyAndImportFromServer() throws Exception {
		MainF mf = startGui();
		ProfileF pf = newProfile(mf, "erin", "erin-psw");

		click(button(pf, i18n("ProfileF.BT_zadost")));
		Window rd = waitForWindow(i18n("NewRequestD.WT_constructor"));
		assertTrue(onEdt(() -> button(rd, i18n("NewRequestD.RB_web")).isSelected()));
		click(button(rd, i18n("BT_save")));
		assertEquals(i18n("NewRequestD.MSG_reqFile_ok"), answerOptionPane("OK"));
		String msg = answerOptionPane("OK");
		assertEquals(i18n("NewRequestD.MSG_web_ok", loadProfile("erin", "erin-psw").getRequestID()), msg);
		waitFor("request dialog closed", () -> !rd.isShowing(), TIMEOUT_MS);
		waitFor("state request generated", () -> state(pf).startsWith(i18n("ProfileF.TX_stav_REQUEST_GENERATED")), TIMEOUT_MS);

		// verify on the server: the PDF protocol
		File pdf = new File(env.root, "erin.pdf");
		click(button(pf, i18n("MainF.MI_overitCertifikatOnServer")));
		answerFileChooser(pdf);
		waitFor("pdf saved", pdf::exists, TIMEOUT_MS);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF"));

		// import from the server
		click(button(pf, i18n("MainF.MI_importCertFromServer")));
		answerPassword("erin-psw");
		assertEquals(i18n("MainF.MSG_importCert_ok"), answerOptionPane("OK"));
		waitFor("state paired", () -> state(pf).equals(i18n("ProfileF.TX_stav_CERTIFICATE_PAIRED")), TIMEOUT_MS);
		assertTrue(text(pf, "subjektTX"), text(pf, "subjektTX").startsWith("CN=Name erin, OU=Crypta2-erin, OU=IT"));
		IProfile p = loadProfile("erin", "erin-psw");
		assertEquals(SenderState.CERTIFICATE_PAIRED, Ctx.getInstance().profileManagerImpl.getSenderState(p));
		assertEquals("IT", p.getReqOrgUnit()); // not the program's own "Crypta2-erin" OU
	}

	/** Logout back to the main window, login again (wrong password refused), certificate shown and viewed. */
	@Test
	public void logoutAndLoginShowsCertificate() throws Exception {
		createAlice();
		X509Certificate c = ProfileUtils.getCertificate(loadProfile("alice", ALICE_PSW));
		MainF mf = startGui();

		// wrong password
		selectInList(mf, ProfileEntryListModel.class, "alice");
		click(button(mf, i18n("MainF.BT_prihlasit")));
		answerPassword("bad");
		assertEquals(i18n("MainF.MSG_prihlasit_error"), answerOptionPane("OK"));
		assertTrue(onEdt(mf::isShowing));

		ProfileF pf = login(mf, "alice", ALICE_PSW);
		assertEquals(i18n("ProfileF.TX_stav_CERTIFICATE_PAIRED"), state(pf));
		assertEquals(c.getSubjectX500Principal().toString(), text(pf, "subjektTX"));
		assertTrue(text(pf, "platnostTX").endsWith(cz.i.jcrypta.DateUtils.formatDateTime(c.getNotAfter())));
		assertTrue(onEdt(() -> button(pf, i18n("ProfileF.BT_podepsat")).isEnabled()));

		// the certificate's details
		click(button(pf, i18n("ProfileF.BT_zobrazit")));
		Window v = waitForWindow("view dialog", w -> w instanceof ViewD, TIMEOUT_MS);
		assertTrue(onEdt(() -> find(v, JTextArea.class).getText().contains(c.getSubjectX500Principal().toString())));
		click(button(v, "OK"));

		click(button(pf, i18n("ProfileF.BT_odhlasit")));
		waitFor("main window back", () -> mf.isShowing() && !pf.isShowing(), TIMEOUT_MS);
		assertEquals(null, Ctx.getInstance().profile);
		assertFalse(onEdt(() -> button(mf, i18n("MainF.MN_profil")).isEnabled()));

		login(mf, "alice", ALICE_PSW);
	}

	/** Profile > Edit: request data and password changed, stored. */
	@Test
	public void editProfile() throws Exception {
		createAlice();
		MainF mf = startGui();
		ProfileF pf = login(mf, "alice", ALICE_PSW);

		click(button(pf, i18n("MainF.MI_editProfile")));
		Window d = waitForWindow(i18n("NewEditProfileD.WT_edit", "alice"));
		assertEquals("alice", text(d, "nazevTF"));
		assertEquals("alice", text(d, "jmenoTF"));
		fill(d, "jednotkaTF", "Sales");
		fill(d, "hesloPF", "new-psw");
		fill(d, "hesloOveritPF", "new-psw");
		click((AbstractButton) findByName(d, "ulozitB"));
		waitFor("edit dialog closed", () -> !d.isShowing(), TIMEOUT_MS);

		IProfile p = loadProfile("alice", "new-psw");
		assertEquals("Sales", p.getReqOrgUnit());
		assertNotNull(ProfileUtils.getKey(p, "new-psw".toCharArray()));
		assertArrayEquals("new-psw".toCharArray(), Ctx.getInstance().password);
		assertEquals(i18n("ProfileF.TX_stav_CERTIFICATE_PAIRED"), state(pf));
	}

	/** Profile > Export PKCS#12, then a second profile, Profile > Import PKCS#12 (wrong password refused). */
	@Test
	public void exportPkcs12AndImportIntoSecondProfile() throws Exception {
		createAlice();
		MainF mf = startGui();
		ProfileF pf = login(mf, "alice", ALICE_PSW);
		File p12 = new File(env.root, "alice.p12");

		click(button(pf, i18n("MainF.MI_exportCertP12")));
		Window ed = waitForWindow(i18n("ExportD.WT_constructor"));
		click(button(ed, i18n("ExportD.RB_druhExportu_p12")));
		setText(find(ed, JTextField.class, t -> !(t instanceof JPasswordField)), p12.getPath());
		onEdt(() -> GuiTestUtils.allComponents(ed).stream().filter(x -> x instanceof JPasswordField)
				.forEach(x -> ((JPasswordField) x).setText("p12-psw")));
		click(button(ed, i18n("ExportD.BT_dokoncit")));
		answerPassword(ALICE_PSW);
		assertEquals(i18n("ExportD.MSG_p12_ok"), answerOptionPane("OK"));
		assertTrue(p12.isFile());

		click(button(pf, i18n("ProfileF.BT_odhlasit")));
		waitFor("main window back", mf::isShowing, TIMEOUT_MS);
		ProfileF bf = newProfile(mf, "bob", "bob-psw");

		click(button(bf, i18n("MainF.MI_importP12")));
		answerPassword("bob-psw");
		Window id = waitForWindow(i18n("ImportPKCS12D.WT_constructor"));
		fill(id, "souborTF", p12.getPath());
		fill(id, "pswPF", "wrong");
		click((AbstractButton) findByName(id, "importB"));
		assertEquals(i18n("ImportPKCS12D.MSG_read_error"), answerOptionPane("OK"));
		assertEquals(i18n("ProfileF.TX_stav_NONE"), state(bf));

		// an elliptic curve key with its certificate of the CA: refused, the profile stays as it was
		fill(id, "souborTF", ecP12().getPath());
		fill(id, "pswPF", "p12-psw");
		click((AbstractButton) findByName(id, "importB"));
		assertEquals(i18n("ImportPKCS12D.MSG_import_error"), answerOptionPane("OK"));
		assertEquals(i18n("ProfileF.TX_stav_NONE"), state(bf));

		fill(id, "souborTF", p12.getPath());
		click((AbstractButton) findByName(id, "importB"));
		assertEquals(i18n("ImportPKCS12D.MSG_import_ok"), answerOptionPane("OK"));
		waitFor("import dialog closed", () -> !id.isShowing(), TIMEOUT_MS);
		waitFor("state paired", () -> state(bf).equals(i18n("ProfileF.TX_stav_CERTIFICATE_PAIRED")), TIMEOUT_MS);

		IProfile bob = loadProfile("bob", "bob-psw");
		assertEquals(ProfileUtils.getCertificate(loadProfile("alice", ALICE_PSW)), ProfileUtils.getCertificate(bob));
		assertNotNull(ProfileUtils.getKey(bob, "bob-psw".toCharArray()));
	}

	/** Profile > Renew: a child profile with the parent's request data, its request renewed automatically. */
	@Test
	public void renewAutomatically() throws Exception {
		createAlice();
		MainF mf = startGui();
		ProfileF pf = login(mf, "alice", ALICE_PSW);

		click(button(pf, i18n("MainF.MI_obnovitCert")));
		Window d = waitForWindow(i18n("NewEditProfileD.WT_renew", "alice"));
		assertEquals("alice", text(d, "jmenoTF"));
		assertEquals("alice@example.com", text(d, "emailTF"));
		fillNameAndPassword(d, "alice2", "alice2-psw", "alice2-psw");
		click((AbstractButton) findByName(d, "ulozitB"));
		assertEquals(i18n("NewEditProfileD.MSG_renew_ok", "alice2"), answerOptionPane("OK"));
		ProfileF pf2 = profileF("alice2");
		assertEquals("alice", Ctx.getInstance().profile.getParentName());
		assertEquals("alice", loadProfile("alice2", "alice2-psw").getParentName());

		click(button(pf2, i18n("ProfileF.BT_zadost")));
		answerPassword(ALICE_PSW); // the parent's password
		Window rd = waitForWindow(i18n("NewRequestD.WT_constructor"));
		AbstractButton auto = button(rd, i18n("NewRequestD.RB_podatelna"));
		assertTrue(onEdt(() -> auto.isEnabled() && auto.isSelected()));
		click(button(rd, i18n("BT_save")));
		assertEquals(i18n("NewRequestD.MSG_reqFile_ok"), answerOptionPane("OK"));
		assertEquals(i18n("NewRequestD.MSG_email_ok"), answerOptionPane("OK"));
		waitFor("request dialog closed", () -> !rd.isShowing(), TIMEOUT_MS);

		// the CA issued the renewal for alice2's new key
		X509Certificate issued = env.ca().findNewestByCN("alice");
		assertEquals(Ctx.getInstance().profile.getSenderPubKey(), issued.getPublicKey());
		waitFor("state request generated", () -> state(pf2).equals(i18n("ProfileF.TX_stav_REQUEST_GENERATED")), TIMEOUT_MS);
	}

	/** Tools > Import certificate from a file in the main window: paired with its profile, which is logged in. */
	@Test
	public void importCertificateFromFileLogsIn() throws Exception {
		Ctx ctx = Ctx.getInstance();
		IProfileManager pm = ctx.profileManagerImpl;
		IProfile p = pm.create("frank");
		((IMutableProfile) p).setReqName("frank");
		((IMutableProfile) p).setReqEmail("frank@example.com");
		ctx.profile = p;
		ctx.password = "frank-psw".toCharArray();
		pm.generateRequest(p, ctx.password);
		pm.store(p, ctx.password);
		File cer = new File(env.root, "frank.cer");
		Files.write(cer.toPath(), env.ca().issue(ctx.pkcs10).getEncoded());
		ctx.profile = null;
		ctx.password = null;
		MainF mf = startGui();

		click(button(mf, i18n("MainF.MI_importCertFromFile")));
		answerFileChooser(cer);
		answerPassword("frank-psw");
		assertEquals(i18n("MainF.MSG_importCert_ok"), answerOptionPane("OK"));
		ProfileF pf = profileF("frank");
		assertEquals(i18n("ProfileF.TX_stav_CERTIFICATE_PAIRED"), state(pf));
		pm.exportSenderCert(loadProfile("frank", "frank-psw"), ASN1Format.DER);
		assertArrayEquals(Files.readAllBytes(cer.toPath()), ctx.x509);
	}
}
