/*
 * Signs, and signs and encrypts, files from alice's profile window, then checks the output with
 * the program's own verification and decryption. `start` creates profiles for alice and bob and
 * adds bob's certificate to the recipients. It also clears any login and writes two text files and
 * a `.dti` file. It then starts the GUI with the `.dti` on the command line and logs in as alice
 * through the main window. All tests share that profile window and `Ctx`, so each opens its own
 * dialog. The test that decrypts puts alice's profile and password back into `Ctx` at its end.
 */
package cz.i.jcrypta.gui.crypto;

import static cz.i.jcrypta.gui.GuiTestUtils.*;
import static cz.i.jcrypta.gui.crypto.CryptoGuiTestSupport.*;
import static org.junit.Assert.*;

import cz.i.jcrypta.ConstantsI18n;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.api.Crypto;
import cz.i.jcrypta.gui.MainF;
import cz.i.jcrypta.gui.main.profile.ProfileEntryListModel;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign (SignD) and sign and encrypt (SignEncryptD) from the profile window, through the real
 * windows; the GUI is started with a .dti file on the command line, which SignD preselects.
 */
public class SignDialogsTest {

	/**
	 * Shared by all tests and deleted in `stop`.
	 */
	private static TestEnv env;
	private static MainF mf;
	/**
	 * Alice's profile window, opened once in `start`; every test starts its dialog from it.
	 */
	private static Window pf;
	/**
	 * Holds `one.txt` and `two.txt`, the input of the sign-and-encrypt tests.
	 */
	private static File in;
	/**
	 * Given on the command line, so `SignD` opens with it already chosen.
	 */
	private static File dti;

	@BeforeClass
	public static void start() throws Exception {
		env = TestEnv.create();
		env.createProfile("alice", "alice-psw".toCharArray());
		IProfile bob = env.createProfile("bob", "bob-psw".toCharArray());
		Ctx ctx = Ctx.getInstance();
		ctx.recipients.add(ProfileUtils.getCertificate(bob)); // bob in the address book
		// Login is cleared so that it happens through the main window's button below.
		ctx.profile = null;
		ctx.password = null;

		in = new File(env.root, "in");
		in.mkdirs();
		write(new File(in, "one.txt"), "first file\n");
		write(new File(in, "two.txt"), "second file\n");
		File dtiDir = new File(env.root, "dti");
		dtiDir.mkdirs();
		dti = new File(dtiDir, "order.dti");
		write(dti, "order data\n");

		mf = startGui(dti.getPath());

		// log in as alice
		selectInList(mf, ProfileEntryListModel.class, "alice");
		click(button(mf, i18n("MainF.BT_prihlasit")));
		answerPassword("alice-psw");
		// The profile window is found by its title, leading space included.
		pf = waitForWindow(" Crypta - alice");
	}

	@AfterClass
	public static void stop() throws Exception {
		disposeAll();
		env.delete();
	}

	@Test
	public void signDSignsPreselectedDtiFile() throws Exception {
		File out = new File(Ctx.getInstance().cfg.getWorkDir(), "order.p7s");

		click(button(pf, i18n("ProfileF.BT_podepsat")));
		Window sd = waitForWindow(i18n("SignD.WT_constructor", "alice"));
		// the .dti of the command line is preselected: its directory, "selected files"
		JTextField dir = null, mask = null, outTF = null;
		for (JTextField t : allComponents(sd).stream().filter(c -> c instanceof JTextField)
				.map(c -> (JTextField) c).toArray(JTextField[]::new)) {
			String s = text(t);
			if (ConstantsI18n.MASK_SELECTED_FILES.equals(s)) {
				mask = t;
			} else if (s.isEmpty()) {
				outTF = t;
			} else {
				dir = t;
			}
		}
		assertNotNull("mask shows the selected files", mask);
		// The preselected directory is the parent of the `.dti` file.
		assertEquals(dti.getParent(), text(dir));

		setText(outTF, out.getPath());
		click(button(sd, i18n("SignD.BT_podepsat")));
		assertEquals(i18n("SignD.MSG_outFile_ok"), answerOptionPane("OK"));
		waitFor("SignD closed", () -> !sd.isShowing(), TIMEOUT_MS);

		// a valid signature of the zipped .dti
		Ctx ctx = Ctx.getInstance();
		ctx.saveSigner = false;
		InputStream is = new BufferedInputStream(new FileInputStream(out));
		// The verification leaves its results in `Ctx`: the signer message and the signed data,
		// both checked below.
		ctx.pkcs7Impl.verify(is, true);
		is.close();
		assertEquals("OK: alice", ctx.verifyOkMsgSignerCN.trim());
		// The signed data is a zip holding only `order.dti`, so exactly the preselected file was
		// signed.
		assertEquals(Collections.singletonList("order.dti"), zipNames(ctx.signedData));
	}

	@Test
	public void signEncryptDEncryptsTwoFilesForPartner() throws Exception {
		Ctx ctx = Ctx.getInstance();
		File out = new File(ctx.cfg.getWorkDir(), "forBob"); // the extension is added

		click(button(pf, i18n("ProfileF.BT_podepsatSifrovat")));
		Window sed = waitForWindow(i18n("SignEncryptD.WT_constructor", "alice"));
		setText(field(sed, "adresarTF"), in.getPath());
		setText(field(sed, "maskaTF"), "*.txt");
		setText(field(sed, "souborTF"), out.getPath());
		final JList partners = (JList) findByName(sed, "adresatiL");
		// Bob is selected by his newest certificate, on the event thread; `false` means the list
		// is not scrolled to the selection.
		onEdt(() -> partners.setSelectedValue(ctx.recipients.getNewestByCN("bob"), false));
		click(button(sed, i18n("SignEncryptD.BT_podepsatZasifrovat")));
		assertEquals(i18n("SignEncryptD.MSG_outFile_ok"), answerOptionPane("OK"));
		waitFor("SignEncryptD closed", () -> !sed.isShowing(), TIMEOUT_MS);

		// `.enc` appended to the name given in the dialog.
		File enc = new File(out.getPath() + ".enc");
		assertTrue(enc.exists());
		// the profile keeps its choices
		IProfile p = ctx.profileManagerImpl.load("alice", "alice-psw".toCharArray());
		assertEquals(enc.getPath(), p.getSignEncOutFile());
		assertEquals(in.getPath(), p.getSignEncWorkDir());
		assertEquals("*.txt", p.getSignEncSelMask());

		// bob gets both files back (the program's own decryption)
		File outB = new File(env.root, "outB");
		outB.mkdirs();
		// Bob decrypts with the program's own code into a directory of his own, and must get both
		// files back.
		Crypto.decrypt("bob", "bob-psw".toCharArray(), enc.getPath(), outB.getPath(), false);
		String[] names = outB.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("one.txt", "two.txt"), Arrays.asList(names));
		assertEquals("second file\n", read(new File(outB, "two.txt")));
		// and alice herself (the owner is a recipient too)
		File outA = new File(env.root, "outA");
		outA.mkdirs();
		Crypto.decrypt("alice", "alice-psw".toCharArray(), enc.getPath(), outA.getPath(), false);
		assertEquals(2, outA.list().length);

		// back to alice's profile window state for the other test
		ctx.profile = ctx.profileManagerImpl.load("alice", "alice-psw".toCharArray());
		ctx.password = "alice-psw".toCharArray();
	}

	@Test
	public void signEncryptDWithoutPartnerRefused() {
		click(button(pf, i18n("ProfileF.BT_podepsatSifrovat")));
		Window sed = waitForWindow(i18n("SignEncryptD.WT_constructor", "alice"));
		setText(field(sed, "adresarTF"), in.getPath());
		setText(field(sed, "maskaTF"), "*.txt");
		setText(field(sed, "souborTF"), new File(env.root, "none.enc").getPath());
		// With no recipient selected, the dialog must refuse to encrypt.
		onEdt(() -> ((JList) findByName(sed, "adresatiL")).clearSelection());
		click(button(sed, i18n("SignEncryptD.BT_podepsatZasifrovat")));
		assertEquals(i18n("SignEncryptD.MSG_adresat_empty_error"), answerOptionPane("OK"));
		// The refusal writes no output file.
		assertFalse(new File(env.root, "none.enc").exists());
		// The dialog stays open after the message, so it is closed with Cancel.
		click(button(sed, i18n("BT_cancel")));
		waitFor("SignEncryptD closed", () -> !sed.isShowing(), TIMEOUT_MS);
	}
}
